/*
 * Edits one sales order. It builds or loads the order header (sodZakaza) and keeps the order lines
 * in tekZakaz. It also renders a collapsible catalog of groups and goods in aList through
 * TekZakazCatalogAdapter. Tapping a good opens InputActivity, and the returned quantity updates
 * tekZakaz, the catalog row and the totals, while saveVizit writes each change to the mobitrade
 * content provider as a background task. Header buttons change the client, price or promotion,
 * payment mode, delivery date and discount flag, and each change is followed by a saveVizit code
 * and updateForms. updateForms must run before catalog rows are built, because it sets rOnly and
 * every row copies that value. While location is in use, a listener stores fixes in MainActivity
 * statics and in the order's geogps field.
 */
package kz.ralrirel.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps all order state in fields that the click handlers, dialog listeners, location listener and
 * saveVizit tasks share. The layout's ViewFlipper holds a header page and a goods page, switched
 * by buttons or by a horizontal fling.
 */
public class ZakazActivity extends Activity {

    /**
     * Set to this activity in onCreate. The inner listeners use it as the Context for dialogs,
     * toasts, permission checks and helper classes.
     */
    public Context cont;
    public ListView clList;
    /**
     * Rows currently shown in the catalog list. fillCatalog, getPrices and getPricesForFind clear
     * it or append to it. onActivityResult replaces one row in place by its position, so positions
     * must match what the adapter displays.
     */
    public ArrayList<TekZakazData> aList;
    public TekZakazCatalogAdapter catAdapter;
    /**
     * Set to true just before a child activity is started for a result, so the next onStop only
     * resets it to false.
     */
    public boolean notSave = false;
    /**
     * Territory code read from preferences. It selects the warehouse, the price lists and the
     * promotions, and it is stored as the territory of each saved line.
     */
    public String terCode = "";
    /**
     * Last group code or search text passed to getPrices or getPricesForFind.
     */
    public String tecCode = "";
    public String devID;
    /**
     * Document id taken from the launching intent; it is 0 for a new order. saveVizit always
     * addresses documents/nomZakaza, while line and reserve writes use sodZakaza.idzakaza.
     */
    public int nomZakaza;
    /**
     * Lines of the order, each identified by good code plus series. onActivityResult keeps at most
     * one entry per such pair. This list is the source for totals and reserves, and for the
     * ordered goods that fillCatalog lists under groups other than the target group.
     */
    public ArrayList<TekZakazTemp> tekZakaz;
    /**
     * When true, catalog taps are ignored and header controls are disabled, and the draft button
     * closes the screen without saving. Each catalog row copies this value at the moment it is
     * built.
     */
    public boolean rOnly = false;
    public ZakazData sodZakaza;
    /**
     * Price lists for the current client, each a two-element array. Index 0 is the code stored in
     * pricecode and index 1 is the name shown in dialog 0 and stored in pricename. Stays null
     * until a saved order is loaded or a client is chosen.
     */
    public ArrayList<String[]> prices;
    /**
     * Group codes whose rows fillCatalog shows even when their gruppaotkryta flag is not 1.
     * addOpenGroup only appends to it; a group tap clears it before rebuilding.
     */
    public ArrayList<String> openGroup;
    /**
     * Parallel lists filled by dialog 1, where the name and code at the same index describe one
     * promotion; myClickListenerS reads both by the tapped index.
     */
    public ArrayList<String> nameOfAK;
    public ArrayList<String> codeOfAK;
    /**
     * Good code found by a single-hit search. getPrices marks that row and records its index in
     * selectedPosition, and the search then clears this field.
     */
    public String selectedItem = "";
    /**
     * Running index of the rows added during one fillCatalog pass. It starts at -1, so the first
     * row added gets index 0.
     */
    public int sPosition = -1;
    /**
     * Catalog index of the row matching selectedItem, or -1 when the last fillCatalog pass found
     * no such row.
     */
    public int selectedPosition = -1;
    public TextView twFind;
    /**
     * Digits typed on the on-screen search pad; a search query runs once it holds at least three
     * non-blank characters.
     */
    public String findGood = "";
    private Button butSayKBD;
    private View catTovTotal;
    private View findPadRow1;
    private View findPadRow2;
    Animation animFlipInForward;
    Animation animFlipOutForward;
    Animation animFlipInBackward;
    Animation animFlipOutBackward;
    ViewFlipper flipper;
    private LocationManager locationManager;
    /**
     * Number of location fixes handled since updateGeo last started updates; showLocation stops
     * the updates on the second fix.
     */
    public int gpsCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zakaz);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        cont = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Location is used only when posEnable is 0 or 2. In other modes locationManager stays
        // null, and updateGeo and onPause check the same condition before touching it.
        if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2)
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        terCode = new MyPreferences().getString(this, "territory");
        devID = new MyPreferences().getString(this, "id");
        nameOfAK = new ArrayList<String>();
        codeOfAK = new ArrayList<String>();
        Intent srcIntent = getIntent();
        // A non-zero idzakaza opens that document. With idzakaza 0, a non-zero idosnzakaza creates
        // a promotional order based on that document; otherwise a non-zero datafrom copies header
        // data from that document into a new one.
        nomZakaza = srcIntent.getIntExtra("idzakaza", 0);
        int srcPO = srcIntent.getIntExtra("idosnzakaza", 0);
        int srcDF = srcIntent.getIntExtra("datafrom", 0);
        rOnly = srcIntent.getBooleanExtra("viewonly", false);
        findPadRow1 = findViewById(R.id.kll1);
        findPadRow2 = findViewById(R.id.kll2);
        catTovTotal = findViewById(R.id.catTovTotal);
        twFind = (TextView) findViewById(R.id.twFind);
        twFind.setText("");
        findPadRow1.setVisibility(View.GONE);
        findPadRow2.setVisibility(View.GONE);
        twFind.setVisibility(View.GONE);
        butSayKBD = (Button) findViewById(R.id.butSayKBD);
        // The search button is hidden only when neither article nor barcode display is on;
        // butFG_Click still searches both fields in that case.
        if (MainActivity.showArt == false && MainActivity.showBar == false) {
            butSayKBD.setVisibility(View.GONE);
        }
        aList = new ArrayList<TekZakazData>();
        clList = (ListView) findViewById(R.id.lvCatTov);
        tekZakaz = new ArrayList<TekZakazTemp>();
        openGroup = new ArrayList<String>();
        // The adapter wraps aList itself, so after any rebuild of aList only notifyDataSetChanged
        // is needed.
        catAdapter = new TekZakazCatalogAdapter(this, aList);
        clList.setAdapter(catAdapter);
        flipper = (ViewFlipper) findViewById(R.id.zakazListFlipper);
        animFlipInForward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipin);
        animFlipOutForward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipout_reverse);
        // An idzakaza of 0 means a new order: a random docid and the current dates are generated,
        // and the header is built in memory only.
        if (nomZakaza == 0) {
            String docid = UUID.randomUUID().toString();
            long datezakaza = new DateBuilder().getDate(this);
            long now = new DateBuilder().getNow();
            if (srcPO == 0) {
                if (srcDF == 0) {
                    String newClientName = getString(R.string.zakazactivity_selectretail);
                    String newPriceName = getString(R.string.zakazactivity_selectprice);
                    // Blank order: the client and price names come from resources, and the client
                    // and price fields both get the same code. onClick refuses quantity entry
                    // while either field still holds that code.
                    sodZakaza = new ZakazData(0, 0, 1, "00000000", newClientName, "00000000", newPriceName,
                            terCode, docid, datezakaza, null, null, null, null, null,
                            null, now, now, getSkladCodeByTerritory(terCode), 0.0, 0.0, false, 0, 0,
                            0, 0, 0, 0, 0, 1, "");
                    sodZakaza.territory = new dataTerritoryes(cont, terCode);
                    sodZakaza.store = sodZakaza.territory.store;
                } else {
                    // The header of document srcDF supplies the client, price, totals, payment and
                    // discount settings. tekZakaz stays empty, so the catalog is built with no
                    // lines.
                    ZakazData srcZakaza = getZakazHead(srcDF);
                    String retail = srcZakaza.retailcode;
                    String retailname = srcZakaza.retailname;
                    String priceid = srcZakaza.pricecode;
                    String pricename = srcZakaza.pricename;
                    sodZakaza = new ZakazData(0, 0, 1, retail, retailname, priceid, pricename,
                            terCode, docid, datezakaza, null, null, null, null, null,
                            null, now, now, getSkladCodeByTerritory(terCode), srcZakaza.summazakaza, srcZakaza.kolzakaza, srcZakaza.dostupnostConsignacii, srcZakaza.cons, srcZakaza.schetfactura,
                            0, 0, srcPO, 0, 0, srcZakaza.allowdiscount, "");
                    sodZakaza.territory = new dataTerritoryes(cont, terCode);
                    sodZakaza.store = sodZakaza.territory.store;
                    Uri docUri = Uri.parse("content://com.provider.mobitrade/doccontents/" + Integer.toString(srcZakaza.idzakaza));
                    fillCatalog("");
                    updateSumZakaza();
                    updateForms();
                }
            } else {
                // Promotional order based on document srcPO. It takes that document's client and
                // delivery date, stores its number as osnzakaz, uses a fixed price code and starts
                // with zero totals.
                ZakazData srcZakaza = getZakazHead(srcPO);
                String retail = srcZakaza.retailcode;
                String retailname = srcZakaza.retailname;
                String pricename = getString(R.string.zakazactivity_promo);
                long datazakaza = srcZakaza.datazakaza;
                String osnzakaz = srcZakaza.nomerzakaza;
                sodZakaza = new ZakazData(0, 0, 1, retail, retailname, "000000100", pricename, terCode,
                        docid, datazakaza, null, null, null, null, null,
                        osnzakaz, now, now, getSkladCodeByTerritory(terCode), 0.0, 0.0, srcZakaza.dostupnostConsignacii, srcZakaza.cons, 0,
                        0, 0, srcPO, 0, 0, srcZakaza.allowdiscount, "");
                sodZakaza.territory = new dataTerritoryes(cont, terCode);
                sodZakaza.store = sodZakaza.territory.store;
            }
        } else {
            // Existing order: the header is read back, then its warehouse is replaced by the one
            // assigned to the current territory, not the stored one.
            sodZakaza = getZakazHead(nomZakaza);
            sodZakaza.skladcode = getSkladCodeByTerritory(terCode);
            // updateForms runs before loadOldZakaz because it sets rOnly, and every catalog row
            // that fillCatalog and getPrices build copies rOnly when the row is created.
            updateForms();
            // prices is set here so that dialog 0 has a list to show; loadOldZakaz then fills the
            // lines and rebuilds the catalog.
            prices = new Pricing().getActualPrices(cont, sodZakaza.retailcode, terCode);
            loadOldZakaz();
        }
        // Runs in every branch, so the header widgets and read-only state match sodZakaza before
        // any user input.
        updateForms();
        Uri groupsUri = Uri.parse("content://com.provider.mobitrade/nomgroup");
        Cursor c = getContentResolver().query(groupsUri, null, null, null, null);

        if (c.moveToFirst()) {
            int colCnt = c.getColumnCount();
            String colName = "";

            do {
                String finalString = "";
                for (int i = 0; i < colCnt; i++) {
                    colName = c.getColumnName(i);
                    finalString += colName + "=" + c.getString(i) + " ";
                }
            } while (c.moveToNext());
        }
        c.close();
        // A tap on a plain good (goodstype 0) opens quantity entry, unless the good uses series
        // and the row has no series code, as series header rows do. A tap on a group row
        // (goodstype 1) collapses everything else and opens the tapped branch.
        clList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        TekZakazData ce = aList.get(position);
                        if (rOnly != true) {
                            if (ce.goodstype == 0 && (ce.useseries == 0 || (ce.useseries == 1 && !ce.series.isEmpty()))) {
                                onClick(position, ce.goodscode, ce.goodsname, ce.goodscena, ce.goodsostatok, ce.goodsreserv, ce.goodssumma, ce.goodszakaz, ce.series, ce.seriesname, ce.useseries);
                            } else if (ce.goodstype == 1) {
                                // The open groups are rebuilt from scratch: the tapped group with
                                // its ancestors, its direct child groups with their ancestors, and
                                // the parent group of every order line. This keeps groups that
                                // hold order lines visible.
                                openGroup.clear();
                                addOpenGroup(ce.goodscode);
                                Uri groupsUri = Uri.parse("content://com.provider.mobitrade/nomgroup");
                                Cursor c = getContentResolver().query(groupsUri, null, "parent = ?", new String[]{ce.goodscode}, null);
                                if (c.moveToFirst()) {
                                    do {
                                        int colID = c.getColumnIndex("sid");
                                        String ID = c.getString(colID);
                                        addOpenGroup(ID);
                                    } while (c.moveToNext());
                                }
                                c.close();
                                for (int i = 0; i < tekZakaz.size(); i++) {
                                    addOpenGroup(tekZakaz.get(i).goodsparentcode);
                                }
                                fillCatalog(ce.goodscode);
                                catAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
        // When the comment is one of these two markers, it is cleared on screen and in memory, and
        // a location request starts. The empty text reaches the database with the next save that
        // writes the comment.
        if (sodZakaza.comment != null)
            if (sodZakaza.comment.equals("New*") || sodZakaza.comment.equals("Copy*")) {
                sodZakaza.comment = "";
                EditText etl = (EditText) findViewById(R.id.etComment);
                etl.setText(sodZakaza.comment);
                updateGeo();
            }
    }

    /**
     * Shows the digit pad and the search text in place of the totals row and of this button;
     * butFGo reverses the change.
     */
    public void SayKBD_Click(View v) {
        findPadRow1.setVisibility((View.VISIBLE));
        findPadRow2.setVisibility((View.VISIBLE));
        twFind.setVisibility(View.VISIBLE);
        butSayKBD.setVisibility((View.GONE));
        catTovTotal.setVisibility(View.GONE);

    }

    /**
     * A digit button appends its digit, butFGo hides the pad and clears the text, and butFGx
     * clears the text and resets the catalog to the root. After any of these the text is shown
     * and, once it has three or more characters, searched.
     */
    public void butFG_Click(View v) {
        switch (v.getId()) {
            case R.id.butFG0:
                findGood += "0";
                break;
            case R.id.butFG1:
                findGood += "1";
                break;
            case R.id.butFG2:
                findGood += "2";
                break;
            case R.id.butFG3:
                findGood += "3";
                break;
            case R.id.butFG4:
                findGood += "4";
                break;
            case R.id.butFG5:
                findGood += "5";
                break;
            case R.id.butFG6:
                findGood += "6";
                break;
            case R.id.butFG7:
                findGood += "7";
                break;
            case R.id.butFG8:
                findGood += "8";
                break;
            case R.id.butFG9:
                findGood += "9";
                break;
            case R.id.butFGo:
                findPadRow1.setVisibility((View.GONE));
                findPadRow2.setVisibility((View.GONE));
                twFind.setVisibility(View.GONE);
                butSayKBD.setVisibility((View.VISIBLE));
                catTovTotal.setVisibility(View.VISIBLE);
                findGood = "";
                break;
            case R.id.butFGx:
                findGood = "";
                fillCatalog("");
                catAdapter.notifyDataSetChanged();
                break;
        }
        twFind.setText(findGood);
        // Example: after pressing 1, 2 and 3, the query matches any good whose article or barcode
        // contains "123"; with only two characters no query runs.
        if (findGood.trim().length() >= 3) {
            String sel = "SELECT sid,artikul,name,parent FROM nomenclature WHERE ";
            String[] edg = new String[]{};
            // The searched fields follow the display settings: article only, barcode only, or
            // both. With neither setting on, both fields are still searched.
            if (MainActivity.showArt == false && MainActivity.showBar == false) {
                sel += "(artikul LIKE ? or barcode LIKE ?)";
                edg = new String[]{"%" + findGood + "%", "%" + findGood + "%"};
            } else {
                if (MainActivity.showArt == true && MainActivity.showBar == false) {
                    sel += "(artikul LIKE ?)";
                    edg = new String[]{"%" + findGood + "%"};
                } else if (MainActivity.showArt == false && MainActivity.showBar == true) {
                    sel += "(barcode LIKE ?)";
                    edg = new String[]{"%" + findGood + "%"};
                } else if (MainActivity.showArt == true && MainActivity.showBar == true) {
                    sel += "(artikul LIKE ? or barcode LIKE ?)";
                    edg = new String[]{"%" + findGood + "%", "%" + findGood + "%"};
                }
            }
            // The raw-query URI is given a full SELECT as its selection text, with the LIKE
            // patterns bound as arguments.
            Cursor catCh = getContentResolver().query(MainActivity.URIrawquery, null, sel, edg, null);
            String seleGoodName = "";
            // A single match opens its parent group with the good highlighted and scrolled into
            // view, then clears the search. Two to ten matches list each article and name under
            // the count, and more than ten show only the count.
            if (catCh.getCount() > 0) {
                twFind.setText(findGood + cont.getString(R.string.naydeno) + catCh.getCount());
                seleGoodName = findGood + cont.getString(R.string.naydeno) + catCh.getCount();
                if (catCh.getCount() == 1) {
                    if (catCh.moveToFirst()) {
                        int colParent = catCh.getColumnIndex("parent");
                        int colSid = catCh.getColumnIndex("sid");
                        selectedItem = catCh.getString(colSid);
                        // fillCatalog opens the parent group and its ancestors, and getPrices sets
                        // selectedPosition while selectedItem still holds the found code.
                        fillCatalog(catCh.getString(colParent));
                        catAdapter.notifyDataSetChanged();
                        if (selectedPosition >= 0) {
                            clList.smoothScrollToPosition(selectedPosition);
                        }
                        // The search text and selection are cleared only after the catalog is
                        // built, because getPrices needs selectedItem during the build.
                        findGood = "";
                        selectedItem = "";
                        twFind.setText("");
                    }
                } else if (catCh.getCount() < 11) {
                    if (catCh.moveToFirst()) {
                        int colArtikul = catCh.getColumnIndex("artikul");
                        int colName = catCh.getColumnIndex("name");
                        do {
                            seleGoodName += "\n" + catCh.getString(colArtikul) + ":" + catCh.getString(colName);
                        } while (catCh.moveToNext());
                        twFind.setText(seleGoodName);
                    }
                }
            }
            catCh.close();
        }
    }
    /**
     * Code 10 runs through doInBackground on this thread, so targstatus 999 is written before the
     * exchange task is queued and started.
     */
    public void butZagruzitSoderzhaniye_Click(View v) {
        new saveVizit().doInBackground("10");
        new RunExchange().addQuenie(cont);
        new RunExchange().startNextTask(cont);
    }

    public void changeCode_click(View v) {

    }

    /**
     * Cycles the order text size through 0, 1, 2 and back to 0; the adapter reads the static value
     * when it redraws.
     */
    public void changeSize_click(View v) {
        MainActivity.textSizeInOrder++;
        if (MainActivity.textSizeInOrder > 2) MainActivity.textSizeInOrder = 0;
        catAdapter.notifyDataSetChanged();
    }

    /**
     * Copies sodZakaza into the header widgets and derives rOnly from status and targstatus. It is
     * called after every header change, and it must run before rows are built because each row
     * copies rOnly.
     */
    private void updateForms() {
        TextView tVL = (TextView) findViewById(R.id.tvLabel002);
        // A promocode of exactly 36 characters, the length of a UUID string, labels the price
        // field as a promotion; null or any other length keeps the price type label.
        if (sodZakaza.promocode == null)
            tVL.setText("Тип цены");
        else if (sodZakaza.promocode.length() == 36)
            tVL.setText("Промоакция");
        else
            tVL.setText("Тип цены");
        // Only statuses 4, 5 and 6 make the order editable. Status 0 makes it read-only when
        // targstatus is 1 or 3 and otherwise leaves rOnly unchanged, so status 0 never clears a
        // read-only flag set earlier.
        switch (sodZakaza.status) {
            case 0:
                if (sodZakaza.targstatus == 1 || sodZakaza.targstatus == 3)
                    rOnly = true;
                break;
            case 1:
                rOnly = true;
                break;
            case 2:
                rOnly = true;
                break;
            case 3:
                rOnly = true;
                break;
            case 4:
                rOnly = false;
                break;
            case 5:
                rOnly = false;
                break;
            case 6:
                rOnly = false;
                break;
            case 8:
                rOnly = true;
                break;
            case 9:
                rOnly = true;
                break;
            case 10:
                rOnly = true;
                break;
            default:
                rOnly = true;
                break;
        }
        Button butClient = (Button) findViewById(R.id.butZakazKlient);
        butClient.setText(sodZakaza.retailname);
        Button butDate = (Button) findViewById(R.id.butZakazDataDostavki);
        butDate.setText(getString(R.string.dostavka) + new DateBuilder().getReadable(sodZakaza.datazakaza));
        Button butCons = (Button) findViewById(R.id.butZakazOplata);
        if (sodZakaza.cons == 1) {
            butCons.setText(R.string.konsignaciya);
        } else
            butCons.setText(R.string.nalichkyyraschet);
        // Payment mode can be toggled only when consignment is available for this client; the
        // rOnly block below can disable the button as well.
        butCons.setEnabled(sodZakaza.dostupnostConsignacii);
        EditText etComment = (EditText) findViewById(R.id.etComment);
        etComment.setText(sodZakaza.comment);

        Button btS = (Button) findViewById(R.id.butZakazDiscount);
        if (sodZakaza.allowdiscount == 1)
            btS.setText(R.string.zakaz_autoskidkiyes);
        else btS.setText(R.string.zakaz_autoskidkino);
        Button Karta = (Button) findViewById(R.id.butZakazKarta);
        // The map button works only when geogps is set and is not exactly the text of zero
        // coordinates.
        if (sodZakaza.geogps == null) {
            Karta.setText(R.string.zakaz_netkoordinat);
            Karta.setEnabled(false);
        } else if (sodZakaza.geogps.isEmpty() || sodZakaza.geogps.equals("0.0,0.0")) {
            Karta.setText(R.string.zakaz_netkoordinat);
            Karta.setEnabled(false);
        } else {
            Karta.setText(R.string.viewonmap);
            Karta.setEnabled(true);
        }

        // Номер заказа
        TextView tvZakazID = (TextView) findViewById(R.id.tvZakazID);
        if (sodZakaza.promozakaz == 0) {
            String pS = Integer.toString(sodZakaza.idzakaza);
            // Example: idzakaza 42 becomes "00000042", left-padded with zeros to eight digits.
            tvZakazID.setText("00000000".substring(0, 8 - pS.length()) + pS);

        } else {
            // Example: promozakaz 7 with idzakaza 42 shows as "0007/042". Longer numbers are shown
            // in full, e.g. "12345/12346".
            String pS = Integer.toString(sodZakaza.idzakaza);
            String pO = Integer.toString(sodZakaza.promozakaz);
            tvZakazID.setText("0000".substring(0, Math.max(0, 4 - pO.length())) + pO + "/" + "000".substring(0, Math.max(0, 3 - pS.length())) + pS);
        }
        // Прайс
        Button butPrice = (Button) findViewById(R.id.butZakazPrice);
        // A promotional order shows the promotion name instead of the price list and keeps the
        // delivery date of its base order, so the date button is disabled.
        if (sodZakaza.promozakaz == 0) {
            butPrice.setText(sodZakaza.pricename);
        } else {
            butPrice.setText(sodZakaza.promoname);
            butDate.setEnabled(false);
        }
        Button butDraft = (Button) findViewById(R.id.butZakazChernovik);
        Button butDraft2 = (Button) findViewById(R.id.butZakazChernovik21);
        Button butSend = (Button) findViewById(R.id.butZakzNaOtpravku);
        Button butSend2 = (Button) findViewById(R.id.butZakzNaOtpravku22);
        // Read-only mode disables every editing control, hides both send buttons and relabels both
        // draft buttons as close. Nothing in updateForms re-enables these controls, so the screen
        // only grows stricter while the activity lives.
        if (rOnly) {
            etComment.setEnabled(false);
            butClient.setEnabled(false);
            butDate.setEnabled(false);
            butCons.setEnabled(false);
            butPrice.setEnabled(false);
            btS.setEnabled(false);
            butSend.setEnabled(false);
            butSend.setVisibility(View.INVISIBLE);
            butDraft.setText(R.string.zakryt);
            butSend2.setEnabled(false);
            butSend2.setVisibility(View.INVISIBLE);
            butDraft2.setText(R.string.zakryt);

        }
        catAdapter.notifyDataSetChanged();
    }

    /**
     * A normal order picks its client in ClientsActivity, whose result is handled as request 2 in
     * onActivityResult. A promotional order offers only its base client or a private person,
     * through dialog 2.
     */
    public void butZakazKlient_Click(View v) {
        if (sodZakaza.promozakaz == 0) {
            notSave = true;
            Intent inP = new Intent(this, ClientsActivity.class);
            inP.putExtra("datazakaza", sodZakaza.datazakaza);
            startActivityForResult(inP, 2);
        } else {
            removeDialog(2);
            showDialog(2);
        }
    }

    /**
     * Toggles consignment and saves it with code 3. The targstatus reset is kept in memory until
     * code 8 writes it.
     */
    public void butZakazOplata_Click(View v) {
        if (sodZakaza.cons == 1)
            sodZakaza.cons = 0;
        else sodZakaza.cons = 1;
        new saveVizit().execute("3");
        sodZakaza.modify = 1;
        sodZakaza.targstatus = 0;
        updateForms();
    }

    public void butZakazKarta_Click(View v) {
        removeDialog(4);
        showDialog(4);
    }

    /**
     * Toggles the invoice flag (schetfactura) and saves it with code 4, resetting targstatus in
     * memory.
     */
    public void butZakazSchetFaktura_Click(View v) {
        if (sodZakaza.schetfactura == 1)
            sodZakaza.schetfactura = 0;
        else sodZakaza.schetfactura = 1;
        sodZakaza.modify = 1;
        sodZakaza.targstatus = 0;
        new saveVizit().execute("4");
        updateForms();
    }

    /**
     * A normal order chooses a price list in dialog 0; a promotional order chooses a promotion
     * valid on the delivery date in dialog 1.
     */
    public void butZakazPrice_Click(View v) {
        if (sodZakaza.promozakaz == 0) {
            removeDialog(0);
            showDialog(0);
        } else {
            removeDialog(1);
            showDialog(1);
        }
    }

    /**
     * Saves the order as a draft. Status and targstatus 0 plus the typed comment are sent with
     * code 8, which also drops this order's reserves. In read-only mode nothing is saved and the
     * screen just closes.
     */
    public void butZakazChernovik_Click(View v) {
        if (rOnly != true) {
            sodZakaza.status = 0;
            sodZakaza.targstatus = 0;
            EditText etComment = (EditText) findViewById(R.id.etComment);
            sodZakaza.comment = etComment.getText().toString().trim();
           new saveVizit().execute("8");

        }
        finish();
    }

    /**
     * An order without lines is refused with a message. Otherwise targstatus 1 makes code 8 write
     * a reserve for every line and queue the send exchange.
     */
    public void butZakazNaOtpravku_Click(View v) {
        if (tekZakaz.size() == 0) {
            Toast.makeText(cont, R.string.pustoyzakaznemozhetbytotpravlen, Toast.LENGTH_LONG).show();
        } else {
            sodZakaza.targstatus = 1;
            EditText etComment = (EditText) findViewById(R.id.etComment);
            sodZakaza.comment = etComment.getText().toString().trim();
            new saveVizit().execute("8");
            finish();
        }
    }

    /**
     * Dialog 3 lists the selectable delivery dates.
     */
    public void butZakazDataDostavki_Click(View v) {
        removeDialog(3);
        showDialog(3);
    }

    /**
     * Results arrive from InputActivity (request 1) and ClientsActivity (request 2). A child
     * activity that returns no data changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1:
                int position = data.getIntExtra("position", 0);
                int useseries = data.getIntExtra("useseries", 0);
                double goodzakaz = data.getDoubleExtra("kolichestvo", 0);
                String goodname = data.getStringExtra("goodname");
                String goodcode = data.getStringExtra("goodcode");
                String series = data.getStringExtra("series");
                String seriesname = data.getStringExtra("seriesname");
                double goodscena = data.getDoubleExtra("cena", 0.0);
                double goodsostatok = data.getDoubleExtra("ostatok", 0.0);
                double goodreserv = data.getDoubleExtra("reserv", 0.0);
                double goodsumma = data.getDoubleExtra("summa", 0.0);
                // The edited good replaces its catalog row in place, and the new row copies the
                // current rOnly value.
                TekZakazData tZD = new TekZakazData(goodname, goodcode, 0, goodscena, goodsostatok, goodreserv, goodzakaz, goodsumma, 0, 0, rOnly, false, "", "", 0.0, series, seriesname, useseries);
                aList.set(position, tZD);
                sodZakaza.modify = 1;
                sodZakaza.targstatus = 0;
                // The good's parent group is looked up so that fillCatalog can later list the line
                // under that group; it stays empty when the good is not found.
                Uri ul = Uri.parse("content://com.provider.mobitrade/nomenclature");
                Cursor c = getContentResolver().query(ul, null, "sid = ?", new String[]{goodcode}, null);
                String goodsparentcode = "";
                if (c.moveToFirst()) {
                    int colParent = c.getColumnIndex("parent");
                    goodsparentcode = c.getString(colParent);
                }
                c.close();
                boolean isNewLine = true;
                int deltePos = -1;
                // Lines match on good code plus series. Example: entering 5 for good A, series S1,
                // when an A/S1 line exists replaces that line with a sum of price times 5;
                // entering 0 removes it. The removal waits until after the loop so the loop's
                // indices stay valid.
                for (int i = 0; i < tekZakaz.size(); i++) {
                    if (tekZakaz.get(i).goodscode.equals(goodcode) && tekZakaz.get(i).series.equals(series)) {
                        if (goodzakaz == 0.0) deltePos = i;
                        else {
                            TekZakazTemp tZT = new TekZakazTemp(goodname, goodcode, goodsparentcode, goodscena, goodzakaz, goodscena * goodzakaz, 0.0, series, seriesname, useseries);
                            tekZakaz.set(i, tZT);
                        }
                        isNewLine = false;
                    }
                }
                if (isNewLine == true) {
                    TekZakazTemp tZT = new TekZakazTemp(goodname, goodcode, goodsparentcode, goodscena, goodzakaz, goodscena * goodzakaz, 0.0, series, seriesname, useseries);
                    tekZakaz.add(tZT);
                }
                if (deltePos >= 0) {
                    tekZakaz.remove(deltePos);
                }
                findGood = "";
                catAdapter.notifyDataSetChanged();
                updateSumZakaza();
                // Code 7 receives the good, quantity, price and series as strings, and updates or
                // deletes the stored line to match.
                new saveVizit().execute("7", goodcode, Double.toString(goodzakaz), Double.toString(goodscena), series);
                break;
            // After a client is chosen, that client's default price list applies, if one exists. A
            // promotional order always keeps the fixed promotional price code.
            case 2:
                sodZakaza.retailcode = data.getStringExtra("sid");
                sodZakaza.retailname = data.getStringExtra("retailname");
                String[] defPrice = new Pricing().getDefPrice(cont, sodZakaza.retailcode, terCode);
                if (sodZakaza.promozakaz == 0) {
                    if (defPrice != null) {
                        sodZakaza.pricecode = defPrice[0];
                        sodZakaza.pricename = defPrice[1];
                    }
                } else {
                    sodZakaza.pricecode = "000000100";
                    sodZakaza.pricename = getString(R.string.akciya);
                }
                if (sodZakaza.promozakaz == 0) {
                    // Consignment availability is recomputed only for normal orders; a promotional
                    // order keeps the flag it took from its base order. Consignment then becomes
                    // the payment mode whenever it is available.
                    sodZakaza.dostupnostConsignacii = dostupnostConsignacii(sodZakaza.retailcode, sodZakaza.tercode, sodZakaza.datazakaza);
                }
                if (sodZakaza.dostupnostConsignacii)
                    sodZakaza.cons = 1;
                else
                    sodZakaza.cons = 0;
                // Price lists are reloaded for the new client so that dialog 0 reflects it, and
                // the catalog is then rebuilt from the root.
                prices = new Pricing().getActualPrices(cont, sodZakaza.retailcode, terCode);
                sodZakaza.modify = 1;
                sodZakaza.targstatus = 0;
                new saveVizit().execute("1", sodZakaza.retailcode);
                fillCatalog("");
                updateForms();
                break;
        }
    }

    /**
     * Builds the selection dialogs by id. The click handlers call removeDialog before showDialog,
     * so each opening rebuilds its list from current data.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(cont, R.style.ThemeDialogCustom);
        switch (id) {
            case 0:
                List<String> itemss = new ArrayList<String>();
                // With no price lists loaded, the dialog opens with an empty list.
                if (prices != null) {
                    for (int i = 0; i < prices.size(); i++) {
                        itemss.add(prices.get(i)[1]);
                    }
                }
                adb.setTitle(R.string.vyborpraysa);
                adb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, itemss), myClickListener);
                break;
            case 1:   // Акция
                Uri akc = Uri.parse("content://com.provider.mobitrade/promoakcii");
                // Lists only this territory's promotions whose start and stop dates enclose the
                // delivery date, with the date written into the selection as a number.
                Cursor c = getContentResolver().query(akc, null, "territory = ? and datestart <= " + sodZakaza.datazakaza + " and datestop >= " + sodZakaza.datazakaza, new String[]{terCode}, null);
                int colName = c.getColumnIndex("name");
                int colSid = c.getColumnIndex("sid");
                nameOfAK.clear();
                codeOfAK.clear();
                if (c.moveToFirst()) {
                    do {
                        nameOfAK.add(c.getString(colName));
                        codeOfAK.add(c.getString(colSid));
                    } while (c.moveToNext());
                }
                c.close();
                adb.setTitle(getString(R.string.vyborakcii));
                adb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, nameOfAK), myClickListenerS);
                break;
            case 2:
                // The first item is the client of the base order, looked up by promozakaz, and the
                // second is a private person; myClickListenerSk relies on this order of items.
                String baseClient = getZakazHead(sodZakaza.promozakaz).retailname;
                String[] clientItems = {baseClient, getString(R.string.chastnoyelicodlyaakciy)};
                adb.setTitle(R.string.vyborpokupatelyadlyaakcyy);
                adb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, clientItems), myClickListenerSk);
                break;
            case 3:
                List<String> dd = new ArrayList<String>();
                // The selectable dates come from DateBuilder. myClickListenerDd requests the list
                // again and reads the same index, so both calls must return the same list.
                ArrayList<Long> ad = new DateBuilder().getDateList(cont);
                for (int i = 0; i < ad.size(); i++)
                    dd.add(new DateBuilder().getReadable(ad.get(i)));
                adb.setTitle(getString(R.string.datadostavki2));
                adb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, dd), myClickListenerDd);
                break;
            case 4:
                // Item 0 opens Yandex Maps and item 1 opens Google Maps in myClickListenerSDN.
                String[] dta = {"Яндекс карты", "Google Maps"};
                adb.setTitle("Выбор приложения");
                adb.setItems(dta, myClickListenerSDN);
                break;
        }
        return adb.create();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops location updates when location is in use and a location permission is held, using the
     * same check updateGeo makes before requesting them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
            boolean permissionAccessCoarseLocationApproved = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionAccessCoarseLocationApproved =
                        ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED;
            }
            if (permissionAccessCoarseLocationApproved) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * After a child activity started with notSave set, onStop only resets the flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (notSave == true)
            notSave = false;
        else {
            if (rOnly != true) {
                if (sodZakaza.retailcode.equals("00000000")
                        & sodZakaza.pricecode.equals("00000000")) {
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Overriding this without calling super turns the back key off, so the screen closes only
     * through the draft or send buttons.
     */
    public void onBackPressed() {

    }

    /**
     * Opens the order's coordinates in the chosen map app. geogps holds latitude and longitude
     * separated by commas, with a third field after them.
     */
    DialogInterface.OnClickListener myClickListenerSDN = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            String geoCoord = sodZakaza.geogps;
            if (geoCoord == null) {
                Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
            } else if (geoCoord.isEmpty()) {
                Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
            } else if (geoCoord.contains("0.0,0.0,0")) {
                Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
            } else if (geoCoord.contains("0.0,0.0,1")) {
                Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
            } else {

                switch (which) {
                    case 0:
                        // Needs at least seven characters and two comma-separated parts, and a
                        // part equal to "0.0" opens nothing.
                        if (geoCoord.length() >= 7) {
                            String[] geo = geoCoord.split(",");
                            if (geo.length >= 2) {
                                if (geo[1].trim().equals("0.0") || geo[0].trim().equals("0.0")) {

                                } else {
                                    // The Yandex link takes longitude first, so the two stored
                                    // parts are swapped for ll and pt; the Google link below keeps
                                    // latitude first.
                                    String urlAdress = "https://yandex.ru/maps/?ll=" + geo[1].trim() + "," + geo[0].trim() + "&pt=" + geo[1].trim() + "," + geo[0].trim() + "&z=18&l=map";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAdress));
                                    startActivity(intent);
                                }
                            }
                        }
                        break;
                    case 1:
                        if (geoCoord.length() >= 7) {
                            String[] geo = geoCoord.split(",");
                            if (geo.length >= 2) {
                                if (geo[1].trim().equals("0.0") || geo[0].trim().equals("0.0")) {

                                } else {
                                    Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/" + geo[0].trim() + "," + geo[1].trim()));
                                    startActivity(j);
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Applies the tapped price list, where which indexes prices in the order dialog 0 listed them.
     * Status returns to 0 in memory, and code 2 saves the price code.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            sodZakaza.pricecode = prices.get(which)[0];
            sodZakaza.pricename = prices.get(which)[1];
            sodZakaza.modify = 1;
            sodZakaza.status = 0;
            updateSumZakaza();
            new saveVizit().execute("2", "");
            updateForms();
        }
    };

    /**
     * Applies the tapped promotion from the parallel lists filled by dialog 1. It rebuilds the
     * catalog so getPrices filters by the promotion's goods, then saves it with code 6.
     */
    DialogInterface.OnClickListener myClickListenerS = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            sodZakaza.promocode = codeOfAK.get(which);
            sodZakaza.promoname = nameOfAK.get(which);
            sodZakaza.modify = 1;
            sodZakaza.status = 0;
            fillCatalog("");
            new saveVizit().execute("6");
            updateForms();
        }
    };

    /**
     * Item 0 copies the client, consignment and invoice settings from the base order. Item 1 sets
     * a fixed private-person client code with consignment and invoice off. Both save with code 9.
     */
    DialogInterface.OnClickListener myClickListenerSk = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    ZakazData getZakazData = getZakazHead(sodZakaza.promozakaz);
                    sodZakaza.retailcode = getZakazData.retailcode;
                    sodZakaza.retailname = getZakazData.retailname;
                    sodZakaza.dostupnostConsignacii = getZakazData.dostupnostConsignacii;
                    sodZakaza.cons = getZakazData.cons;
                    sodZakaza.schetfactura = getZakazData.schetfactura;
                    new saveVizit().execute("9");
                    break;
                case 1:
                    sodZakaza.retailcode = "ffffffff-ffff-ffff-ffff-ffffffffffff";
                    sodZakaza.retailname = getString(R.string.chastnoyelicodlyaakciy);
                    sodZakaza.dostupnostConsignacii = false;
                    sodZakaza.cons = 0;
                    sodZakaza.schetfactura = 0;
                    new saveVizit().execute("9");
                    break;
            }
            sodZakaza.modify = 1;
            sodZakaza.status = 0;
            updateForms();
        }
    };

    /**
     * A changed date clears the promotion chosen for the old date and saves both with code 5. The
     * new date is also written to every document whose osnzakaz equals this order's number, so
     * orders based on it follow the same date.
     */
    DialogInterface.OnClickListener myClickListenerDd = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            ArrayList<Long> ad = new DateBuilder().getDateList(cont);
            long dd = ad.get(which);
            if (dd != sodZakaza.datazakaza) {
                sodZakaza.datazakaza = dd;
                sodZakaza.promocode = null;
                sodZakaza.promoname = null;
                new saveVizit().execute("5");
                sodZakaza.modify = 1;
                sodZakaza.status = 0;
                updateForms();
                Uri ap = Uri.parse("content://com.provider.mobitrade/documents");
                Cursor c = getContentResolver().query(ap, null, "vizits.osnzakaz = ?",
                        new String[]{sodZakaza.nomerzakaza}, null);
                if (c.moveToFirst()) {
                    do {
                        String ID = c.getString(c.getColumnIndex(BaseColumns._ID));
                        Uri upd = Uri.parse("content://com.provider.mobitrade/documents/" + ID);
                        ContentValues cv = new ContentValues();
                        cv.put("datazakaza", sodZakaza.datazakaza);
                        getContentResolver().update(upd, cv, null, null);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
    };


    /**
     * Reads one document header by id into a ZakazData, or returns null when no row exists. After
     * the row is read, the territory and store objects, consignment availability and promotion
     * name are filled in.
     */
    private ZakazData getZakazHead(int zakazId) {
        LogUtil.log("oz " + zakazId);
        Uri docUri = Uri.parse("content://com.provider.mobitrade/documents/" + zakazId);
        Cursor c = getContentResolver().query(docUri, null, null, null, null);
        LogUtil.log("oz r " + c.getCount());
        int colID = c.getColumnIndex(BaseColumns._ID);
        int colModify = c.getColumnIndex("modify");
        int colRetail = c.getColumnIndex("retail");
        int colRetailname = c.getColumnIndex("retailname");
        int colPrice = c.getColumnIndex("price");
        int colPricename = c.getColumnIndex("pricename");
        int colTer = c.getColumnIndex("territory");
        int colDocID = c.getColumnIndex("docid");
        int colDatezakaza = c.getColumnIndex("datazakaza");
        int colSumma = c.getColumnIndex("summazakaza");
        int colCons = c.getColumnIndex("cons");
        int colSchetfactura = c.getColumnIndex("schetfactura");
        int colMerch = c.getColumnIndex("merch");
        int colPhoto = c.getColumnIndex("photo");
        int colGeoGps = c.getColumnIndex("geogps");
        int colGeoWifi = c.getColumnIndex("geowifi");
        int colGeoGsm = c.getColumnIndex("geogsm");
        int colPromo = c.getColumnIndex("promo");
        int colPromozakaz = c.getColumnIndex("promozakaz");
        int colOsnzakaz = c.getColumnIndex("osnzakaz");
        int colDatein = c.getColumnIndex("datein");
        int colDateout = c.getColumnIndex("dateout");
        int colStatus = c.getColumnIndex("status");
        int colTargStatus = c.getColumnIndex("targstatus");
        int colAllowdiscount = c.getColumnIndex("allowdiscount");
        int colComment = c.getColumnIndex("comment");
        ZakazData mz = null;
        if (c.moveToFirst()) {
            int id = c.getInt(colID);
            int modify = c.getInt(colModify);
            String retail = c.getString(colRetail);
            String retailname = c.getString(colRetailname);
            String price = c.getString(colPrice);
            String pricename = c.getString(colPricename);
            String ter = c.getString(colTer);
            String docid = c.getString(colDocID);
            long datezakaza = c.getLong(colDatezakaza);
            long summa = c.getLong(colSumma);
            long datein = c.getLong(colDatein);
            long dateout = c.getLong(colDateout);
            String geoGps = c.getString(colGeoGps);
            String geoWifi = c.getString(colGeoWifi);
            String geoGsm = c.getString(colGeoGsm);
            String promo = c.getString(colPromo);
            String osnzakaz = c.getString(colOsnzakaz);
            int cons = c.getInt(colCons);
            int merch = c.getInt(colMerch);
            int photo = c.getInt(colPhoto);
            int schetfactura = c.getInt(colSchetfactura);
            int promozakaz = c.getInt(colPromozakaz);
            int status = c.getInt(colStatus);
            int targstatus = c.getInt(colTargStatus);
            int allowdiscount = c.getInt(colAllowdiscount);
            String comment = c.getString(colComment);
            mz = new ZakazData(0, id, modify, retail, retailname, price, pricename, ter,
                    docid, datezakaza, geoGps, geoWifi, geoGsm, promo, null, osnzakaz,
                    datein, dateout, null, summa, 0.0, false, cons, schetfactura, merch, photo,
                    promozakaz, status, targstatus, allowdiscount, comment);
            mz.setTerritoty(new dataTerritoryes(cont, c.getString(colTer)));
            mz.setStore(new dataStores(cont, c.getString(c.getColumnIndex("store"))));
        }
        c.close();
        if (mz != null) {
            // Consignment availability is not read from the document; it is recomputed for the
            // delivery date each time a header is loaded.
            mz.dostupnostConsignacii = dostupnostConsignacii(mz.retailcode, mz.tercode, mz.datazakaza);
            if (mz.promocode != null)
                mz.promoname = getPromonameByCode(mz.promocode);
        }
        return mz;
    }

    /**
     * Returns the name of the promotion with this code, or an empty string when no promotion row
     * matches.
     */
    private String getPromonameByCode(String promocode) {
        String result = "";
        Uri c = Uri.parse("content://com.provider.mobitrade/promoakcii");
        Cursor cc = getContentResolver().query(c, null, "sid = ?", new String[]{promocode}, null);
        if (cc.moveToFirst()) {
            int colName = cc.getColumnIndex("name");
            result = cc.getString(colName);
        }
        cc.close();
        return result;
    }

    /**
     * Returns the warehouse code stored on the territory row, or an empty string when the
     * territory is not found.
     */
    private String getSkladCodeByTerritory(String sid) {
        String result = "";
        Uri n = Uri.parse("content://com.provider.mobitrade/territory");
        Cursor cp = getContentResolver().query(n, null, "sid = ?", new String[]{sid}, null);
        if (cp.moveToFirst()) {
            result = cp.getString(cp.getColumnIndex("store"));
        }
        cp.close();
        return result;
    }

    /**
     * True only when the newest spcons row (by dateset) valid on date for this client and
     * territory has day > 0 and docum > 0. An older permissive row does not count once a newer row
     * exists. date is inlined as a number, while retail and territory are bound.
     */
    private Boolean dostupnostConsignacii(String retail, String territory, long date) {
        boolean result = false;
        Uri q = Uri.parse("content://com.provider.mobitrade/rawquery");
        // Example: two rows valid on the date, one with an older dateset (day 5, docum 2) and one
        // with a newer dateset (day 0, docum 1). The newer row is kept by LIMIT 1, the outer
        // filter removes it, and the result is false.
        String oqCon = "SELECT * FROM (" +
                "SELECT * FROM (" +
                "SELECT retail, day, docum FROM spcons WHERE retail = ? AND territory = ? AND datestart <= " + String.valueOf(date) + " AND datestop >= " + String.valueOf(date) + " ORDER BY dateset DESC" +
                ") LIMIT 1" +
                ") WHERE day > 0 AND docum > 0";
        Cursor c = getContentResolver().query(q, null, oqCon, new String[]{retail, territory}, null);
        if (c.getCount() > 0) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * Recomputes the quantity, sum and discount totals from tekZakaz and shows them. The header's
     * totals are overwritten, so totals loaded with the header are replaced by the line totals.
     */
    public void updateSumZakaza() {
        sodZakaza.summazakaza = 0.0;
        sodZakaza.kolzakaza = 0.0;
        double discountSum = 0.0;
        for (int i = 0; i < tekZakaz.size(); i++) {
            sodZakaza.summazakaza = sodZakaza.summazakaza + tekZakaz.get(i).goodssumma;
            sodZakaza.kolzakaza = sodZakaza.kolzakaza + tekZakaz.get(i).goodszakaz;
            discountSum = discountSum + tekZakaz.get(i).goodsdiscount;
        }
        TextView tSum = (TextView) findViewById(R.id.textgSummaT);
        TextView tZak = (TextView) findViewById(R.id.textgZakazT);
        TextView tDisc = (TextView) findViewById(R.id.textgDiscT);
        tSum.setText(Double.toString(sodZakaza.summazakaza));
        tZak.setText(Double.toString(sodZakaza.kolzakaza));
        tDisc.setText(Double.toString(discountSum));
    }

    public void putTable(String name) {
    }

    public void goToGoods_click(View v) {
        SwipeLeft();
    }

    public void goToParameters_click(View v) {
        SwipeRight();
    }

    /**
     * Shows the previous flipper page with the reverse animations; the animations must be set
     * before the page changes so that they apply to it.
     */
    private void SwipeLeft() {
        flipper.setInAnimation(animFlipInBackward);
        flipper.setOutAnimation(animFlipOutBackward);
        flipper.showPrevious();
    }

    /**
     * Shows the next flipper page with the forward animations, set before the page changes.
     */
    private void SwipeRight() {
        flipper.setInAnimation(animFlipInForward);
        flipper.setOutAnimation(animFlipOutForward);
        flipper.showNext();
    }

    /**
     * Adds code and all its ancestors to openGroup, following parent links up to a group whose
     * parent is the empty string, or to a code with no nomgroup row (root goods have the all-zero
     * parent). Codes already present are not added twice. An empty code does nothing.
     */
    public void addOpenGroup(String code) {
        if (code.equals("")) return;
        do {
            Uri c = Uri.parse("content://com.provider.mobitrade/nomgroup");
            Cursor cc = getContentResolver().query(c, null, "sid = ?",
                    new String[]{code}, null);
            if (cc.moveToFirst()) {
                int colParent = cc.getColumnIndex("parent");
                int colId = cc.getColumnIndex("sid");
                code = cc.getString(colParent);
                if (!openGroup.contains(cc.getString(colId))) {
                    openGroup.add(cc.getString(colId));
                }
            } else code = "";
            cc.close();
        } while (!code.equals(""));
    }

    /**
     * Every touch event on the activity goes to the gesture detector, which acts only on flings.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gestureDetector.onTouchEvent(me);
    }

    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float sensitvity = 80;

            // Example: a fling that moves more than 80 px leftward on the goods page shows the
            // previous page, and one that moves more than 80 px rightward on the header page shows
            // the next. Any other fling is consumed without effect.
            if ((e1.getX() - e2.getX()) > sensitvity) {
                if (flipper.getCurrentView() == findViewById(R.id.zakazFlGoods)) {
                    SwipeLeft();
                }
            } else if ((e2.getX() - e1.getX()) > sensitvity) {
                if (flipper.getCurrentView() == findViewById(R.id.zakazFlHead)) {
                    SwipeRight();
                }
            }

            return true;
        }
    };

    /**
     * Built while the activity's fields are initialised, using the activity's base context.
     */
    GestureDetector gestureDetector = new GestureDetector(getBaseContext(), simpleOnGestureListener);

    /**
     * Rebuilds aList for target group codeTg. It first opens codeTg and its ancestors, then walks
     * every nomgroup row in the provider's order and adds each group whose gruppaotkryta flag is 1
     * or which is open. The target group is followed by its goods from getPrices; every other
     * group is followed only by the order lines whose parent is that group. An empty codeTg lists
     * groups and order lines only.
     */
    public void fillCatalog(String codeTg) {
        aList.clear();
        addOpenGroup(codeTg);
        selectedPosition = -1;
        sPosition = -1;
        Uri groupsUri = Uri.parse("content://com.provider.mobitrade/nomgroup");
        Cursor c = getContentResolver().query(groupsUri, null, null, null, null);
        if (c.moveToFirst()) {
            int colName = c.getColumnIndex("name");
            int colId = c.getColumnIndex("sid");
            int colCollapse = c.getColumnIndex("gruppaotkryta");
            int colLevel = c.getColumnIndex("uroven");
            do {
                if (c.getInt(colCollapse) == 1 || openGroup.contains(c.getString(colId))) {
                    int selectElement = 0;
                    if (c.getString(colId).equals(codeTg))
                        selectElement = 1;
                    sPosition++;
                    // Group rows have type 1 and carry their level, with the "_2" series marker
                    // and useseries 0.
                    TekZakazData tZD = new TekZakazData(c.getString(colName), c.getString(colId), 1, 0.0, 0.0, 0.0, 0.0, 0.0, c.getInt(colLevel), selectElement, rOnly, false, "", "", 0.0, "_2", "_2", 0);
                    aList.add(tZD);
                    if (c.getString(colId).equals(codeTg)) {
                        getPrices(codeTg, sodZakaza.pricecode, sodZakaza.skladcode);
                    } else {
                        for (int i = 0; i < tekZakaz.size(); i++) {
                            if (c.getString(colId).equals(tekZakaz.get(i).goodsparentcode)) {
                                // Stock of the ordered good in the order's warehouse, or 0 when no
                                // ostatki row exists.
                                double ostatok = Double.parseDouble("0");
                                Uri qU = Uri.parse("content://com.provider.mobitrade/rawquery");
                                String qC = "Select * From ostatki WHERE good = ? AND store = ?";
                                String[] qS = new String[]{tekZakaz.get(i).goodscode, sodZakaza.skladcode};
                                Cursor qT = getContentResolver().query(qU, null, qC, qS, null);
                                if (qT.moveToFirst()) {
                                    ostatok = qT.getDouble(qT.getColumnIndex("ostatok"));
                                }
                                qT.close();
                                // An order line is listed under its group when its stock is
                                // positive or its quantity is positive. It becomes a type 4 row
                                // showing quantity, sum and discount.
                                if (ostatok > 0 || tekZakaz.get(i).goodszakaz > 0.0 || tekZakaz.get(i).goodszakaz > 0.0) {
                                    sPosition++;
                                    TekZakazData tZD2 = new TekZakazData(tekZakaz.get(i).goodsname, tekZakaz.get(i).goodscode, 4, 0, ostatok, 0.0, tekZakaz.get(i).goodszakaz, tekZakaz.get(i).goodssumma,
                                            0, 0, rOnly, false, "", "", tekZakaz.get(i).goodsdiscount, tekZakaz.get(i).series, tekZakaz.get(i).seriesname, tekZakaz.get(i).useseries);
                                    aList.add(tZD2);
                                }
                            }
                        }
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        // The totals are refreshed from tekZakaz after every rebuild.
        updateSumZakaza();
    }

    /**
     * Fills aList with goods whose article contains like, priced from list price and stocked in
     * store. The reserves of other orders in the same store are summed per good. A good with no
     * stock, no such reserve and no quantity in this order is skipped.
     */
    public void getPricesForFind(String like, String price, String store) {
        tecCode = like;
        aList.clear();
        String select = "SELECT DISTINCT NOM.name as goodname, NOM.sid as goodcode, NOM.artikul as goodartikul, NOM.barcode as goodbarcode, NOM.isgroup as goodgroup, PRL.value as price, OST.ostatok as ostatok, RES.zakazano as zakazano " +
                "FROM nomenclature as NOM " +
                "inner join ostatki as OST on NOM.sid = OST.good " +
                "left outer join (SELECT value, good FROM price WHERE price = ?) as PRL on NOM.sid = PRL.good " +
                "left outer join (" +
                "SELECT good, SUM(reserv) as zakazano FROM reserv WHERE zakazcode <> " + sodZakaza.idzakaza + " AND store = ? GROUP BY good" +
                ") as RES on NOM.sid = RES.good " +
                "WHERE (store = ? and NOM.artikul LIKE ? and NOM.isgroup = 0) " +
                "ORDER BY NOM.isgroup DESC, NOM.name";
        Cursor gtC = getContentResolver().query(MainActivity.URIrawquery, null, select, new String[]{price, store, store, "%" + like + "%"}, null);
        int colGoodName = gtC.getColumnIndex("goodname");
        int colGoodArtikul = gtC.getColumnIndex("goodartikul");
        int colGoodBarcode = gtC.getColumnIndex("goodbarcode");
        int colGoodGroup = gtC.getColumnIndex("goodgroup");
        int colGoodCode = gtC.getColumnIndex("goodcode");
        int colGoodOstatok = gtC.getColumnIndex("ostatok");
        int colGoodZakaz = gtC.getColumnIndex("zakazano");
        int colPrice = gtC.getColumnIndex("price");

        if (gtC.moveToFirst()) {
            do {
                String goodcode = gtC.getString(colGoodCode);
                double zakazano = 0.0;
                for (int i = 0; i < tekZakaz.size(); i++) {
                    if (goodcode.equals(tekZakaz.get(i).goodscode)) {
                        zakazano = tekZakaz.get(i).goodszakaz;
                    }
                }
                String goodname = gtC.getString(colGoodName);
                String artikul = gtC.getString(colGoodArtikul);
                String barcode = gtC.getString(colGoodBarcode);
                double goodscena = gtC.getDouble(colPrice);
                int goodsgroup = gtC.getInt(colGoodGroup);
                String zakazosnova = sodZakaza.osnzakaz;
                String zakazprice = sodZakaza.pricecode;
                // A good (not a group) gets a price of 1 when osnzakaz is set and differs from the
                // fixed code compared here, while pricecode equals that code.
                if (goodsgroup == 0 && zakazosnova != null && (!zakazosnova.equals("00000000-0000-0000-0000-000000000000") && zakazprice.equals("00000000-0000-0000-0000-000000000000")))
                    goodscena = 1;
                // The reserve shown is the other orders' reserve plus this order's quantity, and
                // the sum is quantity times price. Stock and reserve are read as whole numbers.
                if (gtC.getInt(colGoodOstatok) > 0 || gtC.getInt(colGoodZakaz) > 0 || zakazano > 0.0) {
                    TekZakazData tZD = new TekZakazData(goodname, gtC.getString(colGoodCode), goodsgroup, goodscena, (double) gtC.getInt(colGoodOstatok), (double) gtC.getInt(colGoodZakaz) + zakazano, zakazano, zakazano * goodscena, 0, 0, rOnly, false, artikul, barcode, 0, "_4", "_4", 0);
                    aList.add(tZD);
                }
            } while (gtC.moveToNext());
        }
        gtC.close();
    }

    /**
     * Appends the goods of group goodcodeTec for the given price list and warehouse to aList. Each
     * row carries the quantity this order already holds for that exact good and series. It also
     * marks the searched good and records its index.
     */
    public void getPrices(String goodcodeTec, String pricecodeTec, String skladTec) {
        tecCode = goodcodeTec;
        String promotion = sodZakaza.promocode;
        ArrayList<String> akcia = new ArrayList<>();
        // With a promotion set, its goods list in akciigoods decides which goods appear; a null or
        // empty promocode applies no filter.
        if (promotion != null && promotion.length() != 0) {
            Uri acc = MainActivity.URIrawquery;
            String sky = "Select gcode From akciigoods Where idakcii = ?";
            Cursor cc = getContentResolver().query(acc, null, sky, new String[]{promotion}, null);
            if (cc.moveToFirst()) {
                int colGcode = cc.getColumnIndex("gcode");
                do {
                    akcia.add(cc.getString(colGcode));
                } while (cc.moveToNext());
            }
            cc.close();
        }
        Uri gu = Uri.parse("content://com.provider.mobitrade/worktable/" + sodZakaza.idzakaza);
        // The worktable URI for this order receives the price code, the warehouse twice and the
        // group code as arguments. Its rows carry the good, series, stock, reserve and price
        // columns read below.
        Cursor gt = getContentResolver().query(gu, null, null, new String[]{pricecodeTec, skladTec, skladTec, tecCode}, null);
        int colGoodName = gt.getColumnIndex("goodname");
        int colGoodArtikul = gt.getColumnIndex("goodartikul");
        int colGoodBarcode = gt.getColumnIndex("goodbarcode");
        int colGoodGroup = gt.getColumnIndex("goodgroup");
        int colGoodCode = gt.getColumnIndex("goodcode");
        int colGoodOstatok = gt.getColumnIndex("ostatok");
        int colGoodZakaz = gt.getColumnIndex("zakazano");
        int colSeriesCode = gt.getColumnIndex("series");
        int colUseSeries = gt.getColumnIndex("useseries");
        int colSeriesName = gt.getColumnIndex("seriesname");
        int colPrice = gt.getColumnIndex("price");
        // headerGood holds the code of the last good that got a header row. Its start value is never a
        // goods code, so the first series good always gets a header. Each good gets only one
        // header as long as the query returns all rows of that good one after another.
        String headerGood = "!@#";
        if (gt.moveToFirst()) {
            do {
                String goodcode = gt.getString(colGoodCode);
                String seriesCode = gt.getString(colSeriesCode);
                double zakazano = 0.0;
                // Quantity already ordered for this exact good and series, or 0 when there is
                // none.
                for (int i = 0; i < tekZakaz.size(); i++) {
                    if (goodcode.equals(tekZakaz.get(i).goodscode) && seriesCode.equals(tekZakaz.get(i).series)) {
                        zakazano = tekZakaz.get(i).goodszakaz;
                    }
                }
                String goodname = gt.getString(colGoodName);
                String artikul = gt.getString(colGoodArtikul);
                String barcode = gt.getString(colGoodBarcode);
                double goodscena = gt.getDouble(colPrice);
                int goodsgroup = gt.getInt(colGoodGroup);
                String zakazosnova = sodZakaza.osnzakaz;
                String zakazprice = sodZakaza.pricecode;
                // Applies the same price override as getPricesForFind.
                if (goodsgroup == 0 && zakazosnova != null && (!zakazosnova.equals("00000000-0000-0000-0000-000000000000") && zakazprice.equals("00000000-0000-0000-0000-000000000000")))
                    goodscena = 1;
                // Example: with no promotion, a good with stock 3 shows. With a promotion, only
                // its listed goods show, whatever their stock. In both cases a good with reserves
                // or with a quantity in this order shows too.
                if ((gt.getInt(colGoodOstatok) > 0 && akcia.size() == 0) || (akcia.contains(gt.getString(colGoodCode)) && akcia.size() != 0) || gt.getInt(colGoodZakaz) > 0 || zakazano > 0.0) {
                    sPosition++;
                    boolean selectElement = false;
                    // The searched good is marked only when it has stock; selectedPosition records
                    // its index for scrolling.
                    if (gt.getString(colGoodCode).equals(selectedItem) && gt.getInt(colGoodOstatok) > 0) {
                        selectElement = true;
                        selectedPosition = sPosition;
                    }
                    // A series good gets a single header row with its name but no price or series
                    // code, followed by one row per series. The header's empty series code makes
                    // the tap handler ignore taps on it.
                    if (gt.getInt(colUseSeries) == 1) {
                        if (!headerGood.equals(gt.getString(colGoodCode))) {
                            headerGood = gt.getString(colGoodCode);
                            TekZakazData tZD0 = new TekZakazData(goodname, gt.getString(colGoodCode), goodsgroup, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, rOnly, selectElement, artikul, barcode, 0.0, "", "", gt.getInt(colUseSeries));
                            aList.add(tZD0);
                        }
                        String seriesRowName = gt.getString(colSeriesName);
                        // A series row without a name shows a fixed text instead.
                        if (seriesRowName.isEmpty()) seriesRowName = "Серия или срок годности не указаны.";
                        TekZakazData tZD = new TekZakazData(seriesRowName, gt.getString(colGoodCode), goodsgroup, goodscena, (double) gt.getInt(colGoodOstatok), (double) gt.getInt(colGoodZakaz) + zakazano, zakazano, zakazano * goodscena, 0, 0, rOnly, selectElement, "", "", 0.0, gt.getString(colSeriesCode), gt.getString(colSeriesName), gt.getInt(colUseSeries));
                        aList.add(tZD);
                    } else {
                        TekZakazData tZD = new TekZakazData(goodname, gt.getString(colGoodCode), goodsgroup, goodscena, (double) gt.getInt(colGoodOstatok), (double) gt.getInt(colGoodZakaz) + zakazano, zakazano, zakazano * goodscena, 0, 0, rOnly, selectElement, artikul, barcode, 0.0, gt.getString(colSeriesCode), gt.getString(colSeriesName), gt.getInt(colUseSeries));
                        aList.add(tZD);
                    }
                }
            } while (gt.moveToNext());
        }
        gt.close();
    }

    /**
     * Reads the saved lines into tekZakaz and opens each line's parent group with its ancestors so
     * the lines show. It then rebuilds the catalog from the root and refreshes the totals and
     * header. Lines are appended, so tekZakaz should be empty beforehand.
     */
    private void loadOldZakaz() {
        Uri ods = Uri.parse("content://com.provider.mobitrade/doccontents/" + sodZakaza.idzakaza);
        Cursor c = getContentResolver().query(ods, null, null, null, null);
        if (c.moveToFirst()) {
            int colGoodsCode = c.getColumnIndex("good");
            int colSeries = c.getColumnIndex("series");
            int colUseSeries = c.getColumnIndex("useseries");
            int colSeriesName = c.getColumnIndex("seriesname");
            int colZakaz = c.getColumnIndex("zakaz");
            int colPrice = c.getColumnIndex("price");
            int colGoodsParent = c.getColumnIndex("parent");
            int colGoodsName = c.getColumnIndex("goodname");
            int colArtikul = c.getColumnIndex("artikul");
            int colDiscount = c.getColumnIndex("discount");
            do {
                String artikul = c.getString(colArtikul);
                String goodname = c.getString(colGoodsName).trim();
                // Prefix the name with the article number when the setting is on
                if (new MyPreferences().getBoolean(this, "showarticle") && artikul != null && !artikul.equals("")) {
                    goodname = "[" + artikul + "] " + goodname;
                }
                TekZakazTemp tZT = new TekZakazTemp(goodname, c.getString(colGoodsCode), c.getString(colGoodsParent), c.getDouble(colPrice), c.getDouble(colZakaz), c.getDouble(colZakaz) * c.getDouble(colPrice), c.getDouble(colDiscount), c.getString(colSeries), c.getString(colSeriesName), c.getInt(colUseSeries));
                tekZakaz.add(tZT);
                addOpenGroup(c.getString(colGoodsParent));
            } while (c.moveToNext());
        }
        c.close();
        fillCatalog("");
        updateSumZakaza();
        updateForms();
    }

    /**
     * Starts quantity entry for one catalog row. A zero price is refused, and both the client and
     * price codes must differ from the code onCreate puts into a blank order. The row position
     * goes along so that onActivityResult can replace the same row.
     */
    public void onClick(int position, String goodcode, String goodname, double cena, double ostatok, double reserv,
                        double summa, double kolichestvo, String series, String seriesname, int useseries) {
        if (cena == 0.0) {
            Toast.makeText(this, R.string.netceny, Toast.LENGTH_LONG).show();
        } else if (!sodZakaza.retailcode.equals("00000000") & !sodZakaza.pricecode.equals("00000000")) {
            Intent inP = new Intent(this, InputActivity.class);
            inP.putExtra("position", position);
            inP.putExtra("goodcode", goodcode);
            inP.putExtra("series", series);
            inP.putExtra("seriesname", seriesname);
            inP.putExtra("goodname", goodname);
            inP.putExtra("cena", cena);
            inP.putExtra("ostatok", ostatok);
            inP.putExtra("reserv", reserv);
            inP.putExtra("summa", summa);
            inP.putExtra("kolichestvo", kolichestvo);
            inP.putExtra("useseries", useseries);
            // Set before launching InputActivity so that the onStop it triggers only resets the
            // flag.
            notSave = true;
            inP.putExtra("retailname", sodZakaza.retailname);
            startActivityForResult(inP, 1);
        } else {
            Toast.makeText(this, R.string.nevybranklientiliprais, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts location updates with a minimum of 10 seconds and 10 metres from the network
     * provider, and also from GPS when the fine permission is held. Before Android 6.0 the
     * permissions count as granted. gpsCounter restarts so that showLocation stops after two
     * fixes.
     */
    public void updateGeo() {
        if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {

            boolean permissionAccessCoarseLocationApproved = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionAccessCoarseLocationApproved =
                        ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED;
            }
            if (permissionAccessCoarseLocationApproved) {
                gpsCounter = 0;
                // GPS needs the fine permission; coarse alone may not use it.
                if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
            }
        }
    }

    /**
     * True when GPS or network location is switched on, and false when there is no location
     * manager.
     */
    private boolean checkEnabled() {
        if (locationManager == null)
            return false;
        else
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        // When a provider is switched on, its last known fix, which may be null, is handled at
        // once.
        @Override
        public void onProviderEnabled(String provider) {
            boolean permissionAccessCoarseLocationApproved = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionAccessCoarseLocationApproved =
                        ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
            }
            if (permissionAccessCoarseLocationApproved) {
                showLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        // The status reported by either provider goes to posStatus, which showLocation passes to
        // the NMEA conversion.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                MainActivity.posStatus = status;
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                MainActivity.posStatus = status;
            }
        }
    };

    /**
     * Copies a fix from GPS or the network into MainActivity statics, recording both providers the
     * same way with position type S. Null fixes are ignored.
     */
    private void showLocation(Location location) {
        if (location == null)
            return;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();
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
        if (checkEnabled() == true) {
            // Each coordinate is padded and cut to ten characters: latitude 43.25 gives
            // "43.2500000" and longitude 76.9 gives "76.9000000". The third field comes from
            // Retails.RetailInRoute for this client and territory at the current time.
            String lat = Double.toString(MainActivity.posLatitude) + "0000000000";
            String lon = Double.toString(MainActivity.posLongitude) + "0000000000";
            sodZakaza.geogps = lat.substring(0, 10) + "," + lon.substring(0, 10) + "," + Retails.RetailInRoute(cont, sodZakaza.tercode, sodZakaza.retailcode, new DateBuilder().getNow());
            new saveVizit().execute("12");
        }
        // Example: the first fix raises gpsCounter to 1 and updates continue; the second raises it
        // to 2, and the updates are removed.
        if (++gpsCounter > 1) {
            boolean permissionAccessCoarseLocationApproved = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionAccessCoarseLocationApproved =
                        ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
            }
            if (permissionAccessCoarseLocationApproved) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Toggles the automatic discount flag and saves it with code 11, resetting targstatus in
     * memory.
     */
    public void butZakazDiscount_Click(View view) {
        if (sodZakaza.allowdiscount == 1)
            sodZakaza.allowdiscount = 0;
        else sodZakaza.allowdiscount = 1;
        sodZakaza.modify = 1;
        sodZakaza.targstatus = 0;
        new saveVizit().execute("11");
        updateForms();
    }


    private void sendAfterSave(){
        switch (sodZakaza.status) {
            case 0:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
        }
    }

    /**
     * Background way to load saved lines: doInBackground fills tekZakaz and opens their groups,
     * and onPostExecute rebuilds the catalog, totals and header on the UI thread.
     */
    class LoadOldZakaz extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... Void) {
            Uri ods = Uri.parse("content://com.provider.mobitrade/doccontents/" + sodZakaza.idzakaza);
            Cursor c = getContentResolver().query(ods, null, null, null, null);
            if (c.moveToFirst()) {
                int colGoodsCode = c.getColumnIndex("goodscode");
                int colZakaz = c.getColumnIndex("zakaz");
                int colPrice = c.getColumnIndex("price");
                int colGoodsParent = c.getColumnIndex("goodparentcode");
                int colGoodsName = c.getColumnIndex("goodname");
                int colSeries = c.getColumnIndex("series");
                int colUseSeries = c.getColumnIndex("useseries");
                int colSeriesName = c.getColumnIndex("seriesname");
                int colDiscount = c.getColumnIndex("discount");
                do {
                    TekZakazTemp tZT = new TekZakazTemp(c.getString(colGoodsName), c.getString(colGoodsCode), c.getString(colGoodsParent), c.getDouble(colPrice), c.getDouble(colZakaz), c.getDouble(colPrice) * c.getDouble(colZakaz), c.getDouble(colDiscount), c.getString(colSeries), c.getString(colSeriesName), c.getInt(colUseSeries));
                    tekZakaz.add(tZT);
                    addOpenGroup(c.getString(colGoodsParent));
                } while (c.moveToNext());
            }
            c.close();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer){
            fillCatalog("");
            updateSumZakaza();
            updateForms();
        }
    }

    /**
     * Writes header or line changes to the provider, selected by the numeric code in values[0].
     * The codes are 1 client, 2 price, 3 payment mode, 4 invoice flag, 5 date and promotion, 6
     * promotion, 7 one line, 8 status and reserves, 9 promotional client, 10 targstatus 999, 11
     * discount flag and 12 coordinates. Fields are read from sodZakaza when the task runs, not
     * when it is created.
     */
    class saveVizit extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... values) {
            Uri uri = Uri.parse("content://com.provider.mobitrade/documents/" + nomZakaza);
            ContentValues cv = new ContentValues();
            long now = new DateBuilder().getNow();
            // A code outside 1 to 12 writes nothing, and a code that is not a number throws
            // NumberFormatException.
            switch (Integer.parseInt(values[0])) {
                case 1:
                    cv.clear();
                    cv.put("retail", sodZakaza.retailcode);
                    cv.put("cons", sodZakaza.cons);
                    cv.put("price", sodZakaza.pricecode);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 2:
                    cv.put("price", sodZakaza.pricecode);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 3:
                    cv.clear();
                    cv.put("cons", sodZakaza.cons);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 4:
                    cv.clear();
                    cv.put("schetfactura", sodZakaza.schetfactura);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 5:
                    cv.clear();
                    cv.put("promo", sodZakaza.promocode);
                    cv.put("datazakaza", sodZakaza.datazakaza);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 6:
                    cv.clear();
                    cv.put("promo", sodZakaza.promocode);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 7:  // Цена или количество изменены
                    cv.clear();
                    cv.put("summazakaza", sodZakaza.summazakaza);
                    cv.put("dateout", now);
                    // The current header total is written first, then recomputed from tekZakaz and
                    // written again after the line change below.
                    getContentResolver().update(uri, cv, null, null);
                    // values: 1=good, 2=zakaz, 3=price, 4=series
                    double zakaz = Double.parseDouble(values[2]);
                    double price = Double.parseDouble(values[3]);
                    String ser = values[4];
                    double nol = Double.parseDouble("0");
                    Uri docContents = Uri.parse("content://com.provider.mobitrade/doccontents");
                    // A zero quantity deletes the line; the totals below are rebuilt either way.
                    if (zakaz == nol) {
                        getContentResolver().delete(docContents, "zakazcode = " + sodZakaza.idzakaza + " AND good = ? AND series = ?", new String[]{values[1], ser});
                    } else {
                        cv.clear();
                        cv.put("zakazcode", sodZakaza.idzakaza);
                        cv.put("good", values[1]);
                        cv.put("series", ser);
                        cv.put("territory", terCode);
                        cv.put("zakaz", zakaz);
                        cv.put("price", price);
                        cv.put("discount", 0.0);

                        // An existing line for this order, good and series is updated, and
                        // otherwise a new one is inserted, so each pair has one stored row.
                        Cursor p = getContentResolver().query(docContents, null, "zakazcode = " + sodZakaza.idzakaza + " AND good = ? AND series = ?", new String[]{values[1], ser}, null);

                        if (p.moveToFirst()) {
                            getContentResolver().update(docContents, cv, "zakazcode = " + sodZakaza.idzakaza + " AND good = ? AND series = ? ",
                                    new String[]{values[1], ser});
                        } else {
                            getContentResolver().insert(docContents, cv);
                        }
                        p.close();
                    }
                    // The totals come from tekZakaz, which onActivityResult has already updated.
                    // The discount is written as 0, and the total before discount equals the
                    // total.
                    sodZakaza.summazakaza = 0.0;
                    sodZakaza.kolzakaza = 0.0;
                    for (int i = 0; i < tekZakaz.size(); i++) {
                        sodZakaza.summazakaza = sodZakaza.summazakaza + tekZakaz.get(i).goodssumma;
                        sodZakaza.kolzakaza = sodZakaza.kolzakaza + tekZakaz.get(i).goodszakaz;
                    }
                    cv.clear();
                    cv.put("summazakaza", sodZakaza.summazakaza);
                    cv.put("summabezskidki", sodZakaza.summazakaza);
                    cv.put("summaskidki", 0.0);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 8:
                    cv.clear();
                    cv.put("targstatus", sodZakaza.targstatus);
                    cv.put("dateout", now);
                    cv.put("result", "");
                    // Only statuses 0, 4, 5 and 6 are reset to 0 in the document; any other stored
                    // status is left as it is.
                    if (sodZakaza.status == 0 || (sodZakaza.status >= 4 && sodZakaza.status <= 6))
                        cv.put("status", 0);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    Uri ul = Uri.parse("content://com.provider.mobitrade/reserv");
                    // This order's reserves in its warehouse are always dropped first. Only a send
                    // (targstatus 1) re-creates one reserve row per line and queues the SendOrder
                    // exchange, so a draft holds no reserve.
                    getContentResolver().delete(ul, "store = ? AND zakazcode = " + sodZakaza.idzakaza, new String[]{sodZakaza.skladcode});
                    if (sodZakaza.targstatus == 1) {
                        for (int i = 0; i < tekZakaz.size(); i++) {
                            cv = new ContentValues();
                            cv.put("zakazcode", sodZakaza.idzakaza);
                            cv.put("good", tekZakaz.get(i).goodscode);
                            cv.put("reserv", tekZakaz.get(i).goodszakaz);
                            cv.put("store", sodZakaza.skladcode);
                            getContentResolver().insert(ul, cv);
                        }
                        new RunExchange().addQuenie(cont, "","SendOrder",
                                MainActivity.terCode, 0, 0, 0, "", "");
                        new RunExchange().startNextTask(cont);
                    }
                    break;
                case 9:
                    cv.clear();
                    cv.put("retail", sodZakaza.retailcode);
                    cv.put("cons", sodZakaza.cons);
                    cv.put("schetfactura", sodZakaza.schetfactura);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 10:
                    cv.clear();
                    cv.put("targstatus", 999);
                    cv.put("dateout", now);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 11:
                    cv.clear();
                    cv.put("allowdiscount", sodZakaza.allowdiscount);
                    cv.put("comment", sodZakaza.comment);
                    getContentResolver().update(uri, cv, null, null);
                    break;
                case 12:
                    cv.clear();
                    cv.put("geogps", sodZakaza.geogps);
                    getContentResolver().update(uri, cv, null, null);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after every save.
            sendAfterSave();

        }
    }
}
