/*
 * Loads one territory row by its sid through the raw-query URI and writes it back through the
 * territory provider URI. The row's user, sv, store and gprice ids are each turned into an Agents,
 * Stores or Prices object by that class's own constructor. save reads those objects' id fields
 * back out, so the row a territory came from and the row it writes share the same column layout.
 * When no row matches, the loading constructor fills default values, and a later save inserts a
 * new row.
 */
package kz.ralrirel.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Territory {
	String id;
	String name;
	String localcode;
	Agents agent;
	Stores store;
	Agents sv;
	String kassa;
	Prices baseprice;

	Territory() {
		
	}

	/**
	 * Exactly one lookup by sid; only the first matching row is read. With no match, each field
	 * gets an empty string or a default-constructed object instead of null, so save can still read
	 * their ids.
	 */
	Territory(Context cont, String _id) {
		Cursor cur = cont.getContentResolver().query(
				MainActivity.URIrawquery,
				null,
				"SELECT * FROM territory WHERE sid = ?",
				new String[] { _id }, null);
		if (cur.moveToFirst()) {
			id = cur.getString(cur.getColumnIndex("sid"));
			name = cur.getString(cur.getColumnIndex("name"));
			localcode = cur.getString(cur.getColumnIndex("code"));
			agent = new Agents(cont, cur.getString(cur.getColumnIndex("user")));
			// a row without a store keeps it empty, so a save writes it back as it was
			String storeId = cur.getString(cur.getColumnIndex("store"));
			store = storeId == null ? new Stores() : new Stores(cont, storeId);
			// kassa is not read from the row; it is always empty here.
			sv = new Agents(cont, cur.getString(cur.getColumnIndex("sv")));
			kassa = "";
			baseprice = new Prices(cont, cur.getString(cur.getColumnIndex("gprice")));
			
		} else {
			id = "00000000-0000-0000-0000-000000000000";
			name = "";
			localcode = "";
			agent = new Agents();
			store = new Stores();
			sv = new Agents();
			kassa = "";
			baseprice = new Prices();
		}
		// Closed after both branches, so the cursor is released whether or not a row was found.
		cur.close();
	}

	/**
	 * Works as an upsert keyed on id: the query only tests whether the row exists, then the same
	 * selection drives update or insert. kassa is never written, and mode is always stored as "1".
	 */
	public void save(Context cont) {
		Uri uri = Uri.parse("content://com.provider.mobitrade/territory");
		String selection = "sid = ?";
		String[] selectionArgs = new String[] { id };
		// Make query
		Cursor cur = cont.getContentResolver().query(uri, null, selection,
				selectionArgs, null);
		ContentValues values = new ContentValues();
		values.put("sid", id);
		values.put("code", localcode);
		values.put("name", name);
		// store, agent, sv and baseprice must not be null here, because their id fields are read
		// directly and a null would throw.
		values.put("store", store.id);
		values.put("mode", "1");
		values.put("user", agent.id);
		values.put("sv", sv.id);
		values.put("gprice", baseprice.id);

		if (cur.moveToFirst()) {
			cont.getContentResolver().update(uri, values, selection,
					selectionArgs);
		} else {
			cont.getContentResolver().insert(uri, values);
		}
		cur.close();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocalcode() {
		return localcode;
	}

	public void setLocalcode(String localcode) {
		this.localcode = localcode;
	}

	public Agents getAgent() {
		return agent;
	}

	public void setAgent(Agents agent) {
		this.agent = agent;
	}

	public Stores getStore() {
		return store;
	}

	public void setStore(Stores store) {
		this.store = store;
	}

	public Agents getSv() {
		return sv;
	}

	public void setSv(Agents sv) {
		this.sv = sv;
	}

	public String getKassa() {
		return kassa;
	}

	public void setKassa(String kassa) {
		this.kassa = kassa;
	}

	public Prices getBaseprice() {
		return baseprice;
	}

	public void setBaseprice(Prices baseprice) {
		this.baseprice = baseprice;
	}
	
	
}
