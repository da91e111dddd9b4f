package kz.ralrirel.mobitrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The office server's addresses, built from the preferences inetserver0, inetport, inetdata,
 * inetuser and inetpasswd, and the device's connectivity.
 */
public class NetInfo {

	/**
	 * [0] the SOAPAction base, [1] the port, [2] the database, [3] the SOAP endpoint
	 * http://server:port/data/ws/mt (its "hs" twin is the JSON service), [4] user, [5] password.
	 */
	public String[] getWSAddress(Context cont) {
		MyPreferences mp = new MyPreferences();
		String server = mp.getString(cont, "inetserver0").trim();
		String port = mp.getString(cont, "inetport").trim();
		String data = mp.getString(cont, "inetdata").trim();
		return new String[] { "http://" + server, port, data,
				"http://" + server + ":" + port + "/" + data + "/ws/mt",
				mp.getString(cont, "inetuser"), mp.getString(cont, "inetpasswd") };
	}

	public String GetFTPAddress(Context cont) {
		return "ftp://" + new MyPreferences().getString(cont, "inetserver0").trim();
	}

	public boolean isOnline(Context cont) {
		ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
