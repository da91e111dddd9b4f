/*
 * Lists store documents from the local database, grouped by day with a header row before each
 * date, and opens a document's lines when a row is tapped or when a scanned QR code carries its
 * 36-character id. A family of dialog listeners records delivery results on sale documents (target
 * status, return reason code, time and a freshness-checked position) through the content provider
 * and then queues a standard exchange. A scanned code of another kind starts a background SOAP
 * request to reassign the document, followed by an exchange if the reply confirms it. Location
 * updates write the shared position fields on MainActivity that these listeners read. onCreate
 * builds the adapter and handler, onResume registers receivers, starts location updates and
 * rebuilds the list, and onPause undoes the registrations and updates.
 */
package kz.ralrirel.mobitrade;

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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Uses the managed-dialog API throughout: showDialog(id) builds a dialog once through
 * onCreateDialog and caches it, so callers whose dialog text or items depend on current fields
 * call removeDialog(id) first to force a rebuild.
 */
public class StoreDocsActivity extends Activity  {


    /**
     * Two versions of the exchange button; onResume and the status receiver keep exactly one
     * visible, the first when MTUtils.exchageGetStatus reports false and the second when it
     * reports true.
     */
    public Button exchButton, exchButtonColor ;
    /**
     * scanRes keeps the last trimmed scan result and is passed to ConvertBarCodeToNumber by
     * repDelAgentListYes. vop is a message whose first character is a flag read by handler h: "0"
     * and "9" show dialogs 9 and 10 with the rest of the text, and "1" queues an exchange.
     */
    public String scanRes,vop;
    public Context cont;
    /**
     * The same list instance is handed to catAdapter, so getVizits clears and refills it in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    public ArrayList<StoreDocsData> aList;
    public Cursor c;
    public ListView clList;
    public StoreDocsCatalogAdapter catAdapter;
    /**
     * selectedItem is the iddoc used as the WHERE argument of every saledocs update in the result
     * listeners, selectedItemRgeogps is a "latitude,longitude" string opened on a map, and
     * selectedDocInfo is the first item of dialogs 0 and 13.
     */
    public String terCode, selectedItem="",selectedItemGeogps="",selectedItemRgeogps="",
            selectedSumm="",selectedDocInfo="";
    public int selectedStat=0;
    public int tecVizit;
    /**
     * Work date in seconds, since dialog 3 multiplies it by 1000 before giving it to Calendar;
     * loaded from the "workdate" preference after onCreate has possibly reset it.
     */
    public long workDate;
    public String selectedNomerzakaza="";
    public ArrayList<String> codeOfAK, nameOfAK;
    public boolean flFindMode=true;
    public boolean needUpdate=true;
    /**
     * Empty means no agent filter, and the filter button then shows R.string.vse; otherwise the
     * chosen entry text is shown on it.
     */
    private String filterTorg;
    /**
     * Items of dialog 8; getVizits resets it to hold only the R.string.vse entry at index 0, and
     * myClickListenerTorg indexes into it by the tapped position.
     */
    private ArrayList<String> filterTorgSet;
    /**
     * Kept as fields so onPause can unregister the exact instances that onResume registered.
     */
    private BroadcastReceiver toastReceiver,exStatusReceiver;
    private Button butFilterTorg;
    private String netadr;
    ProgressDialog pd;
    /**
     * Created on the main thread in onCreate, so handleMessage runs there and may show dialogs;
     * only messages with what 0 are handled.
     */
    Handler h;
    SharedPreferences mSettings;
    /**
     * Counts location callbacks since the last updateGeo; showLocation removes the updates once it
     * passes 1.
     */
    public int gpsCounter =0;
    /**
     * Only created when MainActivity.posEnable is 0 or 2; updateGeo and onPause use it behind that
     * same condition, otherwise it stays null.
     */
    private LocationManager locationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.storedocs_list);
        // Portrait is forced, so a rotation does not recreate the activity and drop the selections
        // and dialog state held in fields.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (MainActivity.posEnable==0||MainActivity.posEnable==2) {locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);}
        butFilterTorg =(Button)findViewById(R.id.butFilterTorg);
        filterTorg="";
        filterTorgSet =new ArrayList<String>();
        exchButton = (Button) findViewById(R.id.butSDocUpdBlack001);
        exchButtonColor = (Button) findViewById(R.id.butSDocUpd);
        pd=new ProgressDialog(this);
        pd.setTitle(getString(R.string.zagruzkadannykh));
        pd.setMessage(getString(R.string.zhdite));
        nameOfAK = new ArrayList<String>();
        codeOfAK = new ArrayList<String>();
        aList = new ArrayList<StoreDocsData>();
        clList = (ListView) findViewById(R.id.storedocsList);
        cont = this;
        NetInfo nr = new NetInfo();
        netadr = nr.GetFTPAddress(cont);
        MyPreferences myPreferences= new MyPreferences();
        terCode =myPreferences.getString(cont,"territory");
        LogUtil.log("EXCODE "+terCode);
        DateBuilder db = new DateBuilder();
        // The "fltoday" preference holds a date string compared with DateBuilder.getNowDateOnly();
        // when it is empty or is not today, createNewFilter rewrites "workdate". This must run
        // before workDate is read below, or a date from an earlier day would be loaded.
        String fltoday=myPreferences.getString(cont,"fltoday");
        if (!fltoday.equals("")) {
            if (!fltoday.equals(db.getNowDateOnly())) {
                createNewFilter();
            }
        } else {createNewFilter();}
        workDate=myPreferences.getLong(cont,"workdate",0);
        // The adapter starts empty; rows appear when onResume calls updateFilter, which runs
        // getVizits.
        catAdapter = new StoreDocsCatalogAdapter(this, aList);
        clList.setAdapter(catAdapter);
        clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the row's id as the "iddoc" extra; findDocByID uses the same extra key
                // when it opens StoreDocActivity from a scan.
                int id2=aList.get(position).id;
                Intent ii = new Intent(cont, StoreDocActivity.class);
                ii.putExtra("iddoc",id2);
                startActivity(ii);
            }
        });
        // определим обработчик
        h = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        String s=(String)msg.obj;
                        if (vop.substring(0,1).equals("0")) {
                            vop=vop.substring(1,vop.length());
                            // removeDialog drops the cached dialog so onCreateDialog runs again
                            // and picks up the new vop; showDialog alone would reshow the old
                            // message.
                            removeDialog(9);showDialog(9);
                        }else if (vop.substring(0,1).equals("1")){
                            // Enqueueing comes before startNextTask so the runner finds the
                            // StandardExchange task waiting.
                            new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                            new RunExchange().startNextTask(cont);
                        }else if (vop.substring(0,1).equals("9")){
                            vop=vop.substring(1,vop.length());
                            removeDialog(10);showDialog(10);
                        }
                        break;
                }
            };
        };

    }

    private boolean checkEnabled() {
        if (locationManager == null) {
            return false;
        } else {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    private void butVisible(){
        if (Calendar.getInstance().getTimeInMillis()-MainActivity.lastExchange>300000){MainActivity.lastExchange=0;}
        if (MainActivity.lastExchange==0){
            exchButton.setVisibility(View.VISIBLE);
            exchButtonColor.setVisibility(View.GONE);
        }else{exchButton.setVisibility(View.GONE);
            exchButtonColor.setVisibility(View.VISIBLE);}
    }

    /**
     * Sets the filter button label, then rebuilds aList and filterTorgSet from the database and
     * only then notifies the adapter, since notifying before getVizits would redraw stale rows.
     */
    public void updateFilter(){
        if (filterTorg.isEmpty()){
                butFilterTorg.setText(R.string.vse);
        }else{
            butFilterTorg.setText(filterTorg);
        }
        getVizits();
        catAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by dialogs 11, 12 and 15; only the positive button acts, opening the fixed download
     * address in a viewer, while a negative button falls through the switch and just closes the
     * dialog. Dialogs 12 and 15 have only a negative button, so for them it only closes.
     */
    DialogInterface.OnClickListener myClickListenerB1 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Uri adr = Uri.parse("https://downloads.example/ver3/app.apk");
                    Intent intent = new Intent(Intent.ACTION_VIEW, adr);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Listener of the two-item dialog 13: position 0 (selectedDocInfo) opens the full result menu
     * of dialog 0, and position 1 opens selectedItemRgeogps on a map.
     */
    DialogInterface.OnClickListener myClickListenerSDI = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
                Intent intentQ = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
                DateBuilder db = new DateBuilder();
                long posTimeBad = db.getNow() - MainActivity.posActual;
                String gpsd;
                if (MainActivity.posLatitude<=0 || MainActivity.posLongitude<=0 || posTimeBad>MainActivity.maxDef) {
                    gpsd = "0.0,0.0";
                } else {
                    gpsd = String.valueOf(MainActivity.posLatitude)+","+String.valueOf(MainActivity.posLongitude);
                }
                switch (which){
                    case 0:
                        removeDialog(0);
                        showDialog(0);
                        break;
                    case 1:
                        // "0.0,0.0" itself has 7 characters, so the length test keeps out shorter
                        // strings and the contains test keeps out the placeholder; "43.2,76.9"
                        // passes both.
                        if (selectedItemRgeogps.length()>=7&&!selectedItemRgeogps.contains("0.0,0.0")) {
                            // The "mapprovider" system parameter picks the map: 1 builds a Yandex
                            // Maps address, 2 a Google Maps place address, and any other value
                            // shows dialog 14 so the user chooses.
                            int mapprovider=new MTUtils().getSystemParameterInt(cont,"mapprovider");
                            switch (mapprovider){
                                case 1:
                                    // The stored string is latitude first, but the Yandex ll and
                                    // pt parameters take longitude first, so the two parts are
                                    // swapped: "43.25,76.95" becomes 76.95,43.25. A string that
                                    // does not split into exactly two parts opens nothing.
                                    String[] latlon = selectedItemRgeogps.split(",");
                                    if (latlon.length==2){
                                        String urlYandex="https://yandex.ru/maps/?ll="+latlon[1].trim()+","+latlon[0].trim()+"&pt="+latlon[1].trim()+","+latlon[0].trim()+"&z=18&l=map";
                                        Intent intent2 = new Intent(Intent.ACTION_VIEW,Uri.parse(urlYandex));
                                        startActivity(intent2);
                                    }
                                    break;
                                case 2:
                                    Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.google.kz/maps/place/" + selectedItemRgeogps));
                                    startActivity(intent2);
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
     * Listener of dialog 0. Positions must match the array built in onCreateDialog: 0 the document
     * info (reopens this menu), 1 delivered, 2 refused (reason list of dialog 1), 3 partial
     * (reason list of dialog 2), 4 not delivered, 5 leave unchanged, 6 map.
     */
    DialogInterface.OnClickListener myClickListenerSDD = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intentQ = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
            ContentValues cv;
            String gpsd;
            DateBuilder db = new DateBuilder();
            // A position counts only when both coordinates are above zero and its age, now minus
            // posActual, does not exceed MainActivity.maxDef; otherwise the placeholder "0.0,0.0"
            // is stored. A fix older than maxDef, or a latitude of exactly 0, both give "0.0,0.0".
            long posTimeBad = db.getNow() - MainActivity.posActual;
            if (MainActivity.posLatitude<=0 || MainActivity.posLongitude<=0 || posTimeBad>MainActivity.maxDef) {
                gpsd = "0.0,0.0";
            } else {
                gpsd = String.valueOf(MainActivity.posLatitude)+","+String.valueOf(MainActivity.posLongitude);
            }
            switch (which){
                case 0:
                    removeDialog(0);
                    showDialog(0);
                    break;
                case 1:
                    // доставлен
                    Uri docs = Uri.parse("content://com.provider.mobitrade/saledocs");
                    cv = new ContentValues();
                    // targstatus 1 with targbacktype 0 marks the sale document delivered with no
                    // return reason; moddate stamps the change and gps stores the position or the
                    // placeholder.
                    cv.put("targstatus", 1);
                    cv.put("moddate", new DateBuilder().getNow());
                    cv.put("targbacktype", 0);
                    cv.put("gps", gpsd);
                    // Only rows whose iddoc equals selectedItem change; an iddoc with no row
                    // updates nothing and still goes on to the exchange step.
                    getContentResolver().update(docs, cv, "iddoc = ?", new String[]{selectedItem});
                    // Rebuilds the list so the adapter shows current data before any dialog or
                    // exchange starts.
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    // When the installed version is older than the server's, dialog 11 offers the
                    // download and no exchange is queued; the exchange runs only with a current
                    // version.
                    if (checkSwUpd()) {
                        removeDialog(11);
                        showDialog(11);
                    } else {
                        new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        new RunExchange().startNextTask(cont);
                    }
                    break;
                case 2:
                    // клиент отказался
                    removeDialog(1);
                    showDialog(1);
                    break;
                case 3:
                    // частичная доставка
                    removeDialog(2);
                    showDialog(2);
                    break;
                case 4:
                    // не доставлен(отказ)
                    docs = Uri.parse("content://com.provider.mobitrade/saledocs");
                    cv = new ContentValues();
                    // Same steps as the delivered case but with targstatus 2; the reason code
                    // stays 0 because no reason list is shown for this choice.
                    cv.put("targstatus", 2);
                    cv.put("gps", gpsd);
                    cv.put("targbacktype", 0);
                    cv.put("moddate", new DateBuilder().getNow());
                    getContentResolver().update(docs, cv, "iddoc = ?", new String[]{selectedItem});
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    if (checkSwUpd()) {
                        removeDialog(11);
                        showDialog(11);
                    } else {
                        new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        new RunExchange().startNextTask(cont);
                    }
                    break;
                case 5:
                    // ничего не менять: сброс статуса
                    docs = Uri.parse("content://com.provider.mobitrade/saledocs");
                    cv = new ContentValues();
                    // Resets targstatus to 0 while still stamping time and position, and unlike
                    // cases 1 and 4 queues no exchange and makes no version check.
                    cv.put("targstatus", 0);
                    cv.put("gps", gpsd);
                    cv.put("targbacktype", 0);
                    cv.put("moddate", new DateBuilder().getNow());
                    getContentResolver().update(docs, cv, "iddoc = ?", new String[]{selectedItem});
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    break;
                case 6:
                    // Мест. покупателя.
                    if (selectedItemRgeogps.length()>=7&&!selectedItemRgeogps.contains("0.0,0.0")) {
                        int mapprovider=new MTUtils().getSystemParameterInt(cont,"mapprovider");
                        switch (mapprovider){
                            case 1:
                                String[] latlon = selectedItemRgeogps.split(",");
                                if (latlon.length==2){
                                    String urlYandex="https://yandex.ru/maps/?ll="+latlon[1].trim()+","+latlon[0].trim()+"&pt="+latlon[1].trim()+","+latlon[0].trim()+"&z=18&l=map";
                                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlYandex));
                                    startActivity(intent);
                                }
                                break;
                            case 2:
                                Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.google.kz/maps/place/" + selectedItemRgeogps));
                                startActivity(intent2);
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
     * Listener of dialog 14, the map chooser: position 0 opens the Yandex address with swapped
     * coordinates, position 1 the Google place; it repeats the coordinate guard, so a placeholder
     * or short string opens nothing.
     */
    DialogInterface.OnClickListener myClickListenerSDN = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case 0:
                    if (selectedItemRgeogps.length()>=7&&!selectedItemRgeogps.contains("0.0,0.0")) {
                        String[] latlon = selectedItemRgeogps.split(",");
                        if (latlon.length==2){
                            String urlYandex="https://yandex.ru/maps/?ll="+latlon[1].trim()+","+latlon[0].trim()+"&pt="+latlon[1].trim()+","+latlon[0].trim()+"&z=18&l=map";
                            Intent intent2 = new Intent(Intent.ACTION_VIEW,Uri.parse(urlYandex));
                            startActivity(intent2);
                        }
                    }
                    break;
                case 1:
                    if (selectedItemRgeogps.length()>=7&&!selectedItemRgeogps.contains("0.0,0.0")) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.google.kz/maps/place/" + selectedItemRgeogps));
                        startActivity(intent2);
                    }
                    break;
            }
        }
    };

    /**
     * Serves both buttons of dialog 9 and the single button of dialog 10, but acts only on
     * BUTTON_POSITIVE, so "No" and dialog 10's OK just close the dialog.
     */
    DialogInterface.OnClickListener repDelAgentListYes = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Нажали на кнопку Да
            switch (which){
                case Dialog.BUTTON_POSITIVE:
                    new ConvertNumber().ConvertBarCodeToNumber(scanRes,cont);
                    break;
            }
        }
    };

    /**
     * Listener of dialog 1's refusal reasons. The stored code is the reason's position plus 30,
     * e.g. the first item gives 30 and the ninth 38, always with targstatus 3, so the order of
     * dataNot fixes the stored codes.
     */
    DialogInterface.OnClickListener myClickListenerSDND = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            ContentValues cv;
            Uri docs;
            String gpsd;
            DateBuilder db = new DateBuilder();
            long posTimeBad = db.getNow() - MainActivity.posActual;
            if (MainActivity.posLatitude<=0 || MainActivity.posLongitude<=0 || posTimeBad>MainActivity.maxDef) {
                gpsd = "0.0,0.0";
            } else {
                gpsd = String.valueOf(MainActivity.posLatitude)+","+String.valueOf(MainActivity.posLongitude);
            }
            docs = Uri.parse("content://com.provider.mobitrade/saledocs");
            cv = new ContentValues();
            cv.put("targstatus", 3);
            cv.put("targbacktype", which + 30);
            cv.put("moddate", new DateBuilder().getNow());
            cv.put("gps", gpsd);
            getContentResolver().update(docs, cv, "iddoc = ?", new String[]{selectedItem});
            getVizits();
            catAdapter.notifyDataSetChanged();
            // Always queues an exchange, without the version check that myClickListenerSDD makes.
            new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
            Intent intentQ = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
            new RunExchange().startNextTask(cont);
        }
    };

    /**
     * Listener of dialog 2's partial-return reasons; codes are the position plus 60, so the five
     * items give 60 to 64, apart from the 30-based refusal codes stored under the same targstatus
     * 3.
     */
    DialogInterface.OnClickListener myClickListenerSDND2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            ContentValues cv;
            Uri docs;
            String gpsd;
            DateBuilder db = new DateBuilder();
            long posTimeBad = db.getNow() - MainActivity.posActual;
            if (MainActivity.posLatitude<=0 || MainActivity.posLongitude<=0 || posTimeBad>MainActivity.maxDef) {
                gpsd = "0.0,0.0";
            } else {
                gpsd = String.valueOf(MainActivity.posLatitude)+","+String.valueOf(MainActivity.posLongitude);
            }
            docs = Uri.parse("content://com.provider.mobitrade/saledocs");
            cv = new ContentValues();
            cv.put("targstatus", 3);
            cv.put("targbacktype", which + 60);
            cv.put("moddate", new DateBuilder().getNow());
            cv.put("gps", gpsd);
            getContentResolver().update(docs, cv, "iddoc = ?", new String[]{selectedItem});
            getVizits();
            catAdapter.notifyDataSetChanged();
            new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
            new RunExchange().startNextTask(cont);
        }
    };

    DialogInterface.OnClickListener myClickListenerTorg = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reads the entry by tapped position from filterTorgSet, the list dialog 8's adapter
            // shows; picking the R.string.vse entry clears the filter, any other entry becomes the
            // filter text.
            String torg = filterTorgSet.get(which);
            if (torg.equals(getString(R.string.vse))) {
                filterTorg="";
            } else {
                filterTorg=torg;
            }
            // updateFilter runs getVizits, which clears and refills filterTorgSet, so the entry
            // must be read before this call.
            updateFilter();
        }
    };

    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String yyyyMMdd="";
            Calendar cal = Calendar.getInstance();
            cal.set(year,monthOfYear,dayOfMonth,0,0);
            yyyyMMdd=""+cal.get(Calendar.YEAR);
            int mm=cal.get(Calendar.MONTH)+1;
            if (mm<10) yyyyMMdd+="0"+String.valueOf(mm); else yyyyMMdd+=Integer.toString(mm);
            int dd = cal.get(Calendar.DAY_OF_MONTH);
            if (dd<10) yyyyMMdd+="0"+Integer.toString(dd); else yyyyMMdd+= Integer.toString(dd);
            updateFilter();
        }
    };

    DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String yyyyMMdd="";
            Calendar cal = Calendar.getInstance();
            cal.set(year,monthOfYear,dayOfMonth,0,0);
            yyyyMMdd=""+cal.get(Calendar.YEAR);
            int mm=cal.get(Calendar.MONTH)+1;
            if (mm<10) yyyyMMdd+="0"+Integer.toString(mm); else yyyyMMdd+=Integer.toString(mm);
            int dd = cal.get(Calendar.DAY_OF_MONTH);
            if (dd<10) yyyyMMdd+="0"+Integer.toString(dd); else yyyyMMdd+= Integer.toString(dd);
            updateFilter();
        }
    };

    /**
     * Builds dialogs by id. Case 3 returns a DatePickerDialog directly; every other case
     * configures adb and falls to adb.create(), so an id without a case yields an empty
     * AlertDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb= new AlertDialog.Builder(this);
        switch (id) {
            case 0:
                // The order here is the contract with myClickListenerSDD's which values 0 to 6;
                // inserting or moving an item shifts every action after it.
                String[] data = { selectedDocInfo, getString(R.string.zakazdostavlen), getString(R.string.klientotkazalsya),
                        getString(R.string.chastichnyyvozvrat2), getString(R.string.nedostavlen), getString(R.string.nichegonemenyat),
                        "\u041c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u0435\u043b\u044f"};
                adb.setTitle(R.string.rezultatdostavki);
                adb.setItems(data, myClickListenerSDD);
                break;
            case 1:
                // Nine reasons; their positions become targbacktype 30 to 38 in
                // myClickListenerSDND, so reordering changes the stored codes.
                String[] dataNot = {getString(R.string.magazinzakryt),
                        "\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u043d\u0435 \u0434\u0430\u0432\u0430\u043b \u0437\u0430\u044f\u0432\u043a\u0443",
                        getString(R.string.netdeneg2),
                        "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0448\u0442\u0440\u0438\u0445\u043a\u043e\u0434 \u0438\u043b\u0438 \u0446\u0435\u043d\u0430",
                        "\u0422\u043e\u0432\u0430\u0440 \u043f\u0440\u043e\u0441\u0440\u043e\u0447\u0435\u043d \u0438\u043b\u0438 \u0431\u0440\u0430\u043a",
                        "\u0422\u043e\u0440\u0433\u043e\u0432\u044b\u0439 \u0443\u043a\u0430\u0437\u0430\u043b \u043d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440",
                        "\u041d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u043b\u0438 \u043d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440",
                        getString(R.string.magazinnepomarshrutu2),
                        "\u0421\u043b\u043e\u043c\u0430\u043b\u0430\u0441\u044c \u043c\u0430\u0448\u0438\u043d\u0430" };
                adb.setTitle(R.string.prichinavozvrata);
                adb.setItems(dataNot, myClickListenerSDND);
                break;
            case 2:
                // Five reasons; their positions become targbacktype 60 to 64 in
                // myClickListenerSDND2.
                String[] dataNot2 = { getString(R.string.netdeneg2),
                        "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0448\u0442\u0440\u0438\u0445\u043a\u043e\u0434 \u0438\u043b\u0438 \u0446\u0435\u043d\u0430",
                        "\u0422\u043e\u0432\u0430\u0440 \u043f\u0440\u043e\u0441\u0440\u043e\u0447\u0435\u043d \u0438\u043b\u0438 \u0431\u0440\u0430\u043a",
                        "\u0422\u043e\u0440\u0433\u043e\u0432\u044b\u0439 \u0443\u043a\u0430\u0437\u0430\u043b \u043d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440",
                        "\u041d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u043b\u0438 \u043d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440" };

                adb.setTitle(R.string.prichinachastichnogovozvrata);
                adb.setItems(dataNot2, myClickListenerSDND2);
                break;
            case 3:
                Calendar cl = Calendar.getInstance();
                // workDate is in seconds; a zero workDate opens the picker at the epoch date.
                cl.setTimeInMillis(workDate * 1000);
                return new DatePickerDialog(this, myCallBack, cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
            case 8:
                adb.setTitle(R.string.vybortorgovogopredstavitelya);
                // The adapter wraps filterTorgSet itself; butFilterDoc_click removes the cached
                // dialog before showing it, so each open reflects the list as getVizits last built
                // it.
                ArrayAdapter<String> adapterTorg = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, filterTorgSet);
                adb.setAdapter(adapterTorg,  myClickListenerTorg);
                break;
            case 9:
                adb.setTitle(R.string.zamenaexpeditora);
                // vop here already lacks its flag character, which the handler stripped before
                // showing this dialog.
                adb.setMessage(vop);
                adb.setCancelable(false);
                adb.setIcon(android.R.drawable.ic_dialog_info);
                // Both buttons share repDelAgentListYes and only the positive one triggers the
                // conversion; with setCancelable(false) Back does not dismiss, so a button must be
                // picked.
                adb.setPositiveButton(getString(R.string.textYes), repDelAgentListYes);
                adb.setNegativeButton(getString(R.string.textNo), repDelAgentListYes);
                break;
            case 10:
                adb.setTitle(R.string.zamenaexpeditora);
                adb.setMessage(vop);
                adb.setCancelable(false);
                adb.setIcon(android.R.drawable.ic_dialog_info);
                adb.setNegativeButton(getString(R.string.textOk), repDelAgentListYes);
                break;
            case 11:
                adb.setTitle(R.string.uvedomleniye);
                // The message is the three resource strings joined with no separator.
                adb.setMessage(getString(R.string.oldver1) + getString(R.string.oldver2) + getString(R.string.oldver3));
                adb.setPositiveButton(R.string.zagruzit, myClickListenerB1);
                adb.setNegativeButton(getString(R.string.textNo), myClickListenerB1);
                break;
            case 12:
                adb.setTitle(R.string.uvedomleniye);
                adb.setMessage(R.string.nichegoneneydeno);
                adb.setNegativeButton(getString(R.string.textOk), myClickListenerB1);
                break;
            case 13:
                // Short menu for myClickListenerSDI, holding the document info and a map item.
                String[] data2 = { selectedDocInfo,
                        "\u041c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u0435\u043b\u044f"};
                adb.setTitle(R.string.rezultatdostavki);
                adb.setItems(data2, myClickListenerSDI);
                break;
            case 14:
                // Order must match myClickListenerSDN: position 0 Yandex, position 1 Google.
                String[] data3={"Яндекс карты","Google Maps"};
                adb.setTitle("Выбор приложения");
                adb.setItems(data3,myClickListenerSDN);
                break;
            case 15:
                adb.setTitle(R.string.uvedomleniye);
                // Informational only; its button goes to myClickListenerB1, which ignores negative
                // buttons, so it just closes.
                adb.setMessage("Требуется замена экспедитора. Просканируйте QR-код с загрузочной накладной.");
                adb.setNegativeButton(getString(R.string.textOk), myClickListenerB1);
                break;
        }
        return adb.create();
    }

    /**
     * Left empty, so a cached dialog is shown exactly as onCreateDialog built it; fresh contents
     * come only from calling removeDialog before showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    /**
     * Deletes the visit with id tecVizit through DocUtils and rebuilds the list so the adapter
     * drops it.
     */
    public void udalitVizit(){
        DocUtils du=new DocUtils();
        du.delVizitOnID(tecVizit,this);
        getVizits();
        catAdapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds aList from storedocs, joined twice to stores for the sender and receiver names and
     * ordered by datedoc. A header row is inserted before each new day, giving the pattern header,
     * documents, header, documents. filterTorgSet is reset to just the R.string.vse entry.
     */
    public void getVizits(){
        aList.clear(); int backgr=0;
        filterTorgSet.clear();
        filterTorgSet.add(getString(R.string.vse));
        ArrayList<String> filterItems = new ArrayList<String>();
        DateBuilder db = new DateBuilder();
        db.getNowDate();
        // The whole SELECT is passed as the selection string to the URIrawquery provider, with no
        // selection arguments because the statement has no placeholders.
        Cursor cur = getContentResolver().query(MainActivity.URIrawquery, null,
                "SELECT SD.*, storess.name AS senderstorename, storesr.name AS receiverstorename " +
                        "FROM storedocs AS SD " +
                        "left outer join stores as storess ON SD.storesender = storess.sid " +
                        "left outer join stores as storesr ON SD.storereciver = storesr.sid " +
                        "ORDER BY SD.datedoc",
                null, null);
        // An empty table leaves aList empty and only the cursor is closed.
        if (cur.moveToFirst()) {
            // Column indexes are looked up once per query rather than once per row.
            int zNomberdoc = cur.getColumnIndex("nomberdoc");
            int ztDate = cur.getColumnIndex("datedoc");
            int ziddoc = cur.getColumnIndex("iddoc");
            int zstatus = cur.getColumnIndex("status");
            int zStoreFrom = cur.getColumnIndex("storesender");
            int zStoreFromName = cur.getColumnIndex("senderstorename");
            int zStoreTo = cur.getColumnIndex("storereciver");
            int zStoreToName = cur.getColumnIndex("receiverstorename");
            int zTotalqty = cur.getColumnIndex("totalqty");
            int ztMainId = cur.getColumnIndex("_id");
            long currDate,tmpDate=0;
            do {
                // Documents are grouped by the start of their day, so documents at 09:00 and 17:00
                // on the same date share one header. Because the query orders by datedoc, equal
                // days are adjacent and each day gets one header; tmpDate starts at 0, so the
                // first document gets one unless its day start is 0.
                currDate=db.getBeginOfDay(cur.getLong(ztDate));
                // заголовок дня перед первым документом за эту дату
                if (tmpDate!=currDate){tmpDate=currDate;
                    // Header row: only the day value is set, the rest empty or 0, with 1 as the
                    // thirteenth argument where document rows pass 0.
                    aList.add(new StoreDocsData(0, "", currDate, "",
                        0, "", "", "", "", "", "", 0, 1,0));
                }
                // Two empty strings stand for fields this query does not select; the last argument
                // carries the row's _id.
                aList.add( new StoreDocsData(backgr, cur.getString(zNomberdoc), cur.getLong(ztDate), cur.getString(ziddoc), cur.getInt(zstatus), cur.getString(zStoreFrom), cur.getString(zStoreFromName),
                        cur.getString(zStoreTo), cur.getString(zStoreToName), "", "", cur.getInt(zTotalqty), 0,cur.getInt(ztMainId)));
                // backgr alternates 0/1 for each document row and starts at 0 on every rebuild. Header
                // rows always pass 0 and do not flip it.
                backgr ^= 1;
            } while (cur.moveToNext());
        }

        // Reached whether or not the cursor had rows, so the cursor is closed on both paths.
        cur.close();
    }

    public void butCloseZakaz_Click(View v){
        this.finish();
    }

    /**
     * Starts QRReader with request code 6, whose result onActivityResult handles in case 6. If
     * launching throws, it opens the store page of an external QR app instead, and if nothing can
     * show that page an R.string.notqrdroid toast appears.
     */
    public void butScan_click(View v) {
        SystemUtils su = new SystemUtils();
        su.getPackageVersionCode(this);
        MyPreferences myPreferences= new MyPreferences();
        myPreferences.getInt(cont,"swverinsrv");
            try {
                Intent intent = new Intent(StoreDocsActivity.this, QRReader.class);
                StoreDocsActivity.this.startActivityForResult(intent, 6);
            } catch (Exception e) {
                try {
                    StoreDocsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=la.droid.qr")));
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(cont, R.string.notqrdroid, Toast.LENGTH_LONG).show();
                }
            }
    }

    /**
     * Removes the cached dialog 8 before showing it so its adapter reflects the current
     * filterTorgSet.
     */
    public void butFilterDoc_click(View v) {
        removeDialog(8);
        showDialog(8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data, such as a cancelled scan, is ignored for both request codes.
        if (data == null) {return;}
        switch (requestCode) {
            case 5:
                // Request 5 reads the "la.droid.qr.result" extra; codes containing "type=2" go to
                // findDocPer, others to findDoc. The extra must be present, since trim() on a
                // missing value throws.
                scanRes = data.getExtras().getString("la.droid.qr.result").trim();
                if (scanRes.contains("type=2")){
                    findDocPer(scanRes);
                }else{
                    findDoc(scanRes);}
                break;
            case 6:
                // Request 6 reads the "scancode" extra and shows it in a toast before any parsing.
                scanRes = data.getExtras().getString("scancode").trim();
                Toast.makeText(cont,scanRes,Toast.LENGTH_LONG).show();
                // Only codes containing the fixed host marker are parsed as addresses; others stop
                // after the toast.
                if (scanRes.contains("info.docs.example")){
                    Uri uri = Uri.parse(scanRes);
                    // Collects the query parameters into a map; a repeated key keeps the value
                    // getQueryParameter returns, which is the first one.
                    HashMap<String, String> map = new HashMap<String, String>();
                    Set<String> queryParameterNames = uri.getQueryParameterNames();
                    if (queryParameterNames != null) {
                        for ( String key : queryParameterNames){
                            if (key != null) {
                                String queryParameter = uri.getQueryParameter(key);
                                if (queryParameter != null) {
                                    map.put(key, queryParameter);
                                }
                            }
                        }
                    }
                    String sUID = map.get("id");
                    // The id must be exactly 36 characters, the length of a hyphenated UUID in
                    // 8-4-4-4-12 hex groups; any other length opens nothing.
                    if (sUID != null && sUID.length() == 36) {
                        Toast.makeText(cont,sUID,Toast.LENGTH_LONG).show();
                        findDocByID(sUID);
                    }
                }
                break;
        }
    }

    /**
     * Parses the scanned address the same way and, when its "id" parameter has 36 characters, asks
     * the server to reassign that document through RepDevAgent; a missing or differently sized id
     * does nothing.
     */
    private void findDocPer(String scan){
        Uri uri = Uri.parse(scan);
        HashMap<String, String> map = new HashMap<String, String>();
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        if (queryParameterNames != null) {
            for ( String key : queryParameterNames ) {
                if (key != null) {
                    String queryParameter = uri.getQueryParameter(key);
                    if (queryParameter != null) {
                        map.put(key, queryParameter);
                    }
                }
            }
        }
        String sUID = map.get("id");
        if (sUID != null && sUID.length() == 36) { RepDevAgent(sUID); }
    }

    private void findDoc(String scan){
        LogUtil.log("QRDroid " + scan + " " + scan.length());
        Uri uri = Uri.parse(scan.trim());
        HashMap<String, String> map = new HashMap<String, String>();
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        if (queryParameterNames != null) {
            for ( String key : queryParameterNames ) {
                if (key != null) {
                    String queryParameter = uri.getQueryParameter(key);
                    if (queryParameter != null) {
                        map.put(key, queryParameter);
                    }
                }
            }
        }
        String sUID = map.get("id");
    }

    /**
     * True when the installed version code is below the "swverinsrv" preference, e.g. 41 against
     * 42; an equal or higher installed version returns false.
     */
    private boolean checkSwUpd() {
        SystemUtils su = new SystemUtils();
        MyPreferences myPreferences= new MyPreferences();
        if (su.getPackageVersionCode(this) < myPreferences.getInt(cont,"swverinsrv")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the date picker and refreshes at once; showDialog is not preceded by removeDialog, so
     * the picker is built once per activity and later opens reuse that instance with whatever date
     * it last held.
     */
    public void fl_Click(View v) {
        showDialog(3);
        updateFilter();
    }

    /**
     * Enqueues the standard exchange and then starts the task runner, in that order.
     */
    public void butSDocUpd_click(View v) {
        new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
        new RunExchange().startNextTask(cont);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MTUtils mtu = new MTUtils();
        // Syncs the button pair first, so it is right even before any status broadcast arrives.
        if (!mtu.exchageGetStatus(cont)) {
            exchButton.setVisibility(View.VISIBLE);
            exchButtonColor.setVisibility(View.GONE);
        } else {
            exchButton.setVisibility(View.GONE);
            exchButtonColor.setVisibility(View.VISIBLE);
        }
        // Registered on every resume and unregistered on every pause; the pairs must stay
        // balanced, because unregistering a receiver that is not registered throws
        // IllegalArgumentException. This receiver resyncs the buttons and rebuilds the list
        // whenever the exchange status changes.
        this.registerReceiver(exStatusReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String s = intent.getStringExtra("EXCHMODE");
                MTUtils mtu = new MTUtils();
                if (!mtu.exchageGetStatus(cont)) {
                    exchButton.setVisibility(View.VISIBLE);
                    exchButtonColor.setVisibility(View.GONE);
                } else {
                    exchButton.setVisibility(View.GONE);
                    exchButtonColor.setVisibility(View.VISIBLE);
                }
                updateFilter();
            }
        },new IntentFilter("com.basisterra.mobitrade.EXSTATUS_CHANGED"));
        // Shows the "message" extra of each toast broadcast while the screen is in front.
        this.registerReceiver(toastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String s = intent.getStringExtra("message");
                Toast.makeText(cont,s,Toast.LENGTH_LONG).show();
            }
        },new IntentFilter("com.basisterra.mobitrade.TOAST_UPDATED"));

        // Location updates start before the list rebuild; both run on every resume.
        updateGeo();
        updateFilter();
    }

    /**
     * Requests location updates only when posEnable is 0 or 2, the same condition under which
     * onCreate created locationManager. Before Android 6.0 permissions are granted at install, so
     * the runtime check is skipped; from 6.0 either fine or coarse permission is enough.
     */
    public void updateGeo(){
        boolean isGpsOn=false;
        if (MainActivity.posEnable==0||MainActivity.posEnable==2) {isGpsOn=true;}
        if (isGpsOn){
            boolean isPermGrant=true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    isPermGrant=false;
                }
            }
            else{isPermGrant=true;}
            if (isPermGrant) {
                // Resets the counter so showLocation stops the updates after the second callback
                // of this resume.
                gpsCounter = 0;
                // Asks for updates at most every 10000 ms (10 s) or every 10 m, from both GPS and
                // network; from GPS only with the fine permission, as coarse alone may not use it.
                if (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters both receivers, then removes location updates under the same posEnable and
        // permission conditions that updateGeo used to add them.
        unregisterReceiver(exStatusReceiver);
        unregisterReceiver(toastReceiver);
        boolean isGpsOn=false;
        if (MainActivity.posEnable==0||MainActivity.posEnable==2) {isGpsOn=true;}

        if (isGpsOn){
            boolean isPermGrant=true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    isPermGrant=false;
                }
            }
            else{isPermGrant=true;}
            if (isPermGrant) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }


    /**
     * Copies a GPS or network fix into the shared MainActivity position fields and stamps
     * posActual with DateBuilder.getNow(), the time the freshness check in the result listeners
     * compares against. A fix from any other provider changes no fields but still counts toward
     * gpsCounter.
     */
    private void showLocation(Location location) {
        if (location == null){
            return;
        }
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            MainActivity.posType="S";
            MainActivity.posLatitude=location.getLatitude();
            MainActivity.posLongitude=location.getLongitude();
            MainActivity.posSpeed=location.getSpeed();
            MainActivity.posTime=location.getTime();
            // Converts the fix together with the last provider status into an NMEA 0183 string
            // stored in MainActivity.position.
            MainActivity.position=new ConvertNumber().dataToNMEA0183(location,MainActivity.posStatus);
            DateBuilder db = new DateBuilder();
            MainActivity.posActual=db.getNow();
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            MainActivity.posType="S";
            MainActivity.posLatitude=location.getLatitude();
            MainActivity.posLongitude=location.getLongitude();
            MainActivity.posSpeed=location.getSpeed();
            MainActivity.posTime=location.getTime();
            MainActivity.position=new ConvertNumber().dataToNMEA0183(location,MainActivity.posStatus);
            DateBuilder db = new DateBuilder();
            MainActivity.posActual=db.getNow();
        }
        // Once the counter passes 1, that is on the second callback, the listener is removed, so
        // at most about two fixes update the position per resume.
        gpsCounter = gpsCounter + 1;
        if (gpsCounter > 1) {
            boolean isPermGrant=true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    isPermGrant=false;
                }
            }
            else{isPermGrant=true;}
            if (isPermGrant) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        // Both providers write their status into the one posStatus field, which showLocation
        // passes to dataToNMEA0183.
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                MainActivity.posStatus=status;
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                MainActivity.posStatus=status;
            }
        }
    };

    /**
     * Stores DateBuilder.getDate as the "workdate" preference; onCreate calls it when the
     * "fltoday" day is missing or not today, before reading workDate back.
     */
    private void createNewFilter(){
        DateBuilder db = new DateBuilder();
        MyPreferences myPreferences= new MyPreferences();
        myPreferences.setLong(cont,"workdate",db.getDate(cont));
    }


    /**
     * Returns false when the "inetserver0" preference is blank after trimming, otherwise whatever
     * NetInfo.isOnline reports, so an unset server skips the network check entirely.
     */
    final boolean checkParameters(Context con) {
        boolean res = true;
        MyPreferences myPreferences= new MyPreferences();
        String sh = myPreferences.getString(con,"inetserver0").trim();
        if (sh.length() == 0) {
            res = false;
        } else {

            NetInfo n = new NetInfo();
            res = n.isOnline(con);
        }
        return res;
    }

    /**
     * Runs the replacement request on a new thread, since Android forbids network calls on the
     * main thread. Without server settings or a connection it broadcasts an INFO_UPDATED intent
     * with an empty "infostatus" and stops.
     */
    private void RepDevAgent(final String sFind) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (checkParameters(cont)==false){
                    Intent intentInfo = new Intent("com.basisterra.mobitrade.INFO_UPDATED");
                    intentInfo.putExtra("infostatus", "");
                    cont.sendBroadcast(intentInfo);
                    return;
                }
                ConvertNumber cn=new ConvertNumber();
                String[] res=cn.ConvertBarCodeToNumber(sFind,cont);
                NetInfo nr = new NetInfo();
                // wsAddress[0] forms the SOAP action prefix and elements 3 to 5 go to the
                // basic-auth transport; the method name replaceexp appears both in the action and
                // in the request object.
                String[] wsAddress =nr.getWSAddress(cont);
                String SOAP_ACTION = wsAddress[0]+"#ralrirel:replaceexp";
                HttpTransportSE transport =new ExService.HttpTransportBasicAuthSE(wsAddress[3], wsAddress[4], wsAddress[5]);
                transport.debug = true;
                SoapObject request = new SoapObject("http://mt.service.example", "replaceexp");
                PropertyInfo pi = new PropertyInfo();
                // Sends two properties: swid, the device id from MainActivity.devID, and docid,
                // the scanned 36-character id.
                pi.setName("swid");
                pi.setValue(MainActivity.devID);
                request.addProperty(pi);
                    pi = new PropertyInfo();
                    pi.setName("docid");
                    pi.setValue(sFind);
                    request.addProperty(pi);
                // SOAP 1.1 envelope with implicitTypes set, so the properties are sent without xsi
                // type attributes.
                SoapSerializationEnvelope envelope =new SoapSerializationEnvelope(
                        SoapSerializationEnvelope.VER11);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);
                JSONObject json = null;String s;
                try {
                    transport.call(SOAP_ACTION, envelope);
                    Object response = envelope.getResponse();
                    s = response.toString();
                    // The response text must parse as a JSON object; only a non-null "replaceexp"
                    // key queues an exchange, and any other reply does nothing.
                    json = new JSONObject(s);
                    if (!json.isNull("replaceexp")){
                        new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        new RunExchange().startNextTask(cont);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        t.start();

    }

    private void checkSales(String sFind){
        ContentValues cv;
        Cursor cursor =cont.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT _id FROM saledocs WHERE iddoc = ?", new String[] {sFind}, null);
        if (cursor.moveToFirst()){
            Cursor curEx = cont.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT sid FROM stores WHERE user = ?", new String[] {new MTUtils().getSystemParameterStr(cont,"usercode")}, null);
            String store = null;
            if (curEx.moveToFirst()) {
                store = curEx.getString(curEx.getColumnIndex("sid"));
            }
            curEx.close();
            if (store != null && !store.isEmpty()) {
                Uri docs = Uri.parse("content://com.provider.mobitrade/saledocs");
                cv = new ContentValues();
                cv.put("store", store);
                cont.getContentResolver().update(docs, cv, "iddoc = ?", new String[]{sFind});
            }
        }else{Toast.makeText(cont,"No",Toast.LENGTH_LONG).show();}
        cursor.close();
    }

    private void findDocByID(String uid) {
        // Opens the lines of the store document with this iddoc, as a tap on the list does.
        Cursor cur = getContentResolver().query(MainActivity.URIrawquery, null, "SELECT _id FROM storedocs WHERE iddoc = ?", new String[]{uid}, null);
        // When a row is found, its storedocs _id goes into the "iddoc" extra for StoreDocActivity;
        // otherwise an R.string.nichegoneneydeno toast appears.
        if (cur.moveToFirst()) {
            Intent ii = new Intent(cont, StoreDocActivity.class);
            ii.putExtra("iddoc", cur.getInt(cur.getColumnIndex("_id")));
            startActivity(ii);
        } else {
            Toast.makeText(cont, R.string.nichegoneneydeno, Toast.LENGTH_LONG).show();
        }
        cur.close();
    }
}
