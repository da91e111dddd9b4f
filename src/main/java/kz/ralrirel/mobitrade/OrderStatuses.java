/*
 * Builds an order status either directly from an id and a name, or by loading its row from the
 * ordersstatuses table by integer _id.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

public class OrderStatuses {
    int id;
    String name;
    String colormark;
    boolean notmodify;
    boolean readytosystem;

    /**
     * Sets only id and name; the colour stays null and both flags false.
     */
    public OrderStatuses(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public OrderStatuses(Context ctx, int orderStatusId) {
        // The integer id goes straight into the SQL text, e.g. 3 gives WHERE _id = 3, so no
        // selection arguments are passed.
        Cursor cursor = ctx.getContentResolver().query(MainActivity.URIrawquery, null, "Select * FROM ordersstatuses WHERE _id = " + String.valueOf(orderStatusId), null, null);
        if (cursor.moveToFirst()) {
            this.id = orderStatusId;
            this.name = cursor.getString(cursor.getColumnIndex("name"));
            // Stored exactly as in the column, with no # added.
            this.colormark = cursor.getString(cursor.getColumnIndex("colormark"));
            this.notmodify = cursor.getInt(cursor.getColumnIndex("notmodify")) == 1;
            this.readytosystem = cursor.getInt(cursor.getColumnIndex("readytosystem")) == 1;
        } else {
            this.id = orderStatusId;
            // Without a row, the name shows the number itself, e.g. status 5 is named "5".
            this.name = String.valueOf(orderStatusId);
            this.colormark = "#FF000000";
            this.notmodify = false;
            this.readytosystem = false;
        }
        cursor.close();
    }
}
