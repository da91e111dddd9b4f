/*
 * Plain holder for a client category's id and name strings.
 */
package kz.ralrirel.mobitrade;

public class ClientCategory {
    String id;
    String name;
}
