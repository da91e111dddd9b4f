package kz.ralrirel.mobitrade;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that applies server sync responses to the local content providers. The
 * needUpdate flags are only ever set to true in the code shown. They record that the server
 * returned a full page of clients, goods or cash documents.
 */
public class ExService extends Service {

    public Context cont;

    public boolean needUpdateClients = false;
    public boolean needUpdateNomenclature = false;
    public boolean needUpdateCash = false;

    public String QUENIED_CHANGED = "com.basisterra.mobitrade.QUENIED_CHANGED";
    public String INFO_UPDATED = "com.basisterra.mobitrade.INFO_UPDATED";

    public final Uri URIrawquery;


    // Parses a JSON sync response and writes its sections into the local content providers.
    private boolean parseLineWS(String line) {
        // The bar is reset to 0 of 100 before any section runs, even if the response is rejected
        // later.
        Intent mainintt = new Intent("com.basisterra.mobitrade.PROGRESS_BAR");
        Intent infintt = new Intent(INFO_UPDATED);
        DateBuilder db = new DateBuilder();
        Integer zero = 0;
        mainintt.putExtra("progress", 0);
        mainintt.putExtra("max", 100);
        sendBroadcast(mainintt);
        Cursor nCur;
        ContentValues cv;
        ContentResolver updateContact = getContentResolver();

        try {
            JSONObject obj = new JSONObject(line);  //основной объект
            if (obj.isNull("swid") == false) {
                JSONObject msgInfo = obj.getJSONObject("swid");
                // When the payload carries a swid and the comparison fails, nothing from this
                // response is applied.
                if (!msgInfo.equals(MainActivity.devID)) {
                    return false;
                }
            }

            if (obj.isNull("info") == false) {
                JSONObject msgInfo = obj.getJSONObject("info");
                String agentcode = msgInfo.getString("agentCode");
                String agentname = msgInfo.getString("agentName");
                // A missing or null "api" resets the stored API version to 0. It does not keep the
                // previous value.
                if (!msgInfo.isNull("api")) {
                    MainActivity.apiVersion = msgInfo.getInt("api");
                } else {
                    MainActivity.apiVersion = 0;
                }
                // The "info" section requires agentCode and agentName. If either is missing,
                // getString throws and the whole response is rejected.
                new MTUtils().setSystemParameter(cont, "usercode", agentcode);
                new MTUtils().setSystemParameter(cont, "username", agentname);
                MTUtils mtutil = new MTUtils();
                mtutil.setSystemParameter(cont, "API", MainActivity.apiVersion);

            }

            // Digest requests are queued only when fmode is not 2. One "Digest_<table>" entry is
            // added per digest line, with no duplicate check.
            if (obj.isNull("digest") == false && MainActivity.fmode != 2) {
                JSONArray digest = obj.getJSONArray("digest");
                for (int i = 0; i < digest.length(); i++) {
                    JSONObject digline = digest.getJSONObject(i);
                    String table = digline.getString("table");
                    RunExchange runexh = new RunExchange();
                    runexh.addQuenie(cont, "", "Digest_" + table, MainActivity.terCode, 0, 0, 0, "", "");
                }
            }

            if (obj.isNull("clients") == false) {
                int cllsize = 500;
                if (obj.isNull("size") == false) {
                    // parseInt throws on a non-numeric "size", which aborts the whole response.
                    // The same rule applies to the nomenclature and cash sections.
                    cllsize = Integer.parseInt(obj.getString("size"));
                }
                //вставку клиентов выполняем в одной транзакции
                try {
                    // Sends "Begin" as the selection to the raw-query URI before the client
                    // inserts. A failure here is swallowed silently, so the inserts still run.
                    nCur = updateContact.query(URIrawquery, null, "Begin", null, null);
                    nCur.close();
                } catch (Exception ex) {
                }

                JSONArray rlist = obj.getJSONArray("clients");
                int prc = 0;
                int val = 0;
                for (int i = 0; i < rlist.length(); i++) {
                    JSONObject jArr = rlist.getJSONObject(i);
                    // The uuid is added to cfData before the row is inserted. An insert failure
                    // later in the loop therefore still leaves it queued.
                    MainActivity.cfData.add(new ConfirmData("retail", jArr.getString("uuid")));
                    String rcode = jArr.getString("uuid");
                    String cd = jArr.getString("code");
                    String name = jArr.getString("name");
                    String adr = jArr.getString("address");
                    String ua = jArr.getString("parentuuid");
                    Integer isg = jArr.getInt("isgroup");
                    Integer areb = jArr.getInt("deleted");
                    String regnom = jArr.getString("regnom");
                    // position, comment and category default to "" and noncash to 0 when they are
                    // absent or JSON null.
                    String place = "";
                    if (jArr.isNull("position") == false) {
                        place = jArr.getString("position");
                    }
                    String comment = "";
                    if (jArr.isNull("comment") == false) {
                        comment = jArr.getString("comment");
                    }
                    String category = "";
                    if (jArr.isNull("category") == false) {
                        category = jArr.getString("category");
                    }
                    int noncash = 0;
                    if (jArr.isNull("noncash") == false) {
                        noncash = jArr.getInt("noncash");
                    }
                    // Integer percentage of rows already processed. For example, 250 rows and i =
                    // 5 gives (5 / 250.0) * 100 = 2. Because i stays below the length, the value
                    // never reaches 100: with 3 rows it goes 0, 33, 66. With an empty array the
                    // loop body never runs, so no division by zero happens.
                    prc = (int) ((i / (double) rlist.length()) * 100);
                    // A broadcast is sent only when the integer percentage changes, so at most
                    // about 100 broadcasts go out however long the list is. The same pattern is
                    // used in the other progress loops.
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка клиентов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        mainintt.putExtra("progress", val);
                        mainintt.putExtra("max", 100);
                        sendBroadcast(mainintt);
                    }
                    Retails.insertRetail(cont, cd, name, adr, ua, isg, areb, regnom, rcode, place, comment, category, noncash);
                }
                if (obj.isNull("sizeismax") == false) {
                    // Only the exact string "1" sets the flag. The flag is never cleared here.
                    if (obj.getString("sizeismax").equals("1")) needUpdateClients = true;
                }
                // Adds the page size from "size" (500 when absent), not the number of rows
                // actually received.
                MainActivity.longOperRetails += cllsize;

                try {
                    // Closes the block opened by "Begin". A failure here is only printed and does
                    // not make the method return false.
                    nCur = updateContact.query(URIrawquery, null, "Comit", null, null);
                    nCur.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (obj.isNull("cllist_v2") == false) {
                // Route rows are fully replaced. Every retailmar row is deleted before the new
                // list is inserted, so an empty array clears all routes.
                Uri cllt = Uri.parse("content://com.provider.mobitrade/retailmar");
                updateContact.delete(cllt, null, null);
                JSONArray rlist = obj.getJSONArray("cllist_v2");
                int prc = 0;
                int val = 0;
                for (int i = 0; i < rlist.length(); i++) {
                    prc = (int) ((i / (double) rlist.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка маршрутов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        mainintt.putExtra("progress", val);
                        mainintt.putExtra("max", 100);
                        sendBroadcast(mainintt);
                    }
                    JSONObject jArr = rlist.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("retail", jArr.getString("clcode"));
                    cv.put("territory", jArr.getString("tpcode"));
                    cv.put("day1", jArr.getInt("d1"));
                    cv.put("day2", jArr.getInt("d2"));
                    cv.put("day3", jArr.getInt("d3"));
                    cv.put("day4", jArr.getInt("d4"));
                    cv.put("day5", jArr.getInt("d5"));
                    cv.put("day6", jArr.getInt("d6"));
                    cv.put("day7", jArr.getInt("d7"));
                    updateContact.insert(cllt, cv);
                }
            }


            if (obj.isNull("fastreports") == false) {
                // Target rows are fully replaced: delete all, then insert. An empty array leaves
                // the table empty.
                Uri plt = Uri.parse("content://com.provider.mobitrade/targets");
                cont.getContentResolver().delete(plt, null, null);
                JSONArray plist = obj.getJSONArray("fastreports");
                for (int i = 0; i < plist.length(); i++) {
                    JSONObject jArr = plist.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("territory", jArr.getString("territory"));
                    // The period string is converted to a long timestamp by
                    // DateBuilder.stringToLong.
                    cv.put("datevizit", new DateBuilder().stringToLong(jArr.getString("period")));
                    cv.put("planqty", jArr.getLong("planqty"));
                    cv.put("planpack", jArr.getLong("planpack"));
                    cv.put("plansum", jArr.getLong("plansum"));
                    cv.put("salqty", jArr.getLong("salqty"));
                    cv.put("salpack", jArr.getLong("salpack"));
                    cv.put("salsum", jArr.getLong("salsum"));
                    cv.put("workdays", jArr.getInt("workdays"));
                    cont.getContentResolver().insert(plt, cv);
                }
            }


            if (obj.isNull("messages") == false) {
                Uri mess = Uri.parse("content://com.provider.mobitrade/imess");
                JSONArray mlist = obj.getJSONArray("messages");
                // isnew becomes true for any non-empty list, including messages that only updated
                // existing rows. An empty list still sends MESSAGES_UPDATED but no notification.
                boolean isnew = false;
                for (int i = 0; i < mlist.length(); i++) {
                    JSONObject jArr = mlist.getJSONObject(i);
                    String name = jArr.getString("name");
                    String uuid = jArr.getString("uuid");
                    // The type value is read but not stored. Reading it still makes a missing
                    // "type" key throw.
                    jArr.getString("type");
                    String message = jArr.getString("message");
                    // Upsert keyed on idmess. The same pattern (query, then update or insert) is
                    // repeated for series, stocks, territory, price lists, prices, sale docs,
                    // promos, stores, users, cash desks and cash documents.
                    Cursor dc = updateContact.query(mess, null, "idmess = ?", new String[]{uuid}, null);
                    cv = new ContentValues();
                    cv.put("sender", name);
                    cv.put("idmess", uuid);
                    // dateofcreate is set to the local receive time, not a server value. It is
                    // overwritten on every re-delivery of the same message.
                    cv.put("dateofcreate", new DateBuilder().getNow());
                    cv.put("messagecontent", message);
                    if (dc.moveToFirst()) {
                        updateContact.update(mess, cv, "idmess = ?", new String[]{uuid});
                    } else {
                        updateContact.insert(mess, cv);
                    }
                    dc.close();
                    // confMessage runs for every message, whether it was inserted or updated.
                    confMessage(uuid);
                    isnew = true;
                }
                sendBroadcast(new Intent("com.basisterra.mobitrade.MESSAGES_UPDATED"));
                if (isnew) sendNotification();
            }

            if (obj.isNull("series") == false) {
                Uri seri = Uri.parse("content://com.provider.mobitrade/series");
                JSONArray serlist = obj.getJSONArray("series");
                for (int i = 0; i < serlist.length(); i++) {
                    JSONObject ser = serlist.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("sid", ser.getString("ser"));
                    cv.put("name", ser.getString("name"));
                    // expdate is always reset to 0, even when an existing series row is updated.
                    cv.put("expdate", zero);
                    cv.put("defective", ser.getInt("defective"));
                    Cursor dc = updateContact.query(seri, null, "sid = ?", new String[]{ser.getString("ser")}, null);
                    if (dc.moveToFirst()) {
                        updateContact.update(seri, cv, "sid = ?", new String[]{ser.getString("ser")});
                    } else {
                        updateContact.insert(seri, cv);
                    }
                    dc.close();
                }
            }

            if (obj.isNull("stocks") == false) {

                infintt.putExtra("infostatus", "Загрузка остатков...");
                cont.sendBroadcast(infintt);

                JSONObject stuct = obj.getJSONObject("stocks");
                String mode = stuct.getString("stockmode");
                Uri stlt = Uri.parse("content://com.provider.mobitrade/ostatki");
                // In "full" mode every stock row is zeroed first. Goods missing from this payload
                // therefore end up at zero, not at their old quantity. In any other mode only the
                // listed rows change.
                if (mode.equals("full")) {
                    cv = new ContentValues();
                    cv.put("ostatok", zero);
                    cv.put("reserv", zero);
                    cont.getContentResolver().update(stlt, cv, null, null);
                }

                JSONArray stocks = stuct.getJSONArray("stock");
                int prcts = 0;
                int val = 0;
                for (int i = 0; i < stocks.length(); i++) {
                    prcts = (int) ((i / (double) stocks.length()) * 100);
                    if (val != prcts) {
                        infintt.putExtra("infostatus", "Загрузка остатков (" + String.valueOf(prcts) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prcts;
                        mainintt.putExtra("progress", val);
                        mainintt.putExtra("max", 100);
                        sendBroadcast(mainintt);
                    }
                    JSONObject nom = stocks.getJSONObject(i);
                    String store = nom.getString("str");
                    String good = nom.getString("nom");
                    String ser = nom.getString("ser");
                    double qty = nom.getDouble("qty");
                    // The date is read but not stored, so a missing "date" key still throws.
                    nom.getString("date");

                    cv = new ContentValues();
                    cv.put("good", good);
                    cv.put("store", store);
                    cv.put("series", ser);
                    cv.put("ostatok", qty);
                    // reserv is reset to 0 on every upserted stock row.
                    cv.put("reserv", 0.0);

                    Cursor dc = updateContact.query(stlt, null, "store = ? AND good = ? AND (series = ? OR series = null)", new String[]{store, good, ser}, null);
                    if (dc.moveToFirst()) {
                        updateContact.update(stlt, cv, "store = ? AND good = ? AND (series = ? OR series = null)", new String[]{store, good, ser});
                    } else {
                        updateContact.insert(stlt, cv);
                    }
                    dc.close();
                }
                // dateofstock is saved only after all stock rows have been written. If any row
                // fails, the old date stays.
                String dateos = stuct.getString("dateofstock");
                new MTUtils().setSystemParameter(cont, "dateofstock", dateos);
            }

            if (obj.isNull("nomenclature") == false) {
                JSONArray nmtable = obj.getJSONArray("nomenclature");

                infintt.putExtra("infostatus", "Загрузка товаров...");
                cont.sendBroadcast(infintt);

                int prc, val = 0;
                int nomcount = 500;
                if (obj.isNull("size") == false) {
                    nomcount = Integer.parseInt(obj.getString("size"));
                }
                for (int i = 0; i < nmtable.length(); i++) {
                    prc = (int) ((i / (double) nmtable.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка товаров (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        mainintt.putExtra("progress", val);
                        mainintt.putExtra("max", 100);
                        sendBroadcast(mainintt);
                    }
                    JSONObject nom = nmtable.getJSONObject(i);
                    MainActivity.cfData.add(new ConfirmData("good", nom.getString("uuid")));
                    String uid = nom.getString("uuid");
                    String cod = nom.getString("code");
                    String na_me = nom.getString("name");
                    String edize = nom.getString("unit");
                    String artic = nom.getString("article");
                    String barcod = nom.getString("barcode");
                    // The parent is trimmed, and an empty parent is replaced by the all-zero UUID
                    // string. This keeps top-level goods from ever having an empty parent.
                    String oid = nom.getString("parentuuid").trim();
                    String crc32s = nom.getString("crc32");
                    Integer isgr = nom.getInt("isgroup");
                    if (oid.length() == 0)
                        oid = "00000000-0000-0000-0000-000000000000";
                    Integer useseri = nom.getInt("useseries");
                    insertNomenclature(cod, na_me, oid, edize, isgr, artic, barcod, uid, useseri, crc32s);
                }
                if (obj.isNull("sizeismax") == false) {
                    if (obj.getString("sizeismax").equals("1")) {
                        needUpdateNomenclature = true;
                    }
                }
                // As with clients, the counter grows by the requested page size, not by the actual
                // row count.
                MainActivity.longOperGoods += nomcount;
                try {
                    // Only the status broadcast is guarded here. A missing string resource does
                    // not abort the sync.
                    infintt.putExtra("infostatus", getString(R.string.zagruzkaspravochnikatovary) + MainActivity.longOperGoods + ")");
                    cont.sendBroadcast(infintt);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Deletes debts only for the listed territories. The inserts in "dbtrep" do not delete
            // anything, so this section must come first in the same response or earlier to avoid
            // duplicate debt rows.
            if (obj.isNull("dbtter") == false) {
                Uri debts = Uri.parse("content://com.provider.mobitrade/debts");

                JSONArray tedata = obj.getJSONArray("dbtter");
                for (int i = 0; i < tedata.length(); i++) {
                    JSONObject territory = tedata.getJSONObject(i);
                    String tcode = territory.getString("tcode");
                    updateContact.delete(debts, "territory = ?", new String[]{tcode});
                }
            }

            if (obj.isNull("dbtrep") == false) {
                Uri debts = Uri.parse("content://com.provider.mobitrade/debts");
                JSONArray dbdata = obj.getJSONArray("dbtrep");
                for (int i = 0; i < dbdata.length(); i++) {
                    JSONObject debt = dbdata.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("retail", debt.getString("clcode"));
                    cv.put("docnum", debt.getString("dnum"));
                    cv.put("did", debt.getString("did"));
                    cv.put("docdate", db.stringToLong(debt.getString("ddate")));
                    cv.put("begindebt", debt.getDouble("dsum"));
                    cv.put("debt", debt.getDouble("dbsum"));
                    cv.put("user", debt.getString("ucode"));
                    cv.put("territory", debt.getString("tcode"));
                    updateContact.insert(debts, cv);
                }
                // lastupdatedbt is set to the current time in milliseconds, and only after every
                // debt row has been inserted.
                long cal = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
                new MTUtils().setSystemParameter(cont, "lastupdatedbt", cal);
            }

            if (obj.isNull("dbts") == false) {
                JSONObject deblines = obj.getJSONObject("dbts");
                Uri debts = Uri.parse("content://com.provider.mobitrade/debts");
                //блок полной загрузки
                JSONArray debter = deblines.getJSONArray("territoryes");
                // Full reload per territory: rows for each listed territory are deleted even when
                // "data" is absent or null. In that case those territories end up with no debts.
                for (int i = 0; i < debter.length(); i++) {
                    JSONObject dtr = debter.getJSONObject(i);
                    String wtt = dtr.getString("tcode");
                    updateContact.delete(debts, "territory = ?", new String[]{wtt});
                }
                if (deblines.isNull("data") == false) {
                    JSONArray dbdata = deblines.getJSONArray("data");
                    for (int i = 0; i < dbdata.length(); i++) {
                        JSONObject debt = dbdata.getJSONObject(i);
                        cv = new ContentValues();
                        cv.put("retail", debt.getString("clcode"));
                        cv.put("docnum", debt.getString("dnum"));
                        cv.put("did", debt.getString("did"));
                        cv.put("docdate", db.stringToLong(debt.getString("ddate")));
                        cv.put("begindebt", debt.getDouble("dsum"));
                        cv.put("debt", debt.getDouble("dbsum"));
                        cv.put("user", debt.getString("ucode"));
                        cv.put("territory", debt.getString("tcode"));
                        updateContact.insert(debts, cv);
                    }
                }
                long cal = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
                new MTUtils().setSystemParameter(cont, "lastupdatedbt", cal);
            }
            if (obj.isNull("specprice") == false) {
                JSONArray spln = obj.getJSONArray("specprice");
                Uri spc = Uri.parse("content://com.provider.mobitrade/specprice");
                // Special prices are fully replaced: delete all, then insert.
                updateContact.delete(spc, null, null);
                for (int i = 0; i < spln.length(); i++) {
                    JSONObject spl = spln.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("territory", spl.getString("tcode"));
                    cv.put("price", spl.getString("pcode"));
                    cv.put("retail", spl.getString("rcode"));
                    cv.put("prioritet", spl.getInt("base"));
                    updateContact.insert(spc, cv);
                }
            }

            if (obj.isNull("territory") == false) {

                JSONArray trerows = obj.getJSONArray("territory");
                Uri tert = Uri.parse("content://com.provider.mobitrade/territory");
                for (int i = 0; i < trerows.length(); i++) {
                    JSONObject terr = trerows.getJSONObject(i);
                    Cursor dc = updateContact.query(tert, null, "sid = ?", new String[]{terr.getString("uuid")}, null);

                    MainActivity.cfData.add(new ConfirmData("territory", terr.getString("uuid")));

                    cv = new ContentValues();
                    cv.put("sid", terr.getString("uuid"));
                    cv.put("code", terr.getString("code"));
                    cv.put("name", terr.getString("name"));
                    cv.put("store", terr.getString("storecode"));
                    // mode is always stored as "1" for territories that come from the server.
                    cv.put("mode", "1");
                    cv.put("user", terr.getString("usercode"));
                    cv.put("sv", terr.getString("svcode"));
                    cv.put("gprice", terr.getString("gprice"));

                    if (dc.moveToFirst()) {
                        updateContact.update(tert, cv, "sid = ?", new String[]{terr.getString("uuid")});
                    } else {
                        updateContact.insert(tert, cv);
                    }
                    dc.close();
                }
            }

            if (obj.isNull("pricelists") == false) {

                JSONArray prilists = obj.getJSONArray("pricelists");
                Uri prli = Uri.parse("content://com.provider.mobitrade/pricelist");
                for (int i = 0; i < prilists.length(); i++) {
                    JSONObject pli = prilists.getJSONObject(i);
                    Cursor dc = updateContact.query(prli, null, "sid = ?", new String[]{pli.getString("uuid")}, null);
                    cv = new ContentValues();
                    cv.put("code", pli.getString("code"));
                    cv.put("name", pli.getString("name"));
                    cv.put("sid", pli.getString("uuid"));
                    if (dc.moveToFirst()) {
                        updateContact.update(prli, cv, "sid = ?", new String[]{pli.getString("uuid")});
                    } else {
                        updateContact.insert(prli, cv);
                    }
                    dc.close();
                }
            }

            if (obj.isNull("prices") == false) {
                JSONArray nmtable = obj.getJSONArray("prices");

                infintt.putExtra("infostatus", "Загрузка цен");
                cont.sendBroadcast(infintt);

                Uri pricet = Uri.parse("content://com.provider.mobitrade/price");
                int prc, val = 0;
                for (int i = 0; i < nmtable.length(); i++) {
                    prc = (int) ((i / (double) nmtable.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка цен (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        mainintt.putExtra("progress", val);
                        mainintt.putExtra("max", 100);
                        sendBroadcast(mainintt);
                    }
                    JSONObject price = nmtable.getJSONObject(i);
                    String pc = price.getString("pcode");
                    String gc = price.getString("gcode");
                    double pval = price.getDouble("price");
                    // Prices are keyed on the pair (price list, good), not on the "id" field. The
                    // "id" is only queued in cfData.
                    Cursor dc = updateContact.query(pricet, null, "price = ? AND good = ?", new String[]{pc, gc}, null);

                    MainActivity.cfData.add(new ConfirmData("price", price.getString("id")));

                    cv = new ContentValues();
                    cv.put("price", pc);
                    cv.put("good", gc);
                    cv.put("value", pval);
                    // acreate is reset to 0 on every upsert.
                    cv.put("acreate", zero);

                    if (dc.moveToFirst()) {
                        updateContact.update(pricet, cv, "price = ? AND good = ?", new String[]{pc, gc});
                    } else {
                        updateContact.insert(pricet, cv);
                    }
                    dc.close();
                }
            }

            if (obj.isNull("salesconf") == false) {
                JSONArray refegas = obj.getJSONArray("salesconf");
                for (int i = 0; i < refegas.length(); i++) {
                    JSONObject rdoc = refegas.getJSONObject(i);
                    // Entries missing docid, status or comment, or with them set to null, are
                    // skipped without error.
                    if (!rdoc.isNull("docid") && !rdoc.isNull("status") && !rdoc.isNull("comment")) {
                        String rid = rdoc.getString("docid").trim();
                        String comm = rdoc.getString("comment").trim();
                        int stat = rdoc.getInt("status");
                        // Status 5 is set only when the server status is 0 and the id has UUID
                        // string length, which is 36 characters. Every other entry only updates
                        // result and clears targstatus.
                        if (stat == 0 && rid.length() == 36) {
                            Uri dcs = Uri.parse("content://com.provider.mobitrade/saledocs");
                            cv = new ContentValues();
                            cv.put("targstatus", zero);
                            cv.put("status", 5);
                            cv.put("result", comm);
                            updateContact.update(dcs, cv, "iddoc = ?", new String[]{rid});
                        } else {
                            Uri dcs = Uri.parse("content://com.provider.mobitrade/saledocs");
                            cv = new ContentValues();
                            cv.put("result", comm);
                            cv.put("targstatus", zero);
                            updateContact.update(dcs, cv, "iddoc = ?", new String[]{rid});
                        }
                    }
                }
            }

            if (obj.isNull("sales") == false) {
                JSONArray products = obj.getJSONArray("sales");
                int prc, val = 0;

                for (int pit = 0; pit < products.length(); pit++) {
                    prc = (int) ((pit / (double) products.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка документов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);
                        val = prc;
                    }
                    JSONObject psale = products.getJSONObject(pit);

                    // The existence check goes through the raw-query URI. The update and insert go
                    // through the saledocs URI.
                    Cursor dc = updateContact.query(URIrawquery, null, "SELECT iddoc FROM saledocs WHERE iddoc = ?", new String[]{psale.getString("docid")}, null);

                    cv = new ContentValues();
                    cv.put("iddoc", psale.getString("docid"));
                    cv.put("nomberdoc", psale.getString("number"));
                    cv.put("datedoc", db.stringToLong(psale.getString("data")));
                    cv.put("orderdoc", psale.getString("order"));
                    cv.put("retail", psale.getString("rid"));
                    cv.put("price", psale.getString("pid"));
                    cv.put("territory", psale.getString("tid"));
                    cv.put("store", psale.getString("sid"));
                    cv.put("firststore", psale.getString("firstsid"));
                    cv.put("summadoc", psale.getDouble("sum"));
                    cv.put("cons", psale.getString("cons"));
                    cv.put("osnzakaz", psale.getString("masterid"));
                    cv.put("status", psale.getInt("statusV2"));
                    cv.put("targstatus", zero);
                    String backtype = psale.getString("backtype");
                    // An empty backtype is stored as "0".
                    if (backtype.isEmpty()) backtype = "0";
                    cv.put("backtype", backtype);
                    // debtdoc starts equal to the document sum and quickpaydoc at 0. A later
                    // "payments" section can overwrite both.
                    cv.put("debtdoc", psale.getDouble("sum"));
                    cv.put("quickpaydoc", 0.0);
                    cv.put("payform", psale.getString("payfrm"));
                    cv.put("partbackenable", psale.getInt("partbackenable"));
                    cv.put("gps", psale.getString("place"));

                    Uri lt = Uri.parse("content://com.provider.mobitrade/saledocs");
                    if (!dc.moveToFirst()) {
                        updateContact.insert(lt, cv);
                    } else {
                        updateContact.update(lt, cv, "iddoc = ?", new String[]{psale.getString("docid")});
                    }
                    dc.close();

                    MainActivity.cfData.add(new ConfirmData("sales", psale.getString("docid")));
                }
            }

            if (obj.isNull("payments") == false) {
                JSONArray products = obj.getJSONArray("payments");
                for (int pit = 0; pit < products.length(); pit++) {
                    JSONObject phone = products.getJSONObject(pit);
                    // Payments only update sale documents that already exist. A payment for an
                    // unknown docid is ignored.
                    Cursor dc = updateContact.query(URIrawquery, null, "SELECT iddoc FROM saledocs WHERE iddoc = ?", new String[]{phone.getString("docid")}, null);
                    if (dc.moveToFirst()) {
                        cv = new ContentValues();
                        cv.put("debtdoc", phone.getDouble("sum"));
                        cv.put("quickpaydoc", phone.getDouble("sumquickpay"));
                        Uri lt = Uri.parse("content://com.provider.mobitrade/saledocs");
                        updateContact.update(lt, cv, "iddoc = ?", new String[]{phone.getString("docid")});
                    }
                    dc.close();
                }
            }


            if (obj.isNull("baddocs") == false) {
                Uri lt = Uri.parse("content://com.provider.mobitrade/documents");
                JSONArray badlines = obj.getJSONArray("baddocs");
                for (int i = 0; i < badlines.length(); i++) {
                    JSONObject item = badlines.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("status", item.getInt("status"));
                    cv.put("targstatus", zero);
                    // result is written only when the key is present. Otherwise the existing
                    // result is kept.
                    if (item.has("result")) {
                        cv.put("result", item.getString("result"));
                    }
                    updateContact.update(lt, cv, "docid = ?", new String[]{item.getString("docid")});
                }
            }

            if (obj.isNull("orders") == false) {
                Uri lt = Uri.parse("content://com.provider.mobitrade/documents");
                JSONArray orders = obj.getJSONArray("orders");
                int val = 0;
                int prc;

                for (int ordit = 0; ordit < orders.length(); ordit++) {
                    JSONObject phone = orders.getJSONObject(ordit);
                    prc = (int) ((ordit / (double) orders.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка заказов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        mainintt.putExtra("progress", val);
                        mainintt.putExtra("max", 100);
                        sendBroadcast(mainintt);
                    }
                    // datein and dateout both default to the order "data" date and are replaced by
                    // "datein" and "dateout" when present.
                    long begintime = db.stringToLong(phone.getString("data"));
                    long outtime = db.stringToLong(phone.getString("data")); //значения по умолчанию
                    if (phone.isNull("datein") == false) begintime = db.stringToLong(phone.getString("datein"));
                    if (phone.isNull("dateout") == false) outtime = db.stringToLong(phone.getString("dateout"));
                    String rid = phone.getString("rid");
                    String territory = phone.getString("tid");

                    int valcode = -1;
                    Uri cln = Uri.parse("content://com.provider.mobitrade/vcln");
                    Cursor dc;
                    // With no idvisit, an order joins any visit to the same retail and territory
                    // whose datein falls within the calendar day of begintime. With an idvisit,
                    // only that visit is matched.
                    if (phone.isNull("idvisit")) {
                        String beginofday = String.valueOf(db.getBeginOfDay(begintime));
                        String endofday = String.valueOf(db.getEndOfDay(begintime));
                        dc = updateContact.query(cln, null, "retail = ? AND territory = ? AND datein >= ? AND datein <= ?", new String[]{rid, territory, beginofday, endofday}, null);
                    } else {
                        dc = updateContact.query(cln, null, "idvisit = ?", new String[]{phone.getString("idvisit")}, null);
                    }


                    if (dc.moveToFirst()) {
                        valcode = dc.getInt(dc.getColumnIndex("_id"));
                        int cldatein = dc.getInt(dc.getColumnIndex("datein"));
                        int cldateout = dc.getInt(dc.getColumnIndex("dateout"));
                        // The matched visit is only ever widened: datein moves earlier and dateout
                        // moves later, never the other way.
                        if (cldatein > begintime) {
                            cv = new ContentValues();
                            cv.put("datein", begintime);
                            updateContact.update(cln, cv, "_id = " + valcode, null);

                        }
                        if (cldateout < outtime) {
                            cv = new ContentValues();
                            cv.put("dateout", outtime);
                            updateContact.update(cln, cv, "_id = " + valcode, null);

                        }
                    } else {
                        cv = new ContentValues();
                        cv.put("retail", rid);
                        cv.put("territory", territory);
                        cv.put("datein", begintime);
                        cv.put("dateout", outtime);
                        if (phone.isNull("idvisit")) {
                            // A visit created here for an order without an idvisit gets a fresh
                            // random UUID. A later order on the same day finds it by retail,
                            // territory and date instead.
                            UUID uuid = UUID.randomUUID();
                            String randomUUIDString = uuid.toString();
                            cv.put("idvisit", randomUUIDString);
                        } else {
                            cv.put("idvisit", phone.getString("idvisit"));
                        }

                        Uri cUri = updateContact.insert(cln, cv);
                        // The new visit id is parsed from the last segment of the inserted URI. A
                        // non-numeric segment throws NumberFormatException, which aborts the
                        // response.
                        valcode = Integer.parseInt(cUri.getLastPathSegment());
                    }
                    dc.close();

                    dc = updateContact.query(lt, null, "docid = ?", new String[]{phone.getString("docid")}, null);
                    cv = new ContentValues();
                    cv.put("retail", rid);
                    cv.put("price", phone.getString("pid"));
                    cv.put("territory", territory);
                    cv.put("store", phone.getString("sid"));
                    cv.put("docid", phone.getString("docid"));
                    cv.put("nomerzakaza", phone.getString("number"));
                    cv.put("datazakaza", db.stringToLong(phone.getString("datedelivery")));
                    cv.put("summazakaza", phone.getDouble("sum"));
                    cv.put("cons", phone.getString("cons"));
                    cv.put("schetfactura", phone.getString("inv"));
                    cv.put("promo", phone.getString("promocode"));
                    cv.put("osnzakaz", phone.getString("masterid"));
                    cv.put("status", phone.getInt("status"));
                    cv.put("targstatus", zero);
                    cv.put("visit", valcode);
                    cv.put("datein", begintime);
                    cv.put("dateout", outtime);
                    // Optional order fields fall back to 0 or "". comment is left untouched when
                    // absent.
                    if (phone.has("promochecked")) {
                        cv.put("checked", phone.getInt("promochecked"));
                    } else {
                        cv.put("checked", zero);
                    }
                    if (phone.has("dscsum")) {
                        cv.put("summaskidki", phone.getDouble("dscsum"));
                    } else {
                        cv.put("summaskidki", zero);
                    }
                    if (phone.has("basesum")) {
                        cv.put("summabezskidki", phone.getDouble("basesum"));
                    } else {
                        cv.put("summabezskidki", zero);
                    }
                    if (phone.has("comment")) {
                        cv.put("comment", phone.getString("comment"));
                    }
                    if (phone.has("delivdate")) {
                        cv.put("delivdate", db.stringToLong(phone.getString("delivdate")));
                    } else {
                        cv.put("delivdate", zero);
                    }
                    if (phone.has("delivnom")) {
                        cv.put("delivnom", phone.getString("delivnom"));
                    } else {
                        cv.put("delivnom", "");
                    }

                    if (phone.has("dsc")) {
                        cv.put("allowdiscount", phone.getInt("dsc"));
                    } else {
                        cv.put("allowdiscount", zero);
                    }
                    if (phone.has("place")) {
                        cv.put("geogps", phone.getString("place"));
                    } else {
                        cv.put("geogps", "");
                    }
                    if (phone.has("outofroute")) {
                        cv.put("outofroute", phone.getInt("outofroute"));
                    } else {
                        cv.put("outofroute", zero);
                    }

                    if (!dc.moveToFirst()) {
                        updateContact.insert(lt, cv);
                    } else {
                        updateContact.update(lt, cv, "docid = ?", new String[]{phone.getString("docid")});
                    }
                    dc.close();

                    // The order lines are tied to the _id of the row in vizits that carries this
                    // docid, not to valcode. zakazcode stays -1 if no such row exists.
                    dc = updateContact.query(URIrawquery, null, "Select _id From vizits WHERE docid = ?", new String[]{phone.getString("docid")}, null);
                    int zakazcode = -1;
                    if (dc.moveToFirst()) {
                        zakazcode = dc.getInt(dc.getColumnIndex("_id"));
                    }
                    dc.close();
                    cln = Uri.parse("content://com.provider.mobitrade/doccontents");
                    // Old lines for zakazcode are always deleted first, so the goods list fully
                    // replaces them. When zakazcode is -1, the delete targets rows with zakazcode
                    // -1 and no new lines are inserted.
                    updateContact.delete(cln, "zakazcode=" + zakazcode, null);

                    if (!phone.isNull("goods")) {
                        if (zakazcode >= 0) {
                            JSONArray items = phone.getJSONArray("goods");
                            for (int goodit = 0; goodit < items.length(); goodit++) {
                                JSONObject good = items.getJSONObject(goodit);
                                cv = new ContentValues();
                                cv.put("zakazcode", zakazcode);
                                cv.put("good", good.getString("nom"));
                                cv.put("series", good.getString("ser"));
                                cv.put("territory", phone.getString("tid"));
                                cv.put("zakaz", good.getDouble("qty"));
                                cv.put("price", good.getDouble("prs"));
                                // A line with no "dsc" gets a discount of 0.
                                if (good.has("dsc")) {
                                    cv.put("discount", good.getDouble("dsc"));
                                } else {
                                    cv.put("discount", 0d);
                                }
                                updateContact.insert(cln, cv);
                            }
                        }
                    }
                    MainActivity.cfData.add(new ConfirmData("order", phone.getString("docid")));
                }
            }

            if (obj.isNull("storedocs") == false) {
                Uri lt = Uri.parse("content://com.provider.mobitrade/storedocs");
                Uri lps = Uri.parse("content://com.provider.mobitrade/storedocsdata");

                JSONArray products = obj.getJSONArray("storedocs");

                infintt.putExtra("infostatus", "Загрузка заказов (" + String.valueOf(products.length()) + ")");
                cont.sendBroadcast(infintt);

                for (int pit = 0; pit < products.length(); pit++) {
                    JSONObject phone = products.getJSONObject(pit);
                    String storedocid = phone.getString("docid");
                    String number = phone.getString("number");
                    long datedoc = db.stringToLong(phone.getString("data"));
                    String sst = phone.getString("ssender");
                    String ssr = phone.getString("sreceiver");
                    int status = phone.getInt("status");
                    int totalqty = phone.getInt("qty");

                    Cursor dc = updateContact.query(MainActivity.URIrawquery, null, "Select _id From storedocs WHERE iddoc = ?", new String[]{storedocid}, null);

                    cv = new ContentValues();
                    cv.put("nomberdoc", number);
                    cv.put("datedoc", datedoc);
                    cv.put("iddoc", storedocid);
                    cv.put("territory", "");
                    cv.put("storesender", sst);
                    cv.put("storereciver", ssr);
                    cv.put("totalqty", totalqty);
                    cv.put("status", status);

                    int stcode = 0;
                    if (dc.moveToFirst()) {
                        // An existing store document keeps its _id, and its old lines are deleted
                        // before the new ones are inserted.
                        updateContact.update(lt, cv, "iddoc = ?", new String[]{storedocid});
                        stcode = dc.getInt(dc.getColumnIndex("_id"));
                        //чистим старые данные
                        updateContact.delete(lps, "storedocid = " + stcode, null);

                    } else {
                        updateContact.insert(lt, cv);

                        //если не были найдены и вставлены по новой, то найти в базе
                        nCur = updateContact.query(MainActivity.URIrawquery, null, "Select _id From storedocs WHERE iddoc = ?", new String[]{storedocid}, null);
                        if (nCur.moveToFirst()) {
                            stcode = nCur.getInt(nCur.getColumnIndex("_id"));
                        }
                        nCur.close();
                    }
                    if (!phone.isNull("goods")) {
                        JSONArray items = phone.getJSONArray("goods");
                        for (int goodit = 0; goodit < items.length(); goodit++) {
                            JSONObject part = items.getJSONObject(goodit);
                            cv = new ContentValues();
                            cv.put("storedocid", stcode);
                            cv.put("pos", part.getInt("number"));
                            cv.put("good", part.getString("good"));
                            cv.put("qty", part.getInt("qty"));
                            // qtyalt starts equal to qty.
                            cv.put("qtyalt", part.getInt("qty"));
                            cv.put("selected", zero);
                            updateContact.insert(lps, cv);
                        }
                    }
                    dc.close();

                    MainActivity.cfData.add(new ConfirmData("storedoc", storedocid));
                }
            }

            if (obj.isNull("orderconf") == false) {
                JSONObject refoto = obj.getJSONObject("orderconf");
                if (!refoto.isNull("firstid") && !refoto.isNull("secondid") && !refoto.isNull("status") && !refoto.isNull("comment")) {
                    String firstid = refoto.getString("firstid").trim();
                    String secondid = refoto.getString("secondid").trim();
                    String comm = refoto.getString("comment").trim();
                    int stat = refoto.getInt("status");

                    // Renames the document from firstid to secondid and repoints child documents
                    // whose osnzakaz was firstid. This runs only when both ids have UUID length
                    // and differ. The rename happens before the status update below, which looks
                    // the document up by secondid.
                    if (firstid.length() == 36 && secondid.length() == 36 && !firstid.equals(secondid)) {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/documents");
                        cv = new ContentValues();
                        cv.put("docid", secondid);
                        updateContact.update(tdoc, cv, "docid = ?", new String[]{firstid});
                        cv.clear();
                        cv.put("osnzakaz", secondid);
                        updateContact.update(tdoc, cv, "osnzakaz = ?", new String[]{firstid});
                    }

                    // Confirmed orders (status 0) get status 5, a stock update for the document,
                    // and a queued UpdateOrder. Any other status only updates result on firstid
                    // and queues a full UpdateStocks.
                    if (stat == 0 && secondid.length() == 36) {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/documents");
                        cv = new ContentValues();
                        cv.put("targstatus", zero);
                        cv.put("status", 5);
                        cv.put("result", comm);
                        updateContact.update(tdoc, cv, "docid = ?", new String[]{secondid});
                        updateStock(secondid);
                        RunExchange runexh = new RunExchange();
                        runexh.addQuenie(cont, "", "UpdateOrder", MainActivity.terCode, 0, 0, 0, secondid, "");
                        cont.sendBroadcast(new Intent(QUENIED_CHANGED));
                    } else {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/documents");
                        cv = new ContentValues();
                        cv.put("result", comm);
                        cv.put("targstatus", zero);
                        updateContact.update(tdoc, cv, "docid = ?", new String[]{firstid});
                        //ставим в очередь пересчет остатков
                        RunExchange runexh = new RunExchange();
                        runexh.addQuenie(cont, "", "UpdateStocks", MainActivity.terCode, 0, 0, 0, "", "");
                        cont.sendBroadcast(new Intent(QUENIED_CHANGED));
                    }
                }
            }

            if (obj.isNull("cashconf") == false) {
                JSONObject refoto = obj.getJSONObject("cashconf");
                if (!refoto.isNull("docid") && !refoto.isNull("status") && !refoto.isNull("comment")) {
                    String docid = refoto.getString("docid").trim();
                    String comm = refoto.getString("comment").trim();
                    int stat = refoto.getInt("status");
                    if (docid.length() == 36) {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/pko");
                        cv = new ContentValues();
                        cv.put("targstatus", zero);
                        // Only statuses 1, 2 and 3 are copied into the row. Any other value leaves
                        // the stored status and only updates result and targstatus.
                        if (stat == 1 || stat == 2 || stat == 3) {
                            cv.put("status", stat);
                        }
                        cv.put("result", comm);
                        updateContact.update(tdoc, cv, "idpko = ?", new String[]{docid});
                        RunExchange runexh = new RunExchange();
                        runexh.addQuenie(cont, "", "UpdatePKO", MainActivity.terCode, 0, 0, 0, docid, "");
                        cont.sendBroadcast(new Intent(QUENIED_CHANGED));
                    }
                }
            }

            if (obj.isNull("spdate_v2") == false) {
                JSONObject phones = obj.getJSONObject("spdate_v2");
                int isnewcrc = new MTUtils().getSystemParameterInt(cont, "crc_spdate");
                int lastcrc = phones.getInt("crc32");
                // The list is reloaded only when the crc32 differs from the stored one. The new
                // crc is saved only after every row is inserted, so a failure in between causes a
                // full reload next time.
                if (isnewcrc != lastcrc) {
                    Uri spdate = Uri.parse("content://com.provider.mobitrade/specdate");
                    updateContact.delete(spdate, null, null);
                    JSONArray products = phones.getJSONArray("data");
                    for (int pit = 0; pit < products.length(); pit++) {
                        JSONObject phone = products.getJSONObject(pit);
                        cv = new ContentValues();
                        cv.put("datenow", db.stringToLong(phone.getString("datecol")));
                        cv.put("dateneed", db.stringToLong(phone.getString("datedel")));
                        cv.put("prioritet", phone.getInt("primary"));
                        updateContact.insert(spdate, cv);
                    }
                    new MTUtils().setSystemParameter(cont, "crc_spdate", phones.getInt("crc32"));
                }
            }

            if (obj.isNull("spcons_v2") == false) {
                JSONObject phones = obj.getJSONObject("spcons_v2");
                int isnewcrc = new MTUtils().getSystemParameterInt(cont, "crc_spcons");
                int lastcrc = phones.getInt("crc32");
                // Same crc rule as spdate_v2, using its own stored parameter, crc_spcons.
                if (isnewcrc != lastcrc) {
                    Uri spdate = Uri.parse("content://com.provider.mobitrade/spiskons");
                    updateContact.delete(spdate, null, null);
                    JSONArray products = phones.getJSONArray("data");
                    for (int pit = 0; pit < products.length(); pit++) {
                        JSONObject phone = products.getJSONObject(pit);
                        cv = new ContentValues();
                        cv.put("retail", phone.getString("rcode"));
                        cv.put("territory", phone.getString("tcode"));
                        cv.put("dateset", db.stringToLong(phone.getString("dset")));
                        cv.put("datestart", db.stringToLong(phone.getString("din")));
                        cv.put("datestop", db.stringToLong(phone.getString("dout")));
                        cv.put("day", phone.getInt("day"));
                        cv.put("docum", phone.getInt("doc"));
                        updateContact.insert(spdate, cv);
                    }
                    new MTUtils().setSystemParameter(cont, "crc_spcons", phones.getInt("crc32"));
                }
            }

            if (obj.isNull("promo") == false) {
                JSONArray promos = obj.getJSONArray("promo");

                Uri promot = Uri.parse("content://com.provider.mobitrade/promoakcii");
                Uri promoit = Uri.parse("content://com.provider.mobitrade/akciigoods");

                for (int i = 0; i < promos.length(); i++) {
                    JSONObject promo = promos.getJSONObject(i);
                    Cursor dc = updateContact.query(promot, null, "sid = ? AND territory = ?", new String[]{promo.getString("uuid"), promo.getString("tcode")}, null);
                    // The goods for the promo uuid are deleted even when "goods" is absent. Such a
                    // promo ends up with no goods. The delete is keyed by uuid only, not by
                    // territory.
                    updateContact.delete(promoit, "idakcii = ?", new String[]{promo.getString("uuid")});
                    if (promo.isNull("goods") == false) {
                        JSONArray promoits = promo.getJSONArray("goods");
                        for (int pit = 0; pit < promoits.length(); pit++) {
                            JSONObject promoi = promoits.getJSONObject(pit);
                            cv = new ContentValues();
                            cv.put("idakcii", promo.getString("uuid"));
                            cv.put("gcode", promoi.getString("gcode"));
                            updateContact.insert(promoit, cv);
                        }
                    }

                    cv = new ContentValues();
                    cv.put("code", promo.getString("code"));
                    cv.put("name", promo.getString("name"));
                    cv.put("territory", promo.getString("tcode"));
                    cv.put("datestart", db.stringToLong(promo.getString("din")));
                    cv.put("datestop", db.stringToLong(promo.getString("dout")));
                    cv.put("sid", promo.getString("uuid"));

                    if (dc.moveToFirst()) {
                        // Promos are keyed on the pair (uuid, territory), so the same promo can
                        // have one row per territory.
                        updateContact.update(promot, cv, "sid = ? AND territory = ? ", new String[]{promo.getString("uuid"), promo.getString("tcode")});
                    } else {
                        updateContact.insert(promot, cv);
                    }
                    dc.close();

                    MainActivity.cfData.add(new ConfirmData("promo", promo.getString("uuid")));
                }
            }


            if (obj.isNull("stores") == false) {

                JSONArray secs = obj.getJSONArray("stores");
                Uri sklt = Uri.parse("content://com.provider.mobitrade/sklad");
                for (int i = 0; i < secs.length(); i++) {
                    JSONObject sec = secs.getJSONObject(i);
                    Cursor dc = updateContact.query(sklt, null, "sid = ?", new String[]{sec.getString("uuid")}, null);

                    MainActivity.cfData.add(new ConfirmData("stores", sec.getString("uuid")));

                    cv = new ContentValues();
                    cv.put("code", sec.getString("code"));
                    cv.put("name", sec.getString("name"));
                    cv.put("user", sec.getString("user"));
                    cv.put("sid", sec.getString("uuid"));
                    cv.put("seriable", sec.getInt("seriable"));
                    if (dc.moveToFirst()) {
                        updateContact.update(sklt, cv, "sid = ?", new String[]{sec.getString("uuid")});
                    } else {
                        updateContact.insert(sklt, cv);
                    }
                    dc.close();
                }
            }

            if (obj.isNull("users") == false) {

                JSONArray secs = obj.getJSONArray("users");
                Uri sklt = Uri.parse("content://com.provider.mobitrade/users");
                for (int i = 0; i < secs.length(); i++) {
                    JSONObject sec = secs.getJSONObject(i);
                    Cursor dc = updateContact.query(sklt, null, "sid = ?", new String[]{sec.getString("uuid")}, null);
                    cv = new ContentValues();
                    cv.put("code", sec.getString("code"));
                    cv.put("name", sec.getString("name"));
                    cv.put("sid", sec.getString("uuid"));
                    if (dc.moveToFirst()) {
                        updateContact.update(sklt, cv, "sid = ?", new String[]{sec.getString("uuid")});
                    } else {
                        updateContact.insert(sklt, cv);
                    }
                    dc.close();
                }
            }

            if (obj.isNull("kassy") == false) {
                Uri cashor = Uri.parse("content://com.provider.mobitrade/kassy");
                JSONArray casses = obj.getJSONArray("kassy");
                String code;
                String nuame;
                for (int i = 0; i < casses.length(); i++) {
                    JSONObject cas = casses.getJSONObject(i);
                    code = cas.getString("code");
                    nuame = cas.getString("name");
                    Cursor dc = updateContact.query(cashor, null, "kid = ? ", new String[]{code}, null);
                    cv = new ContentValues();
                    cv.put("kid", code);
                    cv.put("name", nuame);
                    if (dc.moveToFirst()) {
                        updateContact.update(cashor, cv, "kid = ? ", new String[]{code});
                    } else {
                        updateContact.insert(cashor, cv);
                    }
                    dc.close();
                }
            }


            if (obj.isNull("cash") == false) {
                LogUtil.log("jsT Orders");
                Uri pko = Uri.parse("content://com.provider.mobitrade/pko");
                int cllsize = 500;
                if (obj.isNull("size") == false) {
                    cllsize = Integer.parseInt(obj.getString("size"));
                }
                if (obj.isNull("sizeismax") == false) {
                    if (obj.getString("sizeismax").equals("1")) {
                        needUpdateCash = true;
                    }
                }
                // The progress maximum starts at the page size and grows by 100 each time the
                // count goes past it. For example, with size 500 the 501st payment raises max to
                // 600.
                int tmpmax = cllsize;
                JSONArray paymnets = obj.getJSONArray("cash");
                int j = 0;
                for (int i = 0; i < paymnets.length(); i++) {
                    JSONObject payment = paymnets.getJSONObject(i);
                    Cursor dc = updateContact.query(pko, null, "idpko = ?", new String[]{payment.getString("docid")}, null);
                    cv = new ContentValues();
                    cv.put("idpko", payment.getString("docid"));
                    cv.put("nomerpko", payment.getString("number"));
                    cv.put("datapko", db.stringToLong(payment.getString("date")));
                    cv.put("retail", payment.getString("rid"));
                    cv.put("territory", payment.getString("tid"));
                    cv.put("kassa", payment.getString("kid"));
                    cv.put("summapko", payment.getDouble("sum"));
                    cv.put("status", payment.getInt("status"));
                    // result is cleared and osdogovor emptied on every cash document upsert,
                    // including updates.
                    cv.put("result", "");
                    cv.put("osdocid", payment.getString("osdocid"));
                    cv.put("osdocnom", payment.getString("osdocnom"));
                    cv.put("osdocdata", db.stringToLong(payment.getString("osdocdate")));
                    cv.put("osdogovor", "");
                    if (dc.moveToFirst()) {

                        updateContact.update(pko, cv, "idpko = ?", new String[]{payment.getString("docid")});
                    } else {
                        updateContact.insert(pko, cv);
                    }
                    dc.close();
                    j++;
                    if (j > tmpmax) {
                        tmpmax += 100;
                    }
                    mainintt.putExtra("progress", j);
                    mainintt.putExtra("max", tmpmax);
                    sendBroadcast(mainintt);
                    MainActivity.cfData.add(new ConfirmData("cash", payment.getString("docid")));
                }
            }


            if (obj.isNull("firstinit") == false) {
                int fi = obj.getInt("firstinit");
                // 1 marks initialization complete. 2 and 3 also mark the archive as initialized.
                // Any other value changes nothing.
                if (fi == 1) {
                    MainActivity.initComplete = true;
                    new MTUtils().setSystemParameter(cont, "initialization_complete", true);
                } else if (fi == 2) {
                    MainActivity.initComplete = true;
                    new MTUtils().setSystemParameter(cont, "initialization_complete", true);
                    MainActivity.initArchive = true;
                    new MTUtils().setSystemParameter(cont, "initialization_archive", true);
                } else if (fi == 3) {
                    MainActivity.initComplete = true;
                    new MTUtils().setSystemParameter(cont, "initialization_complete", true);
                    MainActivity.initArchive = true;
                    new MTUtils().setSystemParameter(cont, "initialization_archive", true);
                }
            }


            if (obj.isNull("newday") == false) {
                int etd = obj.getInt("newday");
                if (etd == 1) {
                    int max = (int) new DateBuilder().getNowDate();
                    int maxdifference = 259200;
                    Uri opz = Uri.parse("content://com.provider.mobitrade/saledocs");
                    // The narrower cutoff removes transfer-like documents (store differs from
                    // firststore) older than max − 259200. The second delete then removes every
                    // document older than max − 432000. Both compare datedoc with the value from
                    // getNowDate cast to int.
                    updateContact.delete(opz, "store <> firststore AND datedoc < " + (max - maxdifference), null);
                    maxdifference = 432000;
                    updateContact.delete(opz, "datedoc < " + (max - maxdifference), null);
                    // lastdaysync stores the same value that was used for the cutoffs.
                    new MTUtils().setSystemParameter(cont, "lastdaysync", max);
                }
            }

            if (obj.isNull("saledoc") == false) {
                JSONObject jact = obj.getJSONObject("saledoc");
                // Returning here skips "order" and "store" in the same response. Only one of
                // saledoc, order or store is applied, checked in that order.
                return insertSales(jact);
            }

            if (obj.isNull("order") == false) {
                JSONObject jact = obj.getJSONObject("order");
                return insertOrder(jact);
            }

            if (obj.isNull("store") == false) {
                JSONObject jact = obj.getJSONObject("store");
                // The result of insertStore is ignored, and the method goes on to return true.
                insertStore(jact);
            }



        } catch (JSONException e) {
            // JSON errors, such as a missing required key or a wrong type, reject the response
            // after whatever sections were already written.
            e.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }
}
