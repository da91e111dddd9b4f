package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

/**
 * A territory record read from the territory table through MainActivity.URIrawquery, with the
 * store it ships from. The store is never null: dataStores falls back to the default store.
 */
public class dataTerritoryes {
    dataStores store;

    public dataTerritoryes(Context cont, String sid) {
        String storeSid = "";
        Cursor cursor = cont.getContentResolver().query(MainActivity.URIrawquery, null,
                "Select store FROM territory WHERE sid = ?", new String[]{sid}, null);
        if (cursor.moveToFirst() && cursor.getString(0) != null) storeSid = cursor.getString(0);
        cursor.close();
        store = new dataStores(cont, storeSid);
    }
}
