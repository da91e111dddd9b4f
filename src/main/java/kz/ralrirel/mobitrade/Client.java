/*
 * Holds one row of the retails table as a client record, read through the app's content resolver
 * with the raw query URI. Two constructors load the row either by numeric _id or by sid string.
 * Both map the same columns, and when no row matches they fill blank strings and mark the record
 * as empty, virtual and hidden. The no-argument constructor makes an empty record without any
 * query, so callers check isEmpty before trusting the other values. The category and consignment
 * settings are never read from the row; they start as a fresh category, disabled and zero.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

public class Client {
    /**
     * Holds the row's sid column, not its numeric _id, in both loading constructors.
     */
    String id;
    String code;
    String name;
    boolean group;
    boolean virtual;
    String address;
    boolean hide;
    String regnom;
    String position;
    String comment;
    /**
     * Always a newly created category whose id and name are unset; the row's data never fills it.
     */
    ClientCategory category;
    boolean noncash;
    boolean consignmentAllow;
    int consignmentDay;
    int consignmentDoc;

    /**
     * There is no setter, and every constructor here leaves this false, so it changes only if code
     * in this package writes the field directly.
     */
    public boolean consignmentAllow() {
        return consignmentAllow;
    }

    public int getConsignmentDay() {
        return consignmentDay;
    }

    public int getConsignmentDoc() {
        return consignmentDoc;
    }

    /**
     * True for the no-argument constructor and whenever the lookup finds no row; set false only
     * after a row was read.
     */
    boolean empty;

    public boolean isEmpty() {
        return empty;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getRegnom() {
        return regnom;
    }

    public void setRegnom(String regnom) {
        this.regnom = regnom;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ClientCategory getCategory() {
        return category;
    }

    public void setCategory(ClientCategory category) {
        this.category = category;
    }

    public boolean isNoncash() {
        return noncash;
    }

    public void setNoncash(boolean noncash) {
        this.noncash = noncash;
    }

    /**
     * Only empty is set here; the other fields keep Java defaults, so the strings are null rather
     * than the blank strings of the not-found branch below.
     */
    Client() {
        this.empty = true;
    }

    Client(Context ctx, int clientId) {
        // The _id is bound as text, e.g. 42 becomes "42"; only the first matching row is read.
        Cursor cursorClient = ctx.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT * FROM retails WHERE _id = ?", new String[]{String.valueOf(clientId)}, null);
        if (cursorClient.moveToFirst()) {
            this.id = cursorClient.getString(cursorClient.getColumnIndex("sid"));
            this.code = cursorClient.getString(cursorClient.getColumnIndex("code"));
            this.name = cursorClient.getString(cursorClient.getColumnIndex("name"));
            // An integer flag column counts as true only when it holds exactly 1; any other value,
            // such as 2, reads as false.
            this.group = cursorClient.getInt(cursorClient.getColumnIndex("isgroup")) == 1;
            this.virtual = cursorClient.getInt(cursorClient.getColumnIndex("virtual")) == 1;
            // The column is named addres in the table.
            this.address = cursorClient.getString(cursorClient.getColumnIndex("addres"));
            this.hide = cursorClient.getInt(cursorClient.getColumnIndex("hide")) == 1;
            this.regnom = cursorClient.getString(cursorClient.getColumnIndex("regnom"));
            this.position = cursorClient.getString(cursorClient.getColumnIndex("position"));
            this.comment = cursorClient.getString(cursorClient.getColumnIndex("comment"));
            this.category = new ClientCategory();
            this.noncash = cursorClient.getInt(cursorClient.getColumnIndex("noncash")) == 1;
            this.empty = false;
            this.consignmentAllow = false;
            this.consignmentDay = 0;
            this.consignmentDoc = 0;
        } else {
            this.id = "";
            this.code = "";
            this.name = "";
            this.group = false;
            // A missing client is flagged virtual and hidden, unlike the false values left by the
            // no-argument constructor.
            this.virtual = true;
            this.address = "";
            this.hide = true;
            this.regnom = "";
            this.position = "";
            this.comment = "";
            this.category = new ClientCategory();
            this.noncash = false;
            this.empty = true;
            this.consignmentAllow = false;
            this.consignmentDay = 0;
            this.consignmentDoc = 0;
        }
        // The cursor is closed after both branches, once all values have been copied out.
        cursorClient.close();
    }

    /**
     * Same mapping as the numeric constructor, but selects by the sid column, which is also what
     * getId returns, so getId from one client can be passed here to reload it.
     */
    Client(Context ctx, String clientSid) {
        Cursor cursorClient = ctx.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT * FROM retails WHERE sid = ?", new String[]{clientSid}, null);
        if (cursorClient.moveToFirst()) {
            this.id = cursorClient.getString(cursorClient.getColumnIndex("sid"));
            this.code = cursorClient.getString(cursorClient.getColumnIndex("code"));
            this.name = cursorClient.getString(cursorClient.getColumnIndex("name"));
            this.group = cursorClient.getInt(cursorClient.getColumnIndex("isgroup")) == 1;
            this.virtual = cursorClient.getInt(cursorClient.getColumnIndex("virtual")) == 1;
            this.address = cursorClient.getString(cursorClient.getColumnIndex("addres"));
            this.hide = cursorClient.getInt(cursorClient.getColumnIndex("hide")) == 1;
            this.regnom = cursorClient.getString(cursorClient.getColumnIndex("regnom"));
            this.position = cursorClient.getString(cursorClient.getColumnIndex("position"));
            this.comment = cursorClient.getString(cursorClient.getColumnIndex("comment"));
            this.category = new ClientCategory();
            this.noncash = cursorClient.getInt(cursorClient.getColumnIndex("noncash")) == 1;
            this.empty = false;
            this.consignmentAllow = false;
            this.consignmentDay = 0;
            this.consignmentDoc = 0;
        } else {
            this.id = "";
            this.code = "";
            this.name = "";
            this.group = false;
            this.virtual = true;
            this.address = "";
            this.hide = true;
            this.regnom = "";
            this.position = "";
            this.comment = "";
            this.category = new ClientCategory();
            this.noncash = false;
            this.empty = true;
            this.consignmentAllow = false;
            this.consignmentDay = 0;
            this.consignmentDoc = 0;
        }
        cursorClient.close();
    }

    /**
     * Looks up the client by sid through the two-argument constructor, and sets this object's
     * consignment settings to disabled and zero only when that lookup finds a row.
     */
    Client(Context ctx, String clientId, Territory territory) {
        Client client = new Client(ctx, clientId);
        if (!client.isEmpty()) {
            this.consignmentAllow = false;
            this.consignmentDay = 0;
            this.consignmentDoc = 0;
        }
    }
}
