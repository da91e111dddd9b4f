/*
 * Lets the user record the delivery outcome of one sale document and how it was paid. onCreate
 * loads the saledocs row into SDStatusContent, fills four spinners and turns each chosen position
 * into a target status code, a return-reason index or a pay form kept in doccontent. updatePayInfo
 * redraws the whole screen from doccontent; the spinner handlers, location fixes and the payment
 * refresh all end by calling it. Location fixes write MainActivity's static position fields and
 * the distance to the client's stored position. A background POST can pull debt and quick-pay sums
 * into saledocs, and saving writes the target status back, queues an exchange and closes the
 * screen.
 */
package kz.ralrirel.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static kz.ralrirel.mobitrade.MainActivity.URIrawquery;
import static kz.ralrirel.mobitrade.MainActivity.devID;
import static kz.ralrirel.mobitrade.MainActivity.fmode;
import static kz.ralrirel.mobitrade.MainActivity.posActual;
import static kz.ralrirel.mobitrade.MainActivity.posEnable;
import static kz.ralrirel.mobitrade.MainActivity.posLatitude;
import static kz.ralrirel.mobitrade.MainActivity.posLongitude;
import static kz.ralrirel.mobitrade.MainActivity.posSpeed;
import static kz.ralrirel.mobitrade.MainActivity.posStatus;
import static kz.ralrirel.mobitrade.MainActivity.posTime;
import static kz.ralrirel.mobitrade.MainActivity.posType;
import static kz.ralrirel.mobitrade.MainActivity.position;
import static kz.ralrirel.mobitrade.MainActivity.terCode;

public class SaleDocStatus extends Activity {
    /**
     * Each adapter backs one spinner. A label's position in its list is the index stored in
     * doccontent's ifDeliv, ifBack, ifBackPart or ifPay, so reordering a list changes what those
     * indices mean.
     */
    private ArrayAdapter<String> DelivAdapter, BackAdapter, BackPartAdapter;
    private ArrayList<String> DelivStatus, BackStatus, BackPartStatus;
    private ArrayAdapter<String> PayFormAdapter;
    private ArrayList<String> PayForm;
    /**
     * Holds all of the screen's state. The spinner listeners, location callbacks, the handler and
     * the save button all read and write this one object.
     */
    public SDStatusContent doccontent;
    public Spinner spDelivStatus, spBackStatus, spBackPartStatus, spPayForm;
    public TextView tvClientName, tvClientAddress, tvSumDoc, tvFormPay, tvNomDoc, tvDebtDoc, tvQuickPay, tvPayStatus, tvYouPosition, tvPosition, tvRemo;
    public Context cont;
    public Button btCancel, btSave, btToDelivery, btCheckPay;
    /**
     * Counts non-null fixes since the last onResume. showLocation stops listening once it goes
     * past 1.
     */
    public int gpsCounter = 0;

    private LocationManager locationManager;
    /**
     * Registered in onResume and removed in onPause, or after the second fix in showLocation.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location){
            showLocation(location);
        }
        @Override
        public void onProviderDisabled(String provider) { }
        @Override
        public void onProviderEnabled(String provider) { }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Both providers store the reported status in the static posStatus, which showLocation
            // then passes to dataToNMEA0183. Status reports from any other provider are ignored.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                posStatus = status;
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                posStatus = status;
            }
        }
    };
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
     * checkPay posts to it from a worker thread.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_doc_status2);
        cont=this;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Intent intent = getIntent();
        // iddoc must be set before getDataFromDB, because that query filters on it; the "iddoc"
        // extra is therefore required.
        this.doccontent = new SDStatusContent();
        doccontent.setIddoc(intent.getStringExtra("iddoc"));
        doccontent.getDataFromDB(cont);
        // Starts the current position from the last fix held in MainActivity's statics;
        // showLocation replaces it when a new fix arrives.
        doccontent.setLatitude(posLatitude);
        doccontent.setLongitude(posLongitude);
        tvClientName = (TextView) findViewById(R.id.tvClientName);
        tvClientAddress = (TextView) findViewById(R.id.tvClientAddress);
        tvSumDoc = (TextView) findViewById(R.id.tvSumDoc);
        tvFormPay = (TextView) findViewById(R.id.tvFormPay);
        tvNomDoc = (TextView) findViewById(R.id.tvNomDoc);
        tvPayStatus = (TextView) findViewById(R.id.tvPayStatus);
        tvDebtDoc = (TextView) findViewById(R.id.tvDebtDoc);
        tvQuickPay = (TextView) findViewById(R.id.tvQuickPay);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        tvYouPosition = (TextView) findViewById(R.id.tvYouPosition);
        tvRemo = (TextView) findViewById(R.id.tvRemo);
        spDelivStatus = (Spinner) findViewById(R.id.spDelivStatus);
        spBackStatus = (Spinner) findViewById(R.id.spBackStatus);
        spBackPartStatus = (Spinner) findViewById(R.id.spPartBackStatus);
        spPayForm = (Spinner) findViewById(R.id.spPayForm);
        btCheckPay = (Button) findViewById(R.id.btCheckPay);
        btCheckPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPay();
            }
        });
        btSave = (Button) findViewById(R.id.btSDSOk);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whatever targstatus the spinner listeners last set.
                btSaveClick(doccontent.targstatus);
            }
        });
        btCancel = (Button) findViewById(R.id.btSDSCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btToDelivery = (Button) findViewById(R.id.btSDSReturn);
        btToDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes status 1001 directly, whatever the spinners show.
                btSaveClick(1001);
            }
        });
        tvClientName.setText(doccontent.clientName);
        tvClientAddress.setText(doccontent.address);
        tvFormPay.setText(doccontent.formpay);
        tvSumDoc.setText(String.valueOf(doccontent.summadoc));
        tvNomDoc.setText(doccontent.numdoc +" от "+doccontent.datedoc);
        // Draws the pay fields once before the spinners get adapters; the call at the end of
        // onCreate redraws with everything in place.
        updatePayInfo();

        // The fourth entry exists only when partbackenable is set, so ifDeliv 3 is valid only for
        // such documents.
        DelivStatus = new ArrayList<String>();
        DelivStatus.add(cont.getString(R.string.nedostavlen));
        DelivStatus.add(cont.getString(R.string.zakazdostavlen));
        DelivStatus.add(cont.getString(R.string.klientotkazalsya));
        if (doccontent.partbackenable) {
            DelivStatus.add(cont.getString(R.string.chastichnyyvozvrat2));
        }
        DelivAdapter = new ArrayAdapter<>(cont, android.R.layout.simple_list_item_1,  DelivStatus);
        DelivAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDelivStatus.setAdapter(DelivAdapter);
        // Picks the first delivery index. With no pending change (targstatus 0) it comes from the
        // stored status: for example 1102 gives 1, 2045 lies in 2030..2059 and gives 2, and 3065
        // gives 3. Otherwise it comes from targstatus, where 3 is split by targbacktype (45 gives
        // 2, 65 gives 3). Any code that no branch matches, such as 2031, leaves ifDeliv at its
        // default 0.
        if (doccontent.targstatus==0) {
            switch (doccontent.status) {
                case 1001:
                    doccontent.setIfDeliv(0);
                    break;
                case 1102:
                case 1002:
                    doccontent.setIfDeliv(1);
                    break;
                default:
                    if ((doccontent.status>=2030 && doccontent.status<2060) || (doccontent.status>=2130 && doccontent.status<2160)) {
                        doccontent.setIfDeliv(2);
                    } else if ((doccontent.status>=3060 && doccontent.status<3070) || (doccontent.status>=3160 && doccontent.status<3170)) {
                        doccontent.setIfDeliv(3);
                    }
                    break;
            }
        } else {
            switch (doccontent.targstatus) {
                case 1001:
                    doccontent.setIfDeliv(0);
                    break;
                case 1002:
                    doccontent.setIfDeliv(1);
                    break;
                case 3:
                    if (doccontent.targbacktype>=30 && doccontent.targbacktype<60) {
                        doccontent.setIfDeliv(2);
                    } else {
                        doccontent.setIfDeliv(3);
                    }
                    break;
            }
        }
        spDelivStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Maps a delivery position to a target code: 0 gives 1001, 1 gives 1002, 2 gives
                // 2029 and 3 gives 2059. Positions 0 and 2 also clear the return and pay indices,
                // 3 clears only the return indices, and 1 keeps them all.
                switch (selectedItemPosition) {
                    case 0:
                        doccontent.setTargstatus(1001);
                        doccontent.setIfBack(0);
                        doccontent.setIfBackPart(0);
                        doccontent.setIfPay(0);
                        break;
                    case 1:
                        doccontent.setTargstatus(1002);
                        break;
                    case 2:
                        doccontent.setTargstatus(2029);
                        doccontent.setIfBack(0);
                        doccontent.setIfBackPart(0);
                        doccontent.setIfPay(0);
                        break;
                    case 3:
                        doccontent.setTargstatus(2059);
                        doccontent.setIfBack(0);
                        doccontent.setIfBackPart(0);
                        break;
                    default:
                        break;
                }
                // The position is stored before the redraw, so the setSelection calls in
                // updatePayInfo re-select this same item.
                doccontent.setIfDeliv(selectedItemPosition);
                updatePayInfo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Index 0 is a prompt row. Positions 1 to 9 are the reasons, and their order must match
        // the code table in the listener below.
        BackStatus = new ArrayList<String>();
        BackStatus.add("Укажите причину возврата");
        BackStatus.add(cont.getString(R.string.magazinzakryt));
        BackStatus.add("Магазин не давал заявку");
        BackStatus.add(cont.getString(R.string.netdeneg2));
        BackStatus.add("Неверный штрикод или цена");
        BackStatus.add("Товар просрочен или брак");
        BackStatus.add("Торговый указал не тот товар");
        BackStatus.add("На складе загрузили не тот товар");
        BackStatus.add(cont.getString(R.string.magazinnepomarshrutu2));
        BackStatus.add("Сломалась машина");
        BackAdapter = new ArrayAdapter<>(cont, android.R.layout.simple_list_item_1,  BackStatus);
        BackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBackStatus.setAdapter(BackAdapter);
        spBackStatus.setSelection(0);

        spBackStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives 2029, the same code the delivery spinner sets for a refusal.
                // updatePayInfo enables saving for returns only in 2030..2049, so saving stays off
                // until a reason is picked. The codes are not in position order: 7 gives 2037, 8
                // gives 2038 and 9 gives 2036.
                switch(position) {
                    case 0:
                        doccontent.setTargstatus(2029);
                        break;
                    case 1:
                        doccontent.setTargstatus(2030);
                        break;
                    case 2:
                        doccontent.setTargstatus(2031);
                        break;
                    case 3:
                        doccontent.setTargstatus(2032);
                        break;
                    case 4:
                        doccontent.setTargstatus(2033);
                        break;
                    case 5:
                        doccontent.setTargstatus(2034);
                        break;
                    case 6:
                        doccontent.setTargstatus(2035);
                        break;
                    case 7:
                        doccontent.setTargstatus(2037);
                        break;
                    case 8:
                        doccontent.setTargstatus(2038);
                        break;
                    case 9:
                        doccontent.setTargstatus(2036);
                        break;
                }
                doccontent.setIfBack(position);
                updatePayInfo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Prompt row plus five reasons. Their order must match the 2059..2064 table below.
        BackPartStatus = new ArrayList<String>();
        BackPartStatus.add("Укажите причину возврата");
        BackPartStatus.add(cont.getString(R.string.netdeneg2));
        BackPartStatus.add("Неверный штрикод или цена");
        BackPartStatus.add("Товар просрочен или брак");
        BackPartStatus.add("Торговый указал не тот товар");
        BackPartStatus.add("На складе загрузили не тот товар");
        BackPartAdapter = new ArrayAdapter<>(cont, android.R.layout.simple_list_item_1,  BackPartStatus);
        BackPartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBackPartStatus.setAdapter(BackPartAdapter);
        spBackPartStatus.setSelection(0);

        spBackPartStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives the placeholder 2059, which lies outside the 2060..2079 range
                // updatePayInfo accepts for partial returns, so a reason is needed before saving.
                // Positions 1 to 5 give 2060 to 2064 in order.
                switch(position) {
                    case 0:
                        doccontent.setTargstatus(2059);
                        break;
                    case 1:
                        doccontent.setTargstatus(2060);
                        break;
                    case 2:
                        doccontent.setTargstatus(2061);
                        break;
                    case 3:
                        doccontent.setTargstatus(2062);
                        break;
                    case 4:
                        doccontent.setTargstatus(2063);
                        break;
                    case 5:
                        doccontent.setTargstatus(2064);
                        break;
                }
                doccontent.setIfBackPart(position);
                updatePayInfo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // At most one fifth entry is added; when cons is non-zero the noncash flag is not
        // consulted.
        PayForm = new ArrayList<String>();
        PayForm.add("Выберите вариант");
        PayForm.add("Наличные");
        PayForm.add("Kaspi");
        PayForm.add("Смешанная (Kaspi+наличные)");
        if (doccontent.cons!=0) {
            PayForm.add("Консигнация");
        } else if (doccontent.noncash!=0) {
            PayForm.add("Перечисление");
        }
        PayFormAdapter = new ArrayAdapter<>(cont, android.R.layout.simple_list_item_1,  PayForm);
        PayFormAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPayForm.setAdapter(PayFormAdapter);

        spPayForm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 and any unmatched position store an empty pay form rather than null,
                // so the equals checks in updatePayInfo never see null after a user choice.
                switch(position) {
                    case 1:
                        doccontent.setPayform("cash");
                        break;
                    case 2:
                        doccontent.setPayform("kaspi");
                        break;
                    case 3:
                        doccontent.setPayform("mixed");
                        break;
                    case 4:
                        doccontent.setPayform("cons");
                        break;
                    default:
                        doccontent.setPayform("");
                }
                doccontent.setIfPay(position);
                updatePayInfo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Rereads only debtdoc and quickpaydoc, which parseLineWS has just written to saledocs,
        // then redraws. Messages with any other what value are ignored.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    String sql = "Select debtdoc,quickpaydoc From saledocs Where iddoc = ?";
                    Cursor curDocs = getContentResolver().query(URIrawquery, null, sql, new String[]{doccontent.iddoc}, null);
                    if (curDocs.moveToFirst()) {
                        doccontent.debtdoc = curDocs.getDouble(curDocs.getColumnIndex("debtdoc"));
                        doccontent.quickpaydoc = curDocs.getDouble(curDocs.getColumnIndex("quickpaydoc"));
                        updatePayInfo();
                    }
                    curDocs.close();
                }
            }
        };
        // Only documents in status 1001 let the user change delivery and pay form. The
        // return-reason spinners are not disabled here.
        if (doccontent.status != 1001) {
            spDelivStatus.setEnabled(false);
            spPayForm.setEnabled(false);
        }
        updatePayInfo();
    }

    /**
     * The saved coordinates come from MainActivity's static fields, not from doccontent; for
     * example a fix at 1.5, 2.5 is stored as "1.5,2.5". Only the row whose iddoc matches is
     * updated.
     */
    private void btSaveClick(int newstatus){
        String gps = String.valueOf(posLatitude)+","+String.valueOf(posLongitude);
        Uri saleurl = Uri.parse("content://com.provider.mobitrade/saledocs");
        ContentValues cv = new ContentValues();
        cv.put("targstatus", newstatus);
        cv.put("moddate", new DateBuilder().getNow());
        cv.put("gps", gps);
        cv.put("payform",doccontent.payform);
        getContentResolver().update(saleurl, cv, "iddoc = ?", new String[]{doccontent.iddoc});
        // Queues a "StandardExchange" task for terCode and then starts the next queued task,
        // before the screen closes.
        new RunExchange().addQuenie(cont,"","StandardExchange", terCode,0,0,0,"","");
        new RunExchange().startNextTask(cont);
        finish();
    }

    /**
     * True only when a location permission is held, the manager exists and either GPS or network
     * location is enabled. updatePayInfo uses it to choose between the no-GPS panel and the result
     * panel.
     */
    private boolean checkGPSEnabled(){
        if (checkGPSPermission()==false){
            return false;
        }
        if (locationManager==null){
            return false;
        }
        return locationManager.isProviderEnabled(locationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Before API 23 permissions are granted at install time, so there is nothing to check. From 23
     * on, either the fine or the coarse grant is enough.
     */
    private boolean checkGPSPermission(){
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * The two provider branches do the same work: they update the shared static position fields,
     * this document's coordinates and the distance in km to the client's base position, then
     * redraw. Fixes from other providers are not applied but still count toward gpsCounter.
     */
    private void showLocation(Location location) {
        if (location == null) {
            return;
        }
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            posType = "S";
            posLatitude = location.getLatitude();
            posLongitude = location.getLongitude();
            posSpeed = location.getSpeed();
            posTime = location.getTime();
            position = new ConvertNumber().dataToNMEA0183(location, posStatus);
            posActual = new DateBuilder().getNow();
            this.doccontent.setLatitude(location.getLatitude());
            this.doccontent.setLongitude(location.getLongitude());
            this.doccontent.setRemoteness(HaversineAlgorithm.HaversineInKM(doccontent.baselatitude, doccontent.baselongitude, doccontent.latitude, doccontent.longitude));
            updatePayInfo();
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            posType = "S";
            posLatitude = location.getLatitude();
            posLongitude = location.getLongitude();
            posSpeed = location.getSpeed();
            posTime = location.getTime();
            position = new ConvertNumber().dataToNMEA0183(location, posStatus);
            posActual = new DateBuilder().getNow();
            this.doccontent.setLatitude(location.getLatitude());
            this.doccontent.setLongitude(location.getLongitude());
            this.doccontent.setRemoteness(HaversineAlgorithm.HaversineInKM(doccontent.baselatitude, doccontent.baselongitude, doccontent.latitude, doccontent.longitude));
            updatePayInfo();
        }
        // Counts fixes from any provider. With GPS and network both registered, the second fix,
        // whichever provider sent it, stops all updates (for example: the first fix leaves the
        // counter at 1, the second makes it 2 and unregisters).
        gpsCounter++;
        if (checkGPSPermission() && gpsCounter > 1) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same posEnable and permission test as onResume, so updates are removed only
        // when they were requested.
        if ((posEnable == 0 || posEnable == 2) && checkGPSPermission()) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((posEnable == 0 || posEnable == 2) && checkGPSPermission()) {
            // Resetting the counter lets a resumed screen take two fresh fixes before listening
            // stops.
            gpsCounter = 0;
            // Updates come at most every 10 s and only after moving at least 10 m. GPS needs the
            // fine permission; coarse alone may not use it.
            if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 10, locationListener);
            // The network provider is requested whenever the outer test passes, since the coarse
            // grant is enough for it.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 10, locationListener);
        }
    }

    /**
     * Rebuilds every view from doccontent: the GPS panel, coordinates, distance, spinner
     * selections, visible rows, pay status and button states. It is safe to call repeatedly
     * because it only reads doccontent.
     */
    private void updatePayInfo(){
        LinearLayout llResDeliv = (LinearLayout)findViewById(R.id.llResDeliv);
        LinearLayout llNoGPS = (LinearLayout)findViewById(R.id.llNoGPS);
        if (checkGPSEnabled()){
            llNoGPS.setVisibility(View.GONE);
            llResDeliv.setVisibility(View.VISIBLE);
        } else{
            llNoGPS.setVisibility(View.VISIBLE);
            llResDeliv.setVisibility(View.GONE);
        }
        // A 0,0 position is treated as no position and shown blank.
        if (doccontent.latitude!=0 && doccontent.longitude!=0) {
            tvYouPosition.setText(doccontent.latitude+","+doccontent.longitude);
        } else {
            tvYouPosition.setText("");
        }

        // remoteness stays null until the first fix. A client base of 0,0 means no stored
        // position, so the distance would be meaningless.
        if (doccontent.remoteness ==null){
            tvRemo.setText("???");
        } else if (doccontent.baselatitude==0 && doccontent.baselongitude==0) {
            tvRemo.setText("???");
        } else {
            // Converts km to whole metres by truncation, for example 0.2345 km shows as 234 m.
            int m = (int) (doccontent.remoteness * 1000);
            tvRemo.setText(String.valueOf(m) + "м.");
        }

        tvPosition.setText(doccontent.baselatitude+","+doccontent.baselongitude);
        View row1 = findViewById(R.id.backRow1);
        View row2 = findViewById(R.id.backRow2);
        View row3 = findViewById(R.id.backRow3);
        // Each listener has already stored its position in these fields, so these calls re-select
        // the current items rather than starting a new change.
        spDelivStatus.setSelection(doccontent.ifDeliv);
        spBackStatus.setSelection(doccontent.ifBack);
        spBackPartStatus.setSelection(doccontent.ifBackPart);
        spPayForm.setSelection(doccontent.ifPay);
        // ifDeliv 0 hides all three rows, 1 shows row 3, 2 shows row 1 and 3 shows rows 2 and 3.
        // Any other value leaves the visibility as it was.
        switch(doccontent.ifDeliv){
            case 0:
                row1.setVisibility(View.GONE);
                row2.setVisibility(View.GONE);
                row3.setVisibility(View.GONE);
                break;
            case 1:
                row1.setVisibility(View.GONE);
                row2.setVisibility(View.GONE);
                row3.setVisibility(View.VISIBLE);
                break;
            case 2:
                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.GONE);
                row3.setVisibility(View.GONE);
                break;
            case 3:
                row1.setVisibility(View.GONE);
                row2.setVisibility(View.VISIBLE);
                row3.setVisibility(View.VISIBLE);
                break;
        }
        tvDebtDoc.setText(String.valueOf(doccontent.debtdoc));
        tvQuickPay.setText(String.valueOf(doccontent.quickpaydoc));
        // For example debt 100 with quick pay 100 reads as paid through the quick channel, and
        // debt 100 with quick pay 40 reads as partly paid. Debt 100 with quick pay 0 matches no
        // branch and leaves the text unchanged.
        if (doccontent.debtdoc <= 0) {
            tvPayStatus.setText("Оплачен");
        } else if (doccontent.debtdoc - doccontent.quickpaydoc <= 0) {
            tvPayStatus.setText("Оплачен через Kaspi");
        } else if (doccontent.quickpaydoc > 0 && (doccontent.debtdoc - doccontent.quickpaydoc > 0)) {
            tvPayStatus.setText("Частично оплачен через Kaspi");
        }

        // Takes the last two digits of the target code: 1002 gives 2, and 2059..2079 give 59..79
        // (for example 2061 gives 61). The check button is offered only for those codes, and only
        // for the "mixed" form or for "kaspi" while debt still exceeds quick pay. INVISIBLE keeps
        // its layout space.
        if ((doccontent.targstatus%100)==2 || ((doccontent.targstatus%100)>=59 && (doccontent.targstatus%100)<80)) {
            if ((doccontent.payform.equals("kaspi") && doccontent.debtdoc>doccontent.quickpaydoc) || doccontent.payform.equals("mixed")){
                btCheckPay.setVisibility(View.VISIBLE);
            } else {
                btCheckPay.setVisibility(View.INVISIBLE);
            }
        } else {
            btCheckPay.setVisibility(View.INVISIBLE);
        }

        // Only a pending change (targstatus non-zero and different from the stored status) can be
        // saved. For 1002: "cash" with quick pay 0, "kaspi" covering the whole debt, or "mixed"
        // with quick pay between 0 and the debt. For example "mixed" with quick pay 30 against
        // debt 100 enables saving, while quick pay 0 does not. Full returns in 2030..2049 need no
        // pay check.
        if (doccontent.status!=doccontent.targstatus && doccontent.targstatus!=0) {
            if (doccontent.targstatus==1002 &&
                    ((doccontent.payform.equals("cash") && doccontent.quickpaydoc==0) ||
                     (doccontent.payform.equals("kaspi") && doccontent.debtdoc<=doccontent.quickpaydoc) ||
                     (doccontent.payform.equals("mixed") && doccontent.quickpaydoc>0 && doccontent.quickpaydoc<doccontent.debtdoc) ||
                     (doccontent.payform.equals("cons") && doccontent.quickpaydoc==0))) {
                btSave.setEnabled(true);
            } else if ((doccontent.targstatus>=2060 && doccontent.targstatus<2080) &&
                   (doccontent.payform.equals("cash") ||
                    (doccontent.payform.equals("kaspi") && doccontent.quickpaydoc>0) ||
                    (doccontent.payform.equals("mixed") && doccontent.quickpaydoc>0 && doccontent.quickpaydoc<doccontent.debtdoc) ||
                    (doccontent.payform.equals("cons") && doccontent.quickpaydoc==0))) {
                btSave.setEnabled(true);
            } else if (doccontent.targstatus>=2030 && doccontent.targstatus<2050) {
                btSave.setEnabled(true);
            } else {
                btSave.setEnabled(false);
            }
        } else {
            // With nothing pending, statuses 1003 and 1103 hide both buttons, 1001 keeps Save
            // visible, and every other status offers the return-to-1001 button instead.
            if ((doccontent.status==1003) || (doccontent.status==1103)) {
                btToDelivery.setVisibility(View.GONE);
                btSave.setVisibility(View.GONE);
            } else if (doccontent.status==1001) {
                btSave.setVisibility(View.VISIBLE);
                btToDelivery.setVisibility(View.GONE);
            } else {
                btSave.setVisibility(View.GONE);
                btToDelivery.setVisibility(View.VISIBLE);
            }
            btSave.setEnabled(false);
        }
    }

    /**
     * The request runs on a new thread because Android forbids network I/O on the main thread.
     * Message 0 is posted only when the reply parsed, and each click starts its own thread.
     */
    public void checkPay() {
        Thread workThread = new Thread(new Runnable() {

            //Обязательно переопределить метод run()
            @Override
            public void run() {
                if(checkFromHS(doccontent.iddoc)) {
                    //Создаем сообщение.
                    Message msg = handler.obtainMessage(0, "");
                    //отправляем
                    handler.sendMessage(msg);
                }
            }
        });

        //Запускаем поток
        workThread.start();
    }

    /**
     * Posts {"id", "payment", "mode"} to the server address in wsAddress[3], using wsAddress[4]
     * and wsAddress[5] as Basic credentials. It returns parseLineWS's result, or false if the
     * connection, the write or the read throws.
     */
    private boolean checkFromHS(String docid){
        String[] wsAddress =  new NetInfo().getWSAddress(cont);
        String checkcmd ="";
        // The "/ws/" segment of the address becomes "/hs/", then "/getdata" is appended. Example:
        // ".../ws/mt" becomes ".../hs/mt/getdata".
        String urlString = wsAddress[3].replace("/ws/","/hs/")+"/getdata";
        JSONObject js = new JSONObject();
        try {
            js.put("id",devID);
            js.put("payment",docid);
            js.put("mode", fmode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        checkcmd = js.toString();
        HttpURLConnection urlConnection = null;
        boolean isOk = false;
        try {
            URL url = new URL(urlString);
            String authStr = wsAddress[4]+":"+wsAddress[5];
            // NO_WRAP keeps line breaks out of the header value. For example "u:p" encodes to
            // "dTpw", giving "Basic dTpw".
            String authStringEnc = "Basic "+ Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            urlConnection.setRequestProperty("Accept-Charset","UTF-8");
            urlConnection.setRequestProperty("Authorization", authStringEnc);
            OutputStream outStream = urlConnection.getOutputStream();
            outStream.write(checkcmd.getBytes("UTF-8"));
            InputStream is = urlConnection.getInputStream();
            // "\\A" matches only at the start of input, so next() returns the whole body; an empty
            // body yields "".
            Scanner s = new Scanner(is).useDelimiter("\\A");
            checkcmd =  s.hasNext() ? s.next() : "";
            isOk = parseLineWS(checkcmd);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return isOk;
    }

    /**
     * Expects {"payments":[{"docid", "sum", "sumquickpay"}, ...]} and copies sum into debtdoc and
     * sumquickpay into quickpaydoc for each listed document. A missing or null "payments" still
     * returns true with no writes. Any exception returns false, but rows written before it keep
     * their new values.
     */
    private boolean parseLineWS(String line){
        boolean isParsed = false;
        JSONArray jSA;
        JSONObject jO;
        try {
            jO = new JSONObject(line);
            if (!jO.isNull("payments")) {
                jSA = jO.getJSONArray("payments");
                for (int i=0; i<jSA.length(); i++) {
                    JSONObject jOInt = jSA.getJSONObject(i);
                    String select_query = "SELECT iddoc FROM saledocs WHERE iddoc = ?";
                    // Only documents already present in saledocs are updated; other entries in the
                    // reply are skipped.
                    Cursor checkSaveDocs = getContentResolver().query(URIrawquery, null, select_query, new String[] {jOInt.getString("docid")}, null);
                    if (checkSaveDocs.moveToFirst()){
                        ContentValues cv = new ContentValues();
                        cv.put("debtdoc", jOInt.getDouble("sum"));
                        cv.put("quickpaydoc", jOInt.getDouble("sumquickpay"));
                        Uri saveurl = Uri.parse("content://com.provider.mobitrade/saledocs");
                        getContentResolver().update(saveurl, cv, "iddoc = ?", new String[]{jOInt.getString("docid")});
                    }
                    checkSaveDocs.close();
                }
            }
            isParsed = true;
        } catch (JSONException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return  isParsed;
        }
    }

    /**
     * One sale document row plus the spinner indices (ifDeliv, ifBack, ifBackPart, ifPay) chosen
     * on this screen. Coordinates are boxed so remoteness can stay null until a fix exists; the
     * client's position is 0,0 (unknown) until a document gives one.
     */
    class SDStatusContent{
        String iddoc;
        int clientid;
        String clientName, address, datedoc, numdoc, payform;
        String formpay;
        boolean partbackenable;
        /**
         * Spinner positions for delivery, full-return reason, partial-return reason and pay form;
         * updatePayInfo applies them to the spinners.
         */
        int ifDeliv, ifBack, ifBackPart, ifPay;
        /**
         * debtdoc and quickpaydoc are loaded from saledocs and later refreshed from the server
         * through the handler.
         */
        double summadoc, debtdoc, quickpaydoc;
        Double baselatitude = 0.0, baselongitude = 0.0, remoteness, latitude, longitude;
        /**
         * status is the stored state and targstatus the state chosen on this screen. A targstatus
         * of 0 means no change is pending.
         */
        int status, targstatus, backtype, targbacktype;
        /**
         * Read from saledocs and retails. When non-zero, each adds its own fifth pay-form entry.
         */
        int cons, noncash;

        public int getNoncash() {
            return noncash;
        }

        public void setNoncash(int noncash) {
            this.noncash = noncash;
        }

        public Double getBaselatitude() {
            return baselatitude;
        }

        public void setBaselatitude(Double baselatitude) {
            this.baselatitude = baselatitude;
        }

        public Double getBaselongitude() {
            return baselongitude;
        }

        public void setBaselongitude(Double baselongitude) {
            this.baselongitude = baselongitude;
        }

        public Double getRemoteness() {
            return remoteness;
        }

        public void setRemoteness(Double remoteness) {
            this.remoteness = remoteness;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public int getIfDeliv() {
            return ifDeliv;
        }

        public void setIfDeliv(int ifDeliv) {
            this.ifDeliv = ifDeliv;
        }

        public int getIfBack() {
            return ifBack;
        }

        public void setIfBack(int ifBack) {
            this.ifBack = ifBack;
        }

        public int getIfBackPart() {
            return ifBackPart;
        }

        public void setIfBackPart(int ifBackPart) {
            this.ifBackPart = ifBackPart;
        }

        public int getIfPay() {
            return ifPay;
        }

        public void setIfPay(int ifPay) {
            this.ifPay = ifPay;
        }

        public boolean isPartbackenable() {
            return partbackenable;
        }

        public void setPartbackenable(boolean partbackenable) {
            this.partbackenable = partbackenable;
        }

        public int getCons() {
            return cons;
        }

        public void setCons(int cons) {
            this.cons = cons;
        }

        public int getBacktype() {
            return backtype;
        }

        public void setBacktype(int backtype) {
            this.backtype = backtype;
        }

        public int getTargbacktype() {
            return targbacktype;
        }

        public void setTargbacktype(int targbacktype) {
            this.targbacktype = targbacktype;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getTargstatus() {
            return targstatus;
        }

        public void setTargstatus(int targstatus) {
            this.targstatus = targstatus;
        }

        public String getNumdoc() {
            return numdoc;
        }

        public void setNumdoc(String numdoc) {
            this.numdoc = numdoc;
        }

        public String getDatedoc() {
            return datedoc;
        }

        public void setDatedoc(String datedoc) {
            this.datedoc = datedoc;
        }

        public String getFormpay() {
            return formpay;
        }

        public void setFormpay(String formpay) {
            this.formpay = formpay;
        }

        public String getIddoc() {
            return iddoc;
        }

        public void setIddoc(String iddoc) {
            this.iddoc = iddoc;
        }

        public int getClientid() {
            return clientid;
        }

        public void setClientid(int clientid) {
            this.clientid = clientid;
        }

        public String getClientName() {
            return clientName;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public double getSummadoc() {
            return summadoc;
        }

        public void setSummadoc(double summadoc) {
            this.summadoc = summadoc;
        }

        public double getDebtdoc() {
            return debtdoc;
        }

        public void setDebtdoc(double debtdoc) {
            this.debtdoc = debtdoc;
        }

        public double getQuickpaydoc() {
            return quickpaydoc;
        }

        public void setQuickpaydoc(double quickpaydoc) {
            this.quickpaydoc = quickpaydoc;
        }

        public String getPayform() {
            return payform;
        }

        public void setPayform(String payform) {
            this.payform = payform;
        }

        /**
         * An empty iddoc skips the query, and so does a missing row; the fields then keep their
         * defaults (payform null, status 0). The outer join keeps the document when its client is
         * missing from retails, with null client columns.
         */
        public void getDataFromDB(Context cont){
            if(!iddoc.equals("")) {
                String sql ="Select SD. *, rtl.name AS clientname, rtl.addres AS addres, rtl.position AS position, rtl.noncash AS noncash From saledocs AS SD left outer join retails as rtl ON SD.retail = rtl.sid Where iddoc = ?";
                Cursor curDocs = cont.getContentResolver().query(URIrawquery, null, sql, new String[]{iddoc}, null);
                if(curDocs.moveToFirst()){
                    setClientName(curDocs.getString(curDocs.getColumnIndex("clientname")));
                    setAddress(curDocs.getString(curDocs.getColumnIndex("addres")));
                    setNumdoc(curDocs.getString(curDocs.getColumnIndex("nomberdoc")));
                    // datedoc is stored as an int and turned into display text by DateBuilder.
                    setDatedoc(new DateBuilder().getReadable(curDocs.getInt(curDocs.getColumnIndex("datedoc"))));
                    setCons(curDocs.getInt(curDocs.getColumnIndex("cons")));
                    // formpay is display text derived only from cons; it is separate from the
                    // payform value that the spinner edits.
                    if (curDocs.getInt(curDocs.getColumnIndex("cons"))==1) {
                        setFormpay("Консигнация");
                    } else {
                        setFormpay("Наличные");
                    }
                    setPartbackenable(curDocs.getInt(curDocs.getColumnIndex("partbackenable"))==1);
                    setNoncash(curDocs.getInt(curDocs.getColumnIndex("noncash")));
                    setSummadoc(curDocs.getDouble(curDocs.getColumnIndex("summadoc")));
                    setDebtdoc(curDocs.getDouble(curDocs.getColumnIndex("debtdoc")));
                    setQuickpaydoc(curDocs.getDouble(curDocs.getColumnIndex("quickpaydoc")));
                    setPayform(curDocs.getString(curDocs.getColumnIndex("payform")));
                    // Same order as the PayForm list, so the stored form re-selects its entry:
                    // "cash" 1, "kaspi" 2, "mixed" 3, "cons" 4, and anything else 0.
                    if (payform.equals("cash")){
                        setIfPay(1);
                    } else if (payform.equals("kaspi")){
                        setIfPay(2);
                    } else if (payform.equals("mixed")) {
                        setIfPay(3);
                    } else if (payform.equals("cons")) {
                        setIfPay(4);
                    } else {
                        setIfPay(0);
                    }
                    setStatus(curDocs.getInt(curDocs.getColumnIndex("status")));
                    setTargstatus(curDocs.getInt(curDocs.getColumnIndex("targstatus")));
                    setBacktype(curDocs.getInt(curDocs.getColumnIndex("backtype")));
                    setTargbacktype(curDocs.getInt(curDocs.getColumnIndex("targbacktype")));
                    // Expected as "latitude,longitude". An empty string, or numbers that fail to
                    // parse, give 0,0, which the screen shows as unknown; so does a client missing
                    // from retails (the outer join gives a null position).
                    String gpsString = curDocs.getString(curDocs.getColumnIndex("position"));
                    if (gpsString == null || gpsString.isEmpty()) {
                        setBaselatitude(0.0);
                        setBaselongitude(0.0);
                    } else {
                        // For example "1.5,2.5" gives base 1.5, 2.5. A string that does not split
                        // into exactly two parts, such as "1.5", sets nothing and leaves the 0.0
                        // defaults.
                        String[] gpsA = gpsString.split(",");
                        if (gpsA.length == 2) {
                            try {
                                setBaselatitude(Double.parseDouble(gpsA[0]));
                                setBaselongitude(Double.parseDouble(gpsA[1]));
                            } catch (Exception e){
                                setBaselatitude(0.0);
                                setBaselongitude(0.0);
                            }
                        }
                    }
                }
                // Closed whether or not a row was found; the Activity's own queries close their
                // cursors the same way.
                curDocs.close();
            }
        }
    }
}
