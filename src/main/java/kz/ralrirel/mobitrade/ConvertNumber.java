package kz.ralrirel.mobitrade;

import android.content.Context;
import android.location.Location;
import android.location.LocationProvider;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a location fix as an NMEA-0183 RMC sentence, and turns a scanned code into the
 * document code it names.
 */
public class ConvertNumber {

	/**
	 * $GPRMC,hhmmss,A|V,ddmm.mmmm,N|S,dddmm.mmmm,E|W,knots,course,ddmmyy,,*checksum; the fix is
	 * valid (A) while the provider's last reported status is AVAILABLE.
	 */
	public String dataToNMEA0183(Location location, int status) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(location.getTime());
		String body = String.format(Locale.US, "GPRMC,%1$tH%1$tM%1$tS,%2$s,%3$s,%4$s,%5$.1f,%6$.1f,%1$td%1$tm%1$ty,,",
				c, status == LocationProvider.AVAILABLE ? "A" : "V",
				degrees(location.getLatitude(), 2, "N", "S"), degrees(location.getLongitude(), 3, "E", "W"),
				location.getSpeed() * 1.943844, (double) location.getBearing());
		int sum = 0;
		for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
		return "$" + body + "*" + String.format("%02X", sum);
	}

	private String degrees(double value, int width, String pos, String neg) {
		double a = Math.abs(value);
		int d = (int) a;
		return String.format(Locale.US, "%0" + width + "d%07.4f,%s", d, (a - d) * 60, value < 0 ? neg : pos);
	}

	/**
	 * [0] is the document code the scanned text carries, without surrounding blanks.
	 */
	public String[] ConvertBarCodeToNumber(String code, Context cont) {
		return new String[] { code.trim() };
	}
}
