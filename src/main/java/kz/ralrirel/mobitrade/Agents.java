/*
 * Maps rows of the users table to Agents objects and back through the content resolver. Reads go
 * to MainActivity.URIrawquery with a full SQL statement in the selection slot; writes go to the
 * users provider URI. The loading constructor fills fields from the row whose sid matches, or
 * defaults when none does. save checks whether that sid exists and then updates or inserts. Both
 * list methods select only sids ordered by name and build each Agents with its own query, so n
 * rows cost n+1 queries.
 */
package kz.ralrirel.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class Agents {
    String id;
    String name;
    String regpin;
    /**
     * Built from the integer "mode" column; the activity compares its id with 0 to choose between
     * the register and unregister menus.
     */
    AgentsType agent_type;
    /**
     * Built from the integer "region" column.
     */
    Regions region;
    /**
     * Never filled from the database: loading starts it empty and save writes the devices column
     * as "[]" whatever this list holds.
     */
    ArrayList<AgentsDevice> devices;
    int vercode;
    String vername;

    /**
     * Leaves every field null or zero; the activity uses such an instance only to call
     * getAgentsList.
     */
    Agents(){}

    /**
     * The SQL goes in the selection argument and aid is bound to its single placeholder.
     */
    Agents(Context cont, String aid){
        Cursor cursor = cont.getContentResolver().query(
                MainActivity.URIrawquery,
                null,
                "SELECT * FROM users WHERE sid = ?",
                new String[] { aid },
                null
        );

        // Only the first matching row is read. With no match, every field gets a non-null default
        // and region and role are 0.
        if (cursor.moveToFirst()) {
            // id comes from the argument, not from the row.
            this.id = aid;
            this.name =cursor.getString(cursor.getColumnIndex("name"));
            this.regpin =cursor.getString(cursor.getColumnIndex("password"));
            this.agent_type = new AgentsType(cursor.getInt(cursor.getColumnIndex("mode")));
            this.region = new Regions(cursor.getInt(cursor.getColumnIndex("region")));
            this.devices = new ArrayList<>();
            this.vercode = cursor.getInt(cursor.getColumnIndex("vercode"));
            this.vername = cursor.getString(cursor.getColumnIndex("vername"));
        }else{
            this.id = "00000000-0000-0000-0000-000000000000";
            this.name = "";
            this.regpin = "";
            this.agent_type = new AgentsType(0);
            this.region = new Regions(0);
            this.devices = new ArrayList<>();
            this.vercode = 0;
            this.vername = "";
        }
        // Reached on both branches, so the cursor is closed before the constructor returns.
        cursor.close();
    }

    public void save(Context cont){
        Cursor cursor = cont.getContentResolver().query(
                MainActivity.URIrawquery,
                null,
                "Select sid From users Where sid = ?",
                new String[] { this.id },
                null);

        // The same values serve the update and the insert, so sid is rewritten with its own value
        // on update.
        ContentValues cv = new ContentValues();
        cv.put("sid", this.id);
        cv.put("name", this.name);
        cv.put("password", this.regpin);
        cv.put("mode", this.agent_type.id);
        cv.put("region", this.region.id);
        cv.put("devices", "[]");
        cv.put("vercode", this.vercode);
        cv.put("vername", this.vername);

        Uri uri = Uri.parse("content://com.provider.mobitrade/users");

        // Existence alone picks the operation. Calling save twice for a new id inserts once and
        // then updates.
        if (cursor.moveToFirst()) {
            cont.getContentResolver().update(uri, cv, "sid = ?", new String[]{this.id});
        } else {
            cont.getContentResolver().insert(uri, cv);
        }
        cursor.close();
    }

    public ArrayList<Agents> getAgentsList(Context cont){
        ArrayList<Agents> aList = new ArrayList<>();
        Cursor cursor = cont.getContentResolver().query(
                MainActivity.URIrawquery,
                null,
                "SELECT sid FROM users ORDER BY name",
                null,
                null
        );
        if (cursor.moveToFirst()) {
            do {
                aList.add(new Agents(cont, cursor.getString(cursor.getColumnIndex("sid"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return aList;
    }

    /**
     * Refills the caller's list in place so an adapter bound to it sees the new rows. filter is
     * raw SQL text placed after WHERE, and an empty filter means no WHERE. It must not be null,
     * since length() is called on it. Example: "region = 3" gives "SELECT sid FROM users WHERE
     * region = 3 ORDER BY name".
     */
    public void getAgentsList(Context cont, ArrayList<Agents> aList, String filter){
        aList.clear();
        String SQ = "SELECT sid FROM users";
        if(filter.length() != 0) SQ = SQ + " WHERE " + filter;
        SQ = SQ + " ORDER BY name";
        Cursor cursor = cont.getContentResolver().query(
                MainActivity.URIrawquery,
                null,
                SQ,
                null,
                null
        );
        if (cursor.moveToFirst()) {
            do {
                aList.add(new Agents(cont, cursor.getString(cursor.getColumnIndex("sid"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegpin() {
        return regpin;
    }

    public void setRegpin(String regpin) {
        this.regpin = regpin;
    }

    public AgentsType getAgent_type() {
        return agent_type;
    }

    public void setAgent_type(AgentsType agent_type) {
        this.agent_type = agent_type;
    }

    public Regions getRegion() {
        return region;
    }

    public void setRegion(Regions region) {
        this.region = region;
    }

    public ArrayList<AgentsDevice> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<AgentsDevice> devices) {
        this.devices = devices;
    }

    public int getVercode() {
        return vercode;
    }

    public void setVercode(int vercode) {
        this.vercode = vercode;
    }

    public String getVername() {
        return vername;
    }

    public void setVername(String vername) {
        this.vername = vername;
    }
}
