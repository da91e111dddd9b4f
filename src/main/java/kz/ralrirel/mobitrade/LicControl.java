/*
 * Keeps the app's license state on the device. CheckLicense posts device identifiers as JSON
 * through getLicenseHS and compares the server's keys with MD5-derived hashes of the MAC, IMEI and
 * Android ID. On a match it calls prolLic to store a 45-day grant with a count of 150, which
 * checkLicense then spends one day per new date and one count per same-day call. getStatus and
 * getLicenseDay instead measure the age of the stored last full exchange. callWS is a separate
 * SOAP route to the same URL, using the nested basic-auth transport.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;

public class LicControl {
	/**
	 * ksoap2 transport that attaches an HTTP Basic Authorization header to each connection it
	 * opens; the superclass timeout is 15 * 60 * 1000 = 900000 ms.
	 */
	public static class HttpTransportBasicAuthSE extends HttpTransportSE {
		private String username;
		private String password;

		public HttpTransportBasicAuthSE(String url,
				String username, String password) {
			super(url, 15 * 60 * 1000);
			this.username = username;
			this.password = password;
		}

		@Override
		public ServiceConnection getServiceConnection() throws IOException {
			ServiceConnection serviceConnection = new ServiceConnectionSE(this.url);
			// The header is set on the new connection before it is returned, so it is present
			// before ksoap2 writes the request.
			addBasicAuthentication(serviceConnection);
			return serviceConnection;
		}

		protected void addBasicAuthentication(ServiceConnection sc)
				throws IOException {
			// If either credential is null, no header is added and the request goes out without
			// authentication.
			if (this.username != null && this.password != null) {
				StringBuffer sb = new StringBuffer(this.username);
				sb.append(':');
				sb.append(this.password);
				// The text is encoded with the platform default charset, then the same buffer is
				// reused to build "Basic " followed by the Base64 of "user:password".
				byte[] raw = sb.toString().getBytes();
				sb.setLength(0);
				sb.append("Basic ");
				org.kobjects.base64.Base64.encode(raw, 0, raw.length, sb);
				sc.setRequestProperty("Authorization", sb.toString());
			}
		}
	}
	
	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, or
	 * null if MD5 is unavailable.
	 */
	private String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.reset();
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();
	         
	       // Create Hex String
            int numberOfBytes = messageDigest.length;
            // Each digest byte becomes two hex digits, so the capacity is the length shifted left
            // by one: 16 bytes give 32 characters.
            StringBuilder sb = new StringBuilder(numberOfBytes << 1);
            for (int i =0; i<numberOfBytes; i++) {
                // Masking with 0xf0 before the shift drops sign extension: byte -85 (0xAB) gives
                // 0xA0 >> 4 = 10, written 'a', and the low nibble 0x0B gives 'b'.
                sb.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
            }

	        return sb.toString();
	 
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Returns 1 when the stored last full exchange is recent enough, otherwise 0; a stored value
	 * that is not exactly 12 characters after trimming also gives 0.
	 */
	public int getStatus(Context context){
		Long fle,flc;
		int resp = 0;
		String fl = new MyPreferences().getString(context, "fulllastexchange").trim();
		if(fl.length()==12){
			fle = new DateBuilder().stringToCalendar(fl).getTimeInMillis();
			flc = Calendar.getInstance().getTimeInMillis() - fle;
			
		    final Calendar currentTimeC = Calendar.getInstance();
		    // The elapsed milliseconds are loaded as an instant after the epoch, so DAY_OF_YEAR in
		    // the local time zone comes out at about elapsed days plus one: 10 days elapsed gives
		    // 11, which is below 46, so the result is 1.
		    currentTimeC.setTimeInMillis(flc);
			int dd = currentTimeC.get(Calendar.DAY_OF_YEAR);
			
			if(dd<46){
				resp = 1;
			}
		}
		return resp;
	}

	/**
	 * Uses the same elapsed-day value as getStatus but returns 46 minus it: 10 days elapsed gives
	 * day 11 and a result of 35. A value that is not 12 characters gives 0.
	 */
	public int getLicenseDay(Context context){
		Long fle,flc;
		int resp = 0;
		String fl = new MyPreferences().getString(context, "fulllastexchange").trim();
		if(fl.length()==12){
			fle = new DateBuilder().stringToCalendar(fl).getTimeInMillis();
			LogUtil.log("fle",fle.toString());
			flc = Calendar.getInstance().getTimeInMillis() - fle;
			
		    final Calendar currentTimeC = Calendar.getInstance();
		    currentTimeC.setTimeInMillis(flc);
			int dd = currentTimeC.get(Calendar.DAY_OF_YEAR);
			
			LogUtil.log("fle",""+dd);	
			resp = 46 - dd;
		}
		return resp;
	}

	
	/**
	 * Stamps today as the grant date and stores the day allowance and the per-day count, which
	 * checkLicense reads back; CheckLicense passes 45 and 150 to grant and 0 and 0 to revoke.
	 */
	private void prolLic(Context context,int day,int recCount){
			new MTUtils().setSystemParameter(context, "date_Of_License", new DateBuilder().getNowDateOnly());
			new MTUtils().setSystemParameter(context, "Day_Of_License", day);
			new MyPreferences().setInt(context, "licreccount", recCount);
	}
	
	/**
	 * Reports whether the stored grant is still valid and writes the updated counters back on
	 * every call, so each call also spends the license.
	 */
	public boolean checkLicense(Context context){
		boolean ret = false;
		int day = 0;
		String dateOfLicense = new MTUtils().getSystemParameterStr(context, "date_Of_License");
		LogUtil.log("lic "+dateOfLicense+" "+new DateBuilder().getNowDateOnly());
		// With no grant date stored, both counters are zeroed and false is returned.
		if(dateOfLicense.equals("")){
			new MTUtils().setSystemParameter(context, "Day_Of_License", day);
			new MyPreferences().setInt(context, "licreccount", 0);
		}else{
			LogUtil.log("lic have");
			day = new MTUtils().getSystemParameterInt(context, "Day_Of_License");
			int recCount = new MyPreferences().getInt(context, "licreccount");
			// On the first call of a new date one day is spent and the count is reset to 100: day
			// 45 stored yesterday becomes 44 and returns true, while day 1 drops to 0, zeroes both
			// counters and returns false. The date then moves to today, so later calls take the
			// same-day branch.
			if(!dateOfLicense.equals(new DateBuilder().getNowDateOnly())){
				LogUtil.log("lic date modify or changed");
				day--;
				recCount = 100;
				if(day<=0){
					day = 0;
					recCount = 0;
				}
				new MTUtils().setSystemParameter(context, "Day_Of_License", day);
				new MyPreferences().setInt(context, "licreccount", recCount);
				new MTUtils().setSystemParameter(context, "date_Of_License", new DateBuilder().getNowDateOnly());
				ret = day > 0;
			}else{
				LogUtil.log("lic date not modify");
				// Each same-day call spends one count, and reaching 0 also zeroes the day
				// allowance. A grant of count 150 made today gives 149 true results; on a later
				// date the first call returns true and 99 more succeed.
				recCount--;
				if(recCount<=0){
					day = 0;
					recCount = 0;
					new MTUtils().setSystemParameter(context, "Day_Of_License", day);
				}
				new MyPreferences().setInt(context, "licreccount", recCount);
				if(day>0){
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Runs one license exchange and applies the reply, doing blocking network I/O through
	 * getLicenseHS. Any exception is caught and printed, including the JSONException raised when
	 * the empty failure string is parsed. Writes made before the exception stay in place.
	 */
	public void CheckLicense(Context context){
		// Each hash is md5(id + md5(id upper-cased)), except that the Android ID is lower-cased in
		// both places; the results are compared with the server's key1, key2 and key3.
		String macS=md5(MainActivity.MACWIFI+md5(MainActivity.MACWIFI.toUpperCase()).toLowerCase());
		String imeiS=md5(MainActivity.IMEI+md5(MainActivity.IMEI.toUpperCase()).toLowerCase());
		String andrS=md5(MainActivity.androidId.toLowerCase()+md5(MainActivity.androidId.toLowerCase()).toLowerCase());
		new MTUtils().getSystemParameterStr(context, "username");
        try {
			String resStr = getLicenseHS(context);
			JSONObject response = new JSONObject(resStr);
			if(!response.isNull("lic")) {
				JSONObject lic = response.getJSONObject("lic");
				long l = Calendar.getInstance(TimeZone.getDefault())
						.getTimeInMillis();
				if(!lic.isNull("androidid")){
					String aI = lic.getString("androidid");
					String andID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					// If the stored Android ID differs from the one the system reports now, and
					// the server's value equals the current one, the current ID is adopted, saved
					// and rehashed, so the key3 check uses it.
					if (!MainActivity.androidId.equals(andID)) {
						if((aI.equals(andID))){
							MainActivity.androidId = andID;
							new MTUtils().setSystemParameter(context,"androidid", MainActivity.androidId);
							andrS=md5(MainActivity.androidId.toLowerCase()+md5(MainActivity.androidId.toLowerCase()).toLowerCase());
						}
					}
				}
				if (!lic.isNull("key1")) {
					String keyS = lic.getString("key1");
					// Any matching key records the reply time and grants 45 days with a count of
					// 150; several matches only repeat the same writes.
					if (keyS.equals(macS)) {
						new MTUtils().setSystemParameter(context,
								"lastupdatelic", l);
						prolLic(context, 45, 150);
					}
				} 

				if (!lic.isNull("key2")) {
					String keyS = lic.getString("key2");
					if (keyS.equals(imeiS)) {
						new MTUtils().setSystemParameter(context,
								"lastupdatelic", l);
						prolLic(context, 45, 150);
					}
				}
				
				if (!lic.isNull("key3")) {
					String keyS = lic.getString("key3");
					if (keyS.equals(andrS)) {
						new MTUtils().setSystemParameter(context,
								"lastupdatelic", l);
						prolLic(context, 45, 150);
					}
				} 
				
				if (!lic.isNull("veractual")) {
					new MTUtils().setSystemParameter(context, "veractual",
							lic.getInt("veractual"));
				}
				if (!lic.isNull("verminimal")) {
					new MTUtils().setSystemParameter(context, "verminimal",
							lic.getInt("verminimal"));
				}
				if (!lic.isNull("updateurl")) {
					new MTUtils().setSystemParameter(context, "updateurl",
							lic.getString("updateurl"));
				} 

				// Because clearapp and state are checked after the keys, a revoke in the same
				// reply overrides a key match.
				if (!lic.isNull("clearapp")) {
					if (lic.getString("clearapp").equals("1")) {
						new MyPreferences().setInt(context, "dbver", 0);
						prolLic(context, 0, 0);
					}
				}
				
				if (!lic.isNull("needpos")) {
					if (lic.getString("needpos").equals("1")) {
						new MTUtils().setSystemParameter(context,
								"needposition", true);
					} else {
						new MTUtils().setSystemParameter(context,
								"needposition", false);
					}
				}
				// Integer.parseInt throws on non-numeric text, which jumps to the outer catch and
				// skips every later field, including the broadcast.
				if (!lic.isNull("stopex")) {
					new MyPreferences().setInt(context, "licstopex",
							Integer.parseInt(lic.getString("stopex")));
				}
				if (!lic.isNull("stopsend")) {
					new MyPreferences().setInt(context, "licstopsend",
							Integer.parseInt(lic.getString("stopsend")));
				}

				if (!lic.isNull("mode")) {
					MainActivity.fmode = Integer.parseInt(lic.getString("mode"));
					new MTUtils().setSystemParameter(context, "usermode", MainActivity.fmode);
				}
				
				// A uuid is accepted only if it is exactly 36 characters after trimming; otherwise
				// the current device ID is kept.
				if (!lic.isNull("uuid")) {
					String uid=lic.getString("uuid").trim();
					if(uid.length()==36){
						MainActivity.devID = uid;
						new MTUtils().setSystemParameter(context,
								"devid", MainActivity.devID);
					}
				}

				
				if (!lic.isNull("license")) {
					String newLicense = lic.getString("license").trim();
					new MyPreferences().setString(context, "license", newLicense);
				}

				if (!lic.isNull("organization")) {
					String organ = lic.getString("organization").trim();
					new MyPreferences().setString(context, "licorganization", organ);
				}

				if (!lic.isNull("version")) {
					new MTUtils()
							.setSystemParameter(context, "actualversion",
									lic.getInt("version"));
				}

				if (!lic.isNull("state")) {
					String s = lic.getString("state");
					if (s.equals("1")) {
						prolLic(context, 0, 0);
					} else if (s.equals("10")) { // удаляем настройки обмена
						new MyPreferences().setString(context, "inetserver0", "");
						new MyPreferences().setString(context, "inetport", "");
						new MyPreferences().setString(context, "inetdata", "");
						new MyPreferences().setString(context, "inetserver1", "");
						new MyPreferences().setString(context, "inetserver2", "");
						new MyPreferences().setString(context, "inetserver3", "");
						new MyPreferences().setString(context, "inetserver4", "");
						new MyPreferences().setString(context, "inetuser", "");
						new MyPreferences().setString(context, "inetpasswd", "");
					}
				}

				// The broadcast is sent only when a lic object is present and every field above it
				// parsed without throwing.
				context.sendBroadcast(new Intent(
						"com.basisterra.mobitrade.LICENSE_UPDATED"));
			}

			// Server settings are applied only while manual exchange settings are off. Most values
			// are written both to preferences and to a system parameter, sometimes under different
			// keys, for example uname goes to inetuser and inetname.
			if(!(new MyPreferences().getBoolean(context, "inetsettingsmanual", false)) && !response.isNull("settings")){
				JSONObject settings = response.getJSONObject("settings");

				if(!settings.isNull("url")){
					new MTUtils().setSystemParameter(context, "ineturl", settings.getString("url").trim());
					new MyPreferences().setString(context, "inetserver0", settings.getString("url").trim());
				}

				if(!settings.isNull("port")){
					new MyPreferences().setString(context, "inetport", settings.getString("port").trim());
					new MTUtils().setSystemParameter(context, "inetport", settings.getString("port").trim());
				}

				if(!settings.isNull("data")){
					new MyPreferences().setString(context, "inetdata", settings.getString("data").trim());
					new MTUtils().setSystemParameter(context, "inetdata", settings.getString("data").trim());
				}

				if(!settings.isNull("uname")){
					new MyPreferences().setString(context, "inetuser", settings.getString("uname").trim());
					new MTUtils().setSystemParameter(context, "inetname", settings.getString("uname").trim());
				}

				if(!settings.isNull("getdatawp")){
					// Only the exact text "boolean,true" stores true; any other value stores
					// false.
					if(settings.getString("getdatawp").equals("boolean,true"))
						new MTUtils().setSystemParameter(context, "getdatawp", true);
					else
						new MTUtils().setSystemParameter(context, "getdatawp", false);
				}

				if(!settings.isNull("upasswd")){
					new MyPreferences().setString(context, "inetpasswd", settings.getString("upasswd").trim());
					new MTUtils().setSystemParameter(context, "inetpwd", settings.getString("upasswd").trim());
				}

				if(!settings.isNull("passwd")) {
					LogUtil.log("resp lic10 passwd received");
					// The preference copy is lower-cased, while the system parameter copy is
					// trimmed but not lower-cased.
					new MyPreferences().setString(context, "adminpwd", settings.getString("passwd").toLowerCase());
					new MTUtils().setSystemParameter(context, "passwd", settings.getString("passwd").trim());
				}
			}
        	
        } catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * POSTs the device description as JSON, with Basic credentials taken from string resources.
	 * Returns the whole reply body, or "" when the body is empty or any step fails.
	 */
	private String getLicenseHS(Context context){

		JSONObject lic = new JSONObject();
		// Each put has its own try, so one failure still leaves the other fields in the request.
		try {lic.put("id", MainActivity.devID);} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("mac", MainActivity.MACWIFI);} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("imei", MainActivity.IMEI);} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("ssid", MainActivity.SSID);} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("username", new MTUtils().getSystemParameterStr(context, "username"));} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("version", String.valueOf(new SystemUtils().getPackageVersionCode(context)));} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("versionname", new SystemUtils().getPackageVersionName(context));} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("versionos", Build.VERSION.RELEASE);} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("position", String.valueOf(MainActivity.posLatitude)+","+String.valueOf(MainActivity.posLongitude));} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("androidid",MainActivity.androidId);} catch (JSONException e) {e.printStackTrace();}
		try {lic.put("actualandroidid",Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));} catch (JSONException e) {e.printStackTrace();}

		try {
			lic.put("lver",7);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String upbase, url = "";

		upbase = lic.toString();

		HttpURLConnection urlConnection = null;
		try {
			String auth = "";
			auth = context.getString(R.string.license_username) + ":" + context.getString(R.string.license_password);
			auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

			url = context.getString(R.string.license_url);
			URL urlo = new URL(url);
			urlConnection = (HttpURLConnection) urlo.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Authorization", auth);

			OutputStream output = urlConnection.getOutputStream();
			output.write(upbase.getBytes("UTF-8"));

			// Read Server Response
			InputStream in = urlConnection.getInputStream();
			Scanner scanner = new Scanner(in);
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as a single token.
			scanner.useDelimiter("\\A");

			boolean hasInput = scanner.hasNext();
			if (hasInput) {
				return scanner.next();
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Sends a SOAP request with command Status through the basic-auth transport and returns the
	 * reply as text. The license property is always sent empty. On failure it returns the
	 * exception's toString rather than throwing, so callers receive error text in place of a
	 * reply.
	 */
	public String callWS(Context context,String macS, String imeiS, String ssidS,String username,
			int version,String license, String gcmId,String androidid) throws Exception {
		HttpTransportBasicAuthSE ht = new HttpTransportBasicAuthSE(	context.getString(R.string.license_url),	context.getString(R.string.license_username), context.getString(R.string.license_password));

		ht.debug = true;
		String NAMESPACE = "http://license.vendor.example";
		String METHOD_NAME = "getLicenceV7";
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		PropertyInfo mac = new PropertyInfo();
		mac.setName("mac");
		mac.setValue(macS);
		request.addProperty(mac);

		PropertyInfo imei = new PropertyInfo();
		imei.setName("imei");
		imei.setValue(imeiS);
		request.addProperty(imei);

		PropertyInfo user = new PropertyInfo();
		user.setName("user");
		user.setValue(username);
		request.addProperty(user);
		
		PropertyInfo lic = new PropertyInfo();
		lic.setName("license");
		lic.setValue("");
		request.addProperty(lic);

		PropertyInfo ssid = new PropertyInfo();
		ssid.setName("network");
		ssid.setValue(ssidS);
		request.addProperty(ssid);

		// The version property carries a JSON string holding the version code, version name and OS
		// release.
		JSONObject jver =new JSONObject();
		jver.put("version", String.valueOf(version));
		jver.put("versionname", new SystemUtils().getPackageVersionName(context));
		jver.put("versionos", Build.VERSION.RELEASE);
		
		PropertyInfo ver = new PropertyInfo();
		ver.setName("version");
		ver.setValue(jver.toString());
		request.addProperty(ver);
		
		PropertyInfo androidID = new PropertyInfo();
		androidID.setName("androidid");
		androidID.setValue(androidid);
		request.addProperty(androidID);
		
		PropertyInfo actualandroidid = new PropertyInfo();
		actualandroidid.setName("actualandroidid");
		actualandroidid.setValue(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		request.addProperty(actualandroidid);
		

		String pos = String.valueOf(MainActivity.posLatitude)+","+String.valueOf(MainActivity.posLongitude);
		
		PropertyInfo position = new PropertyInfo();
		position.setName("place");
		position.setValue(pos);
		request.addProperty(position);

		PropertyInfo gcm = new PropertyInfo();
		gcm.setName("gcm");
		gcm.setValue(gcmId.trim());
		request.addProperty(gcm);

		PropertyInfo command = new PropertyInfo();
		command.setName("command");
		command.setValue("Status");
		request.addProperty(command);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);
		try {
			ht.call(NAMESPACE + "#mtlic" + ":" + METHOD_NAME, envelope);
            String tmp = envelope.getResponse().toString();
			return tmp;
		} catch (Exception e) {
            e.printStackTrace();
			String tmp = e.toString();
			return tmp;
		}

	}

}
