package kz.ralrirel.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The launcher. Its static fields are the process-wide state that every screen and the exchange
 * read and write; init fills them before any screen runs.
 */
public class MainActivity extends Activity {

	public static final Uri URIrawquery = Uri.parse("content://com.provider.mobitrade/rawquery");
	public static Context cont;
	// device identity: never null, the licence check calls toUpperCase/toLowerCase on them
	public static String devID = "", androidId = "", IMEI = "", MACWIFI = "", SSID = "", GCMToken = "";
	public static String terCode = "";
	public static int fmode = 0, apiVersion = 0;
	// position: posEnable 0 or 2 turns tracking on; maxDef is the age in seconds a fix stays fresh;
	// posStatus is the providers' last reported status, available until one reports otherwise
	public static int posEnable = 0, posStatus = LocationProvider.AVAILABLE;
	public static double posLatitude = 0, posLongitude = 0;
	public static float posSpeed = 0;
	public static long posTime = 0, posActual = 0, maxDef = 60;
	public static String posType = "", position = "";
	public static long lastExchange = 0;
	public static boolean showArt = false, showBar = false;
	public static int textSizeInOrder = 0;
	public static String replID = "", replType = "";
	public static ArrayList<NeededData> nData = new ArrayList<NeededData>();
	public static ArrayList<ConfirmData> cfData = new ArrayList<ConfirmData>();
	public static boolean initComplete = false, initArchive = false;
	public static int longOperRetails = 0, longOperGoods = 0, longOperPrices = 0, longOperStocks = 0;

	/**
	 * Reads the device identity, the user's territory and mode and the initialisation flags from
	 * the system parameters and preferences.
	 */
	public static void init(Context context) {
		cont = context.getApplicationContext();
		MTUtils mu = new MTUtils();
		MyPreferences mp = new MyPreferences();
		devID = mu.getSystemParameterStr(cont, "devid");
		if (devID.equals("")) devID = mp.getString(cont, "id");
		if (devID.equals("")) {
			devID = UUID.randomUUID().toString();
			mp.setString(cont, "id", devID);
		}
		androidId = mu.getSystemParameterStr(cont, "androidid");
		if (androidId.equals("")) androidId = notNull(Settings.Secure.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID));
		try {
			IMEI = notNull(((TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		} catch (Exception e) {
			IMEI = "";
		}
		try {
			WifiInfo wi = ((WifiManager) cont.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			MACWIFI = notNull(wi.getMacAddress());
			SSID = notNull(wi.getSSID());
		} catch (Exception e) {
			MACWIFI = "";
			SSID = "";
		}
		terCode = mp.getString(cont, "territory");
		fmode = mu.getSystemParameterInt(cont, "usermode");
		apiVersion = mu.getSystemParameterInt(cont, "API");
		initComplete = mu.getSystemParameterBoolean(cont, "initialization_complete");
		initArchive = mu.getSystemParameterBoolean(cont, "initialization_archive");
		showArt = mp.getBoolean(cont, "showarticle");
		showBar = mp.getBoolean(cont, "showbarcode");
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}

	BroadcastReceiver statusReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this);
		setContentView(R.layout.main);
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
		startService(new Intent(this, RegistrationIntentService.class));
		new MTUtils().setExchangeAlarm(this, true);
		// the status line: the exchange's INFO_UPDATED text and its PROGRESS_BAR count; its
		// TOAST_UPDATED failures as a toast, as the other screens show them
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TextView tv = (TextView) findViewById(R.id.tvMainStatus);
				if (intent.hasExtra("message"))
					Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
				else if (intent.hasExtra("infostatus"))
					tv.setText(intent.getStringExtra("infostatus"));
				else
					tv.setText(intent.getIntExtra("progress", 0) + " / " + intent.getIntExtra("max", 0));
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		init(this); // back from the settings: the territory and the rest may have changed
		IntentFilter f = new IntentFilter("com.basisterra.mobitrade.INFO_UPDATED");
		f.addAction("com.basisterra.mobitrade.PROGRESS_BAR");
		f.addAction("com.basisterra.mobitrade.TOAST_UPDATED");
		registerReceiver(statusReceiver, f);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(statusReceiver);
	}

	public void butScreen_Click(View view) {
		Class<?> screen = Reports.class;
		int typeReport = 0;
		switch (view.getId()) {
		case R.id.butZakazy: screen = ZakazyActivity.class; break;
		case R.id.butSaleDocs: screen = SaleDocsActivity.class; break;
		case R.id.butStoreDocs: screen = StoreDocsActivity.class; break;
		case R.id.butVizits: screen = VizitsActivity.class; break;
		case R.id.butAgents: screen = AgentsActivity.class; break;
		case R.id.butShowReport: screen = ShowReportActivity.class; break;
		case R.id.butMessages: screen = Messages.class; break;
		case R.id.butSettings: screen = SettingsActivity.class; break;
		case R.id.butReport1: typeReport = 1; break;
		case R.id.butReport2: typeReport = 2; break;
		case R.id.butReport3: typeReport = 3; break;
		case R.id.butReport4: typeReport = 4; break;
		case R.id.butReport5: typeReport = 5; break;
		case R.id.butReport6: typeReport = 6; break;
		}
		Intent i = new Intent(this, screen);
		if (typeReport > 0) i.putExtra("typeReport", typeReport);
		startActivity(i);
	}

	/** As in the order journal: queues a standard exchange and starts the queue, unless one runs. */
	public void butStartExchange_Click(View view) {
		if (new RunExchange().exchangeIsActive(cont)==false) {
			new RunExchange().addQuenie(cont, "", "StandardExchange", terCode, 0, 0, 0,"","");
			new RunExchange().startNextTask(cont);
		} else {
			Toast.makeText(this, getString(R.string.mainactivity_exalreadyrun), Toast.LENGTH_LONG).show();
		}
	}
}
