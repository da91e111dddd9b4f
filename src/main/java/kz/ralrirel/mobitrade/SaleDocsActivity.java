/*
 * Shows the current user's delivery documents from the local "saledocs" table as one list and
 * records what happened to each delivery. getVizits rebuilds the shared aList from two queries:
 * top-level documents are grouped under date and territory header rows, and dependent documents
 * are inserted after their parent. The same call also rebuilds the territory filter options and
 * the cash and kaspi totals. A tap, a scan or a dialog choice sets selectedItem; the outcome
 * listeners then write targstatus, targbacktype, gps and moddate for that iddoc, rebuild the list
 * and queue a StandardExchange. Location fixes go into MainActivity static fields, and receivers
 * held between onResume and onPause refresh the list when exchange status changes.
 */
package kz.ralrirel.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SaleDocsActivity extends Activity {

    /**
     * Adapter backing list holding date header rows (status 100), territory header rows (status
     * 200) and document rows. getVizits clears and refills it in place, so the adapter keeps the
     * same reference.
     */
    public ArrayList<SaleDocsData> aList;
    public Cursor c;
    public ListView clList;
    public SaleDocsCatalogAdapter catAdapter;
    /**
     * Each status check shows one of exchButton and exchButtonColor and hides the other: the plain
     * one when no exchange runs, the coloured one while it does.
     */
    public Button exchButton;
    public Button exchButtonColor;
    public ArrayList<String> nameOfAK;
    public ArrayList<String> codeOfAK;
    /**
     * Set to this in onCreate and used as the Context everywhere, including by the worker threads
     * in CheckSalesRunnable and RepDevAgent.
     */
    public Context cont;
    /**
     * Trimmed text of the latest scan result. repDelAgentListYes reads it again when the user
     * confirms dialog 9.
     */
    public String scanRes;
    /**
     * Local visit id that udalitVizit deletes, so it must be set before that call.
     */
    public int tecVizit;
    /**
     * Read by handler h and by dialogs 9 and 10: its first character picks the action, and the
     * rest becomes the dialog message.
     */
    public String vop;
    /**
     * Read from the "workdate" preference. Dialog 3 multiplies it by 1000, so it is treated as
     * seconds.
     */
    public long workDate;
    /**
     * iddoc of the document being acted on. Every outcome listener updates the saledocs row whose
     * iddoc equals it, so it must be set before dialogs 0, 1 or 2 appear.
     */
    public String selectedItem = "";
    public String selectedItemGeogps = "";
    /**
     * Retail position text of the tapped row. The map paths require it to have at least 7
     * characters and not to contain "0.0,0.0".
     */
    public String selectedItemRgeogps = "";
    public String selectedSumm = "";
    /**
     * Multi-line description shown as the first item of dialogs 0 and 13.
     */
    public String selectedDocInfo = "";
    public int selectedStat = 0;
    public String selectedNomerzakaza = "";
    public boolean flFindMode = true;
    public boolean needUpdate = true;
    Handler h;
    public String terCode;
    ProgressDialog pd;
    public TextView tvTotalCash;
    public TextView tvTotalKaspi;
    private Button butFilterTorg;
    /**
     * Empty means every territory; otherwise only rows whose territory name equals it are listed.
     */
    private String filterTorg;
    /**
     * Options for dialog 8: the "all" label first, then each distinct territory name from the
     * first query in first-seen order.
     */
    private ArrayList<String> filterTorgSet;

    /**
     * Running totals rebuilt by getVizits and shown in tvTotalCash and tvTotalKaspi.
     */
    public Double sumDelivCash = 0.0;
    public Double sumDelivKaspi = 0.0;

    private BroadcastReceiver exStatusReceiver;
    private BroadcastReceiver toastReceiver;

    /**
     * Number of location fixes since updateGeo last started updates. showLocation stops the
     * updates once it passes 1.
     */
    public int gpsCounter = 0;

    private String netadr;

    private LocationManager locationManager;
    SharedPreferences mSettings;

    public SaleDocsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saledocs_list_new);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // For other posEnable values locationManager stays null, which checkEnabled treats as no
        // provider.
        if ((MainActivity.posEnable == 0) || (MainActivity.posEnable == 2)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        butFilterTorg = findViewById(R.id.butFilterTorg);
        filterTorg = "";
        filterTorgSet = new ArrayList<>();
        exchButton = findViewById(R.id.butSDocUpdBlack001);
        exchButtonColor = findViewById(R.id.butSDocUpd);
        pd = new ProgressDialog(this);
        pd.setTitle(getString(R.string.zagruzkadannykh));
        pd.setMessage(getString(R.string.zhdite));
        tvTotalCash = findViewById(R.id.tvTotalCash);
        tvTotalKaspi = findViewById(R.id.tvTotalKaspi);
        nameOfAK = new ArrayList<>();
        codeOfAK = new ArrayList<>();
        aList = new ArrayList<>();
        clList = findViewById(R.id.zakazyList);
        // cont must be assigned before the preference and network helpers below, all of which take
        // it as their Context.
        cont = this;
        netadr = new NetInfo().GetFTPAddress(cont);
        terCode = new MyPreferences().getString(cont, "territory");
        LogUtil.log("EXCODE " + terCode);
        DateBuilder db = new DateBuilder();
        String fltoday = new MyPreferences().getString(cont, "fltoday");
        // createNewFilter runs when "fltoday" is empty or differs from today's date text as
        // DateBuilder.getNowDateOnly formats it.
        if (!fltoday.equals("")) {
            if (!fltoday.equals(db.getNowDateOnly())) {
                createNewFilter();
            }
        } else {
            createNewFilter();
        }
        // Read after the possible reset above, so workDate sees the value createNewFilter wrote.
        workDate = new MyPreferences().getLong(cont, "workdate", 0);
        catAdapter = new SaleDocsCatalogAdapter(this, aList);
        clList.setAdapter(catAdapter);
        clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are in aList too, so tapping one selects an empty iddoc.
                selectedItem  = aList.get(position).iddoc;
                selectedItemGeogps = aList.get(position).geogps;
                selectedItemRgeogps = aList.get(position).rgeogps;
                // With a provider enabled, a missing fix (latitude or longitude exactly 0) or one
                // older than MainActivity.maxDef, in DateBuilder.getNow units, restarts location
                // updates. Without a provider, the tap is refused only when the "needposition"
                // system parameter is true.
                if (checkEnabled()) {
                    long mgps = new DateBuilder().getNow() - MainActivity.posActual;
                    if ((MainActivity.posLatitude == 0) || (MainActivity.posLongitude == 0) || (mgps > MainActivity.maxDef)) {
                        updateGeo();
                    }
                } else {
                    if (new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
                        Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // No document opens while an exchange runs. SaleDocStatus returns with request
                // code 1, which onActivityResult handles only through its null check.
                if (new MTUtils().exchageGetStatus(cont)) {
                    Toast.makeText(cont, "Идет обмен, дождитесь окончания.", Toast.LENGTH_LONG).show();
                } else {
                    Intent mIntent = new Intent(cont, SaleDocStatus.class);
                    mIntent.putExtra("iddoc", selectedItem);
                    startActivityForResult(mIntent, 1);
                }
            }
        });
        clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem  = aList.get(position).iddoc;
                // Redraws the list after the selection changes. Returning false leaves the long
                // click unconsumed.
                catAdapter.notifyDataSetChanged();
                return false;
            }
        });

        // Handles what == 0 only and dispatches on the first character of vop, which must
        // therefore be non-empty. "0" and "9" strip that character and show dialog 9 (Yes/No) or
        // dialog 10 (OK) with the rest, so "0Replace?" shows "Replace?". "1" starts an exchange
        // and leaves vop unchanged.
        h = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    String status = (String) msg.obj;
                    if (vop.substring(0, 1).equals("0")) {
                        vop = vop.substring(1, vop.length());
                        removeDialog(9);
                        showDialog(9);
                    } else if (vop.substring(0, 1).equals("1")) {
                        RunExchange rex = new RunExchange();
                        rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        rex.startNextTask(cont);
                    } else if (vop.substring(0, 1).equals("9")) {
                        vop = vop.substring(1, vop.length());
                        removeDialog(10);
                        showDialog(10);
                    }
                }
            }
        };
    }

    /**
     * True only when locationManager exists and the GPS or network provider is enabled.
     */
    private boolean checkEnabled() {
        if (locationManager == null) {
            return false;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }
        return true;
    }

    /**
     * Example: a lastExchange stamped 360000 ms ago exceeds 300000, so it is reset to 0 and the
     * plain exchange button shows. One stamped 120000 ms ago keeps the coloured button.
     */
    private void butVisible() {
        Calendar mNow = Calendar.getInstance();
        // more 5 min no exchage
        if ((mNow.getTimeInMillis() - MainActivity.lastExchange) > (300000)) {
            MainActivity.lastExchange = 0;
        }
        if (MainActivity.lastExchange == 0) {
            exchButton.setVisibility(View.VISIBLE);
            exchButtonColor.setVisibility(View.GONE);
        } else {
            exchButton.setVisibility(View.GONE);
            exchButtonColor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button label is set first, then the list is rebuilt. notifyDataSetChanged must follow
     * getVizits so the adapter redraws the refilled aList.
     */
    public void updateFilter() {
        if (filterTorg.isEmpty()) {
            butFilterTorg.setText(R.string.vse);
        } else {
            butFilterTorg.setText(filterTorg);
        }
        getVizits();
        catAdapter.notifyDataSetChanged();
    }

    /**
     * The Activity builds each dialog once per id and caches it. That is why callers run
     * removeDialog before showDialog whenever the content depends on current fields such as
     * selectedDocInfo, vop or filterTorgSet.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(SaleDocsActivity.this);
        if (id == 0) {
            // Item order must match the case numbers in myClickListenerSDD: 0 info, 1 delivered, 2
            // refusal, 3 partial return, 4 not delivered, 5 no change, 6 map.
            String dops[] = {selectedDocInfo, getString(R.string.zakazdostavlen), getString(R.string.klientotkazalsya), getString(R.string.chastichnyyvozvrat2), getString(R.string.nedostavlen), getString(R.string.nichegonemenyat), "Местоположение покупателя"};
            adb.setTitle(R.string.rezultatdostavki);
            adb.setItems(dops, myClickListenerSDD);
        } else if (id == 1) {
            // Nine reasons. myClickListenerSDND stores the index plus 30, so these map to
            // targbacktype 30 to 38.
            String dops[] = {getString(R.string.magazinzakryt), "Магазин не давал заявку", getString(R.string.netdeneg2), "Неверный штрикод или цена", "Товар просрочен или брак", "Торговый указал не тот товар", "На складе загрузили не тот товар", getString(R.string.magazinnepomarshrutu2), "Сломалась машина"};
            adb.setTitle(R.string.prichinavozvrata);
            adb.setItems(dops, myClickListenerSDND);
        } else if (id == 2) {
            // Five reasons. myClickListenerSDND2 stores the index plus 60, giving 60 to 64.
            String dops[] = {getString(R.string.netdeneg2), "Неверный штрикод или цена", "Товар просрочен или брак", "Торговый указал не тот товар", "На складе загрузили не тот товар"};
            adb.setTitle(R.string.prichinachastichnogovozvrata);
            adb.setItems(dops, myClickListenerSDND2);
        } else if (id == 3) {
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(workDate * 1000);
            // workDate is in seconds, hence the multiplication before setTimeInMillis.
            return new DatePickerDialog(this, myCallBack, cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
        } else if (id == 8) {
            adb.setTitle(R.string.vybortorgovogopredstavitelya);
            // The adapter wraps filterTorgSet as it is at creation time, so the dialog must be
            // recreated after getVizits changes that list.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, filterTorgSet);
            adb.setAdapter(adapter, myClickListenerTorg);
        } else if (id == 9) {
            adb.setTitle(R.string.zamenaexpeditora);
            adb.setMessage(vop);
            // Not cancelable, so the user must press a button. Both buttons share
            // repDelAgentListYes, which acts only on the positive one.
            adb.setCancelable(false);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setPositiveButton(getString(R.string.textYes), repDelAgentListYes);
            adb.setNegativeButton(getString(R.string.textNo), repDelAgentListYes);
        } else if (id == 10) {
            adb.setTitle(R.string.zamenaexpeditora);
            adb.setMessage(vop);
            adb.setCancelable(false);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setNegativeButton(getString(R.string.textOk), repDelAgentListYes);
        } else if (id == 11) {
            adb.setTitle(R.string.uvedomleniye);
            adb.setMessage(getString(R.string.oldver1) + getString(R.string.oldver2) + getString(R.string.oldver3));
            // This is the only dialog with a positive button, and that button is the one
            // myClickListenerB1 acts on to open the download address.
            adb.setPositiveButton(R.string.zagruzit, myClickListenerB1);
            adb.setNegativeButton(getString(R.string.textNo), myClickListenerB1);
        } else if (id == 12) {
            adb.setTitle(R.string.uvedomleniye);
            adb.setMessage(R.string.nichegoneneydeno);
            adb.setNegativeButton(getString(R.string.textOk), myClickListenerB1);
        } else if (id == 13) {
            String dops[] = {selectedDocInfo, "Местоположение покупателя"};
            adb.setTitle(R.string.rezultatdostavki);
            adb.setItems(dops, myClickListenerSDI);
        } else if (id == 14) {
            String dops[] = {"Яндекс карты", "Google Maps"};
            adb.setTitle("Выбор приложения");
            adb.setItems(dops, myClickListenerSDN);
        } else if (id == 15) {
            adb.setTitle(R.string.uvedomleniye);
            adb.setMessage("Требуется замена экспедитора. Просканируйте QR-код с загрузочной накладной.");
            adb.setNegativeButton(getString(R.string.textOk), myClickListenerB1);
        }
        // An id with no branch above still returns an empty AlertDialog.
        return adb.create();
    }

    /**
     * Nothing is refreshed for a cached dialog, so reusing one shows its old content unless
     * removeDialog ran first.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    }

    /**
     * Deletes by the tecVizit field.
     */
    public void udalitVizit() {
        // After the delete, the list is rebuilt and redrawn.
        DocUtils dd = new DocUtils();
        dd.delVizitOnID(tecVizit, this);
        getVizits();
        catAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds aList, filterTorgSet and both totals from two queries, then shows the totals. It
     * does not redraw the list; callers call notifyDataSetChanged afterwards.
     */
    public void getVizits() {
        // Clearing first lets repeated calls run without duplicating rows. The "all" label is
        // always the first filter option.
        aList.clear();
        filterTorgSet.clear();
        filterTorgSet.add(getString(R.string.vse));
        sumDelivCash = 0.0;
        sumDelivKaspi = 0.0;
        Uri rawquery = MainActivity.URIrawquery;
        Cursor cursor;
        int bckgr = 0;
        // nomName runs parallel to aList, index for index. It holds each row's iddoc, or "----"
        // for headers, and the second pass searches it to find a parent row.
        ArrayList<String> nomName = new ArrayList<>();
        long findDate = new DateBuilder().getNowDate();
        // Top-level documents: rows whose osnzakaz equals the literal and that have status >= 10,
        // status 2, or a datedoc or moddate at or after findDate. They are limited to stores whose
        // user is the current "usercode" and ordered by date, territory name and retail name.
        String qStr = "SELECT SD.*, rtl.name AS retailname, rtl.addres AS retailaddres, rtl.position AS retailposition, ter.name AS tername, fstores.name AS firststorename FROM saledocs AS SD left outer join retails as rtl ON SD.retail = rtl.sid left outer join territory as ter ON SD.territory = ter.sid left outer join stores as fstores ON SD.firststore = fstores.sid WHERE (SD.status >= 10 OR SD.status = 2 OR SD.datedoc >= " + findDate + " OR SD.moddate >= " + findDate + ") AND SD.osnzakaz = '00000000-0000-0000-0000-000000000000' AND SD.store in (SELECT sid FROM stores WHERE user = ? ) ORDER BY SD.datedoc, ter.name, rtl.namelc";
        String[] args = {new MTUtils().getSystemParameterStr(cont, "usercode")};
        // The raw-query URI makes the provider run qStr as SQL with args bound to the "?"
        // placeholder. findDate is concatenated into the text as a number.
        cursor = cont.getContentResolver().query(rawquery, null, qStr, args, null);
        if (cursor.moveToFirst()) {
            int nomberdocND = cursor.getColumnIndex("nomberdoc");
            int datedocND = cursor.getColumnIndex("datedoc");
            int iddocND = cursor.getColumnIndex("iddoc");
            int orderdocND = cursor.getColumnIndex("orderdoc");
            int terriND = cursor.getColumnIndex("territory");
            int terriNmND = cursor.getColumnIndex("tername");
            int retailND = cursor.getColumnIndex("retailname");
            int retailAddrND = cursor.getColumnIndex("retailaddres");
            int storeND = cursor.getColumnIndex("store");
            int fstoreND = cursor.getColumnIndex("firststore");
            int fstoreNmND = cursor.getColumnIndex("firststorename");
            int priceND = cursor.getColumnIndex("price");
            int consND = cursor.getColumnIndex("cons");
            int summadocND = cursor.getColumnIndex("summadoc");
            int osnzakazND = cursor.getColumnIndex("osnzakaz");
            int targstatND = cursor.getColumnIndex("targstatus");
            int statusND = cursor.getColumnIndex("status");
            int resultND = cursor.getColumnIndex("result");
            int backtypeND = cursor.getColumnIndex("backtype");
            int targbtypeND = cursor.getColumnIndex("targbacktype");
            int ageogpsND = cursor.getColumnIndex("gps");
            int argeogpsND = cursor.getColumnIndex("retailposition");
            int debtND = cursor.getColumnIndex("debtdoc");
            int accsumND = cursor.getColumnIndex("quickpaydoc");
            int payFormND = cursor.getColumnIndex("payform");
            // Placeholders that no datedoc or territory name is expected to equal, so the first
            // row opens both a date header and a territory header.
            String lastDate = "!@#$%^&*()_+";
            String terr = "!@#$%^&*()_+";
            int dateHeaderPos = 0;
            int rowBackgr = 0;
            do {
                // Territory names are collected from every row before the filter check, so dialog
                // 8 keeps offering all territories while one is selected.
                if (!filterTorgSet.contains(cursor.getString(terriNmND))) {
                    filterTorgSet.add(cursor.getString(terriNmND));
                }
                // Rows of other territories are skipped from here on, though they were already
                // counted into filterTorgSet above.
                if (filterTorg.isEmpty() || filterTorg.equals(cursor.getString(terriNmND))) {
                    // A new date header is added for each distinct datedoc value, compared as a
                    // string, not per calendar day. dateHeaderPos remembers the header's position so
                    // the per-date counters below land on it.
                    if (!lastDate.equals(cursor.getString(datedocND))) {
                        lastDate = cursor.getString(datedocND);
                        // Date header row: status 100, datedoc set, and every other field empty or
                        // zero. Its three counters start at 0 and are raised below for each
                        // document under it.
                        aList.add(new SaleDocsData(0, "", cursor.getLong(datedocND), "", "", "", "", "", "", "", "", "", Double.parseDouble("0"), 0, 0, 100, "", 0, 0, "", "", 0, 0, 0, 0, 0, 0, "", "", "0"));
                        nomName.add("----");
                        dateHeaderPos = aList.size() - 1;
                        // Resetting terr forces a new territory header under each new date, even
                        // when the territory repeats.
                        terr = "!@#$%^&*()_+";
                    }
                    if (!terr.equals(cursor.getString(terriNmND))) {
                        terr = cursor.getString(terriNmND);
                        String terriCode = cursor.getString(terriND);
                        String terriName = cursor.getString(terriNmND);
                        // bckgr stays 0 throughout, so territory headers always use background 0.
                        aList.add(new SaleDocsData(bckgr, "", 0, "", "", terriCode, terriName, "", "", "", "", "", Double.parseDouble("0"), 0, 0, 200, "", 0, 0, "", "", 0, 0, 0, 0, 0, 0, "", "", "1"));
                        nomName.add("----");
                    }
                    LogUtil.log("StatusI " + String.valueOf(cursor.getInt(statusND)) + " targStatus " + String.valueOf(cursor.getInt(targstatND)) + " " + cursor.getString(retailND));
                    // Maps "payform" to the label shown. Any value other than the four listed,
                    // including empty, gets "Не оплачено".
                    String pform = "";
                    if (cursor.getString(payFormND).equals("cash")) {
                        pform = "Наличные";
                    } else if (cursor.getString(payFormND).equals("kaspi")) {
                        pform = "Оплачено Kaspi";
                    } else if (cursor.getString(payFormND).equals("mixed")) {
                        pform = "Частично оплачено Kaspi";
                    } else if (cursor.getString(payFormND).equals("cons")) {
                        pform = "Консигнация/перечисление";
                    } else {
                        pform = "Не оплачено";
                    }
                    // Document row. Its background comes from rowBackgr, and the pay form label
                    // goes into the last argument.
                    aList.add(new SaleDocsData(rowBackgr, cursor.getString(nomberdocND), cursor.getLong(datedocND), cursor.getString(iddocND), cursor.getString(orderdocND), cursor.getString(terriND), cursor.getString(terriNmND), cursor.getString(retailND), cursor.getString(retailAddrND), cursor.getString(storeND), cursor.getString(priceND), cursor.getString(osnzakazND), cursor.getDouble(summadocND), cursor.getInt(consND), cursor.getInt(targstatND), cursor.getInt(statusND), cursor.getString(resultND), cursor.getInt(backtypeND), cursor.getInt(targbtypeND), cursor.getString(ageogpsND), cursor.getString(argeogpsND), 0, 0, 0, 0, 0, 0, cursor.getString(fstoreND), cursor.getString(fstoreNmND), pform));
                    nomName.add(cursor.getString(iddocND));
                    // Documents with status 1001 or 1103 stay in the list but add nothing to the
                    // totals.
                    if (cursor.getInt(statusND) == 1001 || cursor.getInt(statusND) == 1103) {
                        // not add sum!
                    } else {
                        // "cons" and unknown pay forms add to neither total. For "mixed",
                        // quickpaydoc goes to the kaspi total and the rest to cash: a summadoc of
                        // 10000 with a quickpaydoc of 4000 adds 6000 to cash and 4000 to kaspi.
                        if (cursor.getString(payFormND).equals("cash")) {
                            sumDelivCash = sumDelivCash + cursor.getDouble(summadocND);
                        } else if (cursor.getString(payFormND).equals("kaspi")) {
                            sumDelivKaspi = sumDelivKaspi + cursor.getDouble(summadocND);
                        } else if (cursor.getString(payFormND).equals("mixed")) {
                            sumDelivCash = sumDelivCash + (cursor.getDouble(summadocND) - cursor.getDouble(accsumND));
                            sumDelivKaspi = sumDelivKaspi + cursor.getDouble(accsumND);
                        }
                    }
                    // The background alternates 0, 1, 0 over the listed document rows; headers do
                    // not change it.
                    if (rowBackgr == 0) {
                        rowBackgr = 1;
                    } else {
                        rowBackgr = 0;
                    }
                    // Итоги по документам за дату
                    SaleDocsData dateHeader = aList.get(dateHeaderPos);
                    // Every document counts toward the header total. 1002 and 1102 count as
                    // delivered, the refusals and partial returns (2030 to 2164) as returned, as
                    // the list rows label them. Dependent documents from pass two never reach
                    // these counters.
                    dateHeader.ttlalldoc = dateHeader.ttlalldoc + 1;
                    if (cursor.getInt(statusND) == 1002 || cursor.getInt(statusND) == 1102) {
                        dateHeader.ttldeldoc = dateHeader.ttldeldoc + 1;
                    }
                    if (cursor.getInt(statusND) >= 2030 && cursor.getInt(statusND) <= 2164) {
                        dateHeader.ttlbackdoc = dateHeader.ttlbackdoc + 1;
                    }
                    aList.set(dateHeaderPos, dateHeader);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Dependent documents: rows whose osnzakaz differs from the literal, with the same user
        // and date limits but without the status >= 10 clause. They feed neither filterTorgSet nor
        // the date header counters.
        qStr = "SELECT SD.*, rtl.name as retailname, rtl.addres as retailaddres, rtl.position as retailposition, ter.name as tername, fstores.name AS firststorename FROM saledocs AS SD left outer join retails as rtl ON SD.retail = rtl.sid left outer join territory as ter ON SD.territory = ter.sid left outer join stores as fstores ON SD.firststore = fstores.sid WHERE (SD.status = 2 OR SD.datedoc >= " + findDate + " OR SD.moddate >= " + findDate + ") AND SD.osnzakaz <> '00000000-0000-0000-0000-000000000000' AND SD.store in (SELECT sid FROM stores WHERE user = ? ) ORDER BY SD.datedoc, ter.name, rtl.namelc";
        args[0] = new MTUtils().getSystemParameterStr(cont, "usercode");
        int osnvizit = 0;
        cursor = cont.getContentResolver().query(rawquery, null, qStr, args, null);
        if (cursor.moveToFirst()) {
            int nomberdocND = cursor.getColumnIndex("nomberdoc");
            int datedocND = cursor.getColumnIndex("datedoc");
            int iddocND = cursor.getColumnIndex("iddoc");
            int orderdocND = cursor.getColumnIndex("orderdoc");
            int terriND = cursor.getColumnIndex("territory");
            int terriNmND = cursor.getColumnIndex("tername");
            int retailND = cursor.getColumnIndex("retailname");
            int retailAddrND = cursor.getColumnIndex("retailaddres");
            int storeND = cursor.getColumnIndex("store");
            int fstoreND = cursor.getColumnIndex("firststore");
            int fstoreNmND = cursor.getColumnIndex("firststorename");
            int priceND = cursor.getColumnIndex("price");
            int consND = cursor.getColumnIndex("cons");
            int summadocND = cursor.getColumnIndex("summadoc");
            int osnzakazND = cursor.getColumnIndex("osnzakaz");
            int targstatND = cursor.getColumnIndex("targstatus");
            int statusND = cursor.getColumnIndex("status");
            int resultND = cursor.getColumnIndex("result");
            int backtypeND = cursor.getColumnIndex("backtype");
            int targbtypeND = cursor.getColumnIndex("targbacktype");
            int ageogpsND = cursor.getColumnIndex("gps");
            int argeogpsND = cursor.getColumnIndex("retailposition");
            int payFormND = cursor.getColumnIndex("payform");
            int debtND = cursor.getColumnIndex("debtdoc");
            int accsumND = cursor.getColumnIndex("quickpaydoc");
            do {
                if (filterTorg.isEmpty() || filterTorg.equals(cursor.getString(terriNmND))) {
                    int oldsiz = nomName.size();
                    String osnzakaz = cursor.getString(osnzakazND);
                    String parentIddoc = "";
                    int backg = 0;
                    // The default position is the end of the list. It is used when the parent is
                    // not listed, for example because the territory filter hid it.
                    osnvizit = oldsiz;
                    // Вставляем сразу после основного заказа
                    for (int i = 0; i < oldsiz; i++) {
                        // Each child goes directly after its parent, so later children push
                        // earlier ones down. With the parent at index 3, child A and then child B
                        // both insert at 4, giving parent, B, A.
                        if (nomName.get(i).equals(osnzakaz)) {
                            osnvizit = i + 1;
                            // The child takes the parent's background and the parent's iddoc. When
                            // no parent is found, parentIddoc stays "" and that, not osnzakaz,
                            // goes into the row.
                            backg = aList.get(i).backgr;
                            parentIddoc = nomName.get(i);
                            break;
                        }
                    }
                    String pform = "";
                    if (cursor.getString(payFormND).equals("cash")) {
                        pform = "Наличные";
                    } else if (cursor.getString(payFormND).equals("kaspi")) {
                        pform = "Оплачено Kaspi";
                    } else if (cursor.getString(payFormND).equals("mixed")) {
                        pform = "Частично оплачено Kaspi";
                    } else if (cursor.getString(payFormND).equals("cons")) {
                        pform = "Консигнация/перечисление";
                    } else {
                        pform = "Не оплачено";
                    }
                    aList.add(osnvizit, new SaleDocsData(backg, cursor.getString(nomberdocND), cursor.getLong(datedocND), cursor.getString(iddocND), cursor.getString(orderdocND), cursor.getString(terriND), cursor.getString(terriNmND), cursor.getString(retailND), cursor.getString(retailAddrND), cursor.getString(storeND), cursor.getString(priceND), parentIddoc, cursor.getDouble(summadocND), cursor.getInt(consND), cursor.getInt(targstatND), cursor.getInt(statusND), cursor.getString(resultND), cursor.getInt(backtypeND), cursor.getInt(targbtypeND), cursor.getString(ageogpsND), cursor.getString(argeogpsND), 0, 0, 0, 0, 0, 0, cursor.getString(fstoreND), cursor.getString(fstoreNmND), pform));
                    // Inserting at the same index keeps nomName aligned with aList for the next
                    // child's search.
                    nomName.add(osnvizit, cursor.getString(iddocND));
                    if (cursor.getInt(statusND) == 1001 || cursor.getInt(statusND) == 1103) {
                        // not add sum!
                    } else {
                        if (cursor.getString(payFormND).equals("cash")) {
                            sumDelivCash = sumDelivCash + cursor.getDouble(summadocND);
                        } else if (cursor.getString(payFormND).equals("kaspi")) {
                            sumDelivKaspi = sumDelivKaspi + cursor.getDouble(summadocND);
                        } else if (cursor.getString(payFormND).equals("mixed")) {
                            sumDelivCash = sumDelivCash + (cursor.getDouble(summadocND) - cursor.getDouble(accsumND));
                            sumDelivKaspi = sumDelivKaspi + cursor.getDouble(accsumND);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Totals are shown with Double.toString, so 6000 appears as "6000.0".
        tvTotalCash.setText(String.valueOf(sumDelivCash));
        tvTotalKaspi.setText(String.valueOf(sumDelivKaspi));
    }

    public void butCloseZakaz_Click(View v) {
        finish();
    }

    /**
     * Launches QRReader with request code 6. If starting it throws, the store page of a QR app
     * opens instead, and if no Activity can show that page, a toast appears.
     */
    public void butScan_click(View v) {
        new SystemUtils().getPackageVersionCode(SaleDocsActivity.this);
        int swSrv = new MyPreferences().getInt(cont, "swverinsrv");
        try {
            Intent i = new Intent(SaleDocsActivity.this, QRReader.class);
            startActivityForResult(i, 6);
        } catch (Exception e) {
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=la.droid.qr"));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e0) {
                Toast.makeText(cont, R.string.notqrdroid, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void butFilterDoc_click(View v) {
        removeDialog(8);
        showDialog(8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null result, such as from a cancelled screen, is ignored for every request code.
        if (intent == null) {
            return;
        }
        // Code 5 reads the result extra of an external QR app: a text containing "type=2" goes to
        // findDocPer, anything else to findDoc.
        if (requestCode == 5) {
            scanRes = intent.getExtras().getString("la.droid.qr.result").trim();
            if (scanRes.contains("type=2")) {
                findDocPer(scanRes);
            } else {
                findDoc(scanRes);
            }
        } else if (requestCode == 6) {
            Bundle b = intent.getExtras();
            scanRes = b.getString("scancode").trim();
            Toast.makeText(cont, scanRes, Toast.LENGTH_LONG).show();
            // JSON form: "id" and "type" are passed on. A parse error or a missing member is
            // swallowed by the empty catch.
            if (scanRes.contains("\"type\":\"2\"")) {
                try {
                    JSONObject jo = new JSONObject(scanRes);
                    String idDoc = jo.getString("id");
                    String idType = jo.getString("type");
                    findDocByID(idDoc, idType);
                } catch (Exception e) {
                }
            } else if (scanRes.contains("info.partner.example")) {
                Uri uri = Uri.parse(scanRes);
                Map<String, String> queryList = new HashMap<String, String>();
                for (String paramName : uri.getQueryParameterNames()) {
                    if (paramName == null) {
                        continue;
                    }
                    String value = uri.getQueryParameter(paramName);
                    if (value == null) {
                        continue;
                    }
                    queryList.put(paramName, value);
                }
                String idDoc = queryList.get("id");
                String idType = queryList.get("type");
                if (idDoc != null && idDoc.length() == 36) {
                    findDocByID(idDoc, idType);
                }
            } else if (scanRes.contains("kaspi.kz") && (scanRes.contains("4902=") || scanRes.contains("5505="))) {
                Uri uri = Uri.parse(scanRes);
                Map<String, String> queryList = new HashMap<String, String>();
                for (String paramName : uri.getQueryParameterNames()) {
                    if (paramName == null) {
                        continue;
                    }
                    String value = uri.getQueryParameter(paramName);
                    if (value == null) {
                        continue;
                    }
                    queryList.put(paramName, value);
                }
                String idDoc;
                if (scanRes.contains("4902=")) {
                    idDoc = queryList.get("4902").trim();
                } else {
                    idDoc = queryList.get("5505").trim();
                }
                if (idDoc.length() == 11) {
                    findDocByID(idDoc, "1");
                }
            }

        }
    }

    /**
     * Parses sFind as a URI and, when its "id" parameter has exactly 36 characters, hands it to
     * RepDevAgent. Any other input is dropped silently.
     */
    private void findDocPer(String sFind) {
        Uri uri = Uri.parse(sFind);
        Map<String, String> queryList = new HashMap<String, String>();
        for (String paramName : uri.getQueryParameterNames()) {
            if (paramName == null) {
                continue;
            }
            String value = uri.getQueryParameter(paramName);
            if (value == null) {
                continue;
            }
            queryList.put(paramName, value);
        }
        String rez = queryList.get("id");
        if (rez != null && rez.length() == 36) {
            RepDevAgent(rez);
        }
    }

    /**
     * Looks for a listed document whose iddoc equals the scanned "id" parameter and opens dialog 0
     * for it. When no row matches, it calls checkSales instead.
     */
    private void findDoc(String sFind) {
        LogUtil.log("QRDroid " + sFind + " " + sFind.length());
        Uri uri = Uri.parse(sFind.trim());
        Map<String, String> queryList = new HashMap<String, String>();
        for (String paramName : uri.getQueryParameterNames()) {
            if (paramName == null) {
                continue;
            }
            String value = uri.getQueryParameter(paramName);
            if (value == null) {
                continue;
            }
            queryList.put(paramName, value);
        }
        String rez = queryList.get("id");
        if (rez != null && rez.length() > 0) {
            boolean fndz = false;
            for (int i = 0; i < aList.size(); i++) {
                if (rez.equals(aList.get(i).iddoc)) {
                    LogUtil.log("fd fnd " + rez);
                    fndz = true;
                    selectedItem = aList.get(i).iddoc;
                    // Dialog 0 opens only for status 1 or 2, a targstatus below 100 and a datedoc
                    // not after now in milliseconds. A matching row that fails this test still
                    // counts as found, so checkSales is skipped and nothing is shown.
                    if (((aList.get(i).status == 1) || (aList.get(i).status == 2)) && ((aList.get(i).targstatus < 100)) && (aList.get(i).datedoc <= Calendar.getInstance().getTimeInMillis())) {
                        // For example, a summa of 1500.0 is shown as "1500" and 1500.05 as "1500.05",
                        // each followed by the currency suffix string.
                        selectedDocInfo = aList.get(i).rname + "\n" + aList.get(i).raddres + "\n" + getString(R.string.documentnomer) + aList.get(i).nomberdoc + getString(R.string.data) + new DateBuilder().getReadable(aList.get(i).datedoc) + getString(R.string.summa) + new BigDecimal(String.valueOf(aList.get(i).summadoc)).stripTrailingZeros().toPlainString() + getString(R.string.kratkotenge);
                        removeDialog(0);
                        showDialog(0);
                        break;
                    }
                }
            }
            if (!fndz) {
                checkSales(rez);
            }
        }
    }

    /**
     * Matches on nomberdoc, not iddoc, and opens SaleDocStatus with request code 1 for a row dated
     * no later than now. Otherwise it checks the local table: a stored document is moved to the
     * user's store and searched again, and an unknown one is requested from the office through an
     * exchange.
     */
    private void findDocByID(String replID, String idtype) {
        if (replID.length() > 0) {
            boolean fndz = false;
            for (int i = 0; i < aList.size(); i++) {
                if (replID.equals(aList.get(i).nomberdoc)) {
                    LogUtil.log("fd fnd " + replID);
                    fndz = true;
                    selectedItem = aList.get(i).iddoc;
                    if (aList.get(i).datedoc <= Calendar.getInstance().getTimeInMillis()) {
                        Intent mIntent = new Intent(cont, SaleDocStatus.class);
                        mIntent.putExtra("iddoc", selectedItem);
                        startActivityForResult(mIntent, 1);
                        break;
                    }
                }
            }
            if (!fndz) {
                // Проверим локальную
                Cursor cursor;
                Cursor cursorv;
                Uri rawquery = MainActivity.URIrawquery;
                String qStr = "SELECT _id FROM saledocs WHERE nomberdoc = ?";
                String[] args = {replID};
                cursor = cont.getContentResolver().query(rawquery, null, qStr, args, null);
                // The document exists locally but is not listed, for example because it belongs to
                // another user's store, so it is reassigned to the current user.
                if (cursor.moveToFirst()) {
                    qStr = "SELECT sid FROM stores WHERE user = ?";
                    String[] args0 = {new MTUtils().getSystemParameterStr(cont, "usercode")};
                    cursorv = cont.getContentResolver().query(rawquery, null, qStr, args0, null);
                    // Takes the first sid returned. The query has no ORDER BY, so with several
                    // stores the choice follows the provider's row order.
                    String lastStore = null;
                    if (cursorv.moveToFirst()) {
                        lastStore = cursorv.getString(cursorv.getColumnIndex("sid"));
                    }
                    cursorv.close();
                    if (lastStore != null) {
                        Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                        ContentValues cv = new ContentValues();
                        cv.put("store", lastStore);
                        String where = "nomberdoc = ?";
                        String[] selectionArgs = {replID};
                        cont.getContentResolver().update(uri, cv, where, selectionArgs);
                        // The list is rebuilt before the second search so the reassigned document
                        // can appear. If lastStore is null, nothing happens.
                        getVizits();
                        for (int i = 0; i < aList.size(); i++) {
                            if (replID.equals(aList.get(i).nomberdoc)) {
                                LogUtil.log("fd fnd " + replID);
                                fndz = true;
                                selectedItem = aList.get(i).iddoc;
                                if (aList.get(i).datedoc <= Calendar.getInstance().getTimeInMillis()) {
                                    Intent mIntent = new Intent(cont, SaleDocStatus.class);
                                    mIntent.putExtra("iddoc", selectedItem);
                                    startActivityForResult(mIntent, 1);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(cont, "Не найдено. Запрос в офис...", Toast.LENGTH_LONG).show();
                    // replID and replType are left in MainActivity statics for the exchange to
                    // pick up; idtype is used only here.
                    MainActivity.replID = replID;
                    MainActivity.replType = idtype;
                    RunExchange rex = new RunExchange();
                    rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                    rex.startNextTask(cont);
                }
                // Closed on both branches; cursorv is closed inside the first.
                cursor.close();
            }
        }
    }

    /**
     * Dialog 3 is asynchronous, so updateFilter runs here at once and again from myCallBack once a
     * date is picked.
     */
    public void fl_Click(View v) {
        showDialog(3);
        updateFilter();
    }

    /**
     * Example: an installed version code of 41 and a "swverinsrv" of 42 give true, so outcome
     * listeners show dialog 11 instead of starting an exchange. Equal codes give false.
     */
    private boolean checkSwUpd() {
        int swVerApk = new SystemUtils().getPackageVersionCode(SaleDocsActivity.this);
        int swSrv = new MyPreferences().getInt(cont, "swverinsrv");
        if (swVerApk < swSrv) {
            return (true);
        } else {
            return (false);
        }
    }

    public void butSDocUpd_click(View v) {
        RunExchange rex = new RunExchange();
        rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
        rex.startNextTask(cont);
    }

    /**
     * Receivers are created and registered on every resume and unregistered in onPause, so the two
     * methods must stay paired. The list is also rebuilt on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!new MTUtils().exchageGetStatus(cont)) {
            exchButton.setVisibility(View.VISIBLE);
            exchButtonColor.setVisibility(View.GONE);
        } else {
            exchButton.setVisibility(View.GONE);
            exchButtonColor.setVisibility(View.VISIBLE);
        }
        exStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String exMode = intent.getStringExtra("EXCHMODE");
                // Button state is recomputed from exchageGetStatus and the list is then rebuilt,
                // so an exchange that finishes refreshes the documents on screen.
                if (!new MTUtils().exchageGetStatus(cont)) {
                    exchButton.setVisibility(View.VISIBLE);
                    exchButtonColor.setVisibility(View.GONE);
                } else {
                    exchButton.setVisibility(View.GONE);
                    exchButtonColor.setVisibility(View.VISIBLE);
                }
                updateFilter();
            }
        };
        IntentFilter uiF = new IntentFilter("com.basisterra.mobitrade.EXSTATUS_CHANGED");
        registerReceiver(exStatusReceiver, new IntentFilter(uiF));

        // Shows any "message" text broadcast as TOAST_UPDATED; this is how RepDevAgent reports
        // failure from its worker thread.
        toastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String infoStr = intent.getStringExtra("message");
                Toast.makeText(cont, infoStr, Toast.LENGTH_LONG).show();
            }
        };
        IntentFilter tstF = new IntentFilter("com.basisterra.mobitrade.TOAST_UPDATED");
        registerReceiver(toastReceiver, new IntentFilter(tstF));

        // Location updates restart before the list is rebuilt.
        updateGeo();
        updateFilter();
    }

    /**
     * Requests updates from both providers every 10000 ms or 10 m (GPS only with the fine
     * permission, as coarse alone may not use it). Runs only when posEnable is 0
     * or 2 and, from Android M on, at least one location permission is granted. That matches the
     * condition under which onCreate created locationManager.
     */
    public void updateGeo() {
        int needUpd = 0;
        if ((MainActivity.posEnable == 0) || (MainActivity.posEnable == 2)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needUpd = 0;
            } else {
                needUpd = 1;
            }
        }
        if (needUpd != 0) {
            // Resetting the counter lets showLocation stop the updates again after two more fixes.
            gpsCounter = 0;
            if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
            // Requested whenever needUpd is set, including when only the coarse permission is
            // granted.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
        }
    }

    /**
     * Removal uses the same posEnable and permission test as updateGeo, so it runs in the same
     * cases where updates were requested.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(exStatusReceiver);
        unregisterReceiver(toastReceiver);
        int needUpd = 0;
        if ((MainActivity.posEnable == 0) || (MainActivity.posEnable == 2)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needUpd = 0;
            } else {
                needUpd = 1;
            }
        }
        if (needUpd != 0) {
            locationManager.removeUpdates(locationListener);
        }
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Both providers write the same static, so posStatus holds whichever reported last.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                MainActivity.posStatus = status;
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                MainActivity.posStatus = status;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Both providers fill the same MainActivity fields with posType "S". posActual is the stamp
     * against which the click and outcome listeners measure freshness using maxDef.
     */
    private void showLocation(Location location) {
        if (location == null) {
            return;
        }
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();
            // position holds NMEA 0183 text that ConvertNumber builds from this fix and the last
            // reported provider status.
            MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
            MainActivity.posActual = new DateBuilder().getNow();
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();
            MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
            MainActivity.posActual = new DateBuilder().getNow();
        }
        // Example: the first fix makes gpsCounter 1 and keeps the updates. The second makes it 2,
        // which passes 1, so the updates are removed when a location permission is still granted.
        gpsCounter = gpsCounter + 1;
        if (gpsCounter > 1) {
            int needUpd = 0;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                needUpd = 0;
            } else {
                needUpd = 1;
            }
            if (needUpd != 0) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Stores today's work date from DateBuilder.getDate in the "workdate" preference; onCreate
     * reads it back into workDate.
     */
    private void createNewFilter() {
        DateBuilder db = new DateBuilder();
        MyPreferences msett = new MyPreferences();
        msett.setLong(cont, "workdate", db.getDate(cont));
    }

    /**
     * False when the trimmed "inetserver0" preference is empty or NetInfo reports the device
     * offline. It is package-private, and CheckSalesRunnable and RepDevAgent call it from worker
     * threads to gate their network calls.
     */
    final boolean checkParameters(Context context) {
        MyPreferences msett = new MyPreferences();
        String inetserver = msett.getString(context, "inetserver0").trim();
        if (inetserver.length() == 0) {
            return false;
        }
        if (!new NetInfo().isOnline(context)) {
            return false;
        }
        return true;
    }

    /**
     * Runs on its own thread because the SOAP call is network I/O, which Android forbids on the
     * main thread. A non-null "replaceexp" in the response starts a standard exchange. A failure
     * is printed and shown as a toast.
     */
    private void RepDevAgent(final String sFind) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fails the same way as CheckSalesRunnable: an INFO_UPDATED broadcast with an
                // empty "infostatus".
                if (!checkParameters(cont)) {
                    Intent intent = new Intent("com.basisterra.mobitrade.INFO_UPDATED");
                    intent.putExtra("infostatus", "");
                    cont.sendBroadcast(intent);
                    return;
                }
                String idDoc = new ConvertNumber().ConvertBarCodeToNumber(sFind, cont)[0];
                String[] netctx = new NetInfo().getWSAddress(cont);
                String NAMESPACE = "http://mt.vendor.example";
                String METHOD_NAME = "replaceexp";
                String URL = netctx[0];
                String SOAP_ACTION = URL + "#ralrirel:" + METHOD_NAME;
                HttpTransportSE httpTransport = new ExService.HttpTransportBasicAuthSE(netctx[3], netctx[4], netctx[5]);
                httpTransport.debug = true;
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                PropertyInfo pi = new PropertyInfo();
                pi.setName("swid");
                pi.setValue(MainActivity.devID);
                request.addProperty(pi);
                pi = new PropertyInfo();
                pi.setName("docid");
                // The scanned id is sent as "docid" exactly as passed in.
                pi.setValue(sFind);
                request.addProperty(pi);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);
                try {
                    httpTransport.call(SOAP_ACTION, envelope);
                    String resultRequestSOAP = envelope.getResponse().toString();
                    JSONObject resultJSONObject = new JSONObject(resultRequestSOAP);
                    if (!resultJSONObject.isNull("replaceexp")) {
                        RunExchange rex = new RunExchange();
                        rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        rex.startNextTask(cont);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The failure message goes out as TOAST_UPDATED so toastReceiver shows it on
                    // the main thread. It is only received while that receiver is registered,
                    // between onResume and onPause.
                    Intent intent = new Intent("com.basisterra.mobitrade.TOAST_UPDATED");
                    intent.putExtra("message", "Замена экспедитора не выполнена");
                    cont.sendBroadcast(intent);
                }
            }
        });
        thread.start();
    }

    /**
     * Makes no network call. It looks the iddoc up locally and, when found, moves the document to
     * the user's first store so that the next getVizits lists it; the list is not rebuilt here. An
     * unknown iddoc shows "No".
     */
    private void checkSales(String sFind) {
        Uri rawquery = MainActivity.URIrawquery;
        String qStr = "SELECT _id FROM saledocs WHERE iddoc = ?";
        String[] args = {sFind};
        Cursor cursor = cont.getContentResolver().query(rawquery, null, qStr, args, null);
        if (cursor.moveToFirst()) {
            qStr = "SELECT sid FROM stores WHERE user = ?";
            String[] args0 = {new MTUtils().getSystemParameterStr(cont, "usercode")};
            Cursor cursorv = cont.getContentResolver().query(rawquery, null, qStr, args0, null);
            String lastStore = null;
            if (cursorv.moveToFirst()) {
                lastStore = cursorv.getString(cursorv.getColumnIndex("sid"));
            }
            cursorv.close();
            if (lastStore != null && !lastStore.isEmpty()) {
                Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                ContentValues cv = new ContentValues();
                cv.put("store", lastStore);
                String where = "iddoc = ?";
                String[] selectionArgs = {sFind};
                cont.getContentResolver().update(uri, cv, where, selectionArgs);
            }
        } else {
            Toast.makeText(cont, "No", Toast.LENGTH_LONG).show();
        }
        cursor.close();
    }

    /**
     * Shared by dialogs 11, 12 and 15. Only dialog 11 has a positive button, which opens the
     * download address with ACTION_VIEW.
     */
    DialogInterface.OnClickListener myClickListenerB1 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                Uri uri = Uri.parse("http://vendor.example/ver3/app.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    };

    /**
     * Attached to dialogs 9 and 10. Only the positive button of dialog 9 does anything: it
     * converts scanRes again through ConvertBarCodeToNumber.
     */
    DialogInterface.OnClickListener repDelAgentListYes = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                new ConvertNumber().ConvertBarCodeToNumber(scanRes, cont);
            }
        }
    };

    /**
     * Listener for dialog 13: item 0 switches to dialog 0, and item 1 opens the buyer's position
     * in a map.
     */
    DialogInterface.OnClickListener myClickListenerSDI = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent mapIntent = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
            long mgps = new DateBuilder().getNow() - MainActivity.posActual;
            String gps = "";
            if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && (mgps <= MainActivity.maxDef)) {
                gps = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
            }
            switch (which) {
                case 0: {
                    removeDialog(0);
                    showDialog(0);
                    break;
                }
                case 1: {
                    // The guard skips empty or zeroed positions. The "mapprovider" system
                    // parameter picks Yandex Maps (1) or Google Maps (2); any other value opens
                    // the chooser, dialog 14.
                    if ((selectedItemRgeogps.length() >= 7) && (selectedItemRgeogps.contains("0.0,0.0") == false)) {
                        int mapprov = new MTUtils().getSystemParameterInt(cont, "mapprovider");
                        switch (mapprov) {
                            case 1:
                                String[] suri = selectedItemRgeogps.split(",");
                                if (suri.length == 2) {
                                    String uriBegin = "https://yandex.ru/maps/?ll=";
                                    // The two comma-separated parts are swapped and trimmed, so
                                    // "43.25, 76.95" becomes "76.95,43.25" in both ll and pt.
                                    String latlongStart = suri[1].trim() + "," + suri[0].trim();
                                    String uriEnd = "&z=18&l=map";
                                    String url = uriBegin + latlongStart + "&pt=" + latlongStart + uriEnd;
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(i);
                                }
                                break;
                            case 2:
                                Uri gmmIntentUri = Uri.parse("http://www.google.kz/maps/place/" + selectedItemRgeogps);
                                Intent mapIntent0 = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent0);
                                break;
                            default:
                                removeDialog(14);
                                showDialog(14);
                                break;
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Listener for dialog 0; its cases follow the item order built in onCreateDialog.
     */
    DialogInterface.OnClickListener myClickListenerSDD = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent mapIntent = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
            long mgps = new DateBuilder().getNow() - MainActivity.posActual;
            String gps = "0.0,0.0";
            // A fix counts only when both coordinates are above zero and posActual is within
            // maxDef of now; otherwise "0.0,0.0" is stored.
            if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && (mgps <= MainActivity.maxDef)) {
                gps = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
            }
            switch (which) {
                case 0: // Информация о документе
                    removeDialog(0);
                    showDialog(0);
                    break;
                case 1: // Доставлен
                    // Delivered: targstatus 1 with targbacktype cleared, written to the row whose
                    // iddoc is selectedItem, after which the list is rebuilt.
                    Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                    ContentValues cv = new ContentValues();
                    cv.put("targstatus", 1);
                    cv.put("moddate", new DateBuilder().getNow());
                    cv.put("targbacktype", 0);
                    cv.put("gps", gps);
                    String where = "iddoc = ?";
                    String[] selectionArgs = {selectedItem};
                    cont.getContentResolver().update(uri, cv, where, selectionArgs);
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    // A pending app update shows dialog 11 instead of starting the exchange, so
                    // the change stays local until a later exchange.
                    if (checkSwUpd()) {
                        removeDialog(11);
                        showDialog(11);
                    } else {
                        RunExchange rex = new RunExchange();
                        rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        rex.startNextTask(cont);
                    }
                    break;
                case 2: // Отказ
                    removeDialog(1);
                    showDialog(1);
                    break;
                case 3: // Частичный возврат
                    removeDialog(2);
                    showDialog(2);
                    break;
                case 4: // Недоставлен
                    uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                    cv = new ContentValues();
                    // Not delivered is stored as targstatus 2, with the same follow-up as
                    // delivered.
                    cv.put("targstatus", 2);
                    cv.put("gps", gps);
                    cv.put("targbacktype", 0);
                    cv.put("moddate", new DateBuilder().getNow());
                    where = "iddoc = ?";
                    String[] selectionArgs1 = {selectedItem};
                    cont.getContentResolver().update(uri, cv, where, selectionArgs1);
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    if (checkSwUpd()) {
                        removeDialog(11);
                        showDialog(11);
                    } else {
                        RunExchange rex = new RunExchange();
                        rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        rex.startNextTask(cont);
                    }
                    break;
                case 5: // Ничего не меняем
                    uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                    cv = new ContentValues();
                    // No change resets targstatus to 0 and starts no exchange.
                    cv.put("targstatus", 0);
                    cv.put("gps", gps);
                    cv.put("targbacktype", 0);
                    cv.put("moddate", new DateBuilder().getNow());
                    where = "iddoc = ?";
                    String[] selectionArgs2 = {selectedItem};
                    cont.getContentResolver().update(uri, cv, where, selectionArgs2);
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    break;
                case 6: // на картах
                    if ((selectedItemRgeogps.length() >= 7) && (selectedItemRgeogps.contains("0.0,0.0") == false)) {
                        int mapprov = new MTUtils().getSystemParameterInt(cont, "mapprovider");
                        switch (mapprov) {
                            case 1:
                                String[] suri = selectedItemRgeogps.split(",");
                                if (suri.length == 2) {
                                    String uriBegin = "https://yandex.ru/maps/?ll=";
                                    String latlongStart = suri[1].trim() + "," + suri[0].trim();
                                    String uriEnd = "&z=18&l=map";
                                    String url = uriBegin + latlongStart + "&pt=" + latlongStart + uriEnd;
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(i);
                                }
                                break;
                            case 2:
                                // Google Maps receives the stored position text unchanged as the
                                // place path.
                                Uri gmmIntentUri = Uri.parse("http://www.google.kz/maps/place/" + selectedItemRgeogps);
                                Intent mapIntent0 = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent0);
                                break;
                            default:
                                removeDialog(14);
                                showDialog(14);
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Listener for the refusal dialog 1: targstatus 3 and targbacktype 30 plus the item index, so
     * the third reason gives 32. It starts the exchange without the version check used for the
     * other outcomes.
     */
    DialogInterface.OnClickListener myClickListenerSDND = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            long mgps = new DateBuilder().getNow() - MainActivity.posActual;
            String gps = "0.0,0.0";
            if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && (mgps <= MainActivity.maxDef)) {
                gps = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
            }
            Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
            ContentValues cv = new ContentValues();
            cv.put("targstatus", 3);
            cv.put("targbacktype", which + 30);
            cv.put("moddate", new DateBuilder().getNow());
            cv.put("gps", gps);
            String where = "iddoc = ?";
            String[] selectionArgs = {selectedItem};
            cont.getContentResolver().update(uri, cv, where, selectionArgs);
            getVizits();
            catAdapter.notifyDataSetChanged();
            RunExchange rex = new RunExchange();
            rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
            Intent mapIntent = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
            rex.startNextTask(cont);
        }
    };

    /**
     * Partial return from dialog 2: targstatus 3 with targbacktype 60 plus the index, so the first
     * reason gives 60 and the last gives 64.
     */
    DialogInterface.OnClickListener myClickListenerSDND2 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            long mgps = new DateBuilder().getNow() - MainActivity.posActual;
            String gps = "0.0,0.0";
            if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && (mgps <= MainActivity.maxDef)) {
                gps = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
            }
            Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
            ContentValues cv = new ContentValues();
            cv.put("targstatus", 3);
            cv.put("targbacktype", which + 60);
            cv.put("moddate", new DateBuilder().getNow());
            cv.put("gps", gps);
            String where = "iddoc = ?";
            String[] selectionArgs = {selectedItem};
            cont.getContentResolver().update(uri, cv, where, selectionArgs);
            getVizits();
            catAdapter.notifyDataSetChanged();
            RunExchange rex = new RunExchange();
            rex.addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
            rex.startNextTask(cont);
        }
    };

    DialogInterface.OnClickListener myClickListenerTorg = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Picking the "all" label clears the filter; any other entry filters by that territory
            // name.
            String item = filterTorgSet.get(which);
            if (item.equals(getString(R.string.vse))) {
                filterTorg = "";
            } else {
                filterTorg = item;
            }
            updateFilter();
        }
    };

    /**
     * Chooser for dialog 14: item 0 is Yandex and item 1 is Google, each under the same guard on
     * selectedItemRgeogps as the other map paths.
     */
    DialogInterface.OnClickListener myClickListenerSDN = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: // Яндекс
                    if ((selectedItemRgeogps.length() >= 7) && (selectedItemRgeogps.contains("0.0,0.0") == false)) {
                        String[] suri = selectedItemRgeogps.split(",");
                        if (suri.length == 2) {
                            String uriBegin = "https://yandex.ru/maps/?ll=";
                            String latlongStart = suri[1].trim() + "," + suri[0].trim();
                            String uriEnd = "&z=18&l=map";
                            String url = uriBegin + latlongStart + "&pt=" + latlongStart + uriEnd;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                    }
                    break;

                case 1: // google
                    if ((selectedItemRgeogps.length() >= 7) && (selectedItemRgeogps.contains("0.0,0.0") == false)) {
                        Uri gmmIntentUri = Uri.parse("http://www.google.kz/maps/place/" + selectedItemRgeogps);
                        Intent mapIntent0 = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        startActivity(mapIntent0);
                    }
                    break;
            }
        }
    };
    /**
     * Builds a yyyyMMdd text from the picked date, padding month and day to two digits, then
     * rebuilds the list. DatePicker months start at 0, hence the added 1.
     */
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar fd = Calendar.getInstance();
            fd.set(year, month, dayOfMonth, 0, 0);
            String yyyyMMdd = "" + fd.get(Calendar.YEAR);
            // Example: month index 2 gives mm 3, appended as "03"; day 5 is likewise appended as
            // "05".
            int mm = 1 + fd.get(Calendar.MONTH);
            if (mm < 10) {
                yyyyMMdd = yyyyMMdd + "0" + String.valueOf(mm);
            } else {
                yyyyMMdd = yyyyMMdd + Integer.toString(mm);
            }
            int dd = fd.get(Calendar.DAY_OF_MONTH);
            if (dd < 10) {
                yyyyMMdd = yyyyMMdd + "0" + Integer.toString(dd);
            } else {
                yyyyMMdd = yyyyMMdd + Integer.toString(dd);
            }
            updateFilter();
        }
    };
    /**
     * Formats the date the same way as myCallBack, then calls updateFilter.
     */
    DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar fd = Calendar.getInstance();
            fd.set(year, month, dayOfMonth, 0, 0);
            String yyyyMMdd = "" + fd.get(Calendar.YEAR);
            int mm = 1 + fd.get(Calendar.MONTH);
            if (mm < 10) {
                yyyyMMdd = yyyyMMdd + "0" + Integer.toString(mm);
            } else {
                yyyyMMdd = yyyyMMdd + Integer.toString(mm);
            }
            int dd = fd.get(Calendar.DAY_OF_MONTH);
            if (dd < 10) {
                yyyyMMdd = yyyyMMdd + "0" + Integer.toString(dd);
            } else {
                yyyyMMdd = yyyyMMdd + Integer.toString(dd);
            }
            updateFilter();
        }
    };

}
