package kz.ralrirel.mobitrade;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExService extends Service {

    public Context cont;
    public final Uri URIrawquery;
    public boolean needUpdateIerarh = false;
    public boolean needUpdateCash = false;

// Действия широковещательных оповещений о статусе и сообщениях
    public String INFO_UPDATED = "com.basisterra.mobitrade.INFO_UPDATED";
    public String TOAST_UPDATED = "com.basisterra.mobitrade.TOAST_UPDATED";

    /**
     * Both notifiers send through cont, so cont must be set before any exchange step runs.
     */
    private void sayStatus(String msg) {
    /* Посылаем оповещения */
        Intent di = new Intent(INFO_UPDATED);
        di.putExtra("infostatus", msg);
        cont.sendBroadcast(di);
    }

    private void sayToast(String msg) {
    /* Посылаем оповещения */
        Intent di = new Intent(TOAST_UPDATED);
        di.putExtra("message", msg);
        cont.sendBroadcast(di);
    }

    /**
     * Returns the result of the web service call unchanged.
     */
    private boolean getTerritoryForUser() {
        return goToWS("getterritoryforuser");
    }





//----------------------------------------------------------------------------------------------------------------------
    private void insertStore(JSONObject jsonstore) throws JSONException {
        Uri uri = Uri.parse("content://com.provider.mobitrade/sklad");
        Cursor cst = getContentResolver().query(uri, null, "skladcode = ?", new String[]{jsonstore.getString("code")}, null);
        LogUtil.log("resp1 insert Skald2");
        ContentValues cv = new ContentValues();

        cv.put("skladcode", jsonstore.getString("code"));
        cv.put("skladname", jsonstore.getString("name"));
        cv.put("usercode", jsonstore.getString("usercode"));


        if (cst.moveToFirst()) {
            getContentResolver().update(uri, cv, "skladcode = ?", new String[]{jsonstore.getString("code")});
            LogUtil.log("resp1 insert Skald30");
        } else {
            getContentResolver().insert(uri, cv);
            LogUtil.log("resp1 insert Skald31");
        }
        LogUtil.log("resp1 insert Skald3");
        cst.close();
    }

//-----------------------------------------------------------------------------------------------------
    private void insertNomenclature(String code, String name, String parent, String unit, int isgroup,
                                    String artikul, String barcode, String sid, int series, String crc32) {

        {

            // An empty parent becomes the all-zero id, except for the item coded "mtgroot".
            // getIerarhy starts from the all-zero id, so items stored this way show up as
            // top-level groups.
            parent = parent.equals("") && !code.equals("mtgroot") ? "00000000-0000-0000-0000-000000000000" : parent;
            ContentValues cv = new ContentValues();
            cv.put("sid", sid);
            cv.put("name", name);
            cv.put("code", code);
            cv.put("parent", parent);
            cv.put("unit", unit);
            cv.put("artikul", artikul);
            cv.put("barcode", barcode);
            cv.put("isgroup", isgroup);
            cv.put("series", series);
            cv.put("crc32", crc32);
            Uri uri = Uri.parse("content://com.provider.mobitrade/nomenclature");
            Cursor cursor = getContentResolver().query(uri, null, "sid = ?", new String[]{sid}, null);
            // A new sid is inserted. Otherwise only the first matching row's crc32 is compared.
            if (cursor.getCount() == 0) {
                getContentResolver().insert(uri, cv);
            } else {
                cursor.moveToFirst();
                String crc32a = cursor.getString(cursor.getColumnIndex("crc32"));

                // An existing row is rewritten only when its stored crc32 is not null and differs
                // from the incoming one. A row with a null crc32 is never updated here.
                if ((crc32a != null) && (!crc32a.equals(crc32))) {
                    getContentResolver().update(uri, cv, "sid = ?", new String[]{sid});

                }
            }
            cursor.close();

            // This is set on every call, even when nothing was inserted or changed, so any
            // nomenclature load forces a hierarchy rebuild in checkDB.
            needUpdateIerarh = true;
        }
    }

//------------------------------------------------------------------------------------------
    public void insertPriceList(String pricecode, String pricename, String osnovnoi) {

        ContentValues cv = new ContentValues();
        cv.put("pricecode", pricecode);
        cv.put("pricename", pricename);
        // Marks the price list as main for "1", the localized yes string, "yes" or "true",
        // ignoring case. Any other value gives 0. A null osnovnoi throws.
        if (osnovnoi.equals("1") | osnovnoi.equalsIgnoreCase(getString(R.string.da))
                | osnovnoi.equalsIgnoreCase("yes") | osnovnoi.equalsIgnoreCase("true"))
            cv.put("osnovnoi", 1);
        else
            cv.put("osnovnoi", 0);
        Uri uri = Uri.parse("content://com.provider.mobitrade/pricelist");
        Cursor cursor = getContentResolver().query(uri, null, "pricecode = ?", new String[]{pricecode}, null);
        if (cursor.getCount() == 0) {
            getContentResolver().insert(uri, cv);
        } else {
            cursor.moveToFirst();
            // An existing price list is updated through its own _id URI rather than by a
            // selection.
            uri = Uri.parse("content://com.provider.mobitrade/pricelist/" + cursor.getInt(cursor.getColumnIndex("_id")));
            getContentResolver().update(uri, cv, null, null);
        }


        cursor.close();
    }

//----------------------------------------------------------------------------------------------------------------------

    public void updateReserv() {
        Uri uri = Uri.parse("content://com.provider.mobitrade/reserv");
        // Keeps only reserv rows whose zakazcode is the _id of a visit with status 1 or 2.
        // Everything else is deleted.
        getContentResolver().delete(uri, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 1 OR  vizits.status = 2)", null);
    }

    //----------------------------------------------------------------------------------------------------------------------
    private void checkDB() {

        Intent di = new Intent(INFO_UPDATED);
        di.putExtra("infostatus", getString(R.string.idetkontroldannykh));
        cont.sendBroadcast(di);

        createVisitsFromOrders();

        // Gathers references to territory, retail, store and user ids that have no row of their
        // own, including retail parents. Only retailmar is capped, at 300 rows.
        Cursor cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT  elm, tablename "
                + "FROM (SELECT territory AS elm, 'territory' AS tablename FROM saledocs "
                + "WHERE territory not in (SELECT sid FROM territory) "
                + "UNION SELECT territory AS elm, 'territory' AS tablename FROM pko "
                + "WHERE territory not in (SELECT sid FROM territory) "
                + "UNION SELECT territory AS elm, 'territory' AS tablename FROM debts "
                + "WHERE territory not in (SELECT sid FROM territory) "
                + "UNION SELECT territory AS elm, 'territory' AS tablename FROM vizits "
                + "WHERE territory not in (SELECT sid FROM territory) "

                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM pko "
                + "WHERE retail not in (SELECT sid FROM retails) "

                + "UNION SELECT elm, tablename FROM (SELECT retail AS elm, 'retail' AS tablename "
                + "FROM retailmar WHERE retail not in (SELECT sid FROM retails) LIMIT 300) "

                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM debts "
                + "WHERE retail not in (SELECT sid FROM retails) "
                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM vizits "
                + "WHERE retail not in (SELECT sid FROM retails) "
                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM saledocs "
                + "WHERE retail not in (SELECT sid FROM retails) "
                + "UNION SELECT parent AS elm, 'retail' AS tablename FROM retails "
                + "WHERE parent not in (SELECT sid FROM retails) "

                + "UNION SELECT store AS elm, 'store' AS tablename FROM saledocs "
                + "WHERE store not in (SELECT sid FROM stores) "
                + "UNION SELECT user AS elm, 'user' AS tablename FROM territory "
                + "WHERE user not in (SELECT sid FROM users) "
                + "UNION SELECT store AS elm, 'store' AS tablename FROM territory "
                + "WHERE store not in (SELECT sid FROM stores))", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("elm");
            int elmTablename = cursor.getColumnIndex("tablename");
            do {
                // Only 36-character values, the length of a textual GUID, are queued for download.
                if (cursor.getString(elmIndex).trim().length() == 36)
                    MainActivity.nData.add(new NeededData(cursor.getString(elmTablename), cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();

// Заполнение идентификаторов заказов.

        Uri oneDocUri = Uri.parse("content://com.provider.mobitrade/rawquery");
        // For every visit with a non-empty osnzakaz, promozakaz is set to the _id of the visit
        // whose docid equals that osnzakaz. Visits whose base order is not found are left
        // unchanged.
        Cursor cVizits = getContentResolver().query(oneDocUri, null, "SELECT * FROM vizits WHERE promozakaz = 0 "
                + "and (osnzakaz not null and osnzakaz <> '')", null, null);
        if (cVizits.moveToFirst()) {
            int idZakaz = cVizits.getColumnIndex("_id");
            do {
                oneDocUri = Uri.parse("content://com.provider.mobitrade/rawquery");
                Cursor cVizitsOsn = getContentResolver().query(oneDocUri, null,
                        "SELECT * FROM vizits WHERE docid = ?",
                        new String[]{cVizits.getString(cVizits.getColumnIndex("osnzakaz"))}, null);
                if (cVizitsOsn.moveToFirst()) {
                    oneDocUri = Uri.parse("content://com.provider.mobitrade/documents/"
                            + cVizits.getInt(idZakaz));
                    ContentValues cv = new ContentValues();
                    cv.put("promozakaz", cVizitsOsn.getInt(cVizitsOsn.getColumnIndex("_id")));
                    getContentResolver().update(oneDocUri, cv, null, null);
                }
                cVizitsOsn.close();
            } while (cVizits.moveToNext());
        }
        cVizits.close();


        // All four price-list checks are skipped when fmode is 3.
        if (MainActivity.fmode != 3) {
            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT gprice FROM territory "
                    + "WHERE gprice not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("gprice");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM vizits "
                    + "WHERE price not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("price");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM saledocs "
                    + "WHERE price not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("price");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM specprice "
                    + "WHERE price not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("price");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT user FROM debts "
                + "WHERE user not in (SELECT sid FROM users)", null, null);
        if (cursor.moveToFirst()) {
            do {
                MainActivity.nData.add(new NeededData("user",
                        cursor.getString(cursor.getColumnIndex("user"))));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Each goods lookup is capped at 200 ids per source table.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM "
                + "ostatki WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("good");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM "
                + "storedocsdata WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("good");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();


        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM "
                + "zakaz WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("good");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // An empty parent is not treated as a missing group.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT parent FROM "
                + "nomenclature WHERE parent not in (SELECT sid FROM nomenclature) AND parent <> ''", null, null);
        if (cursor.moveToFirst()) {
            int parent = cursor.getColumnIndex("parent");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(parent)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Every good that has no ostatki row at all gets a zero-stock, zero-reserve row in every
        // sklad row. For example, 5 such goods and 3 sklad rows give 15 inserts.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT sid FROM "
                + "nomenclature WHERE sid not in (SELECT good FROM ostatki)", null, null);
        ArrayList<String> elm_q = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            int elm2Index = cursor.getColumnIndex("sid");
            do {
                elm_q.add(cursor.getString(elm2Index));
            } while (cursor.moveToNext());
        }
        cursor.close();


        ArrayList<String> elm_ss = new ArrayList<String>();
        Uri suri = Uri.parse("content://com.provider.mobitrade/sklad");
        cursor = getContentResolver().query(suri, null, null, null, null);
        if (cursor.moveToFirst()) {
            int elm2Index = cursor.getColumnIndex("sid");
            do {
                elm_ss.add(cursor.getString(elm2Index));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (int q = 0; q < elm_q.size(); q++) {
            for (int w = 0; w < elm_ss.size(); w++) {
                Uri insuri = Uri.parse("content://com.provider.mobitrade/ostatki");
                ContentValues cvo = new ContentValues();
                cvo.put("good", elm_q.get(q));
                cvo.put("store", elm_ss.get(w));
                cvo.put("ostatok", Double.parseDouble("0"));
                cvo.put("reserv", 0);
                getContentResolver().insert(insuri, cvo);
            }
        }


//----------------------------------------------------------------------------------------
        LogUtil.log("zpc Start test");

        Uri pruri = Uri.parse("content://com.provider.mobitrade/price");
        // For each price list except the all-zero id, every nomenclature item missing from that
        // list gets a zero price row marked acreate = 1. The cost is price lists times missing
        // goods.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT sid FROM pricelist WHERE sid <> ?", new String[]{"00000000-0000-0000-0000-000000000000"}, null);
        if (cursor.moveToFirst()) {
            int elm3Index = cursor.getColumnIndex("sid");
            do {
                LogUtil.log("zpc " + cursor.getString(elm3Index));
                Cursor cursor1 = getContentResolver().query(URIrawquery, null, "SELECT sid FROM nomenclature WHERE not sid in " +
                        "(SELECT good FROM price WHERE price = ?) AND sid <> ?", new String[]{cursor.getString(elm3Index), "00000000-0000-0000-0000-000000000000"}, null);
                if (cursor1.moveToFirst()) {
                    int elm4Index = cursor1.getColumnIndex("sid");
                    do {
                        LogUtil.log("zpc nom " + cursor1.getString(elm4Index));
                        ContentValues cpv = new ContentValues();
                        cpv.put("price", cursor.getString(elm3Index));
                        cpv.put("good", cursor1.getString(elm4Index));
                        cpv.put("value", (double) 0);
                        cpv.put("acreate", 1);
                        getContentResolver().insert(pruri, cpv);

                    } while (cursor1.moveToNext());
                }
                cursor1.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The nomgroup table is rebuilt from scratch only when insertNomenclature ran since the
        // flag was last cleared. The delete and rebuild are bracketed by the two raw statements,
        // and any exception from those statements is swallowed so the rebuild still happens.
        if (needUpdateIerarh) {
            try {
                getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
            } catch (Exception ignored) {
            }
            Uri imjuri = Uri.parse("content://com.provider.mobitrade/nomgroup");
            getContentResolver().delete(imjuri, null, null);
            getIerarhy("00000000-0000-0000-0000-000000000000", 0);
            try {
                getContentResolver().query(URIrawquery, null, "Comit", null, null).close();
            } catch (Exception ignored) {
            }
        }
        String currentDateTime = new DateBuilder().getNowDateOnly().substring(0, 8);

// Удаляем старые документы со статусом, отличным от 1001.
        Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
        // Removes sale documents not in status 1001 that are dated before now, provided moddate is
        // null or a non-zero value before now. Rows with moddate 0 are kept.
        getContentResolver().delete(uri, "status <> 1001 AND datedoc < " + new DateBuilder().getNowDate()
                + " AND (moddate is null OR (moddate <> 0 AND moddate <"
                + new DateBuilder().getNowDate() + "))", null);
        // Reuses the intent from the start of the check to clear the status line.
        di.putExtra("infostatus", "");
        cont.sendBroadcast(di);
    }

//----------------------------------------------------------------------------------------------




    private void getClientByID(String id) {
        goToWS("getclientbyid", "id", id);
    }

    private void getStoreByCode(String id) {
        goToWS("getstorebyid", "id", id);
    }

    private void getUserByCode(String id) {
        goToWS("getuserbyid", "id", id);
    }

    private void getNomenclatureByID(String id) {
        goToWS("getnomenclaturebyid", "id", id);
    }

    private void getPriceTypeByCode(String id) {
        goToWS("gettp", "code", id);
    }

    private void getPriceByCode(String id) {
        goToWS("getprice", "code", id);
    }

//---------------------------------------------------------------------------------------
    public void getIerarhy(String parent, int gklvl) {

        gklvl++;
        sayStatus(getString(R.string.obnovleniyeiyerarkhii));
        String vh1;

        Cursor cursor = getContentResolver().query(Uri.parse("content://com.provider.mobitrade/nomenclature"), null, "parent = ? AND isgroup = 1", new String[]{parent}, "name");
        int i1 = cursor.getCount();
        if (cursor.moveToFirst()) {
            do {
                int elmIndex = cursor.getColumnIndex("name");
                int elm2Index = cursor.getColumnIndex("sid");

                vh1 = cursor.getString(elm2Index);
                if (!vh1.equals("00000000-0000-0000-0000-000000000000")) {
                    String p = parent;
                    // Top-level groups are stored with an empty parent and start opened
                    // (gruppaotkryta 1). Deeper groups start closed.
                    if (p.equals("00000000-0000-0000-0000-000000000000"))
                        p = "";
                    ContentValues cv = new ContentValues();
                    cv.put("sid", cursor.getString(elm2Index));
                    cv.put("code", cursor.getString(elm2Index));
                    cv.put("name", cursor.getString(elmIndex));
                    cv.put("parent", p);
                    cv.put("uroven", gklvl);
                    cv.put("havestock", 0);
                    if (p.equals(""))
                        cv.put("gruppaotkryta", 1);
                    else
                        cv.put("gruppaotkryta", 0);
                    cv.put("ostatok", 0);
                    cv.put("rezerv", 0);
                    cv.put("price", 0);
                    cv.put("zakaz", 0);
                    cv.put("summa", 0);
                    Uri uri = Uri.parse("content://com.provider.mobitrade/nomgroup");
                    getContentResolver().insert(uri, cv);
                }
                // The recursion also runs for the all-zero row, even though that row itself is not
                // inserted.
                getIerarhy(cursor.getString(elm2Index), gklvl);
            } while (cursor.moveToNext());
        }
        cursor.close();

    }

    //--------------------------------------------------------------------------------------------------
    private void getMessage() {
        try {
            callWSIM();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


//==================================================================================================
    private void getDataFromOffice() {
        MainActivity.longOperPrices = 0;
        MainActivity.longOperStocks = 0;
        MainActivity.longOperGoods = 0;
        MainActivity.longOperRetails = 0;
        new MyPreferences().getBoolean(cont, "firsttime", true);

        if (MainActivity.fmode == 3000) {
            return;
        }

        // The request lists are emptied before getFromHS, so only references found in this run are
        // collected.
        MainActivity.cfData.clear();
        MainActivity.nData.clear();
        if (getFromHS()) {

            sayStatus(getString(R.string.idetkontroldannykh));
            checkDB();
            sayStatus("");
            // A failed send stops the exchange before the cash documents are loaded.
            if (!sendToHS()) {
                sayToast("Ошибка отправки данных");
                return;
            }
            if (MainActivity.fmode == 2) {
                sayStatus(getString(R.string.zagruzkapko));
                if (!goToWS("cashgetdoc"))
                    sayToast(getString(R.string.oshibkaobmenapko));
                // cashgetdoc is repeated for as long as needUpdateCash is set again during the
                // call. A failed call only shows a toast and does not stop the loop.
                if (needUpdateCash) {

                    do {
                        needUpdateCash = false;
                        if (!goToWS("cashgetdoc"))
                            sayToast(getString(R.string.oshibkaobmenapko));


                    } while (needUpdateCash);
                }
            }
        } else {
            sayToast(getString(R.string.oshibkaservera));
        }

    }

    /**
     * A stored limit of 0 is treated as unset and replaced by 200. A limit below 200 is restored
     * to 200 once the DateBuilder.getNow() difference from its stored time exceeds 600. For
     * example, a limit of 50 stamped at 1000 still returns 50 at 1500 and returns 200 at 1601. The
     * result is never above 200.
     */
    private int getDocLimit() {
        int k = new MTUtils().getSystemParameterInt(cont, "lastdoclimit");
        if (k == 0) {
            new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
            new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
            k = 200;
        }
        if (k < 200) {
            long l = new MTUtils().getSystemParameterLong(cont, "lastdoclimittime");
            // The first call with a reduced limit starts its timer.
            if (l == 0) {
                l = new DateBuilder().getNow();
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", l);
            }
            if (new DateBuilder().getNow() - l > 600) {
                new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
                k = 200;
            }
        }
        return Math.min(200, k);

    }

    /**
     * Each entry becomes a one-key object, table mapped to code. An entry whose put fails is still
     * appended as an empty object.
     */
    public JSONArray getConfData() {
        JSONArray ja = new JSONArray();
        if (MainActivity.cfData.size() > 0) {
            for (int i = 0; i < MainActivity.cfData.size(); i++) {
                JSONObject o = new JSONObject();
                try {
                    o.put(MainActivity.cfData.get(i).table, MainActivity.cfData.get(i).code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ja.put(o);
            }
        }
        return ja;
    }


}
