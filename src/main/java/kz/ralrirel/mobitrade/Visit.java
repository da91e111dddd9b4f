/*
 * Holds one client visit, identified by territory, date and client. It is loaded from the vcln
 * rows through the raw-query URI and saved back through the vcln provider URI. The activity sets
 * begin, finish and position, and saveVisit then overwrites the matching row by the same three
 * keys. totalsum, orderscount and completed are never read from the row and start at zero or
 * false.
 */
package kz.ralrirel.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Visit {
	String id;
	Client client;
	boolean completed, open;
	long begin;
    long finish;
	double totalsum;
	int orderscount;
	String position;
	boolean unplanned; //Внеплановый визит или нет
	long date;
	Territory territory;

	public Visit() {

	}

	/**
	 * The three ids fill the placeholders in the order territory, date, retail. If no row matches,
	 * every field keeps its Java default: client and territory stay null and begin stays 0.
	 */
	public Visit(Context cont, String _client, String _territory, String _date) {

		Cursor cur = cont.getContentResolver().query(MainActivity.URIrawquery,
				null,
				"SELECT vcln.* FROM vcln WHERE vcln.territory = ? AND vcln.date = ? AND vcln.retail = ? ",
				new String[] { _territory, _date, _client }, null);

		if (cur.moveToFirst()) {
			id = cur.getString(cur.getColumnIndex("_id"));
			client = new Client(cont, (cur.getString(cur.getColumnIndex("retail"))));
			open = (cur.getInt(cur.getColumnIndex("open")) == 1);
			begin = cur.getLong(cur.getColumnIndex("beginvis"));
			finish = cur.getLong(cur.getColumnIndex("finishvis"));
			// These two totals are not columns read here; each load resets them to zero.
			totalsum = 0;
			orderscount = 0;
			position = cur.getString(cur.getColumnIndex("position"));
			unplanned = (cur.getInt(cur.getColumnIndex("unplanned")) == 1);
			date = cur.getLong(cur.getColumnIndex("date"));
			// The Territory constructor runs its own query, so loading a visit also loads its
			// territory and that territory's linked objects.
			territory = new Territory(cont, cur.getString(cur.getColumnIndex("territory")));
			completed = false;
		}
		cur.close();
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public long getBegin() {
		return begin;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public long getFinish() {
		return finish;
	}

	public void setFinish(long finish) {
		this.finish = finish;
	}

	public double getTotalsum() {
		return totalsum;
	}

	public void setTotalsum(double totalsum) {
		this.totalsum = totalsum;
	}

	public int getOrderscount() {
		return orderscount;
	}

	public void setOrderscount(int orderscount) {
		this.orderscount = orderscount;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean isUnplanned() {
		return unplanned;
	}

	public void setUnplanned(boolean unplanned) {
		this.unplanned = unplanned;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public Territory getTerritory() {
		return territory;
	}

	public void setTerritory(Territory territory) {
		this.territory = territory;
	}

	/**
	 * Only updates and never inserts: if no row matches retail, territory and date, nothing is
	 * written. The date is matched as its decimal string, so a date of 12345 is compared as
	 * "12345". client and territory must be non-null.
	 */
	public void saveVisit(Context cont) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("retail", client.id);
		values.put("open", (open) ? 1 : 0);
		values.put("beginvis", begin);
		values.put("finishvis", finish);
		values.put("position", position);
		values.put("unplanned", (unplanned) ? 1 : 0);
		values.put("date", date);
		values.put("territory", territory.id);
		Uri uri = Uri.parse("content://com.provider.mobitrade/vcln");
		cont.getContentResolver().update(uri, values,
				"retail = ? AND territory = ? AND date = ?",
				new String[] { client.id, territory.id,
						String.valueOf(date) });
		
	}

}
