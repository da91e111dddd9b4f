/*
 * Shows the lines of one store document, chosen by the "iddoc" extra, and handles delivery
 * results, QR scans and location tracking around it. onCreate wires the views and the message
 * handler. onResume registers two broadcast receivers, starts location updates and loads the list
 * through updateFilter and getVizits; onPause unregisters the receivers and stops the updates.
 * Delivery dialogs write targstatus, targbacktype, gps and moddate to the saledocs rows whose
 * iddoc is selectedItem, reload the list, and then usually queue and start a standard exchange.
 * Scans either open another document in a new instance of this activity or start an
 * expeditor-replacement call on a worker thread, and location fixes are copied into MainActivity's
 * static position fields.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class StoreDocActivity extends Activity {
    /**
     * Plain exchange button, shown while no exchange is running; every visibility update shows
     * exactly one of this and exchButtonColor.
     */
    public Button exchButton;
    /**
     * Highlighted counterpart of exchButton, visible while an exchange is in progress or was
     * recent.
     */
    public Button exchButtonColor;

    public ArrayList<String> nameOfAK;
    public ListView clList;
    /**
     * Bound to aList, so every rebuild of aList is followed by notifyDataSetChanged to redraw the
     * list.
     */
    public StoreDocCatalogAdapter catAdapter;
    /**
     * Set to this activity in onCreate; CheckSalesTask and the worker thread in RepDevAgent use it
     * for preferences, broadcasts and the content resolver.
     */
    public Context cont;
    public Cursor c;

    public ArrayList<StoreDocData> aList;
    public ArrayList<String> codeOfAK;
    private String netadr;
    public String terCode;
    SharedPreferences mSettings;
    ProgressDialog pd;

    private BroadcastReceiver toastReceiver;
    private BroadcastReceiver exStatusReceiver;

    /**
     * Message text whose first character is a control code read by the handler h; the code is cut
     * off before the rest is shown in dialog 9 or 10.
     */
    public String vop;
    /**
     * Id of the visit that udalitVizit deletes.
     */
    public int tecVizit;

    /**
     * iddoc of the chosen sale document; every saledocs update in the delivery listeners uses it
     * as the where argument.
     */
    public String selectedItem = "";
    public String selectedItemGeogps = "";
    /**
     * Coordinates as "lat,lon" text; the map options split it on the comma.
     */
    public String selectedItemRgeogps = "";
    public String selectedSumm = "";
    public String selectedDocInfo = "";
    public int selectedStat = 0;
    public String selectedNomerzakaza = "";
    public boolean flFindMode = true;
    public boolean needUpdate = true;
    /**
     * Last trimmed scan text, kept so repDelAgentListYes can convert it again after the user
     * confirms.
     */
    public String scanRes;

    /**
     * Empty means "all"; otherwise this value is the label of butFilterTorg.
     */
    private String filterTorg;
    /**
     * Choices for dialog 8; getVizits resets it so index 0 is always the "all" entry.
     */
    private ArrayList<String> filterTorgSet;
    /**
     * Stored in seconds, as dialog 3 multiplies it by 1000 to get milliseconds.
     */
    public long workDate;
    /**
     * Id of the document whose lines are listed; 0 when the intent carries no "iddoc" extra.
     */
    public int storedocid = 0;
    private Button butFilterTorg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storedoc_list);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The manager exists only for posEnable 0 or 2 and is null otherwise; updateGeo and
        // onPause test the same values before using it, and checkEnabled tests for null.
        if (MainActivity.posEnable==0 || MainActivity.posEnable==2)
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        butFilterTorg= (Button)findViewById(R.id.butFilterTorg);
        filterTorg = "";
        filterTorgSet = new ArrayList<>();


        exchButton = (Button) findViewById(R.id.butSDocUpdBlack001);
        exchButtonColor = (Button) findViewById(R.id.butSDocUpd);

        pd = new ProgressDialog(this);
        pd.setTitle(getString(R.string.zagruzkadannykh));
        pd.setMessage(getString(R.string.zhdite));

        nameOfAK = new ArrayList<>();
        codeOfAK = new ArrayList<>();

        aList = new ArrayList<>();
        clList = (ListView) findViewById(R.id.storedocsList);

        cont = this;
        netadr = new NetInfo().GetFTPAddress (cont);

        // Read before getVizits runs, because the query filters on storedocsdata.storedocid.
        storedocid = getIntent().getIntExtra("iddoc", 0);


        terCode = new MyPreferences().getString(cont, "territory");
        LogUtil.log("EXCODE "+terCode);

        DateBuilder dateBulder = new DateBuilder();
        String fltoday = new MyPreferences().getString(cont, "fltoday");
        //Если фильтр пуст или не сегодняшний, создать новый фильтр
        if (!fltoday.equals("")) {
            if (!fltoday.equals(dateBulder.getNowDateOnly())) {
                createNewFilter();
            }

        } else
            createNewFilter();
        // Read after the filter check, so a workdate just written by createNewFilter is the one
        // loaded.
        workDate = new MyPreferences().getLong(cont, "workdate", 0);


        catAdapter = new StoreDocCatalogAdapter(this, aList);
        clList.setAdapter(catAdapter);

        // Only refreshes the adapter; returning false leaves the long press unconsumed.
        clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View vv, int p, long finalP) {
                catAdapter.notifyDataSetChanged();
                return false;
            }
        });

        // Created on the main thread, so handleMessage runs there. Only what 0 is handled, and vop
        // must be non-empty. A leading '0' is cut off and the rest is shown in yes/no dialog 9,
        // '1' queues and starts a standard exchange, and '9' is cut off and the rest is shown in
        // OK-only dialog 10.
        h = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    String msginfo = (String)msg.obj;
                    if (vop.substring(0, 1).equals("0")) {
                        vop = vop.substring(1, vop.length());
                        removeDialog(9);
                        showDialog(9);
                    } else if (vop.substring(0, 1).equals("1")) {
                        new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        new RunExchange().startNextTask(cont);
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
     * True when either the GPS or the network provider is enabled; false when both are off or the
     * manager was never created.
     */
    private boolean checkEnabled() {
        if (locationManager==null)
            return false;
        // getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        if (!isGPSEnabled && !isNetworkEnabled) {
            return false;
        } else
            return true;
    }

    /**
     * 300000 ms is five minutes. A lastExchange of ten minutes ago gives 600000 > 300000 and is
     * reset to 0, so the plain button shows.
     */
    private void butVisible() {
        if (Calendar.getInstance().getTimeInMillis() - MainActivity.lastExchange > 300000) {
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
     * Updates the filter label first, then reloads aList and redraws the list.
     */
    public void updateFilter() {
        if (filterTorg.isEmpty())
            butFilterTorg.setText(R.string.vse);
        else
            butFilterTorg.setText(filterTorg);

        getVizits();
        catAdapter.notifyDataSetChanged();
    }


    /**
     * which indexes filterTorgSet; picking the "all" entry clears the filter instead of storing
     * the label text.
     */
    DialogInterface.OnClickListener myClickListenerTorg = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            String temp = filterTorgSet.get(which);
            if (temp.equals(getString(R.string.vse)))
                filterTorg = "";
            else
                filterTorg = temp;
            updateFilter();
        }
    };



    /**
     * Builds a dialog for each known id, and any other id gets an empty AlertDialog. showDialog
     * reuses a dialog once it has been created for an id, so callers run removeDialog first to
     * rebuild it from the current selectedDocInfo, vop or filterTorgSet.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // Item order must match cases 0 to 6 of myClickListenerSDD; item 0 only repeats the
        // document info and reopens this dialog.
        if (id == 0) {
            //target information
            String ss[] = {selectedDocInfo, getString(R.string.zakazdostavlen), getString(R.string.klientotkazalsya),
                    getString(R.string.chastichnyyvozvrat2), getString(R.string.nedostavlen), getString(R.string.nichegonemenyat),
                    "Местоположение покупателя"};
            b.setTitle(R.string.rezultatdostavki);
            b.setItems(ss, myClickListenerSDD);
        }

        // The item index plus 30 becomes targbacktype, so these nine reasons map to 30 through 38.
        if (id == 1) {
            String ss[] = {getString(R.string.magazinzakryt), "Магазин не давал заявку",
                    getString(R.string.netdeneg2), "Неверный штрихкод или цена", "Товар просрочен или брак", "Торговый указал не тот товар",
                    "На складе загрузили не тот товар", getString(R.string.magazinnepomarshrutu2), "Сломалась машина"};
            b.setTitle(R.string.prichinavozvrata);
            b.setItems(ss, myClickListenerSDND);
        }

        // The item index plus 60 becomes targbacktype. The "no money" reason is index 0 here,
        // giving 60, but index 2 in dialog 1, giving 32.
        if (id==2)
        {
            String ss[] = {getString(R.string.netdeneg2), "Неверный штрихкод или цена", "Товар просрочен или брак", "Торговый указал не тот товар", "На складе загрузили не тот товар"};
            b.setTitle(R.string.prichinachastichnogovozvrata);
            b.setItems(ss, myClickListenerSDND2);
        }

        // Seconds are converted to milliseconds; a workDate of 0 opens the picker at the epoch.
        if (id==3) {
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(workDate * 1000);
            return new DatePickerDialog(this, myCallBack, cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
        }

        if  (id==8) {
            b.setTitle(R.string.vybortorgovogopredstavitelya);
            // The list comes from filterTorgSet as it is when the dialog is built, which is why
            // butFilterDoc_click removes the dialog first.
            b.setAdapter(new ArrayAdapter<>(this, android.R.layout.select_dialog_item, filterTorgSet), myClickListenerTorg);
        }

        // Both buttons share repDelAgentListYes, which acts only on the positive one.
        if (id==9) {
            b.setTitle(R.string.zamenaexpeditora);
            b.setMessage(vop);
            b.setCancelable(false);
            b.setIcon(android.R.drawable.ic_dialog_info);
            b.setPositiveButton(getString(R.string.textYes), repDelAgentListYes);
            b.setNegativeButton(getString(R.string.textNo), repDelAgentListYes);
        }

        // Has only a negative button, so repDelAgentListYes does nothing here.
        if (id==10) {
            b.setTitle(R.string.zamenaexpeditora);
            b.setMessage(vop);
            b.setCancelable(false);
            b.setIcon(android.R.drawable.ic_dialog_info);
            b.setNegativeButton(getString(R.string.textOk), repDelAgentListYes);
        }

        // The positive button opens the update download through myClickListenerB1; the negative
        // one just closes the dialog.
        if (id==11) {
            b.setTitle(R.string.uvedomleniye);
            b.setMessage(getString(R.string.oldver1) + getString(R.string.oldver2) + getString(R.string.oldver3));
            b.setPositiveButton(R.string.zagruzit, myClickListenerB1);
            b.setNegativeButton(getString(R.string.textNo), myClickListenerB1);
        }

        if (id==12) {
            b.setTitle(R.string.uvedomleniye);
            b.setMessage(R.string.nichegoneneydeno);
            b.setNegativeButton(getString(R.string.textOk), myClickListenerB1);
        }

        // Items match cases 0 and 1 of myClickListenerSDI.
        if (id==13)
        {
            String ss[] = {selectedDocInfo, "Местоположение покупателя"};
            b.setTitle(R.string.rezultatdostavki);
            b.setItems(ss, myClickListenerSDI);
        }

        if (id==14) // диалог для вывода вариантов просмотра карты
        {
            // Item 0 and item 1 correspond to cases 0 and 1 of myClickListenerSDN.
            String ss[] = {"Яндекс карты", "Google Maps"};
            b.setTitle("Выбор приложения");
            b.setItems(ss, myClickListenerSDN);
        }

        // Shown by CheckSalesTask when the server reports status 2.
        if (id==15)
        {
            b.setTitle(R.string.uvedomleniye);
            b.setMessage("Требуется замена экспедитора. Просканируйте QR-код с загрузочной накладной.");
            b.setNegativeButton(getString(R.string.textOk), myClickListenerB1);
        }

        return b.create();
    }


    DialogInterface.OnClickListener myClickListenerB1 =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The negative and OK buttons of dialogs 11, 12 and 15 close the dialog
                    // without doing anything.
                    if (which == Dialog.BUTTON_POSITIVE) {

                        // Opened with ACTION_VIEW, so whichever app handles the link performs the
                        // download.
                        String url = "http://updates.example/ver3/app.apk";
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    }
                }
            };

    /**
     * Item 0 opens the full delivery-result dialog 0, and item 1 opens a map of
     * selectedItemRgeogps.
     */
    DialogInterface.OnClickListener myClickListenerSDI =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent qI = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
                    DateBuilder d = new DateBuilder();
                    long dtNow = d.getNow();
                    long diff = dtNow - MainActivity.posActual;
                    String gps = "";
                    if ((MainActivity.posLatitude > 0.0) && (MainActivity.posLongitude > 0.0) && (diff <= MainActivity.maxDef)) {
                        gps = String.valueOf(MainActivity.posLatitude);
                        gps = String.valueOf(MainActivity.posLongitude);
                    }

                    switch (which) {
                        case 0: {
                            removeDialog(0);
                            showDialog(0);
                            break;
                        }

                        case 1: {
                            // Coordinate text shorter than 7 characters, or containing the
                            // "0.0,0.0" placeholder written when there was no fresh fix, opens no
                            // map.
                            if (selectedItemRgeogps.length() >= 7) {
                                if (!selectedItemRgeogps.contains("0.0,0.0")){
                                    // mapprovider 1 opens the first map link directly, 2 opens the
                                    // place link with the text unchanged, and any other value lets
                                    // the user choose in dialog 14.
                                    int mp=new MTUtils().getSystemParameterInt(cont,"mapprovider");
                                    switch (mp) {
                                        default:
                                        {
                                            removeDialog(14);
                                            showDialog(14);
                                            break;
                                        }
                                        case 1:
                                        {
                                            // Only text with exactly two comma-separated parts is
                                            // used. For "1.5,2.5", s[1] goes first, so the link
                                            // gets "2.5,1.5" for both the center and the pin.
                                            String s[]=selectedItemRgeogps.split(",");
                                            if (s.length==2) {

                                                String uri = "https://yandex.ru/maps/?ll="+s[1].trim()+","+s[0].trim()+"&pt="+s[1].trim()+","+s[0].trim()+"&z=18&l=map";
                                                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                                startActivity(it);
                                            }
                                            break;
                                        }
                                        case 2:
                                        {
                                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/"+selectedItemRgeogps));
                                            startActivity(it);
                                            break;
                                        }
                                    }

                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            };


    /**
     * Maps dialog 0 items to delivery results: 1 delivered, 4 not delivered, 5 no change, 2 and 3
     * open the refusal and partial-return reason dialogs, and 6 shows the buyer's location.
     */
    DialogInterface.OnClickListener myClickListenerSDD =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent qI = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
                    DateBuilder d = new DateBuilder();
                    long dtNow = d.getNow();
                    long diff = dtNow - MainActivity.posActual;
                    String gps = "0.0,0.0";

                    // The current fix is used only when both coordinates are above zero and the
                    // fix is at most maxDef old. With a fix age of 100 and a maxDef of 60, the row
                    // gets "0.0,0.0"; coordinates at or below zero are treated the same way.
                    if ((MainActivity.posLatitude > 0.0) && (MainActivity.posLongitude > 0.0) && (diff <= MainActivity.maxDef)) {
                        gps = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
                    }

                    switch (which) {
                        case 0: {
                            removeDialog(0);
                            showDialog(0);
                            break;
                        }


                        case 1: {
                            //Заказ доставлен
                            Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                            ContentValues values = new ContentValues();
                            // targstatus 1 with targbacktype 0; the update touches every saledocs
                            // row whose iddoc equals selectedItem.
                            values.put("targstatus", 1);
                            values.put("moddate", new DateBuilder().getNow());
                            values.put("targbacktype", 0);
                            values.put("gps", gps);

                            getContentResolver().update(uri, values, "iddoc = ?", new String[]{selectedItem});
                            // The list is reloaded before any exchange starts, so the new status
                            // shows at once.
                            getVizits();
                            catAdapter.notifyDataSetChanged();

                            // When the server knows a newer version, dialog 11 offers the update
                            // and no exchange is queued this time.
                            if (checkSwUpd()) {
                                removeDialog(11);
                                showDialog(11);
                            } else {
                                new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                                new RunExchange().startNextTask(cont);
                            }
                            break;
                        }


                        // Nothing is written yet; the chosen reason in dialog 1 performs the
                        // update.
                        case 2: {
                            //Клиент отказался — выбор причины возврата
                            removeDialog(1);
                            showDialog(1);
                            break;
                        }

                        // Nothing is written yet; dialog 2's listener stores the partial-return
                        // reason.
                        case 3: {
                            //Заказ Частично возвращен
                            removeDialog(2);
                            showDialog(2);

                            break;
                        }

                        case 4: {
                            //Заказ не доставлен
                            Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                            ContentValues values = new ContentValues();
                            // targstatus 2 marks the order as not delivered, again with
                            // targbacktype 0.
                            values.put("targstatus", 2);
                            values.put("gps", gps);
                            values.put("targbacktype", 0);
                            values.put("moddate", new DateBuilder().getNow());
                            int rows = getContentResolver().update(uri, values, "iddoc = ?", new String[]{selectedItem});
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
                        }

                        case 5: {
                            //Ничего не менять
                            Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                            ContentValues values = new ContentValues();
                            // Resets the status to 0 and refreshes gps and moddate, but queues no
                            // exchange.
                            values.put("targstatus", 0);
                            values.put("gps", gps);
                            values.put("targbacktype", 0);
                            values.put("moddate", new DateBuilder().getNow());

                            int rows = getContentResolver().update(uri, values, "iddoc = ?", new String[]{selectedItem});
                            getVizits();
                            catAdapter.notifyDataSetChanged();

                            break;
                        }

                        case 6: {

                            // Uses the same coordinate checks and mapprovider choice as item 1 of
                            // myClickListenerSDI.
                            if (selectedItemRgeogps.length() >= 7) {
                                if (!selectedItemRgeogps.contains("0.0,0.0")){
                                    int mp=new MTUtils().getSystemParameterInt(cont,"mapprovider");
                                    switch (mp) {
                                        default:
                                        {
                                            removeDialog(14);
                                            showDialog(14);
                                            break;
                                        }
                                        case 1:
                                        {
                                            String s[]=selectedItemRgeogps.split(",");
                                            if (s.length==2) {

                                                String uri = "https://yandex.ru/maps/?ll="+s[1].trim()+","+s[0].trim()+"&pt="+s[1].trim()+","+s[0].trim()+"&z=18&l=map";
                                                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                                startActivity(it);
                                            }
                                            break;
                                        }
                                        case 2:
                                        {
                                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/"+selectedItemRgeogps));
                                            startActivity(it);
                                            break;
                                        }
                                    }

                                }
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            };

    /**
     * Runs the map choice made in dialog 14. It repeats the coordinate checks, and item 0 builds
     * the same second-part-first link as mapprovider 1.
     */
    DialogInterface.OnClickListener myClickListenerSDN =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent it;

                    switch (which) {
                        case 0: {
                            if (selectedItemRgeogps.length() >= 7) {
                                if (!selectedItemRgeogps.contains("0.0,0.0")){
                                    String s[]=selectedItemRgeogps.split(",");
                                    if (s.length==2) {

                                        String uri = "https://yandex.ru/maps/?ll="+s[1].trim()+","+s[0].trim()+"&pt="+s[1].trim()+","+s[0].trim()+"&z=18&l=map";
                                        it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                        startActivity(it);
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (selectedItemRgeogps.length() >= 7) {
                                if (!selectedItemRgeogps.contains("0.0,0.0")){
                                    // The coordinate text is appended to the place link unchanged.
                                    it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/"+selectedItemRgeogps));
                                    startActivity(it);
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            };

    /**
     * Records a full refusal as targstatus 3 with targbacktype which + 30. For example, the third
     * reason (which 2) stores 32. The exchange is always queued here, with no checkSwUpd test.
     */
    DialogInterface.OnClickListener myClickListenerSDND =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    DateBuilder d = new DateBuilder();
                    long dtNow = d.getNow();
                    long diff = dtNow - MainActivity.posActual;
                    String gps = "0.0,0.0";

                    if ((MainActivity.posLatitude > 0.0) && (MainActivity.posLongitude > 0.0) && (diff <= MainActivity.maxDef)) {
                        gps = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
                    }

                    Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                    ContentValues values = new ContentValues();
                    values.put("targstatus", 3);
                    // Codes 30 to 38 keep full refusals apart from the partial-return codes 60 to
                    // 64.
                    values.put("targbacktype", which + 30);
                    values.put("moddate", new DateBuilder().getNow());
                    values.put("gps", gps);

                    int rows = getContentResolver().update(uri, values, "iddoc = ?", new String[]{selectedItem});
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                    Intent qI = new Intent("com.basisterra.mobitrade.QUENIED_CHANGED2");
                    new RunExchange().startNextTask(cont);
                }
            };

    /**
     * Records a partial return as targstatus 3 with targbacktype which + 60. The first reason
     * gives 60 and the fifth gives 64, and the exchange is always queued.
     */
    DialogInterface.OnClickListener myClickListenerSDND2 =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    DateBuilder d = new DateBuilder();
                    long dtNow = d.getNow();
                    long diff = dtNow - MainActivity.posActual;
                    String gps = "0.0,0.0";

                    if ((MainActivity.posLatitude > 0.0) && (MainActivity.posLongitude > 0.0) && (diff <= MainActivity.maxDef)) {
                        gps = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
                    }

                    Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                    ContentValues values = new ContentValues();
                    values.put("targstatus", 3);
                    values.put("targbacktype", which + 60);
                    values.put("moddate", new DateBuilder().getNow());
                    values.put("gps", gps);

                    int rows = getContentResolver().update(uri, values, "iddoc = ?", new String[]{selectedItem});
                    getVizits();
                    catAdapter.notifyDataSetChanged();
                    new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");


                    new RunExchange().startNextTask(cont);
                }
            };

    /**
     * Deletes the visit with id tecVizit through DocUtils, then rebuilds and redraws the list.
     */
    public void udalitVizit() {
        DocUtils dm = new DocUtils();
        dm.delVizitOnID(tecVizit, this);

        getVizits();
        catAdapter.notifyDataSetChanged();
    }

    DialogInterface.OnClickListener repDelAgentListYes =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Acts only on the positive button. It reuses the code kept in scanRes
                    // from the last scan.
                    if (which == Dialog.BUTTON_POSITIVE) {
                        new ConvertNumber().ConvertBarCodeToNumber(scanRes, cont);
                    }
                }
            };


    /**
     * Clears aList and refills it with the lines of document storedocid, ordered by pos. The left
     * outer join keeps lines whose good has no nomenclature row, with a null goodname.
     * filterTorgSet is reset to the single "all" entry on each call.
     */
    public void getVizits() {
        aList.clear();
        filterTorgSet.clear();
        filterTorgSet.add(getString(R.string.vse));

        DateBuilder db = new DateBuilder();
        long curDate = db.getNowDate();
        String sql =
                "SELECT sdd.*, nom.name AS goodname "+
                        "FROM storedocsdata AS sdd "+
                        "left outer join nomenclature as nom ON sdd.good = nom.sid "+
                        "WHERE storedocid = " + storedocid + " " +
                        "ORDER BY pos";

        // The whole SQL text goes to the raw-query provider URI as the selection; storedocid is an
        // int, so it is concatenated rather than bound.
        Cursor c = getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null);

        // An empty result leaves aList empty; the cursor is closed on both paths.
        if (c.moveToFirst()) {
            int good=c.getColumnIndex("good");
            int goodNameCol = c.getColumnIndex("goodname");
            int qty=c.getColumnIndex("qty");
            int qtyalt=c.getColumnIndex("qtyalt");
            int selected=c.getColumnIndex("selected");


            int num=0;
            do {
                //Параметр pos отвечает за последовательносьт элементов в листе
                aList.add(new StoreDocData(num,c.getString(good), c.getString(goodNameCol),
                        c.getInt(qty),c.getInt(qtyalt),c.getInt(selected)));
                // Row order comes from ORDER BY pos; num only flips between 0 and 1, so the third
                // row gets 0 again.
                num ^= 1;
            } while (c.moveToNext());

        }
            c.close();
    }



    /**
     * Left empty, so a dialog that is already built shows its old contents unless removeDialog is
     * called first.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    public void butCloseZakaz_Click(View v) {
        finish();
    }

    /**
     * Starts the built-in QRReader with request code 6, which onActivityResult handles.
     */
    public void butScan_click(View v) {
        int ver = new SystemUtils().getPackageVersionCode(this);
        int ver_srv = new MyPreferences().getInt(cont, "swverinsrv");

        Intent intent = new Intent(this, QRReader.class);

        try {
            // If launching the reader throws, a store page for a QR app is opened instead, and if
            // nothing can open that either, a toast is shown.
            startActivityForResult(intent, 6);
        } catch (Exception e) {

            try {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=la.droid.qr")));

            } catch (ActivityNotFoundException anfe) {

                Toast.makeText(cont, R.string.notqrdroid, Toast.LENGTH_LONG).show();
            }

        }
    }

    public void butFilterDoc_click(View v) {
        // Removed first so the chooser lists the current filterTorgSet.
        removeDialog(8);
        showDialog(8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans without data are ignored; resultCode is not checked.
        if (data == null) {
            return;
        }

        // Request 5 reads its own result extra, and scans containing "type=2" go to the
        // expeditor-replacement path.
        if (requestCode == 5) {
            scanRes = data.getExtras().getString("la.droid.qr.result").trim();
            if (scanRes.contains("type=2"))
                findDocPer(scanRes);
            else
                findDoc(scanRes);
        } else if (requestCode == 6) {
            // Request 6 reads the QRReader "scancode" extra and toasts the raw text before
            // parsing.
            scanRes = data.getExtras().getString("scancode").trim();
            Toast.makeText(cont, scanRes, Toast.LENGTH_LONG).show();
            if (scanRes.contains("info.docs.example")){
                Uri uri = Uri.parse(scanRes);
                // Null keys and values are skipped, and for a repeated key getQueryParameter
                // returns its first value.
                Map<String, String> maps = new HashMap<>();
                Set<String> paramNames = uri.getQueryParameterNames();

                for (String key : paramNames) {
                    if (key != null) {
                        String value = uri.getQueryParameter(key);

                        if (value != null) {
                            maps.put(key, value);
                        }
                    }
                }
                String id=maps.get("id");
                // Only an id of exactly 36 characters is looked up; any other length is ignored
                // silently.
                if (id != null && id.length()==36) {
                    Toast.makeText(cont, id, Toast.LENGTH_LONG).show();
                    findDocByID(id);
                }
            }


        }
    }

    /**
     * Parses the scan as a URI and, for an id of exactly 36 characters, starts RepDevAgent on a
     * worker thread.
     */
    private void findDocPer(String scan){

        Uri uri = Uri.parse(scan);
        Map<String, String> maps = new HashMap<>();
        Set<String> paramNames = uri.getQueryParameterNames();

        for (String key : paramNames) {
            if (key != null) {
                String value = uri.getQueryParameter(key);

                if (value != null) {
                    maps.put(key, value);
                }
            }
        }
        String id=maps.get("id");
        if (id != null && id.length()==36) {

            RepDevAgent(id);
        }
    }

    private void findDocByID(String id){
        // Opens the lines of the store document with this iddoc, as a tap on the list does.
        Cursor cur = getContentResolver().query(MainActivity.URIrawquery, null, "SELECT _id FROM storedocs WHERE iddoc = ?", new String[]{id}, null);
        // Only the first match is used. Its _id, not its iddoc, is passed as the "iddoc" extra,
        // which the new instance reads into storedocid. When no row matches, a "nothing found"
        // toast is shown.
        if (cur.moveToFirst()) {
            Intent ii = new Intent(cont, StoreDocActivity.class);
            ii.putExtra("iddoc", cur.getInt(cur.getColumnIndex("_id")));
            startActivity(ii);
        } else {
            Toast.makeText(cont, R.string.nichegoneneydeno, Toast.LENGTH_LONG).show();
        }
        cur.close();
    }

    /**
     * Trims the scan, logs it, and collects its query parameters the same way as findDocPer before
     * reading id.
     */
    private void findDoc(String scan) {
        LogUtil.log("QRDroid " + scan + " " + scan.length());
        scan = scan.trim();
        Uri uri = Uri.parse(scan);
        Map<String, String> maps = new HashMap<>();
        Set<String> paramNames = uri.getQueryParameterNames();

        for (String key : paramNames) {
            if (key != null) {
                String value = uri.getQueryParameter(key);

                if (value != null) {
                    maps.put(key, value);
                }
            }
        }
        String id=maps.get("id");
    }

    /**
     * showDialog returns at once, so updateFilter runs before a date is picked; the date callback
     * reloads the list again.
     */
    public void fl_Click(View v) {
        showDialog(3);
        updateFilter();
    }

    /**
     * True when the installed version code is below the "swverinsrv" preference; for example, 41
     * against 42 returns true.
     */
    private boolean checkSwUpd() {
        int ver = new SystemUtils().getPackageVersionCode(this);
        int ver_srv = new MyPreferences().getInt(cont, "swverinsrv");
        if (ver < ver_srv)
            return true;
        else
            return false;
    }

    public void butSDocUpd_click(View v) {
        // addQuenie must come before startNextTask so the queued exchange is the next task
        // started.
        new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
        new RunExchange().startNextTask(cont);
    }

    /**
     * Sets the buttons from the current exchange status, then registers fresh receivers that
     * onPause unregisters. It also starts location updates and reloads the list.
     */
    protected void onResume() {
        super.onResume();

        MTUtils us = new MTUtils();
        boolean exchanging = us.exchageGetStatus(cont);

        if (!exchanging) {
            exchButton.setVisibility(View.VISIBLE);
            exchButtonColor.setVisibility(View.GONE);
        } else {
            exchButton.setVisibility(View.GONE);
            exchButtonColor.setVisibility(View.VISIBLE);}

        // On each EXSTATUS_CHANGED broadcast it rereads the exchange status, swaps the buttons and
        // reloads the list.
        exStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String statusOfAK = intent.getStringExtra("EXCHMODE");
                MTUtils us = new MTUtils();
                boolean exchanging = us.exchageGetStatus(cont);

                if (!exchanging) {
                    exchButton.setVisibility(View.VISIBLE);
                    exchButtonColor.setVisibility(View.GONE);
                } else {
                    exchButton.setVisibility(View.GONE);
                    exchButtonColor.setVisibility(View.VISIBLE);
                }

                updateFilter();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.basisterra.mobitrade.EXSTATUS_CHANGED");
        // Each resume registers new receiver objects; onPause must unregister both, or a later
        // unregister of a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(exStatusReceiver, filter);

        // Shows the "message" extra. Because it is registered only while resumed, failures
        // RepDevAgent reports after onPause are not shown.
        toastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mess = intent.getStringExtra("message");

                Toast.makeText(cont, mess, Toast.LENGTH_LONG).show();
            }
        };

        filter = new IntentFilter();
        filter.addAction("com.basisterra.mobitrade.TOAST_UPDATED");
        registerReceiver(toastReceiver, filter);

        updateGeo();
        updateFilter();
    }

    /**
     * Requests updates from both providers every 10000 ms or 10 m, from GPS only with the fine
     * permission (coarse alone may not use it). gpsCounter is reset so that
     * showLocation stops listening after two fixes in each resume.
     */
    public void updateGeo(){
        // Tests the same posEnable values as onCreate, so locationManager is non-null here.
        if (MainActivity.posEnable==0 || MainActivity.posEnable==2) {
            boolean isPermGrant=true;
            // Below API 23 permissions are granted at install time, so isPermGrant stays true.
            if (Build.VERSION.SDK_INT >= 23) {
                if ((ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
                    isPermGrant = false;
                } else {
                    // Permission has already been granted
                }
            }
            if (isPermGrant) { //Если разрешение получено или версия API ниже 23 то запускат функцию
                // getting GPS status
                gpsCounter=0;
                if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                // Network updates are requested whenever either permission is held.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
            }

        }

    }
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations made in onResume.
        unregisterReceiver(exStatusReceiver);
        unregisterReceiver(toastReceiver);

        // Stops the location updates started in updateGeo, under the same posEnable and permission
        // tests.
        if (MainActivity.posEnable==0 || MainActivity.posEnable==2) {
            boolean isPermGrant=true;
            if (Build.VERSION.SDK_INT >= 23) {
                if ((ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
                    isPermGrant = false;
                } else {
                    // Permission has already been granted
                }
            }
            if (isPermGrant) { //Если разрешение получено или версия API ниже 23 то запускат функцию
                // stop using GPS listener
                // Calling this function will stop using GPS in your app
                locationManager.removeUpdates(locationListener);
            }

        }

    }

    /**
     * False when the "inetserver0" preference is blank after trimming or NetInfo reports the
     * device offline; CheckSalesTask and RepDevAgent call it before any network request.
     */
    final boolean checkParameters(Context cont) {

        String CinetServer = new MyPreferences().getString(cont, "inetserver0").trim();
        if (CinetServer.length() == 0)
            return false;

        NetInfo ni = new NetInfo();
        if (!ni.isOnline(cont))
            return false;

        return true;
    }

    /**
     * Runs off the main thread and asks the service to replace the expeditor for the scanned
     * document, sending swid and the raw scan id as docid.
     */
    private void RepDevAgent(final String sFind) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a configured server or a connection, only an empty info status is
                // broadcast.
                if (!checkParameters(cont)) {
                    Intent intent = new Intent("com.basisterra.mobitrade.INFO_UPDATED");
                    intent.putExtra("infostatus", "");
                    cont.sendBroadcast(intent);
                    return;
                }
                String strDocId=new ConvertNumber().ConvertBarCodeToNumber(sFind, cont)[0];


                // Entries 0, 3, 4 and 5 of the address array give the site URL, service URL, user
                // and password, as in CheckSalesTask.
                String[] wsAddress = new NetInfo().getWSAddress(cont);
                String siteurl = wsAddress[0];
                String serviceUrl = wsAddress[3];
                String user = wsAddress[4];
                String password = wsAddress[5];
                // The SOAP action is the site URL with the method name after a "#" prefix.
                String url = siteurl + "#ralrirel:replaceexp";
                String MethodName = "replaceexp";

                ExService.HttpTransportBasicAuthSE ht = new ExService.HttpTransportBasicAuthSE(serviceUrl, user, password);

                ht.debug = true;
                SoapObject request = new SoapObject("http://mt.vendor.example", MethodName);

                PropertyInfo swid = new PropertyInfo();
                swid.setName("swid");
                swid.setValue(MainActivity.devID);
                request.addProperty(swid);

                PropertyInfo docid = new PropertyInfo();
                docid.setName("docid");
                docid.setValue(sFind);
                request.addProperty(docid);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);

                try {
                    ht.call(url, envelope);
                    String sresponse = envelope.getResponse().toString();
                    JSONObject reply = new JSONObject(sresponse);
                    // An exchange is queued only when the JSON reply has a non-null "replaceexp".
                    // Any failure, including a non-JSON reply, is printed and shown as a toast.
                    if (!reply.isNull("replaceexp")) {
                        new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                        new RunExchange().startNextTask(cont);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure travels as a broadcast, so toastReceiver shows it on the main
                    // thread.
                    Intent intent = new Intent("com.basisterra.mobitrade.TOAST_UPDATED");
                    intent.putExtra("message", "Замена экспедитора не выполнена");
                    cont.sendBroadcast(intent);
                }
            }
        });
        t.start();
    }

    /**
     * Looks up the sale document with this iddoc. If it exists and a store row's user matches the
     * "usercode" system parameter, that store's sid is written into the document's store column.
     */
    private void checkSales(final String sFind) {
        Cursor c=cont.getContentResolver().query(MainActivity.URIrawquery,null,"SELECT _id FROM saledocs WHERE iddoc = ?",new String[]{sFind},null);
        if (c.moveToFirst()) {
            String storecode="";
            Cursor cr = cont.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT sid FROM stores WHERE user = ?", new String[]{new MTUtils().getSystemParameterStr(cont, "usercode")}, null);
            if (cr.moveToFirst()) storecode=cr.getString(cr.getColumnIndex("sid"));
            cr.close();
            // With no matching store, the sale document is left unchanged.
            if (!storecode.isEmpty()) {
                Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
                ContentValues values = new ContentValues();
                values.put("store", storecode);


                cont.getContentResolver().update(uri, values, "iddoc = ?", new String[]{sFind});
            }
        } else {
            // Shown when no sale document has this iddoc.
            Toast.makeText(cont, "No", Toast.LENGTH_LONG).show();
        }
        c.close();

    }

    /**
     * Builds a year, two-digit month and two-digit day string from the picked date, then reloads
     * the list.
     */
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {


        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String cDate;
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth, 0, 0);

            cDate = "" + c.get(Calendar.YEAR);
            // Calendar months start at 0, so a monthOfYear of 2 becomes 3 and is padded to "03"; a
            // day of 5 becomes "05".
            int m = c.get(Calendar.MONTH) + 1;
            if (m < 10) {
                cDate = cDate + "0" + String.valueOf(m);
            } else
                cDate = cDate + Integer.toString(m);
            int d = c.get(Calendar.DAY_OF_MONTH);
            if (d < 10)
                cDate = cDate + "0" + Integer.toString(d);
            else
                cDate = cDate + Integer.toString(d);

            updateFilter();

        }
    };

    /**
     * Stores the date from DateBuilder.getDate as the "workdate" preference, which onCreate reads
     * into workDate right after.
     */
    private void createNewFilter() {
        DateBuilder db = new DateBuilder();
        MyPreferences mp = new MyPreferences();

        mp.setLong(cont, "workdate", db.getDate(cont));

    }


    /**
     * Formats the picked date exactly as myCallBack does, then reloads the list.
     */
    DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {


        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String cDate;
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth, 0, 0);

            cDate = "" + c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH) + 1;
            if (m < 10) {
                cDate = cDate + "0" + Integer.toString(m);
            } else
                cDate = cDate + Integer.toString(m);
            int d = c.get(Calendar.DAY_OF_MONTH);
            if (d < 10)
                cDate = cDate + "0" + Integer.toString(d);
            else
                cDate = cDate + Integer.toString(d);



            updateFilter();
        }
    };

    /**
     * Created in onCreate; it routes message code 0 to dialogs 9 and 10 or to an exchange.
     */
    Handler h;
    /**
     * Null unless posEnable is 0 or 2 when onCreate runs.
     */
    private LocationManager locationManager;
    /**
     * Number of fixes received since the last updateGeo; the second one stops the updates.
     */
    public int gpsCounter = 0;

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }


        // GPS and network both write the same posStatus, so the latest report wins; dataToNMEA0183
        // reads that value later.
        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                MainActivity.posStatus = status;
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                MainActivity.posStatus = status;
            }
        }

    };

    /**
     * Copies a fix into MainActivity's static fields; a null location is ignored.
     */
    private void showLocation(Location location) {
        if (location == null)
            return;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // Both known providers set the same fields, including the same type letter "S".
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();

            MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);


            // posActual is the time the freshness test in the delivery listeners compares with
            // maxDef.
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
        // A fix from any other provider still counts. updateGeo resets the counter to 0, the first
        // fix makes it 1, and the second makes it 2, which is above 1 and stops the updates until
        // the next resume.
        gpsCounter++;
        if (gpsCounter > 1) {
            boolean isPermGrant=true;
            if (Build.VERSION.SDK_INT >= 23) {
                if ((ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
                    isPermGrant = false;
                } else {
                    // Permission has already been granted
                }
            }
            if (isPermGrant) { //Если разрешение получено или версия API ниже 23 то запускат функцию
                // stop using GPS listener
                // Calling this function will stop using GPS in your app
                locationManager.removeUpdates(locationListener);
            }
        }
    }

}
