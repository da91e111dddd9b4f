package kz.ralrirel.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Clients (table retails) and their route days (table retailmar, day1 Monday to day7 Sunday).
 */
public class Retails {

	private static int count(Context cont, String sql, String... args) {
		Cursor c = cont.getContentResolver().query(MainActivity.URIrawquery, null, sql, args, null);
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}

	/** 1 when the client is on the territory's route on the weekday of that instant, else 0. */
	public static int RetailInRoute(Context cont, String territory, String retail, long seconds) {
		String day = "day" + new DateBuilder().dayOfWeek(seconds);
		return count(cont, "SELECT COUNT(*) FROM retailmar WHERE territory = ? AND retail = ? AND " + day + " > 0",
				territory, retail) > 0 ? 1 : 0;
	}

	/**
	 * [0] the clients on the territory's route that day, [1] those of them with an order taken
	 * that day, [2] the clients off the route with an order taken that day.
	 */
	public static int[] getDayPlanVisits(Context cont, String territory, long day) {
		String route = "SELECT retail FROM retailmar WHERE territory = ? AND day" + new DateBuilder().dayOfWeek(day) + " > 0";
		String visited = "SELECT COUNT(DISTINCT retail) FROM vizits WHERE territory = ? AND datein >= ? AND datein < ? AND retail ";
		String from = String.valueOf(day), to = String.valueOf(new DateBuilder().getEndOfDay(day) + 1);
		return new int[] {
				count(cont, "SELECT COUNT(DISTINCT retail) FROM (" + route + ")", territory),
				count(cont, visited + "IN (" + route + ")", territory, from, to, territory),
				count(cont, visited + "NOT IN (" + route + ")", territory, from, to, territory) };
	}

	/** Stores a client from the office under its uuid, replacing the one held. */
	public static void insertRetail(Context cont, String code, String name, String address, String parent,
			Integer isGroup, Integer deleted, String regnom, String uuid, String position, String comment,
			String category, int noncash) {
		RetailData rd = new RetailData(code, name, parent, address, regnom, String.valueOf(isGroup), String.valueOf(deleted));
		ContentValues cv = new ContentValues();
		cv.put("sid", uuid);
		cv.put("parent", rd.parentcode);
		cv.put("code", rd.code);
		cv.put("name", rd.name);
		cv.put("namelc", rd.name.toLowerCase());
		cv.put("isgroup", rd.isgroup);
		cv.put("virtual", 0);
		cv.put("addres", rd.address);
		cv.put("hide", rd.deleted);
		cv.put("regnom", rd.regnom);
		cv.put("position", position);
		cv.put("comment", comment);
		cv.put("category", category);
		cv.put("noncash", noncash);
		Uri uri = Uri.parse("content://com.provider.mobitrade/retails");
		if (count(cont, "SELECT COUNT(*) FROM retails WHERE sid = ?", uuid) > 0)
			cont.getContentResolver().update(uri, cv, "sid = ?", new String[] { uuid });
		else
			cont.getContentResolver().insert(uri, cv);
	}
}
