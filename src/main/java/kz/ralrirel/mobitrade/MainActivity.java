package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.content.Context;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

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
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this);
	}
}
