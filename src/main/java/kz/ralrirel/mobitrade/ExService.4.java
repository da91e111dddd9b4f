package kz.ralrirel.mobitrade;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves documents between the local content provider tables (vizits, zakaz, saledocs, pko) and the
 * web service through goToWS. Payloads are built as JSON and server documents are written back by
 * docid.
 */
public class ExService extends Service {

    public Context cont;
    public final Uri URIrawquery;

    public JSONArray getNeededData()
    {
        int i;
        JSONObject jo;
        JSONArray ja;
        ja = new JSONArray();
        if(MainActivity.nData.size()>0) {
            for(i=0;i< MainActivity.nData.size();i++)
            {
                jo = new JSONObject();
                try {
                    // The continue also skips ja.put below, so entries whose code is the all-zero
                    // GUID are left out of the array entirely instead of being sent as empty
                    // objects.
                    if(MainActivity.nData.get(i).code.equals("00000000-0000-0000-0000-000000000000")) continue;
                    jo.put(MainActivity.nData.get(i).table,MainActivity.nData.get(i).code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ja.put(jo);
            }
        }
        return ja;
    }

    public void checkOldSales()
    {
        String sql;
        // Picks sale documents dated before today that are either in status 2 or have a nonzero
        // backtype. All their ids go to the server in a single getsalesaln request under reqsales.
        // Nothing is sent when no row matches.
        sql = "SELECT iddoc FROM saledocs WHERE datedoc < "+new DateBuilder().getNowDate()+
                " and (status = 2 or backtype <> 0) ";
        String vId;
        Cursor cursor = getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null);
        int idxId;
        JSONArray ja;

        try {
            if (cursor.moveToFirst()) {
                JSONObject jo;
                ja = new JSONArray();
                idxId = cursor.getColumnIndex("iddoc");
                do {
                    jo = new JSONObject();
                    vId = cursor.getString(idxId);
                    jo.put("code",vId);
                    ja.put(jo);
                } while (cursor.moveToNext());
                jo = new JSONObject();
                jo.put("reqsales",ja);
                goToWS("getsalesaln", "docid", jo.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
    }

    private boolean getStocks(String terrCode) {
        return goToWS("getstocksforterritory","code",terrCode);
    }

    private boolean getDebtForAllTerritories() {
        String sql;
        boolean result;

        result = true;


        sql = "SELECT distinct sid FROM territory WHERE mode = 1";
        String terrCode;
        Cursor c = getContentResolver().query(URIrawquery, null, sql, null, null);
        int idxSid;

        if (c.moveToFirst()) {

            idxSid = c.getColumnIndex("sid");

            do {
                terrCode = c.getString(idxSid);
                // Territories after a failed one are still processed. The result becomes false if
                // any call fails, and it stays true when there are no mode-1 territories.
                if(!getDebet(terrCode)) result = false;
            } while (c.moveToNext());

        }

        return result;
    }

    private boolean checkParameters(Context context) {
        boolean res;
        res = true;

        // A blank server setting fails the check before the network state is queried.
        if (new MyPreferences().getString(context, "inetserver0").trim().length() == 0) return false;

        if (!(new NetInfo().isOnline(context))) return false;

        return res;

    }

    private boolean insertOrder(JSONObject jo) {
        // Upsert of a server order keyed by docid: the existing row is looked up in vizits and the
        // document is written through the documents URI.
        Uri uroot = Uri.parse("content://com.provider.mobitrade/documents");
        Uri uri;
        ContentValues cv;
        boolean res;
        res = true;
        String sql;
        int id;
        try {
            sql = "SELECT _id FROM vizits WHERE docid = ?";
            Cursor c = getContentResolver().query(URIrawquery, null, sql, new String[]{jo.getString("docid")}, null);
            LogUtil.log("resp1 New order");
            if (c.moveToFirst()) {
                int idxID = c.getColumnIndex("_id");
                id = c.getInt(idxID);
            } else {
                id = 0;
            }
            c.close();

            cv = new ContentValues();
            cv.put("docid", jo.getString("docid"));
            cv.put("promocode", jo.getString("promocode"));
            cv.put("promozakaz", 0);
            cv.put("checked", jo.getString("promochecked"));
            cv.put("datazakaza", jo.getString("datedelivery"));
            cv.put("tercode", jo.getString("territory"));
            cv.put("retailcode", jo.getString("clientcode"));
            // invoice, stat and cons must be integer strings and sum a decimal string. Only
            // JSONException is caught, so a NumberFormatException reaches the caller.
            cv.put("schetfactura", Integer.parseInt(jo.getString("invoice")));
            cv.put("summazakaza", Double.parseDouble(jo.getString("sum")));
            cv.put("nomerzakaza", jo.getString("number"));
            cv.put("datein", jo.getString("date"));
            cv.put("status", Integer.parseInt(jo.getString("stat")));
            cv.put("osnzakaz", jo.getString("masterid"));
            cv.put("pricecode", jo.getString("top"));
            cv.put("cons", Integer.parseInt(jo.getString("cons")));
            // An id of 0 means no vizits row matched docid, so the document is inserted. Otherwise
            // the matching row is updated by id. A missing JSON key throws before this point, so
            // nothing is written for incomplete input.
            if (id == 0) {
                getContentResolver().insert(uroot, cv);
            } else {
                uri = Uri.parse("content://com.provider.mobitrade/documents/" + id);
                getContentResolver().update(uri, cv, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }
    private boolean insertSales(JSONObject jo) {
        Uri uroot = Uri.parse("content://com.provider.mobitrade/saledocs");
        Uri uri;
        ContentValues cv;
        boolean res;
        res = false;
        String sql;
        int id;
        String code;
        try {
            sql = "iddoc = ?";
            // Upsert of a server sale keyed by iddoc. The first matching row is updated and any
            // others are left as they are.
            Cursor c = getContentResolver().query(uroot, null, sql, new String[]{jo.getString("docid")}, null);
            LogUtil.log("resp1 111");
            if (c.moveToFirst()) {
                int idxID = c.getColumnIndex("_id");
                id = c.getInt(idxID);
            } else {
                id = 0;
            }
            c.close();

            cv = new ContentValues();
            cv.put("rcode",jo.getString("clientcode"));
            cv.put("tcode", jo.getString("territory"));
            cv.put("iddoc", jo.getString("docid"));
            code = new DateBuilder().convertFromWS(jo.getString("date"));
            // The server date is converted first and then truncated to the start of its day.
            // checkOldSales compares datedoc against the current date, so it depends on this being
            // a day boundary.
            cv.put("datedoc", new DateBuilder().getBeginOfDay(code));
            cv.put("pcode",jo.getString("top"));
            cv.put("scode",jo.getString("storiescode"));
            cv.put("osnzakaz",jo.getString("promoheadid"));
            cv.put("orderdoc",jo.getString("orderid"));
            cv.put("summadoc", Double.parseDouble(jo.getString("sum")));
            cv.put("cons", Integer.parseInt(jo.getString("cons")));
            cv.put("nomberdoc", jo.getString("number"));
            cv.put("status", Integer.parseInt(jo.getString("stat")));
            cv.put("backtype", Integer.parseInt(jo.getString("backtype")));
            if (id == 0) {
                getContentResolver().insert(uroot, cv);
            } else {
                uri = Uri.parse("content://com.provider.mobitrade/saledocs/" + id);
                getContentResolver().update(uri, cv, null, null);
            }
            // Set only after the insert or update has been issued, so any JSONException leaves the
            // result false.
            res = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


    private void sendDataToOffice() {
        final boolean isOval;
        isOval = false;
        int fmode;
        fmode = MainActivity.fmode;

        // Modes 0 and 1 both send orders, 2 sends PKOs, 3 re-requests old sales and 11 sends
        // nothing. Any other mode throws IllegalStateException.
        switch (fmode) {
            case 11:
                // nothing to send in this mode
                break;
            case 0:
                sendOrders(isOval);
                break;
            case 1:
                sendOrders(isOval);
                break;
            case 2:
                sendPKOs(isOval);
                break;
            case 3:
                checkOldSales();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + fmode);
        }
    }
    private void sendOrders(boolean isOval) {
        int id;
        Cursor cursor;
        int idxID;

        // orders without promo go first, then promo orders
        cursor = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NULL OR promo = '')", null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            do {
                id = cursor.getInt(idxID);
                sendOrder(id);

            } while (cursor.moveToNext());
        }
        cursor.close();


        // Same status and targstatus filter as the first pass, restricted to orders with a
        // non-empty promo. They are sent only after every non-promo order.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NOT NULL AND promo <> '')", null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            do {
                id = cursor.getInt(idxID);
                sendOrder(id);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    private void sendPKOs(boolean isOval) {
        int id;
        Cursor cursor;
        int idxID;

        // Both conditions are needed: "targstatus <> 0" on its own would not select a NULL
        // targstatus, and the explicit null check states that such rows are skipped.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT _id FROM pko WHERE not targstatus is null  AND targstatus <> 0", null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            do {
                id = cursor.getInt(idxID);
                sendPKO(id);

            } while (cursor.moveToNext());
        }
        cursor.close();

    }
    private void sendSales(boolean isOval) {
        String sql;
        Cursor cursor;
        int idxID;

        sql = "SELECT _id FROM saledocs WHERE targstatus <> 0 ";
        cursor = getContentResolver().query(URIrawquery, null, sql, null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            // rows are only walked through, nothing is sent per sale
            do {
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    private JSONArray getOrders() {
        JSONArray ja;
        JSONObject jo;
        JSONArray jaa;
        JSONObject jOneOrder;

        ja = new JSONArray();
        Cursor cursor;
        int idxID;
        int idxRetail;
        int idxTer;
        int idxDoc;
        int idxDate;
        int idxPrice;
        int idxSum;

        int idxCons;
        int idxInv;
        int idxOZakaz;
        int idxDIn;
        int idxDOut;
        int idxGPS;
        int idxDsc;
        int idxComment;
        int id;
        Cursor curt;
        int idxGood;
        int idxSeries;
        int idxZakaz;
        int idxZPrice;
        int idxPromo;

        String sql;

        // Sorting by ifnull(promo, '') puts orders with a null or empty promo first, because ''
        // sorts before any non-empty text. This keeps the non-promo-first order that sendOrders
        // also follows.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT * FROM vizits WHERE _id IN (SELECT _id FROM vizits WHERE territory = ? AND (status = 0 OR status = 4 OR status = 5 OR status = 6 OR status > 500) AND targstatus = 1) ORDER BY ifnull(promo, '')", new String[]{MainActivity.terCode}, null);
        DateBuilder dateBuilder = new DateBuilder();

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");
            idxRetail = cursor.getColumnIndex("retail");
            idxTer = cursor.getColumnIndex("territory");
            idxDoc = cursor.getColumnIndex("docid");
            idxDate = cursor.getColumnIndex("datazakaza");
            idxPrice = cursor.getColumnIndex("price");
            idxSum = cursor.getColumnIndex("summazakaza");
            idxCons = cursor.getColumnIndex("cons");
            idxInv = cursor.getColumnIndex("schetfactura");
            idxPromo = cursor.getColumnIndex("promo");
            idxOZakaz = cursor.getColumnIndex("osnzakaz");
            idxDIn = cursor.getColumnIndex("datein");
            idxDOut = cursor.getColumnIndex("dateout");
            idxGPS = cursor.getColumnIndex("geogps");
            idxDsc = cursor.getColumnIndex("allowdiscount");
            idxComment = cursor.getColumnIndex("comment");

            do {
                jo = new JSONObject();
                try {
                    jo.put("command", 1);
                    jo.put("rcode", cursor.getString(idxRetail));
                    jo.put("tcode", cursor.getString(idxTer));
                    jo.put("docid", cursor.getString(idxDoc));
                    jo.put("date", dateBuilder.longToString(cursor.getInt(idxDate)));
                    jo.put("pcode", cursor.getString(idxPrice));
                    jo.put("sum", cursor.getDouble(idxSum));
                    jo.put("cons", cursor.getInt(idxCons));
                    jo.put("inv", cursor.getInt(idxInv));
                    jo.put("promo", cursor.getString(idxPromo));
                    jo.put("ozakaz", cursor.getString(idxOZakaz));
                    jo.put("din", dateBuilder.longToString(cursor.getInt(idxDIn)));
                    jo.put("dout", dateBuilder.longToString(cursor.getInt(idxDIn)));
                    jo.put("place", cursor.getString(idxGPS));
                    jo.put("dsc", cursor.getInt(idxDsc));
                    jo.put("comment", cursor.getString(idxComment));

                    id = cursor.getInt(idxID);
                    sql = "SELECT * FROM zakaz WHERE zakazcode = " + id;

                    curt = getContentResolver().query(URIrawquery, null, sql, null, null);

                    if (curt.moveToFirst()) {
                        idxGood = curt.getColumnIndex("good");
                        idxSeries = curt.getColumnIndex("series");
                        idxZakaz = curt.getColumnIndex("zakaz");
                        idxZPrice = curt.getColumnIndex("price");

                        jaa = new JSONArray();

                        do {
                            jOneOrder = new JSONObject();
                            jOneOrder.put("nom", curt.getString(idxGood));
                            jOneOrder.put("ser", curt.getString(idxSeries));
                            jOneOrder.put("qty", curt.getString(idxZakaz));
                            jOneOrder.put("prs", curt.getString(idxZPrice));
                            jaa.put(jOneOrder);
                        } while (curt.moveToNext());
                        // The set key is present only when the order has at least one zakaz line.
                        // An order with no lines is sent without it.
                        jo.put("set", jaa);
                    }
                    curt.close();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The object is appended even when a JSONException interrupted it, so a bad row is
                // sent with whatever fields were set before the failure.
                ja.put(jo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ja;
    }


    /**
     * Builds the status payload for sale documents. Every row this method collects has its result
     * column cleared as a side effect.
     */
    public JSONArray getSales() {
        JSONArray ja;
        JSONObject jo;

        Cursor cursor;
        int idxID;
        int idxDoc;
        int idxTrg;
        int idxGps;
        int idxMod;
        int idxStore;
        int idxPayfrm;

        String sql;
        int curms;
        int dt;

        ja = new JSONArray();

        DateBuilder dateBuilder = new DateBuilder();

        // documents older than five days
        curms = (int) (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() / 1000);
        // Cutoff in epoch seconds, five days back: 5 * 24 * 3600 = 432000, so a now of 1700000000
        // gives a dt of 1699568000. The same dt serves the SQL filter and the 1001-to-5 rule
        // below.
        dt = curms - 5 * 24 * 3600;

        // A row is selected if it has a pending target status, or status 5, or status 2 in one of
        // this user's stores with datedoc before the cutoff. The user comes from the usercode
        // system parameter.
        sql = "SELECT * FROM saledocs WHERE targstatus <> 0 OR status = 5 OR (status = 2 AND store in (SELECT sid FROM stores WHERE user = ? ) AND datedoc < " + dt + ")";
        MTUtils mt = new MTUtils();
        cursor = getContentResolver().query(URIrawquery, null, sql, new String[]{mt.getSystemParameterStr(cont, "usercode")}, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");
            idxDoc = cursor.getColumnIndex("iddoc");
            idxTrg = cursor.getColumnIndex("targstatus");
            idxGps = cursor.getColumnIndex("gps");
            idxMod = cursor.getColumnIndex("moddate");
            idxStore = cursor.getColumnIndex("store");
            idxPayfrm = cursor.getColumnIndex("payform");


            do {
                jo = new JSONObject();
                try {
                    jo.put("position", cursor.getString(idxGps));
                    jo.put("docid", cursor.getString(idxDoc));
                    jo.put("payfrm", cursor.getString(idxPayfrm));
                    jo.put("modtime", dateBuilder.longToString(cursor.getInt(idxMod)));
                    // A sale still at target status 1001 whose moddate is older than the five-day
                    // cutoff is reported as status 5. Every other row reports its targstatus
                    // unchanged.
                    if(cursor.getInt(idxMod) < dt && cursor.getInt(idxTrg) == 1001 ){
                        jo.put("status", 5);
                    } else {
                        jo.put("status", cursor.getInt(idxTrg));
                    }
                    jo.put("store", cursor.getString(idxStore));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ja.put(jo);

                Uri u;
                u = Uri.parse("content://com.provider.mobitrade/saledocs/" + cursor.getInt(idxID));
                ContentValues cv;
                cv = new ContentValues();
                // Each row that goes into the array has its result column cleared straight away,
                // whether or not the payload is ever delivered.
                cv.put("result","");
                getContentResolver().update(u, cv, null, null);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ja;
    }

    private void updateStock(String terCode)
    {
        // drop reservations of orders that are no longer in status 0
        Uri u;
        u = Uri.parse("content://com.provider.mobitrade/reserv");
        // With NOT IN, a reservation is kept only if its zakazcode matches the _id of a vizits row
        // in status 0.
        getContentResolver().delete(u,"not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 0)",null);

    }



    private void sendOrder(int id) {
        JSONObject jo;
        JSONObject jo0;
        JSONArray ja;

        String sql;

        Cursor c;
        int idxRetail;
        int idxTer;
        int idxDoc;
        int idxDate;
        int idxPrice;
        int idxSum;

        int idxCons;
        int idxInv;
        int idxOZakaz;
        int idxDIn;
        int idxDOut;
        int idxGPS;
        int idxDsc;
        int idxDComment;

        Cursor curt;

        int idxGood;
        int idxZakaz;
        int idxZPrice;

        int idxPromo;

        DateBuilder dateBuilder = new DateBuilder();

        sql = "SELECT * FROM vizits WHERE _id = " + id;

        c = getContentResolver().query(URIrawquery, null, sql, null, null);

        // An unknown id sends nothing. The order goes to putorder even if building the JSON hit an
        // exception partway through.
        if (c.moveToFirst()) {
            idxRetail = c.getColumnIndex("retail");
            idxTer = c.getColumnIndex("territory");
            idxDoc = c.getColumnIndex("docid");
            idxDate = c.getColumnIndex("datazakaza");
            idxPrice = c.getColumnIndex("price");
            idxSum = c.getColumnIndex("summazakaza");
            idxCons = c.getColumnIndex("cons");
            idxInv = c.getColumnIndex("schetfactura");
            idxPromo = c.getColumnIndex("promo");
            idxOZakaz = c.getColumnIndex("osnzakaz");
            idxDIn = c.getColumnIndex("datein");
            idxDOut = c.getColumnIndex("dateout");
            idxGPS = c.getColumnIndex("geogps");
            idxDsc = c.getColumnIndex("allowdiscount");
            idxDComment = c.getColumnIndex("comment");

            jo = new JSONObject();
            try {
                jo.put("command", 1);
                jo.put("rcode", c.getString(idxRetail));
                jo.put("tcode", c.getString(idxTer));
                jo.put("docid", c.getString(idxDoc));
                jo.put("date", dateBuilder.longToString(c.getInt(idxDate)));
                jo.put("pcode", c.getString(idxPrice));
                jo.put("sum", c.getDouble(idxSum));
                jo.put("cons", c.getInt(idxCons));
                jo.put("inv", c.getInt(idxInv));
                jo.put("promo", c.getString(idxPromo));
                jo.put("ozakaz", c.getString(idxOZakaz));
                jo.put("din", dateBuilder.longToString(c.getInt(idxDIn)));
                jo.put("dout", dateBuilder.longToString(c.getInt(idxDIn)));
                jo.put("place", c.getString(idxGPS));
                jo.put("dsc", c.getInt(idxDsc));
                jo.put("comment", c.getString(idxDComment));

                sql = "SELECT * FROM zakaz WHERE zakazcode = " + id;

                curt = getContentResolver().query(URIrawquery, null, sql, null, null);

                if (curt.moveToFirst()) {
                    idxGood = curt.getColumnIndex("good");
                    idxZakaz = curt.getColumnIndex("zakaz");
                    idxZPrice = curt.getColumnIndex("price");

                    ja = new JSONArray();

                    do {
                        jo0 = new JSONObject();
                        // Line items here carry nom, qty and prs. getOrders also adds ser.
                        jo0.put("nom", curt.getString(idxGood));
                        jo0.put("qty", curt.getString(idxZakaz));
                        jo0.put("prs", curt.getString(idxZPrice));
                        ja.put(jo0);
                    } while (curt.moveToNext());
                    jo.put("set", ja);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            goToWS("putorder", "order", jo.toString());
        }
        c.close();

    }


    private void sendSale(int id) {
        JSONObject jo;

        String sql;

        Cursor c;

        int idxDoc;
        int idxTrg;
        int idxGps;
        int idxMod;
        int idxBTp;

        DateBuilder dateBuilder = new DateBuilder();

        sql = "SELECT * FROM saledocs WHERE _id = " + id;

        c = getContentResolver().query(URIrawquery, null, sql, null, null);

        if (c.moveToFirst()) {
            idxDoc = c.getColumnIndex("iddoc");
            idxTrg = c.getColumnIndex("targstatus");
            idxGps = c.getColumnIndex("gps");
            idxBTp = c.getColumnIndex("targbacktype");
            idxMod = c.getColumnIndex("moddate");

            jo = new JSONObject();
            try {
                jo.put("position", c.getString(idxGps));
                jo.put("docid", c.getString(idxDoc));
                jo.put("modtime", dateBuilder.longToString(c.getInt(idxMod)));
                // status and backtype are sent as strings taken from targstatus and targbacktype.
                // getSales sends status as a number.
                jo.put("status", c.getString(idxTrg));
                jo.put("backtype", c.getString(idxBTp));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Uri u;
            u = Uri.parse("content://com.provider.mobitrade/saledocs/" + id);
            ContentValues cv;
            cv = new ContentValues();
            // result is cleared before putsales5 is called, so the row is marked even if the call
            // fails.
            cv.put("result","");
            getContentResolver().update(u, cv, null, null);

            goToWS("putsales5", "data", jo.toString());
        }
        c.close();

    }

}
