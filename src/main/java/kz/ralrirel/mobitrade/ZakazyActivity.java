/*
 * Shows a journal of order documents for one territory and one selected date, and a second page
 * listing every day of that date's month with per-status document counts. The selected date is
 * held in journalFilter as epoch seconds and saved under the system parameter "journaldate";
 * updateFilter is the single refresh path, rebuilding the order list through getVizits and the day
 * list through updateCalendar and fill. Tapping an order stores its fields and opens a legacy
 * numbered dialog whose menu depends on the order's status; the menu listeners then create, copy,
 * delete or map documents through the content provider and call updateFilter again. Broadcast
 * receivers registered in onResume and removed in onPause also trigger updateFilter. Location
 * fixes gathered here are written into static fields on MainActivity, which later give new
 * documents their geogps value.
 */
package kz.ralrirel.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Screen state lives in fields that listeners and dialogs share: a list tap fills the selected*
 * fields, selectedRow and tecVizit, and every later menu action works on those fields rather than
 * on a list position.
 */
public class ZakazyActivity extends Activity{

	/**
	 * Order list; its adapter wraps aList, so a change to aList shows only after
	 * catAdapter.notifyDataSetChanged.
	 */
	public ListView clList;
	/**
	 * Day list on the filter page; its adapter wraps fList, which updateCalendar rebuilds.
	 */
	public ListView flList;
	public Cursor c;
	/**
	 * These four values and tecVizit are copied from the tapped row before dialog 1 opens; the
	 * delete confirmation text and udalitVizit read them instead of the row.
	 */
	public String selectedItem = ""; 
	public String selectedSumm = ""; 
	public int selectedStat = 0; 
	public String selectedNomerzakaza = ""; 
	/**
	 * _id of the tapped document, appended to the documents and doccontents URIs by the copy,
	 * promo, map and cancel actions.
	 */
	public int tecVizit;
	/**
	 * Totals rebuilt by every getVizits call. Each amount passes through Cursor.getInt, so any
	 * fraction is dropped per document before it is added.
	 */
	public int kolZakazov = 0;
	public int sumZakazov = 0;
	public int sumZakazovBezSkidki = 0;
	public int sumSkidki = 0;
	/**
	 * Rows in display order. A promo order sits right after its parent order and has the parent's
	 * background.
	 */
	public ArrayList<ZakazyListData> aList;
	public ArrayList<ZakazyFilterData> fList;
	public ZakazyCatalogAdapter catAdapter;
	public ZakazyFilterAdapter catAdapterFl;
	public Context cont;
	/**
	 * When true, getVizits shows only documents dated journalFilter; when false it shows every
	 * date for the territory.
	 */
	public boolean flFindMode = true;
	public String terCode;
	/**
	 * Time of the last unconfirmed back press, in the units DateBuilder.getNow returns.
	 */
	public long backKeyTime = 0;
	/**
	 * Created only when MainActivity.posEnable is 0 or 2; otherwise it stays null and checkEnabled
	 * returns false.
	 */
	private LocationManager locationManager;
	/**
	 * Counts fixes since the last updateGeo; showLocation stops updates once this passes 1.
	 */
	public int gpsCounter = 0;
	public TextView ttlDocs;
	public TextView ttlSum;
	public TextView ttlSumma;
	public TextView ttlDsc;
	public TextView ttlMonth;
	public TextView tvDelDate;
	public Button selYear;
	public TextView tvLog;
	
	/**
	 * Exactly one of the two exchange buttons is visible: the plain one while no exchange runs,
	 * the colored one while an exchange is active.
	 */
	public Button exchButton;
	public Button exchButtonColor;
	/**
	 * Midnight of the selected day in epoch seconds. Every use multiplies it by 1000 for Calendar
	 * and divides by 1000 when storing it back.
	 */
	public long journalFilter;
	
	private BroadcastReceiver docStatusReceiver;
	private BroadcastReceiver exchangeStatusReceiver;
	/**
	 * nameOfAK and codeOfAK are parallel lists filled by updAkcList. The position picked in dialog
	 * 5 indexes codeOfAK, so both lists must keep the same order.
	 */
	public ArrayList<String> nameOfAK;
	public ArrayList<String> codeOfAK;
	public ZakazyListData selectedRow;
	SharedPreferences mSettings;

    /**
     * Broadcast action that makes this screen refresh through updateFilter.
     */
    public static final String DOCSTATUS_UPDATE = "com.basisterra.mobitrade.DOCSTATUS_UPDATE";
	private BroadcastReceiver toastReceiver;
	
	/**
	 * Holds the order-list page and the day-filter page; SwipeLeft and SwipeRight move between
	 * them.
	 */
	ViewFlipper flipper;
    /** Анимация для показа следующего view */
    Animation animFlipInForward;
    /** Анимация для скрытия текущего view */
    Animation animFlipOutForward;
    /** Анимация для показа предыдущего view */
    Animation animFlipInBackward;
    /** Анимация для скрытия текущего view */
    Animation animFlipOutBackward;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.zakazy_list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		nameOfAK = new ArrayList<String>();
		codeOfAK = new ArrayList<String>();
		aList = new ArrayList<ZakazyListData>();
		clList = (ListView) findViewById(R.id.zakazyList);
		
		fList = new ArrayList<ZakazyFilterData>();
		flList = (ListView) findViewById(R.id.lvFilterList);
		
		
		ttlDocs = (TextView) findViewById(R.id.ttlDocs);
		ttlSum = (TextView) findViewById(R.id.ttlSum);
		ttlSumma = (TextView) findViewById(R.id.ttlSumma);
		ttlDsc = (TextView) findViewById(R.id.ttlDsc);
		ttlMonth = (TextView) findViewById(R.id.ttlMonth);
		
		exchButton = (Button) findViewById(R.id.butStartExchange);
		exchButtonColor = (Button) findViewById(R.id.butStartExchangeColor);
		tvDelDate = (TextView) findViewById(R.id.tvDelDate);
		selYear = (Button) findViewById(R.id.butSelYear);
		tvLog = (TextView) findViewById(R.id.tvLog);

		cont = this;
		// Location service is requested only in position modes 0 and 2. updateGeo and onPause
		// check the same condition before using the manager, and checkEnabled handles the null
		// case.
		if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
			locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			}

		flipper = (ViewFlipper) findViewById(R.id.vizitListFlipper);
        animFlipInForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin);
        animFlipOutForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout_reverse);
			
		
		terCode = new MyPreferences().getString(this, "territory");
		
		// Old documents are pruned before anything below reads the journal, so the counts and list
		// never show them.
		removeOldOrder();
		
		DateBuilder DB = new DateBuilder();
		MTUtils mu = new MTUtils();
		long lTday =mu.getSystemParameterLong(this,"tday");
		// tday stores the day the journal was last reset. On the first open of a new day, or when
		// nothing is stored, both tday and journaldate move to today. Later opens on the same day
		// keep the date the user last picked.
		if (lTday == 0 || lTday != DB.getDate(cont)) createNewFilter();

		journalFilter = mu.getSystemParameterLong(this,"journaldate");
		// A zero journaldate can only mean nothing is saved, so the journal falls back to today.
		if (journalFilter == 0) journalFilter = DB.getDate(cont);

		// Builds lookup indexes once, through the raw-query URI. The flag defaults to true, so the
		// first run always does this. IF NOT EXISTS keeps a repeat run harmless, and each returned
		// cursor is closed at once.
		if (new MyPreferences().getBoolean(this,"dbneedreindex",true)){
			Toast.makeText(cont, R.string.obnovleniyeindexa, Toast.LENGTH_SHORT).show();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS retailsid ON retails (sid)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS nomenclaturesid ON nomenclature (sid)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS zakazzc ON zakaz (zakazcode)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS spcn ON spcons (retail,territory)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS ostind ON ostatki (good,store)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS prsind ON price (good,price)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS rsvind ON reserv (good,store,zakazcode)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS ngrind ON nomgroup (sid,code)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS rtmind ON retailmar (retail,territory)", null, null).close();
			new MyPreferences().setBoolean(this,"dbneedreindex",false);
			
			Toast.makeText(cont, R.string.indexyobnovleny, Toast.LENGTH_SHORT).show();
		}

		catAdapterFl = new ZakazyFilterAdapter(this, fList);
		flList.setAdapter(catAdapterFl);

		flList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Only the day of month is replaced, so the month, year and time of journalFilter
				// are kept. Example: journalFilter at 15 March 00:00 and a tap on the row for day
				// 3 gives 3 March 00:00. The new date is then saved, the list is refreshed, and
				// the view flips back to the orders page.
				ZakazyFilterData di = fList.get(position);
				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				calendar.setTimeInMillis(journalFilter * 1000);
				calendar.set(Calendar.DAY_OF_MONTH, di.day);
				journalFilter=calendar.getTimeInMillis()/1000;
				MTUtils mu = new MTUtils();
				mu.setSystemParameter(cont,"journaldate",journalFilter);
				updateFilter();
				SwipeRight();
			}
		});
		
		catAdapter = new ZakazyCatalogAdapter(this, aList);
		clList.setAdapter(catAdapter);

		clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// All selected* fields must be set before dialog 1 is built. removeDialog drops
				// the cached dialog so onCreateDialog builds the menu again from this row's
				// status; without it, a menu built for an earlier row would be shown.
				selectedRow = aList.get(position);
				selectedItem = aList.get(position).retailname;
				selectedSumm = Double.toString(aList.get(position).summazakaza);
				tecVizit = aList.get(position).idzakaza;
				selectedStat = aList.get(position).szakaza;
				selectedNomerzakaza = aList.get(position).kodzakaza;
				removeDialog(1);
				showDialog(1);
			}
		});

		clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
			    // Same as a normal tap. Returning false reports the long press as not consumed.
			    selectedRow = aList.get(position);
				selectedItem = aList.get(position).retailname;
				selectedSumm = Double.toString(aList.get(position).summazakaza);
				tecVizit = aList.get(position).idzakaza;
				selectedStat = aList.get(position).szakaza;
				selectedNomerzakaza = aList.get(position).kodzakaza;
				removeDialog(1);
				showDialog(1);
		         return false;
			}
		});		

	}

	/**
	 * Deletes documents whose datazakaza is older than a cutoff taken from the preference
	 * "zakazolddeep". Value 0 turns pruning off. Values 1 to 3 step back that many weeks from
	 * today's midnight; 4 to 7 step back 1, 2, 3 and 6 months. Example: a value of 2 removes
	 * everything dated before midnight two weeks ago. Any other value leaves the cutoff at today's
	 * midnight. A value that is not a number makes Integer.parseInt throw.
	 */
	private void removeOldOrder() {
		MyPreferences mp = new MyPreferences();
		String s = mp.getString(cont, "zakazolddeep", "0");
		int deep = Integer.parseInt(s);
		if (deep == 0) return;
		
		Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());
		myCalendar.set(Calendar.HOUR_OF_DAY, 0);
		myCalendar.set(Calendar.MINUTE, 0);
		myCalendar.set(Calendar.SECOND, 0);
		myCalendar.set(Calendar.MILLISECOND, 0);
		switch (deep) {
		case 1:
			myCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			break;
		case 2:
			myCalendar.add(Calendar.WEEK_OF_YEAR, -2);
			break;
		case 3:
			myCalendar.add(Calendar.WEEK_OF_YEAR, -3);
			break;
		case 4:
			myCalendar.add(Calendar.MONTH, -1);
			break;
		case 5:
			myCalendar.add(Calendar.MONTH, -2);
			break;
		case 6:
			myCalendar.add(Calendar.MONTH, -3);
			break;
		case 7:
			myCalendar.add(Calendar.MONTH, -6);
			break;
		default:
			break;
		}
		long minDate = myCalendar.getTimeInMillis() / 1000;
		String query = "Select _id FROM vizits WHERE datazakaza < "+minDate; 
		Cursor cur = cont.getContentResolver().query(MainActivity.URIrawquery, null, query, null, null);
		if (cur.moveToFirst()) {
			int colId = cur.getColumnIndex("_id");
			do {
				
				// Order lines are keyed by the vizits _id in zakazcode. They are removed first,
				// then the header row, so no lines are left pointing at a missing header.
				query =	"DELETE FROM zakaz WHERE zakazcode = " +cur.getInt(colId);
				cont.getContentResolver().query(MainActivity.URIrawquery, null, query, null, null).close();
				query =	"DELETE FROM vizits WHERE _id = " +cur.getInt(colId);
				cont.getContentResolver().query(MainActivity.URIrawquery, null, query, null, null).close();
			} while (cur.moveToNext());
		}

		cur.close();
		
	}
	
	/**
	 * The first press only records the time. A second press within 1 getNow unit of the first one
	 * reaches super.onBackPressed and closes the screen.
	 */
	public void onBackPressed() {
		long current = new DateBuilder().getNow();
		if (current - backKeyTime > 1) backKeyTime = current;
		else super.onBackPressed();
	}

	public void updateFilter() {
		// getVizits must run first because it recomputes the four totals that the text views below
		// show.
		getVizits();
		catAdapter.notifyDataSetChanged();
		ttlDocs.setText("Док: "+Integer.toString(kolZakazov));
		ttlSumma.setText(Integer.toString(sumZakazov));
		ttlSum.setText(Integer.toString(sumZakazovBezSkidki));
		ttlDsc.setText(Integer.toString(sumSkidki));
	
		//	Подсчёт продаж и плана за месяц
		Calendar cl = Calendar.getInstance(TimeZone.getDefault());
		// The monthly target row is looked up for the first day of the current calendar month, not
		// for journalFilter's month. Only the first matching row is read, and both sums stay 0
		// when none exists.
		cl.set(Calendar.DAY_OF_MONTH, 1);
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
        Cursor cur = cont.getContentResolver().query(MainActivity.URIrawquery, null, "Select * From targets Where territory = ? AND datevizit = ?", new String[]{terCode,String.valueOf(cl.getTimeInMillis()/1000)}, null);
        double salesSum = 0.0;
        double planSum = 0.0;
        if (cur.moveToFirst()) {
        	salesSum = cur.getDouble(cur.getColumnIndex("salsum"));
        	planSum = cur.getDouble(cur.getColumnIndex("plansum"));
        	
        }
		cur.close();
		double percSum = 0;
		// The percentage is computed only for a nonzero plan. Example: plan 200000 and sales
		// 150000 give 75.00%. A plan of 0 or below switches the label to the sales-only text.
		if (planSum != 0) percSum = salesSum / planSum * 100;
		
		if (planSum > 0) ttlMonth.setText("План: "+String.format("%.0f",planSum)+", продажи: "+String.format("%.0f",salesSum)+" ("+String.format("%.2f",percSum)+"%)");
		else ttlMonth.setText("Продажи за месяц: "+String.format("%.0f",salesSum)); 

		tvDelDate.setText(getString(R.string.datadostavki)+new DateBuilder().getReadable(journalFilter));
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(journalFilter*1000);
        selYear.setText(String.valueOf(new DateBuilder().getReadable(journalFilter)));
        Button butPrevMonth = (Button) findViewById(R.id.butFilterPrevMonth);
        // cal is moved back one month for the previous-month button, then forward two months from
        // there for the next-month button. Example: journalFilter in March labels them February
        // and April. Calendar.add clamps the day (31 March becomes 28 or 29 February and then 28
        // or 29 April), but the month names stay correct.
        cal.add(Calendar.MONTH, -1);
        butPrevMonth.setText(new DateBuilder().getMonthName(cal, true));
        Button butNextMonth = (Button) findViewById(R.id.butFilterNextMonth);
        cal.add(Calendar.MONTH, 2);
        butNextMonth.setText(new DateBuilder().getMonthName(cal, true));

		updateCalendar();
		Button butVP = (Button) findViewById(R.id.butVizitPlans2);
		// Element 1 is shown over element 0, and element 2 is added on a second line only when it
		// is positive. The count is always for today's date, whatever date is selected.
		int[] dayPlanVizit = Retails.getDayPlanVisits(cont, MainActivity.terCode, new DateBuilder().getNowDate());
		String buttonText = "По маршруту: "+dayPlanVizit[1]+" из "+dayPlanVizit[0];
		if (dayPlanVizit[2]>0) buttonText += "\nБез маршрута: "+dayPlanVizit[2]; 
		butVP.setText(buttonText);
	}
	
	/**
	 * Opens dialog 3, the date picker, for any date, not only a year.
	 */
	public void SelectYear(View view) {
		removeDialog(3);
		showDialog(3);
	}
	
	public void updateCalendar() {

		// Builds one ZakazyFilterData per day of journalFilter's month. fill later matches
		// documents to these entries by exact datazakaza value.
		fList.clear();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(journalFilter*1000);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH)+1;
		int tekDay = cal.get(Calendar.DAY_OF_MONTH);
		
		int x = 0;
		DateBuilder db = new DateBuilder();
		int daysInMonth = db.dayInMonth(y, m);
		for (int k = 1; k<=daysInMonth; k++){
			// Each entry's date is local midnight of day k in seconds. Only documents whose
			// datazakaza equals that value are counted in fill.
			cal.set(y, m-1, k,0,0,0);
			// чередование фона строк, текущий день выделяется
			int color = x;
			// Rows alternate colors 0 and 1, and the selected day is marked 2. The counter still
			// advances on the marked day, so the stripes stay in step. Example: with day 2
			// selected, the first four rows get 0, 2, 0, 1.
			if (k == tekDay) color = 2; 
			fList.add(new ZakazyFilterData(k,cal.getTimeInMillis()/1000,color,0,0,0,0,0,0,0,0));
			x++;
			if (x>1)x=0;
		}
		fill();
		catAdapterFl.notifyDataSetChanged();
		
	}
	
	public void fill(){
		
		// Assumes fList is not empty; updateCalendar always adds at least 28 days before calling
		// fill.
		long minDate = fList.get(0).date;
		long maxDate = fList.get(fList.size()-1).date;
		
		// Groups the territory's documents in the month by date and the three status columns. One
		// result row can therefore add its count to several buckets of the same day.
		String query = "SELECT datazakaza,status,targstatus,delivstatus, COUNT(*) as doctotal FROM vizits WHERE "+
						" territory = ? "+
						" AND datazakaza >= "+minDate+
						" AND datazakaza <= "+maxDate+
						" GROUP BY datazakaza,status,targstatus,delivstatus";
		Cursor cur = getContentResolver().query(MainActivity.URIrawquery, null, query, new String[]{MainActivity.terCode}, null);
	      if (cur.moveToFirst()) {
	        // определяем номера столбцов по имени в выборке
	        int datazakazaColIndex = cur.getColumnIndex("datazakaza");
	        int doctotalColIndex = cur.getColumnIndex("doctotal");
	        int statusColIndex = cur.getColumnIndex("status");
	        int targstatusColIndex = cur.getColumnIndex("targstatus");
	        int delivstatusColIndex = cur.getColumnIndex("delivstatus");
	        do {
	        	for (int i = 0; i < fList.size(); i++) {
					if (fList.get(i).date == cur.getInt(datazakazaColIndex)){
						ZakazyFilterData zfd = fList.get(i);
						zfd.doctotal += cur.getInt(doctotalColIndex);
						// The status switch puts a group into at most one bucket: status 0 splits
						// by targstatus, status 2 counts only while delivstatus is 0, and status 3
						// counts as deleted. The delivery switch below adds the same count again
						// for delivstatus 1 or 2. Example: a group of 4 with status 2 and
						// delivstatus 1 adds 4 to doctotal and 4 to docdelived, and nothing to
						// doctodeliv.
						switch (cur.getInt(statusColIndex)) {
						case 0:
							if (cur.getInt(targstatusColIndex) == 0) // Черновики
								zfd.docdraft += cur.getInt(doctotalColIndex);
							else // нужно отправить
								zfd.doctosend += cur.getInt(doctotalColIndex);
							break;
						case 1: // Отправлены
							zfd.docaccepted += cur.getInt(doctotalColIndex);
							break;
						case 2: 
							if (cur.getInt(delivstatusColIndex) == 0) // нужно доставить
								zfd.doctodeliv += cur.getInt(doctotalColIndex);
							break;
						case 3: 
							zfd.docdeleted +=  cur.getInt(doctotalColIndex);

						default:
							break;
						}
						switch (cur.getInt(delivstatusColIndex)) {
						case 1: // доставлено
							zfd.docdelived += cur.getInt(doctotalColIndex);
							break;
						case 2: // Возврат
							zfd.docreturn += cur.getInt(doctotalColIndex);
							break;
						default:
							break;
						}
						fList.set(i, zfd);
					}
				}
	        } while (cur.moveToNext());
	      }
	      cur.close();
	}

	public void butStartExchange_Click(View view) {
		// Queues a StandardExchange task and starts it only when no exchange is running; otherwise
		// the user is only told that one is already running.
		if (new RunExchange().exchangeIsActive(cont)==false) {
			new RunExchange().addQuenie(cont, "", "StandardExchange", terCode, 0, 0, 0,"","");
			new RunExchange().startNextTask(cont);
		} else {
        	Toast.makeText(this, getString(R.string.mainactivity_exalreadyrun), Toast.LENGTH_LONG).show();
		}
		
	}

	public void butPrevMonth_click(View view) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(journalFilter*1000);
		// Calendar.add clamps the day, so 31 March moves to the last day of February. The date is
		// saved before refreshing so the choice survives a restart.
		cal.add(Calendar.MONTH,-1);
		journalFilter = cal.getTimeInMillis()/1000;
		MTUtils mu = new MTUtils();
		mu.setSystemParameter(this,"journaldate",journalFilter);
		updateFilter();
	}

	public void butNextMonth_click(View view) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(journalFilter*1000);
		// Same clamping going forward: 31 January becomes 28 or 29 February.
		cal.add(Calendar.MONTH,1);
		journalFilter = cal.getTimeInMillis()/1000;
		MTUtils mu = new MTUtils();
		mu.setSystemParameter(this,"journaldate",journalFilter);
		updateFilter();
	}

	public void butFilter_Click(View view) {
		SwipeLeft();
	}
	
	public void butFilterClose_Click(View view) {
		SwipeRight();
	}
	
	public void butExit_Click(View view) {
		finish();
		return;
	}
	
	public void putTable(String tbl) {
	}
	
	/**
	 * Dialog ids: 1 is the action menu, 2 the delete confirmation, 3 the date picker, 4 and 5 the
	 * promo list, 6 the list of allowed dates and 7 the map-app choice. Callers mostly call
	 * removeDialog first, so each dialog is rebuilt from the current fields. Id 2 and id 3 return
	 * their own dialog; the others fall through to adb.create().
	 */
	protected Dialog onCreateDialog(int id) {
		String[] items;
	    AlertDialog.Builder adb = new AlertDialog.Builder(cont,R.style.ThemeDialogCustom);
	    switch (id) {
	    case 1:
	    	// Picks the menu from the document's status and, for statuses 0 and 4 to 6, from
	    	// tszakaza. Item order must match the index switch of the listener it is paired with.
	    	// Example: status 5 with tszakaza 1 uses myClickListenerToSend, whose index 4 cancels
	    	// sending. Any status with no branch of its own gets the read-only menu.
	    	if(selectedStat == 1) {
	    	     items = new String[] {
	    	        getString(R.string.prosmotr),getString(R.string.dobavitakciyu),getString(R.string.udalitzakaz),getString(R.string.sozdatkopiyu),"Местоположение"
	    	      };
	    			adb.setTitle(R.string.deystviyecdokumentom);
	    			adb.setItems(items, myClickListenerSent);
	    	    } else if(selectedStat==2) {
		    	     items = new String[] {
	 		  	    		 getString(R.string.prosmotr),getString(R.string.sozdatkopiyu),"Местоположение"
			    	      };
	 		    		
		    			adb.setTitle(R.string.deystviyecdokumentom);
		    			adb.setItems(items, myClickListenerProcessed);
		    }else if(selectedStat==3) {
		    	     items = new String[] {
	 		  	    		 getString(R.string.prosmotr),getString(R.string.sozdatkopiyu),"Местоположение"
			    	      };
	 		    		
		    			adb.setTitle(R.string.deystviyecdokumentom);
		    			adb.setItems(items, myClickListenerReadOnly);
	    	} else if((selectedStat==0 || (selectedStat>=4 && selectedStat <=6))&&selectedRow.tszakaza==0) {
		    	     items = new String[] {
	    	    		 getString(R.string.izmenitzakaz),getString(R.string.dobavitakciyu),getString(R.string.udalitzakaz),getString(R.string.sozdatkopiyu),"Местоположение"
			    	      };
	    	    		
		    	     adb.setTitle(R.string.deystviyecdokumentom);
	    			adb.setItems(items, myClickListenerDraft);
	    	} else if((selectedStat==0 || (selectedStat>=4 && selectedStat <=6))&&selectedRow.tszakaza!=0) {
		    	     items = new String[] {
	  		  	    		 getString(R.string.prosmotr),getString(R.string.dobavitakciyu),getString(R.string.udalitzakaz),getString(R.string.sozdatkopiyu),getString(R.string.otmenitotpravku), "Местоположение"
			    	      };
	  		    		
			    			adb.setTitle(R.string.deystviyecdokumentom);
			    			adb.setItems(items, myClickListenerToSend);
		    } else {
	    	     items = new String[] {
  		  	    		 getString(R.string.prosmotr),getString(R.string.sozdatkopiyu),"Местоположение"
		    	      };
  		    		
			    			adb.setTitle(R.string.deystviyecdokumentom);
			    			adb.setItems(items, myClickListenerReadOnly);
	    	}

	    	
	    	break;
	    case 2:
	    	adb.setTitle(R.string.udaleniyezakaza);
	    	// The message is built from selectedItem and selectedSumm, which the list click set
	    	// for the same row.
	    	adb.setMessage(getString(R.string.vykhotiteudalitzakazkliyenta)+selectedItem+getString(R.string.nasummu)+selectedSumm+"?");
	    	adb.setCancelable(false);
	        adb.setIcon(android.R.drawable.ic_dialog_info);
	        adb.setPositiveButton(getString(R.string.textYes),myClickListenerVp);
	   	    adb.setNegativeButton(getString(R.string.textNo), myClickListenerVp);
	        return adb.create();
	    case 3:
	    		// The picker starts on journalFilter. Calendar and DatePickerDialog both count
	    		// months from 0, so month passes through unchanged.
	    		Calendar cl = Calendar.getInstance(TimeZone.getDefault());
	    		cl.setTimeInMillis(journalFilter*1000);
	    		int year = cl.get(Calendar.YEAR);
	    		int month = cl.get(Calendar.MONTH);
	    		int day = cl.get(Calendar.DAY_OF_MONTH);
	            return new DatePickerDialog(this, R.style.ThemeDP, myCallBackDeliv, year, month, day);
	    case 4:
	    case 5:
	    	adb.setTitle(R.string.vyborakcii);
		    // Ids 4 and 5 share this list. The tapped position is turned back into a promo sid
		    // through codeOfAK.
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, nameOfAK);
	    	adb.setAdapter(adapter, myClickListenerAK);
	    	break;
	    case 6:
	    	ArrayList<String> stringList = new ArrayList<String>();
	    	// Lists the dates DateBuilder allows. myClickListenerDd fetches the list again and
	    	// indexes it by position, so both calls must return the same order.
	    	ArrayList<Long> longList = new DateBuilder().getDateList(cont);
	    	for (int i=0;i<longList.size();i++) stringList.add(new DateBuilder().getReadable(longList.get(i)));
		    ArrayAdapter<String> aadapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, stringList);
		    adb.setTitle(R.string.datadostavki2);
	    	adb.setAdapter(aadapter, myClickListenerDd);
	    	break;
	    case 7:
	     items = new String[] {
	    		 "Яндекс карты","Google Maps"
	    	      };
	    		
	    			adb.setTitle("Выбор приложения");
	    			adb.setItems(items, myClickListenerSDN);
		        break;

	    }
	    return adb.create();
	  }
	
	
	public void butDateDeliverySelect(View view) {
		removeDialog(3);
		showDialog(3);
	}	
	
	/**
	 * Opens the tapped document's stored position in the chosen map app. geogps is stored as
	 * "lat,lon,flag". The Yandex link takes longitude first, so "a,b,f" becomes ll=b,a; the Google
	 * link keeps a,b. Empty values and values containing 0.0,0.0 only show a toast.
	 */
	DialogInterface.OnClickListener myClickListenerSDN = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+tecVizit);
			Cursor cur = getContentResolver().query(docuri, null, null, null, null);
			if (cur.moveToFirst()) {
				String gp = cur.getString(cur.getColumnIndex("geogps"));
				if (gp == null || gp.isEmpty()) Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
				else if (gp.contains("0.0,0.0")) Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
				else {
					switch (which) {
						case 0:
							if(gp.length()>=7 && !gp.contains("0.0,0.0")) {
							    String [] xy = gp.split(",");
							    if (xy.length >= 2) {
							    String url = "https://yandex.ru/maps/?ll=" +
			                            xy[1].trim() + "," +
			                            xy[0].trim() + "&pt=" +
			                            // указатель
			                            xy[1].trim() + "," +
			                            xy[0].trim() + "&z=18&l=map";
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(url));
								startActivity(intent);
							    }
							}
							break;
						case 1:
							if(gp.length()>=7 && !gp.contains("0.0,0.0")) {
							    String [] xy = gp.split(",");
							    if (xy.length >= 2) {
							    String url = "http://www.google.kz/maps/place/" +
					                            xy[0].trim() + "," +
					                            xy[1].trim();
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(url));
								startActivity(intent);
				            	}
							}
							break;							
						default:
							break;
					}
				}
			}
			cur.close();
		 }
	};	
	
	DialogInterface.OnClickListener myClickListenerDd = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			ArrayList<Long> longList = new DateBuilder().getDateList(cont);
			// The date is saved before the license check, so it stays selected even when the
			// client picker is refused. The picker's reply arrives in onActivityResult with
			// request code 1, which creates the order on this date.
			journalFilter = longList.get(which);
			new MTUtils().setSystemParameter(cont, "journaldate", journalFilter);

			if (new LicControl().checkLicense(cont)) {
				Intent intent = new Intent(cont, ClientsActivity.class);
				intent.putExtra("datazakaza", journalFilter);
				intent.putExtra("dayfilter", 0);
				startActivityForResult(intent, 1);
			} else Toast.makeText(cont, R.string.licenziyaneobnaruzhena, Toast.LENGTH_LONG).show();
		 }
	};	

	DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			// calendar.set leaves the current milliseconds in place, but dividing by 1000 drops
			// them, so journalFilter still ends up at midnight of the picked day.
			calendar.set(year, monthOfYear, dayOfMonth, 0,0,0);
			journalFilter = calendar.getTimeInMillis()/1000;
			new MTUtils().setSystemParameter(cont, "journaldate", journalFilter);
			updateFilter();
			SwipeRight();
		}
	};	
	
	DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// Only Yes deletes. Afterwards updateReserv removes reservation rows that no longer
			// belong to a status-0 document.
			if (id == DialogInterface.BUTTON_POSITIVE) {
				udalitVizit();
				updateReserv();
			} 
		 }
	};	
	
	DialogInterface.OnClickListener myClickListenerAK = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			
			// Creates a promo order attached to the tapped document. It copies retail, date, cons
			// and schetfactura, stores the chosen promo sid in promo, the parent's _id in
			// promozakaz and the parent's docid in osnzakaz, and starts at status 0 with a zero
			// sum. If the parent row is not found, the copied fields stay null or 0.
			Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+tecVizit);
			Cursor parentCur = getContentResolver().query(docuri, null, null, null, null);
			String oldRetail = null;
			String docCode = null;
			String date = null;
			int cons = 0;
			int schetfactura=0;
			if(parentCur.moveToFirst()) {
				docCode = parentCur.getString(parentCur.getColumnIndex("docid"));
				oldRetail = parentCur.getString(parentCur.getColumnIndex("retail"));
				date = parentCur.getString(parentCur.getColumnIndex("datazakaza"));
				cons = parentCur.getInt(parentCur.getColumnIndex("cons"));
				schetfactura = parentCur.getInt(parentCur.getColumnIndex("schetfactura"));
			}
			parentCur.close();
			String uIdZ = UUID.randomUUID().toString();
			ContentValues cv = new ContentValues();
			cv.put("retail", oldRetail);
			cv.put("territory",terCode);
			cv.put("docid", uIdZ);
			cv.put("datazakaza", date);
			cv.put("price", "00000000-0000-0000-0000-000000000000");
			dataTerritoryes dTer = new dataTerritoryes(cont, terCode);
			cv.put("store", dTer.store.UID);
			cv.put("datein", new DateBuilder().getNow());
			cv.put("dateout", new DateBuilder().getNow());
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_WEEK);
			cv.put("dayofweek", day);
			cv.put("promo",codeOfAK.get(id));
			cv.put("summazakaza", 00);
			// Consignment is kept only while the retail and territory pair still has it in
			// spiskons.
			if (dostupnostConsignacii(oldRetail, terCode)==false) cons = 0;
			cv.put("cons",cons);
			cv.put("schetfactura",schetfactura);
			cv.put("promozakaz", tecVizit);
			cv.put("osnzakaz",docCode);
			cv.put("status",0);
			
			Uri docsUri = Uri.parse("content://com.provider.mobitrade/documents");
			getContentResolver().insert(docsUri, cv);

			// The insert result is not used; the new row is found again by its fresh UUID to get
			// the _id the editor needs.
			Cursor cur = getContentResolver().query(docsUri, null, "docid = ?", new String[]{uIdZ}, null);
			if (cur.moveToFirst()) {
				int docId = cur.getInt(cur.getColumnIndex("_id"));
				openOldZakaz(docId);			
			}
			cur.close();
			updateFilter();
			
		 }
	};	
	
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // A horizontal fling longer than 80 pixels flips pages, but only while the filter
	        // window is showing. Flings on the order page are ignored. The listener always reports
	        // the fling as handled.
	        if ((e1.getX() - e2.getX() > 80) && flipper.getCurrentView() == findViewById(R.id.vizitListFilterWindow)) {
	        	SwipeLeft();
	        } else if ((e2.getX() - e1.getX() > 80) && flipper.getCurrentView() == findViewById(R.id.vizitListFilterWindow)) {
	        	SwipeRight();
	        }
	        return true;
	    }

	};
	
	GestureDetector gestureDetector = new GestureDetector(getBaseContext(), simpleOnGestureListener);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Receives only touches that no child view consumed, such as those on empty parts of the
	    // screen.
	    return gestureDetector.onTouchEvent(event);
	}	
	
	/* Заполняет список документов за выбранную дату; акционные заказы */
	/* размещаются сразу после своего основного заказа. */
	
	public void getVizits() {
		aList.clear();
		
		Cursor cursor;

		//	Выставим promozakaz
		cursor = getContentResolver().query(MainActivity.URIrawquery, null, "Select _id, osnzakaz From vizits WHERE promozakaz is null AND osnzakaz <> '00000000-0000-0000-0000-000000000000'", null, null);
		if (cursor.moveToFirst()) {
			int id_col = cursor.getColumnIndex("_id");
			int oz_col = cursor.getColumnIndex("osnzakaz");
			do {
				Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+cursor.getInt(id_col));	
	            Cursor cur = getContentResolver().query(MainActivity.URIrawquery, null, "Select _id From vizits WHERE docid = ?", new String[]{cursor.getString(oz_col)}, null);
	        	if (cur.moveToFirst()) {
	    	        ContentValues cv = new ContentValues();
	    	        cv.put("promozakaz", cur.getInt(cur.getColumnIndex("_id")));
	    	        getContentResolver().update(docuri, cv, null, null);
	    		}
	        	cur.close();
			} while (cursor.moveToNext());
		}
		cursor.close();

		String wh = "";
		String[] args;
		
		if(flFindMode){
			wh = "vizits.territory = ? AND vizits.datazakaza = "+ journalFilter;
			args = new String[] {terCode};
		} else {
			wh = "vizits.territory = ? ";
			args = new String[] {terCode};
		}
		Uri uzakaz = Uri.parse("content://com.provider.mobitrade/documents");
		// Sorting by promozakaz first puts parent orders (null or 0) before promo orders, so each
		// parent is already in the list when its promo orders arrive. getInt reads a null
		// promozakaz as 0.
		cursor = getContentResolver().query(uzakaz, null, wh, args, "vizits.promozakaz,vizits._id");

        int retailColIndex = cursor.getColumnIndex("retailname");
        int s_colIndex = cursor.getColumnIndex("summazakaza");
        int ss_colIndex = cursor.getColumnIndex("summaskidki");
        int sbs_colIndex = cursor.getColumnIndex("summabezskidki");
        int docid_colIndex = cursor.getColumnIndex("docid");
        int dateZakaz_colIndex = cursor.getColumnIndex("datazakaza");
        int dateIn_colIndex = cursor.getColumnIndex("datein");
        int id_colIndex = cursor.getColumnIndex("_id");
        int cons_colIndex = cursor.getColumnIndex("cons");
        int rf_colIndex = cursor.getColumnIndex("schetfactura");
        int prmz_colIndex = cursor.getColumnIndex("promozakaz");
        int st_colIndex = cursor.getColumnIndex("status");
        int ts_colIndex = cursor.getColumnIndex("targstatus");
        int sds_colIndex = cursor.getColumnIndex("sdstatus");
        int btc_colIndex = cursor.getColumnIndex("backtype");
        int rs_colIndex = cursor.getColumnIndex("result");
        int ch_colIndex = cursor.getColumnIndex("checked");
        int sdsd_colIndex = cursor.getColumnIndex("sdsummadoc");
        int sdc_colIndex = cursor.getColumnIndex("sdcons");
        int dvs_colIndex = cursor.getColumnIndex("delivstatus");
        int dd_colIndex = cursor.getColumnIndex("delivdate");
        int dn_colIndex = cursor.getColumnIndex("delivnom");
        int gg_colIndex = cursor.getColumnIndex("geogps");
        int oor_colIndex = cursor.getColumnIndex("outofroute");

        kolZakazov = 0;
        sumZakazov = 0;
        sumZakazovBezSkidki = 0;
		sumSkidki = 0;
        
		// Mirrors aList by document _id, so the position of a parent in aList can be found. Both
		// lists always get the same insert at the same index.
		ArrayList<Integer> numFilter=new ArrayList<Integer>();
		
        if (cursor.moveToFirst()) {
        	int parentId;
        	int backgr=0;
        	do {      		
        		int rowColor =Color.rgb(0x00, 0x00,0x00);
                String statusText="";
               /*
                0 Черновик
 				1 Отправлен
				2 Проведен в 1С 
				3 Удален в 1С
				4-6 Не принят
                */

                parentId = cursor.getInt(prmz_colIndex);
                int pos=-1;
                if(parentId==0) numFilter.add(cursor.getInt(id_colIndex));
                else  {
	                // Keeps the last matching index. A parent that is not in this result, for
	                // example because it has another date, leaves pos at -1, and the promo order
	                // is then shown as a row of its own.
	                for (int i = 0; i < numFilter.size(); i++) {
	                	if(numFilter.get(i)==parentId) pos=i;
					}
	                // Each promo order goes right after its parent, so several promo orders for
	                // one parent end up in reverse _id order. Example: parent at 0 with promo ids
	                // 7 and then 9 gives parent, 9, 7.
	                numFilter.add(pos == -1 ? numFilter.size() : pos+1, (cursor.getInt(id_colIndex)));
                }
                
                // The status and targstatus pair picks the label and text color. A combination
                // matched by no branch shows both numbers in magenta.
                if(cursor.getInt(st_colIndex)==0 && cursor.getInt(ts_colIndex)==0) {         	
                	statusText=getString(R.string.chernovik)+" "+cursor.getString(rs_colIndex);
                	rowColor =Color.rgb(0x00, 0x00,0x00);
                } else 
                	if(cursor.getInt(st_colIndex)==0 && cursor.getInt(ts_colIndex)==1){
                	statusText= getString(R.string.ozhidayetotp);
                	rowColor = Color.rgb(0x66,0x98,0x00);
                } else if (cursor.getInt(st_colIndex)==1){
                	statusText= getString(R.string.otpravlen);
                	rowColor = Color.rgb(0x00,0x7f,0x00);
                } else if (cursor.getInt(st_colIndex)==2){
                	statusText= getString(R.string.obrabotanav1s);
                	rowColor = Color.rgb(0x00,0x50,0x00);
                }  else if (cursor.getInt(st_colIndex)==3){
                	statusText= getString(R.string.udalensv1s);
                	rowColor = Color.rgb(0x00,0x50,0x00);
                }  else if ((cursor.getInt(st_colIndex)>=4 && cursor.getInt(st_colIndex)<=6 &&  cursor.getInt(ts_colIndex)==0)){
                	statusText= "Заказ не принят по причине: \n"+cursor.getString(rs_colIndex);
                	rowColor = Color.rgb(0xc8,0x50,0x7f);
                }else if ((cursor.getInt(st_colIndex)>=4 && cursor.getInt(st_colIndex)<=6) && (cursor.getInt(ts_colIndex)==1 || cursor.getInt(ts_colIndex)==3)){
                	statusText= getString(R.string.ozhidayetotp);
                	rowColor = Color.rgb(0x0,0xeb,0x0);
                }             
                else {
                    statusText= getString(R.string.statusneizvesten)+": "+cursor.getInt(st_colIndex)+" / "+cursor.getInt(ts_colIndex);
                	rowColor = Color.rgb(0xff, 0x00,0xfa);
                }
            
                	// Promo rows are added to the sums, but kolZakazov counts only rows placed on
                	// their own. Example: a 1000 parent with a 200 promo attached shows "Док: 1"
                	// with a total of 1200.
                	sumZakazov += cursor.getInt(s_colIndex);
                	sumZakazovBezSkidki += cursor.getInt(sbs_colIndex);
                	sumSkidki += cursor.getInt(ss_colIndex);

                	long dt_in = cursor.getLong(dateIn_colIndex);
                	long dt_zak = cursor.getLong(dateZakaz_colIndex);
                	
                	String dn = cursor.getString(dn_colIndex);
                	if(dn==null) dn = "";
                	
                	if(pos==-1){ 
                		aList.add(new ZakazyListData(
                			backgr, cursor.getString(retailColIndex), "", cursor.getDouble(s_colIndex), "",statusText, 
                			cursor.getString(docid_colIndex),cursor.getInt(id_colIndex),cursor.getInt(st_colIndex),
                			cursor.getInt(ts_colIndex),dt_zak,dt_in,cursor.getInt(cons_colIndex),
                			cursor.getInt(rf_colIndex),cursor.getInt(prmz_colIndex),"",cursor.getInt(ch_colIndex),
                			dn,cursor.getDouble(sdsd_colIndex),cursor.getInt(sdc_colIndex),cursor.getInt(sds_colIndex),
                			cursor.getInt(btc_colIndex), "", 0.00, 0,cursor.getInt(dvs_colIndex),cursor.getDouble(ss_colIndex),
                		cursor.getDouble(sbs_colIndex),cursor.getLong(dd_colIndex),
                		cursor.getString(gg_colIndex),cursor.getInt(oor_colIndex),rowColor));
                		// The background toggles only for rows placed on their own; attached promo
                		// rows copy their parent's background, so each group shares one stripe.
                		backgr^=1;
                		
                		kolZakazov = kolZakazov + 1;
                	}
                	else {
                		// акционный заказ получает фон основного заказа
                		aList.add(pos+1, new ZakazyListData(
                    			aList.get(pos).backgr, cursor.getString(retailColIndex), "", cursor.getDouble(s_colIndex), "",statusText, 
                    			cursor.getString(docid_colIndex),cursor.getInt(id_colIndex),cursor.getInt(st_colIndex),
                    			cursor.getInt(ts_colIndex),dt_zak,dt_in,cursor.getInt(cons_colIndex),
                    			cursor.getInt(rf_colIndex),cursor.getInt(prmz_colIndex),"",cursor.getInt(ch_colIndex),
                			dn,cursor.getDouble(sdsd_colIndex),cursor.getInt(sdc_colIndex),cursor.getInt(sds_colIndex),
                			cursor.getInt(btc_colIndex), "", 0.00, 0,cursor.getInt(dvs_colIndex),cursor.getDouble(ss_colIndex),
                		cursor.getDouble(sbs_colIndex),cursor.getLong(dd_colIndex),cursor.getString(gg_colIndex),cursor.getInt(oor_colIndex),rowColor));
                	}
                	
              } while (cursor.moveToNext());
            }
        
        cursor.close();
        
        return ;
	}
	
	public void udalitVizit(){
		// A status-0 document is deleted on the device and the list is refreshed here. Statuses 1
		// and 5 queue a DeleteOrder exchange task with the order code, and the list updates when
		// that exchange broadcasts. Other statuses reach neither branch.
		if (selectedStat==0) { 
			new DocUtils().delVizitOnID(tecVizit,ZakazyActivity.this);

			getVizits();
			catAdapter.notifyDataSetChanged();
			ttlDocs.setText("Док: "+Integer.toString(kolZakazov));
			ttlSumma.setText(Integer.toString(sumZakazov));
			ttlSum.setText(Integer.toString(sumZakazovBezSkidki));
			ttlDsc.setText(Integer.toString(sumSkidki));
		} else if(selectedStat==1 || selectedStat==5) {
			new RunExchange().addQuenie(cont, "", "DeleteOrder",MainActivity.terCode, 0, 0, 0, selectedRow.kodzakaza, "");
			new RunExchange().startNextTask(cont);
		}
	}	
	
	public void butCloseZakaz_Click(View view) {
		finish();
		return;
	}	

	public void butAddZakaz_Click(View view) {

		// When no location provider is on and the "needposition" parameter is set, adding an order
		// is blocked. With the manager null, checkEnabled is false, so this block also applies.
		if (!checkEnabled()){
			if (new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
				Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
				return;
			}
		}

		long tdate = new DateBuilder().getDate(cont);
		
		// An order for today goes straight to the client picker. For any other date, dialog 6 asks
		// for a date first, and its listener then opens the picker.
		if (journalFilter == tdate) {
			if (new LicControl().checkLicense(cont)) {
				Intent intent = new Intent(this, ClientsActivity.class);
				intent.putExtra("datazakaza", journalFilter);
				intent.putExtra("dayfilter", 0);
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena),Toast.LENGTH_LONG).show();
			}
		} else {
			removeDialog(6);
			showDialog(6);
		}
		
	}
	
	public void viewMar_Click(View view) {

		if (!checkEnabled()){
			if (new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
				Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
				return;
			}
		}

		long tdate = new DateBuilder().getDate(cont);
		
		if (journalFilter == tdate) {
			if (new LicControl().checkLicense(cont)) {
				Intent intent = new Intent(this, ClientsActivity.class);
				intent.putExtra("datazakaza", journalFilter);
				// Same as butAddZakaz_Click, except the client picker is filtered to today's
				// weekday as DateBuilder computes it.
				intent.putExtra("dayfilter", new DateBuilder().dayOfWeek(new DateBuilder().getNowDate()));
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena),Toast.LENGTH_LONG).show();
			}
		} else {
			removeDialog(6);
			showDialog(6);
		}
		
	}	
	
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		// A picker closed without a result delivers null data and creates nothing. resultCode is
		// not checked, so any reply with data for request 1 creates an order.
		if(data==null) return;
		if (requestCode == 1) {
			
			String clientSid = data.getStringExtra("sid");
			String uIdZ = UUID.randomUUID().toString();
			ContentValues cv = new ContentValues();
			cv.put("retail", clientSid);
			cv.put("territory",terCode);
			dataTerritoryes dTer = new dataTerritoryes(this, terCode);
			cv.put("store", dTer.store.UID);
			cv.put("docid", uIdZ);
			cv.put("datazakaza", journalFilter);
			cv.put("price", new Pricing().getDefPrice(cont, clientSid, terCode)[0]);
			cv.put("datein", new DateBuilder().getNow());
			cv.put("dateout", new DateBuilder().getNow());
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_WEEK);
			cv.put("dayofweek", day);
			cv.put("summazakaza", 0);
			cv.put("allowdiscount", 1);
			cv.put("comment", "New*");

			long now = new DateBuilder().getNow();
			// A position is used only if both coordinates are positive, it was refreshed within
			// MainActivity.maxDef of now, and a provider is on. Each coordinate is padded with
			// zeros and cut to 10 characters. Example: 43.238 becomes "43.2380000". In every other
			// case "0.0,0.0" is stored, which the map actions treat as having no coordinates. The
			// third part comes from Retails.RetailInRoute.
			if(MainActivity.posLatitude>0 && MainActivity.posLongitude>0 && (now-MainActivity.posActual)<=MainActivity.maxDef && checkEnabled()) {
				String lat = String.valueOf(MainActivity.posLatitude) + "0000000000";
				String lon = String.valueOf(MainActivity.posLongitude) + "0000000000";
				cv.put("geogps", lat.substring(0,10)+","+lon.substring(0,10)+","+Retails.RetailInRoute(cont, terCode, clientSid, new DateBuilder().getNow()));
			} else {
				cv.put("geogps", "0.0,0.0,"+Retails.RetailInRoute(cont, terCode, clientSid, new DateBuilder().getNow()));
			}
			cv.put("cons", (dostupnostConsignacii(clientSid, terCode))?1:0);
			cv.put("schetfactura", 0);
			cv.put("status",0);
			
			Uri docsUri = Uri.parse("content://com.provider.mobitrade/documents");
			getContentResolver().insert(docsUri, cv);
			
			// Finds the new row by its UUID to get its _id, then opens it in the editor;
			// updateFilter shows it in the list.
			Cursor cur = getContentResolver().query(docsUri, null, "docid = ?", new String[]{uIdZ}, null);
			if (cur.moveToFirst()) {
				int docId = cur.getInt(cur.getColumnIndex("_id"));
				openOldZakaz(docId);			
			}
			cur.close();
			updateFilter();
		} 
	}

	public void fl_Click(View view){
		// showDialog returns at once, so this updateFilter runs before any date is picked; the
		// picker's callback refreshes again after a pick.
		showDialog(3);
		updateFilter();
	}

	public void addAkc(){
		if(new LicControl().checkLicense(cont)) {
			// The promo list is filled before the check, so an empty result stops here with a
			// toast. Dialog 5 is rebuilt so its adapter shows the new list.
			updAkcList();
			if(codeOfAK.size()==0) {
				Toast.makeText(this, R.string.netdostupnykhakciy, Toast.LENGTH_LONG).show();
				return;
			}
			removeDialog(5);
			showDialog(5);
		} else {
			Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena),Toast.LENGTH_LONG).show();
		}
	}

	public void openOldZakaz(int vz){
		// Opens the editor in edit mode; viewOnly opens the same editor for selectedRow with
		// viewonly set to true.
		Intent intent = new Intent(this, ZakazActivity.class);
		intent.putExtra("mode", 0);
		intent.putExtra("idzakaza", vz);
		intent.putExtra("datafrom",0);
		intent.putExtra("viewonly",false);
		startActivity(intent);
	}
	
	public void viewOnly(){
		Intent intent = new Intent(this, ZakazActivity.class);
		intent.putExtra("mode", 0);
		intent.putExtra("idzakaza", selectedRow.idzakaza);
		intent.putExtra("datafrom",0);
		intent.putExtra("viewonly", true);
		startActivity(intent);
	}

	protected void onResume() {
		// New receivers are made on every resume and each is removed again in onPause.
		// Document-status broadcasts refresh the list. Exchange-status broadcasts also switch
		// which exchange button is shown. Toast broadcasts show their "message" extra.
		docStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateFilter();
			}
		};
		
		registerReceiver(docStatusReceiver, new IntentFilter(new IntentFilter(DOCSTATUS_UPDATE)));

		exchangeStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!new RunExchange().exchangeIsActive(cont)){
					exchButton.setVisibility(View.VISIBLE);
					exchButtonColor.setVisibility(View.GONE);
				} else {
					exchButton.setVisibility(View.GONE);
					exchButtonColor.setVisibility(View.VISIBLE);
				}
				updateFilter();
			}
		};
		
		registerReceiver(exchangeStatusReceiver, new IntentFilter(new IntentFilter("com.basisterra.mobitrade.EXSTATUS_CHANGED")));
		
		toastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String sText = intent.getStringExtra("message");
				Toast.makeText(cont, sText, Toast.LENGTH_LONG).show();
			}
		};
		
		registerReceiver(toastReceiver, new IntentFilter(new IntentFilter("com.basisterra.mobitrade.TOAST_UPDATED")));
		
		
		// Broadcasts sent while the screen was paused were missed, so location updates, the list
		// and the exchange buttons are brought up to date here.
		super.onResume();
		updateGeo();
		updateFilter();
		butVisible();
	}
	
	public void updateGeo()	{
		boolean permitted = true;
		if ((MainActivity.posEnable == 0 || MainActivity.posEnable == 2)) {
			// Location counts as denied only on Android 6 or later with both fine and coarse
			// permission missing. Earlier versions always pass.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					 &&  ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permitted = false;
			}
			if (permitted) {
				// Resetting the counter lets showLocation accept up to two fixes after each
				// resume.
				gpsCounter = 0;
				// GPS needs the fine permission; coarse alone may not use it.
				if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10, locationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 10, locationListener);
			}
			
		}
	}
	
	@SuppressWarnings("deprecation")
	private void butVisible(){
		
		if (!new RunExchange().exchangeIsActive(cont)){
			exchButton.setVisibility(View.VISIBLE);
			exchButtonColor.setVisibility(View.GONE);
		} else {
			exchButton.setVisibility(View.GONE);
			exchButtonColor.setVisibility(View.VISIBLE);
		}
		
	}
	

	
	protected void onPause() {
		  super.onPause();
		  // Must unregister exactly the three receivers registered in onResume, or the next resume
		  // would register them a second time.
		  unregisterReceiver(docStatusReceiver);
		  unregisterReceiver(exchangeStatusReceiver);
		  unregisterReceiver(toastReceiver);
			boolean permitted = true;
			if ((MainActivity.posEnable == 0 || MainActivity.posEnable == 2)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						 &&  ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					permitted = false;
				}
				if (permitted) {
					// Uses the same posEnable and permission checks as updateGeo, so updates are
					// removed only where they could have been requested.
					locationManager.removeUpdates(locationListener);
				}
				
			}
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}
	
	public void butStartExchangeColor_Click(View view) {
	
	}
	
	
	private void createNewFilter() {
		DateBuilder DB = new DateBuilder();
		// Today becomes both the selected journal date and the stored day that onCreate compares
		// against.
		new MTUtils().setSystemParameter(cont,"journaldate",DB.getDate(cont));
		new MTUtils().setSystemParameter(cont,"tday",DB.getDate(cont));
	}

	private void otmenitOtpravku() {
		Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+tecVizit);	
        ContentValues cv = new ContentValues();
        // Clearing targstatus turns a status-0 document that was waiting to be sent back into a
        // draft, so its next menu is the draft menu.
        cv.put("targstatus", 0);
        
        getContentResolver().update(docuri, cv, null, null);
        updateFilter();
	}

	/**
	 * Makes a new draft for the same retail, dated today rather than journalFilter, and copies its
	 * lines. Documents with a promo are refused. The copy always stands alone, with promozakaz 0.
	 */
	private void createCopy() {

		if(new LicControl().checkLicense(cont)) {
			
			if (!checkEnabled()){
				if (new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
					Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
					return;
				}
			}

			Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+tecVizit);
			Cursor cur = getContentResolver().query(docuri, null, null, null, null);
			if(cur.moveToFirst()) {
				String promo = cur.getString(cur.getColumnIndex("promo"));
				if(promo==null) promo = "";
				if(promo.length()!=0) {
					Toast.makeText(this, R.string.nelzyasozdavatkopiyuakciy, Toast.LENGTH_LONG).show();
					cur.close();
					return;
				}
				
				String uIdZ = UUID.randomUUID().toString();
				ContentValues cv = new ContentValues();
				cv.put("retail", cur.getString(cur.getColumnIndex("retail")));
				cv.put("territory",cur.getString(cur.getColumnIndex("territory")));
				cv.put("docid", uIdZ);
				cv.put("datazakaza", new DateBuilder().getDate(this));
				cv.put("price", cur.getString(cur.getColumnIndex("price")));
				cv.put("store", cur.getString(cur.getColumnIndex("store")));
				cv.put("datein", new DateBuilder().getNow());
				cv.put("dateout", new DateBuilder().getNow());
				cv.put("promozakaz", 0);
				cv.put("summazakaza", cur.getDouble(cur.getColumnIndex("summazakaza")));
				cv.put("allowdiscount", cur.getInt(cur.getColumnIndex("allowdiscount")));
				cv.put("comment", "Copy*");
				// Consignment is copied only while the retail and territory pair still has it;
				// otherwise it is set to 0.
				cv.put("cons", (dostupnostConsignacii(cur.getString(cur.getColumnIndex("retail")), cur.getString(cur.getColumnIndex("territory"))))?cur.getInt(cur.getColumnIndex("cons")):0);
				cv.put("schetfactura", cur.getInt(cur.getColumnIndex("schetfactura")));
				cv.put("status", 0);
				
				long now = new DateBuilder().getNow();
				// Same position rule as onActivityResult, except freshness here is a fixed 60
				// instead of MainActivity.maxDef.
				if(MainActivity.posLatitude>0 && MainActivity.posLongitude>0 && (now-MainActivity.posActual)<=60 && checkEnabled()) {
					String lat = String.valueOf(MainActivity.posLatitude) + "0000000000";
					String lon = String.valueOf(MainActivity.posLongitude) + "0000000000";
					cv.put("geogps", lat.substring(0,10)+","+lon.substring(0,10)+","+Retails.RetailInRoute(cont, cur.getString(cur.getColumnIndex("territory")), cur.getString(cur.getColumnIndex("retail")), new DateBuilder().getNow()));
				} else {
					cv.put("geogps", "0.0,0.0,"+Retails.RetailInRoute(cont, cur.getString(cur.getColumnIndex("territory")), cur.getString(cur.getColumnIndex("retail")), new DateBuilder().getNow()));
				}

				Uri docsUri = Uri.parse("content://com.provider.mobitrade/documents");
				getContentResolver().insert(docsUri, cv);

				// docId stays 0 if the new row is not found; the lines below then carry zakazcode
				// 0 and the editor is not opened.
				int docId = 0;
				Cursor cur2 = getContentResolver().query(docsUri, null, "docid = ?", new String[]{uIdZ}, null);
				if (cur2.moveToFirst()) {
					docId = cur2.getInt(cur2.getColumnIndex("_id"));
				}
				cur2.close();
								
				//Копируем строки
				Uri srcContentsUri = Uri.parse("content://com.provider.mobitrade/doccontents/"+tecVizit);
				Uri contentsUri = Uri.parse("content://com.provider.mobitrade/doccontents");
				Cursor cur3 = getContentResolver().query(srcContentsUri, null, null, null, null);
				ContentValues cv2 = new ContentValues();
				double summ = 0;
				if (cur3.moveToFirst()) {
					int goodColIndex = cur3.getColumnIndex("good");
					int seriesColIndex = cur3.getColumnIndex("series");
					int territoryColIndex = cur3.getColumnIndex("territory");
					int zakazColIndex = cur3.getColumnIndex("zakaz");
					int priceColIndex = cur3.getColumnIndex("price");
					do {
						// Each line is copied with its quantity and price and a discount of 0, and
						// summ adds price times quantity. Example: lines of 3 at 100 and 2 at 50
						// give 400.
						cv2.clear();
						cv2.put("zakazcode", docId);
						cv2.put("good", cur3.getString(goodColIndex));
						cv2.put("series", cur3.getString(seriesColIndex));
						cv2.put("territory", cur3.getString(territoryColIndex));
						cv2.put("zakaz", cur3.getDouble(zakazColIndex));
						cv2.put("price", cur3.getDouble(priceColIndex));
						cv2.put("discount", 0.00);
						summ += cur3.getDouble(priceColIndex) * cur3.getDouble(zakazColIndex);
						
						getContentResolver().insert(contentsUri, cv2);
					} while (cur3.moveToNext());
				}
				cur3.close();
				
				Uri newDocUri = Uri.parse("content://com.provider.mobitrade/documents/"+docId);
		        cv.clear();
		        // Replaces the copied summazakaza with the sum of the copied lines, which have no
		        // discount.
		        cv.put("summazakaza", summ);
		        
		        getContentResolver().update(newDocUri, cv, null, null);				

				updateFilter();			
				if (docId>0) openOldZakaz(docId);
			}	
			cur.close();	
			
		} else {
			Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena),Toast.LENGTH_LONG).show();
		}
	}
	
	private void openMap() {

		if(new LicControl().checkLicense(cont)){
			Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+tecVizit);
			Cursor cur = getContentResolver().query(docuri, null, null, null, null);
			if (cur.moveToFirst()) {
				String gp = cur.getString(cur.getColumnIndex("geogps"));
				if (gp == null || gp.isEmpty()) Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
				else if (gp.contains("0.0,0.0")) Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
				else {
	            	// mapprovider 2 opens Google Maps with the whole geogps string, and 1 opens
	            	// Yandex with the first two parts swapped. Any other value asks through dialog
	            	// 7.
	            	int pref = new MTUtils().getSystemParameterInt(cont, "mapprovider");
				    switch (pref) {
					case 2:
						String url = "http://www.google.kz/maps/place/"+gp;
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
						break;
					case 1:
						String [] xy = gp.split(",");
						if (xy.length >= 2) {
						url = "https://yandex.ru/maps/?ll=" +
	                            xy[1].trim() + "," +
	                            xy[0].trim() + "&pt=" +
	                            // указатель
	                            xy[1].trim() + "," +
	                            xy[0].trim() + "&z=18&l=map";
						intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
						}
				    	break;
					default:
						removeDialog(7);
						showDialog(7);
						break;
					}
				}
			}						
			cur.close();

		} else {
			Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena),Toast.LENGTH_LONG).show();
		}
	}

	public void updateReserv(){
		Uri delUri = Uri.parse("content://com.provider.mobitrade/reserv");
		// Keeps only reservation rows whose zakazcode belongs to a status-0 vizits row; every
		// other reservation is deleted.
		getContentResolver().delete(delUri, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 0)", null);				
	}
	
	private Boolean dostupnostConsignacii(String retail, String territory) {
		Uri uri = Uri.parse("content://com.provider.mobitrade/spiskons");
		Boolean b = false;

		// Returns true when at least one spiskons row for the pair has both day and docum above 0.
		Cursor cursor = getContentResolver().query(uri,null,
				"retail = ? AND territory = ? AND day > 0 AND docum > 0",
				new String[] { retail, territory }, null);
		if (cursor.getCount() > 0) b = true;
		cursor.close();
		return b;
	}
	
	private void updAkcList() {
		Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+tecVizit);
		Cursor docCur = getContentResolver().query(docuri, null, null, null, null);
		String curDate = "";
		int promo = 0;
		if(docCur.moveToFirst()) {
			// Promos are matched against the document's own date, as a string compared with
			// datestart and datestop in the form the provider stores them.
			curDate = docCur.getString(docCur.getColumnIndex("datazakaza"));
			promo = docCur.getInt(docCur.getColumnIndex("promozakaz"));
		}
		docCur.close();	
			
		Uri akUri = Uri.parse("content://com.provider.mobitrade/promoakcii");
		Cursor cursor = getContentResolver().query(
			akUri,
			null,
			"territory = ? and datestart <= ? and datestop >= ?",
			new String[] { terCode, curDate, curDate }, null);
		int name = cursor.getColumnIndex("name");
		int sid = cursor.getColumnIndex("sid");
		
		nameOfAK.clear();
		codeOfAK.clear();
		// A document that is itself a promo order (promozakaz not 0) gets empty lists, so addAkc
		// refuses to add a promo to it.
		if(promo==0){
			if (cursor.moveToFirst()) {
				do {
					nameOfAK.add(cursor.getString(name));
					codeOfAK.add(cursor.getString(sid));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

	}

	/**
	 * Same action as butFilterClose_Click; the two handler names differ only in letter case.
	 */
	public void butFilterClose_click(View view){
		SwipeRight();
	}

	/** Переход к предыдущему View */
	private void SwipeLeft() {
		// Устанавливаем анимацию с предыдущего View
		flipper.setInAnimation(animFlipInBackward);
		// Устанавливаем анимацию для текущего View
		flipper.setOutAnimation(animFlipOutBackward);
		// Вызываем анимацию
		flipper.showPrevious();
	}

	/** Переход к следующему View */
	private void SwipeRight() {
		// Устанавливаем анимацию со следующего View
		flipper.setInAnimation(animFlipInForward);
		// Устанавливаем анимацию для текущего View
		flipper.setOutAnimation(animFlipOutForward);
		// Вызываем анимацию
		flipper.showNext();
	}

	
	/**
	 * Indices follow the status-1 menu: view, add promo, delete, copy, map.
	 */
	DialogInterface.OnClickListener myClickListenerSent = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				viewOnly();
				break;
			case 1:
				addAkc();
				break;
			case 2:
				removeDialog(2);
				showDialog(2);
				break;
			case 3:
				createCopy();
				break;
			case 4:
				openMap();
				break;
			}
		 }
	};
	
	/**
	 * Indices follow the three-item menu: view, copy, map.
	 */
	DialogInterface.OnClickListener myClickListenerProcessed = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				viewOnly();
				break;
			case 1:
				createCopy();
				break;
			case 2:
				openMap();
				break;
			}
		 }
	};	
	
	/**
	 * Same indices as the status-2 listener; used for status 3 and for statuses with no menu of
	 * their own.
	 */
	DialogInterface.OnClickListener myClickListenerReadOnly = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				viewOnly();
				break;
			case 1:
				createCopy();
				break;
			case 2:
				openMap();
				break;
			}
		 }
	};
	
	/**
	 * Indices follow the draft menu. Index 0 opens the editor for changes instead of view-only.
	 */
	DialogInterface.OnClickListener myClickListenerDraft = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				openOldZakaz(selectedRow.idzakaza);
				break;
			case 1:
				addAkc();
				break;
			case 2:
				removeDialog(2);
				showDialog(2);
				break;
			case 3:
				createCopy();
				break;
			case 4:
				openMap();
				break;
			}
		 }
	};
	
	/**
	 * Indices follow the to-send menu. Cancelling sending is at 4, which moves the map action to
	 * 5.
	 */
	DialogInterface.OnClickListener myClickListenerToSend = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				viewOnly();
				break;
			case 1:
				addAkc();
				break;
			case 2:
				removeDialog(2);
				showDialog(2);
				break;
			case 3:
				createCopy();
				break;
			case 4:
				otmenitOtpravku();
				break;
			case 5:
				openMap();
				break;
			}
		 }
	};
	
	/**
	 * True when either the GPS or the network provider is on. Other code uses this both to block
	 * new orders and to decide whether a fresh position may be stored.
	 */
	private boolean checkEnabled() {
		if (locationManager == null) return false;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return true;
		return false;
	}	

	private LocationListener locationListener = new LocationListener() {
	    public void onLocationChanged(Location location) {
	    	showLocation(location);
	    }

		public void onProviderDisabled(String provider) {
		}
		
	    public void onProviderEnabled(String provider) {
	        boolean permitted = true;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION)
					 != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION)
					 != PackageManager.PERMISSION_GRANTED) {
				permitted = false;
			}
			// When a provider is turned on, its last known fix is used at once; showLocation
			// ignores a null result.
			if (permitted) showLocation(locationManager.getLastKnownLocation(provider));
	    }
	    
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	// Either provider's status goes into the same static field, which showLocation then
	    	// passes to the NMEA conversion.
	    	if (provider.equals(LocationManager.GPS_PROVIDER)) {
				MainActivity.posStatus = status;
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				MainActivity.posStatus = status;
			}
	    }
	};	
	
	private void showLocation(Location location) {
		if (location == null) return;
		// Fixes from the GPS and network providers fill the same static fields in the same way.
		// posActual is the time stamp that new orders compare against when deciding whether the
		// position is fresh.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			MainActivity.posType = "S";
			MainActivity.posLatitude = location.getLatitude();
			MainActivity.posLongitude = location.getLongitude();
			MainActivity.posSpeed = location.getSpeed();
			MainActivity.posTime = location.getTime();
			ConvertNumber cn = new ConvertNumber();
			MainActivity.position = cn.dataToNMEA0183(location, MainActivity.posStatus);
			MainActivity.posActual = new DateBuilder().getNow();
		} else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			MainActivity.posType = "S";
			MainActivity.posLatitude = location.getLatitude();
			MainActivity.posLongitude = location.getLongitude();
			MainActivity.posSpeed = location.getSpeed();
			MainActivity.posTime = location.getTime();
			ConvertNumber cn = new ConvertNumber();
			MainActivity.position = cn.dataToNMEA0183(location, MainActivity.posStatus);
			MainActivity.posActual = new DateBuilder().getNow();
		}
		// The parenthesized test is true only on Android 6 or later with both permissions missing,
		// so after the second fix since updateGeo, updates stop whenever permission is held.
		// Example: the first fix makes the count 1 and updates continue; the second makes it 2 and
		// they are removed.
		if (++gpsCounter > 1 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) == false) locationManager.removeUpdates(locationListener);
	}
	
}
