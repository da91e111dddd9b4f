/*
 * Represents one row of the stores table and can load itself through the app's raw-query content
 * URI. The sid constructor looks the store up by sid; when no row matches, it loads a fixed
 * fallback store and records the miss in found. The other two constructors run no query: one
 * leaves every field at its default, and the other sets only id. The getters and setters give
 * plain access afterwards.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

public class dataStores {
    int id;
    String UID;
    String code;
    String user;
    String name;
    String recid;
    int seriable;

    /**
     * True only when the requested sid itself was found; false both for the fallback store and
     * when nothing was loaded.
     */
    boolean found;

    public dataStores(){

    }

    /**
     * No query runs here, so every field except id keeps its default.
     */
    public dataStores(Context cont, int id){
        this.id = id;
    }

    public dataStores(Context cont, String sid){
        Cursor cursor = cont.getContentResolver().query(MainActivity.URIrawquery, null,
                "Select * FROM stores WHERE sid = ?", new String[]{sid}, null);
        if (cursor.moveToFirst()) {
            // Columns are looked up by name, so the column order returned by SELECT * does not
            // matter.
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            UID = cursor.getString(cursor.getColumnIndex("sid"));
            code = cursor.getString(cursor.getColumnIndex("code"));
            user = cursor.getString(cursor.getColumnIndex("user"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            recid = cursor.getString(cursor.getColumnIndex("recid"));
            seriable = cursor.getInt(cursor.getColumnIndex("seriable"));
            found = true;

        } else {
            // fall back to the default store
            cursor.close();
            // The first cursor is closed before the variable is reassigned. If the fallback row is
            // also missing, every field stays at its default and found stays false.
            cursor = cont.getContentResolver().query(MainActivity.URIrawquery, null,
                    "Select * FROM stores WHERE sid = ?", new String[]{"00000000-0000-0000-0000-000000000000"}, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
                UID = cursor.getString(cursor.getColumnIndex("sid"));
                code = cursor.getString(cursor.getColumnIndex("code"));
                user = cursor.getString(cursor.getColumnIndex("user"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                recid = cursor.getString(cursor.getColumnIndex("recid"));
                seriable = cursor.getInt(cursor.getColumnIndex("seriable"));
                found = false;
            }
        }
        // Closes whichever cursor is current: the sid lookup on a hit, or the fallback lookup on a
        // miss.
        cursor.close();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecid() {
        return recid;
    }

    public void setRecid(String recid) {
        this.recid = recid;
    }

    public int getSeriable() {
        return seriable;
    }

    public void setSeriable(int seriable) {
        this.seriable = seriable;
    }
}
