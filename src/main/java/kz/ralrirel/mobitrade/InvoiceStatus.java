/*
 * Loads one row of the delivstatuses table into a delivery status record through the raw query
 * URI, selecting by its _id passed as text. Five integer columns become boolean flags, two are
 * kept as integers, and the colour mark is stored with a leading # added. When no row matches,
 * every value falls back to blank, false or zero, with a fixed colour string. The no-argument
 * constructor runs no query and leaves every field at its Java default, for the setters to fill.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

public class InvoiceStatus {
    String id;
    String name;

    boolean ready;
    boolean forforwarder;
    boolean foroperator;
    boolean partback;
    boolean fullback;

    int smprs;
    int fwdprs;
    /**
     * Has no getter or setter, so it is read and written only through package access.
     */
    String colormark;

    InvoiceStatus() {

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

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isForforwarder() {
        return forforwarder;
    }

    public void setForforwarder(boolean forforwarder) {
        this.forforwarder = forforwarder;
    }

    public boolean isForoperator() {
        return foroperator;
    }

    public void setForoperator(boolean foroperator) {
        this.foroperator = foroperator;
    }

    public boolean isPartback() {
        return partback;
    }

    public void setPartback(boolean partback) {
        this.partback = partback;
    }

    public boolean isFullback() {
        return fullback;
    }

    public void setFullback(boolean fullback) {
        this.fullback = fullback;
    }

    public int getSmprs() {
        return smprs;
    }

    public void setSmprs(int smprs) {
        this.smprs = smprs;
    }

    public int getFwdprs() {
        return fwdprs;
    }

    public void setFwdprs(int fwdprs) {
        this.fwdprs = fwdprs;
    }

    InvoiceStatus(Context ctx, String sId) {
        Cursor cursorStatus = ctx.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT * FROM delivstatuses WHERE _id = ?", new String[]{sId}, null);

        if (cursorStatus.moveToFirst()) {
            this.id = cursorStatus.getString(cursorStatus.getColumnIndex("_id"));
            this.name = cursorStatus.getString(cursorStatus.getColumnIndex("name"));

            // A flag is true only when its column holds exactly 1.
            this.ready = cursorStatus.getInt(cursorStatus.getColumnIndex("ready")) == 1;
            this.forforwarder = cursorStatus.getInt(cursorStatus.getColumnIndex("forforwarder")) == 1;
            this.foroperator = cursorStatus.getInt(cursorStatus.getColumnIndex("foroperator")) == 1;
            this.partback = cursorStatus.getInt(cursorStatus.getColumnIndex("partback")) == 1;
            this.fullback = cursorStatus.getInt(cursorStatus.getColumnIndex("fullback")) == 1;

            this.smprs = cursorStatus.getInt(cursorStatus.getColumnIndex("smprs"));
            this.fwdprs = cursorStatus.getInt(cursorStatus.getColumnIndex("fwdprs"));

            // The column text gets a # prefix, e.g. 00ff00 becomes #00ff00.
            this.colormark = "#" + cursorStatus.getString(cursorStatus.getColumnIndex("colormark"));
        } else {
            this.id = "";
            this.name = "";

            this.ready = false;
            this.forforwarder = false;
            this.foroperator = false;
            this.partback = false;
            this.fullback = false;

            this.smprs = 0;
            this.fwdprs = 0;
            // The fallback colour already includes the #, so it has the same form as a value from
            // the found branch.
            this.colormark = "#ff000000";
        }
        cursorStatus.close();
    }
}
