/*
 * A holder for a single device id string, with a getter and a setter.
 */
package kz.ralrirel.mobitrade;

public class AgentsDevice {
    String id;

    AgentsDevice(){}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
