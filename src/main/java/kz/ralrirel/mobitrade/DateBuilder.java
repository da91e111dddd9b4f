package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app keeps them: instants are Unix seconds, days are local midnight in seconds,
 * date strings are twelve characters yyyyMMddHHmm (date-only ones end in 0000), and the office
 * server's dates are yyyy-MM-dd'T'HH:mm:ss in local time.
 */
public class DateBuilder {
	static final String SHORT = "yyyyMMddHHmm";
	static final String WS = "yyyy-MM-dd'T'HH:mm:ss";
	static final Locale RU = new Locale("ru");

	private String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, RU).format(new Date(millis));
	}

	private Calendar midnight(long seconds) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.setTimeInMillis(seconds * 1000);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public long getNow() {
		return System.currentTimeMillis() / 1000;
	}

	/** The same instant: Unix seconds don't depend on the time zone. */
	public long getNow(TimeZone tz) {
		return Calendar.getInstance(tz).getTimeInMillis() / 1000;
	}

	/** Today, local midnight. */
	public long getNowDate() {
		return getBeginOfDay(getNow());
	}

	public long getBeginOfDay(long seconds) {
		return midnight(seconds).getTimeInMillis() / 1000;
	}

	/** The day of a twelve-character date. */
	public long getBeginOfDay(String date) {
		return getBeginOfDay(stringToCalendar(date).getTimeInMillis() / 1000);
	}

	/** 23:59:59 of that day. */
	public long getEndOfDay(long seconds) {
		Calendar c = midnight(seconds);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis() / 1000 - 1;
	}

	/**
	 * The delivery dates open for orders taken today (table specdate: datenow today, dateneed the
	 * delivery day), the primary first; today alone when the office set none.
	 */
	public ArrayList<Long> getDateList(Context cont) {
		ArrayList<Long> res = new ArrayList<Long>();
		Cursor c = cont.getContentResolver().query(MainActivity.URIrawquery, null,
				"SELECT dateneed FROM specdate WHERE datenow = ? ORDER BY prioritet DESC, dateneed",
				new String[] { String.valueOf(getNowDate()) }, null);
		while (c.moveToNext()) res.add(c.getLong(0));
		c.close();
		if (res.isEmpty()) res.add(getNowDate());
		return res;
	}

	/** The default delivery date: the first of getDateList. */
	public long getDate(Context cont) {
		return getDateList(cont).get(0);
	}

	public String getReadable(long seconds) {
		return format("dd.MM.yyyy", seconds * 1000);
	}

	public String getReadableTime(long seconds) {
		return format("HH:mm", seconds * 1000);
	}

	public String getNowDateOnly() {
		return format("yyyyMMdd", System.currentTimeMillis()) + "0000";
	}

	/** Today moved by n months (n = -1: the same day of the last month). */
	public String getDateMinusMonth(int n) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.add(Calendar.MONTH, n);
		return format("yyyyMMdd", c.getTimeInMillis()) + "0000";
	}

	public String getBeginOfMonth(String date) {
		return date.substring(0, 6) + "010000";
	}

	public Calendar stringToCalendar(String date) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.clear();
		c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
				Integer.parseInt(date.substring(6, 8)), Integer.parseInt(date.substring(8, 10)),
				Integer.parseInt(date.substring(10, 12)));
		return c;
	}

	public String getNowMinusMS(long ms) {
		return format(SHORT, System.currentTimeMillis() - ms);
	}

	private String capital(String s) {
		return s.substring(0, 1).toUpperCase(RU) + s.substring(1);
	}

	/** "Март", or "Март 2024" with the year. */
	public String getMonthName(Calendar cal, boolean withYear) {
		return capital(format(withYear ? "LLLL yyyy" : "LLLL", cal.getTimeInMillis()));
	}

	public String getMonthAndYear(String date, Context cont) {
		return getMonthName(stringToCalendar(date), true);
	}

	public String getDateAndMonthAndYear(String date, Context cont) {
		return format("d MMMM yyyy", stringToCalendar(date).getTimeInMillis());
	}

	/** month is 1 to 12. */
	public int dayInMonth(int year, int month) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Monday 1 to Sunday 7, the numbering of the route days retailmar.day1..day7. */
	public int dayOfWeek(long seconds) {
		int d = midnight(seconds).get(Calendar.DAY_OF_WEEK);
		return d == Calendar.SUNDAY ? 7 : d - 1;
	}

	/** An office date; 0 when it can't be read. */
	public long stringToLong(String date) {
		try {
			return new SimpleDateFormat(WS, Locale.US).parse(date).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}

	public String longToString(long seconds) {
		return new SimpleDateFormat(WS, Locale.US).format(new Date(seconds * 1000));
	}

	/** An office date as twelve characters. */
	public String convertFromWS(String date) {
		return format(SHORT, stringToLong(date) * 1000);
	}
}
