/*
 * Loads a nomenclature row by sid into a goods record. It can follow the parent column upward,
 * loading each parent group recursively with its own parent, to build the chain.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

public class Goods {
    String id;
    String name;
    String code;
    boolean group;
    String unit;
    String barcode;
    String artikul;
    Goods parent;
    boolean empty;

    public Goods(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Goods(Context ctx, String nomId, boolean withParent) {
        Cursor cursor = ctx.getContentResolver().query(MainActivity.URIrawquery, null, "Select * From nomenclature WHERE sid = ?", new String[]{nomId}, null);
        if (cursor.moveToFirst()) {
            this.id = nomId;
            this.name = cursor.getString(cursor.getColumnIndex("name"));
            this.code = cursor.getString(cursor.getColumnIndex("code"));
            this.group = cursor.getInt(cursor.getColumnIndex("isgroup")) == 1;
            // Group rows get blank unit, barcode and artikul instead of reading those columns.
            if (this.group) {
                this.unit = "";
                this.barcode = "";
                this.artikul = "";
            } else {
                this.unit = cursor.getString(cursor.getColumnIndex("unit"));
                this.barcode = cursor.getString(cursor.getColumnIndex("barcode"));
                this.artikul = cursor.getString(cursor.getColumnIndex("artikul"));
            }
            if (withParent) {
                // A parent is loaded only when the column is neither blank nor the all-zero
                // identifier. The recursion stops at the first row without a parent, and that
                // row's empty flag is true, so with withParent set empty marks the top of the
                // chain.
                if (!cursor.getString(cursor.getColumnIndex("parent")).equals("") && !cursor.getString(cursor.getColumnIndex("parent")).equals("00000000-0000-0000-0000-000000000000")) {
                    this.empty = false;
                    this.parent = new Goods(ctx, cursor.getString(cursor.getColumnIndex("parent")), true);
                } else {
                    this.empty = true;
                }
            } else {
                this.empty = false;
            }
        } else {
            // When no row is found, id becomes the all-zero identifier and the other fields stay
            // null or false.
            this.id = "00000000-0000-0000-0000-000000000000";
            this.empty = true;
        }
        cursor.close();
    }
}
