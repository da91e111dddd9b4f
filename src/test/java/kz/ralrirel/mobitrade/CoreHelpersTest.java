/*
 * Exercises the helpers the order screens use (Retails, Pricing, dataTerritoryes, Territory,
 * DocUtils, MyPreferences, MTUtils, MainActivity.init) against mtContentProvider registered before
 * each test. Rows go in through insert, which stores every value as a string, and single answers
 * come back from raw SQL through one. One test registers a provider subclass that records every
 * cursor it hands out, so it can check afterwards that the lookups closed them all.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules the order screens rest on: routes, price lists, clients, deleting an order, the start state. */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {
	private static final String BASE = "content://com.provider.mobitrade/";
	private Application ctx;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Takes column and value pairs in turn; every value is stored through String.valueOf, and the
	 * new row id is the last path segment of the URI the provider returns. An odd number of
	 * arguments throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private long insert(String path, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		return Long.parseLong(ctx.getContentResolver().insert(Uri.parse(BASE + path), cv).getLastPathSegment());
	}

	/**
	 * Returns the first column of the first row, or null when the query yields no rows.
	 */
	private String one(String sql, String... args) {
		Cursor c = ctx.getContentResolver().query(MainActivity.URIrawquery, null, sql, args, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	@Test
	public void routeOfTheDayAndItsVisits() {
		DateBuilder db = new DateBuilder();
		long today = db.getNowDate();
		// dayOfWeek runs 1 to 7, so other is the next day's column with wrap-around: for 7 it
		// gives 7 % 7 + 1 = 1, never today's column.
		String day = "day" + db.dayOfWeek(today), other = "day" + (db.dayOfWeek(today) % 7 + 1);
		insert("retailmar", "retail", "r1", "territory", "t1", day, 1);
		insert("retailmar", "retail", "r2", "territory", "t1", day, 1);
		insert("retailmar", "retail", "r3", "territory", "t1", other, 1);
		assertEquals(1, Retails.RetailInRoute(ctx, "t1", "r1", db.getNow()));
		assertEquals(0, Retails.RetailInRoute(ctx, "t1", "r3", db.getNow()));
		// r3 is routed only for another weekday and t2 has no route rows at all, so both lookups
		// give 0.
		assertEquals(0, Retails.RetailInRoute(ctx, "t2", "r1", db.getNow()));
		// orders taken today: r1 on the route (twice), r3 off it; r2 yesterday
		insert("documents", "retail", "r1", "territory", "t1", "datein", today + 60);
		insert("documents", "retail", "r1", "territory", "t1", "datein", today + 120);
		insert("documents", "retail", "r3", "territory", "t1", "datein", today + 60);
		insert("documents", "retail", "r2", "territory", "t1", "datein", today - 60);
		// The three counts fit the data as the clients routed today (r1 and r2), those visited on
		// the route (r1, counted once despite two orders) and those visited off it (r3); r2's
		// order from before midnight counts nowhere.
		assertArrayEquals(new int[] { 2, 1, 1 }, Retails.getDayPlanVisits(ctx, "t1", today));
	}

	@Test
	public void defaultPriceIsTheClientsTopSpecialPriceElseTheTerritorysBase() {
		insert("pricelist", "sid", "pBase", "name", "Base");
		insert("pricelist", "sid", "pLow", "name", "Low");
		insert("pricelist", "sid", "pTop", "name", "Top");
		insert("territory", "sid", "t1", "gprice", "pBase", "store", "s1", "user", "a1", "sv", "a1");
		insert("retails", "sid", "r1", "name", "Client");
		// With no special price for the client, the default is the territory's gprice, returned as
		// sid then name.
		assertArrayEquals(new String[] { "pBase", "Base" }, new Pricing().getDefPrice(ctx, "r1", "t1"));
		insert("specprice", "territory", "t1", "retail", "r1", "price", "pLow", "prioritet", 1);
		insert("specprice", "territory", "t1", "retail", "r1", "price", "pTop", "prioritet", 5);
		// Of the client's two special prices, the one with prioritet 5 wins over the one with 1.
		assertArrayEquals(new String[] { "pTop", "Top" }, new Pricing().getDefPrice(ctx, "r1", "t1"));
		ArrayList<String[]> prices = new Pricing().getActualPrices(ctx, "r1", "t1");
		// The list holds both special prices and the base, three in all, with the top priority
		// first and the territory's base last.
		assertEquals(3, prices.size());
		assertEquals("pTop", prices.get(0)[0]);
		assertEquals("pBase", prices.get(2)[0]);
	}

	/** The provider, keeping the cursors it hands out. */
	public static class Cursors extends mtContentProvider {
		/**
		 * Static, since Robolectric creates the provider instance; the test clears it before use
		 * so only its own queries are checked.
		 */
		static final ArrayList<Cursor> given = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			given.add(c);
			return c;
		}
	}

	@Test
	public void territoryShipsFromItsStoreElseTheDefaultStore() {
		// Registering the subclass on the same authority replaces the provider from setUp, so
		// every query from here on is recorded in given.
		Robolectric.setupContentProvider(Cursors.class, "com.provider.mobitrade");
		Cursors.given.clear();
		insert("sklad", "sid", "s1", "name", "Main");
		insert("sklad", "sid", "00000000-0000-0000-0000-000000000000", "name", "Default");
		insert("territory", "sid", "t1", "store", "s1");
		assertEquals("s1", new dataTerritoryes(ctx, "t1").store.UID);
		// t2 has no territory row, so the store lookup gets no sid and dataTerritoryes ends up
		// with the default store inserted above.
		assertEquals("00000000-0000-0000-0000-000000000000", new dataTerritoryes(ctx, "t2").store.UID);
		// a territory loaded and saved again keeps its store
		insert("users", "sid", "a1", "name", "Agent");
		insert("sklad", "sid", "s3", "name", "Van", "user", "a1");
		insert("territory", "sid", "t3", "store", "s3", "user", "a1", "sv", "a1", "gprice", "p1");
		// Territory is loaded and saved back unchanged; the store column read afterwards must
		// still be s3.
		new Territory(ctx, "t3").save(ctx);
		assertEquals("s3", one("SELECT store FROM territory WHERE sid = ?", "t3"));
		// the lookups leave no cursor open
		for (Cursor c : Cursors.given)
			assertTrue(c.isClosed());
	}

	@Test
	public void officeClientsAreStoredOncePerUuid() {
		Retails.insertRetail(ctx, "001", "Shop", "Street 1", "g1", 0, 0, "123", "u1", "43.2,76.9", "", "A", 0);
		// The second call carries the same uuid u1 with a new name, address and flags; the count
		// of one afterwards shows it updated the row rather than adding another.
		Retails.insertRetail(ctx, "001", "Shop Renamed", "Street 2", "g1", 0, 1, "123", "u1", "", "", "A", 1);
		assertEquals("1", one("SELECT COUNT(*) FROM retails"));
		// namelc holds a lower-cased copy of the name, so it follows the rename.
		assertEquals("shop renamed", one("SELECT namelc FROM retails WHERE sid = ?", "u1"));
		Client c = new Client(ctx, "u1");
		assertEquals("Street 2", c.address);
		// The two flags that went from 0 to 1 between the calls come back on Client as hide and
		// noncash.
		assertTrue(c.hide && c.noncash);
	}

	@Test
	public void deletingAnOrderTakesItsLinesAndReservations() {
		long id = insert("documents", "docid", "d1");
		long keep = insert("documents", "docid", "d2");
		// Lines point at their order through zakazcode, the documents row id; d2's line is there
		// to show only the deleted order's lines go.
		insert("doccontents", "zakazcode", id, "good", "g1");
		insert("doccontents", "zakazcode", keep, "good", "g1");
		insert("reserv", "zakazcode", id, "good", "g1");
		new DocUtils().delVizitOnID((int) id, ctx);
		// Orders written to documents are read back through vizits and lines through zakaz: only
		// d2 and its line remain, and the reservation tied to the deleted order is gone as well.
		assertEquals("1", one("SELECT COUNT(*) FROM vizits"));
		assertEquals(String.valueOf(keep), one("SELECT zakazcode FROM zakaz"));
		assertEquals("0", one("SELECT COUNT(*) FROM reserv"));
	}

	@Test
	public void startStateComesFromSystemParametersAndPreferences() {
		MyPreferences mp = new MyPreferences();
		MTUtils mu = new MTUtils();
		// The first init creates a 36-character device id and stores it in preferences under id;
		// the second must keep that same id.
		MainActivity.init(ctx);
		String first = MainActivity.devID;
		assertEquals(36, first.length());
		assertEquals(first, mp.getString(ctx, "id"));
		MainActivity.init(ctx);
		assertEquals(first, MainActivity.devID);
		mu.setSystemParameter(ctx, "devid", "licensed-id");
		mu.setSystemParameter(ctx, "usermode", 3);
		mu.setSystemParameter(ctx, "initialization_complete", true);
		mp.setString(ctx, "territory", "t1");
		mp.setBoolean(ctx, "showarticle", true);
		// A third init must now take devid from the system parameters over the stored id, and pick
		// up the territory, mode and flags set above.
		MainActivity.init(ctx);
		assertEquals("licensed-id", MainActivity.devID);
		assertEquals("t1", MainActivity.terCode);
		assertEquals(3, MainActivity.fmode);
		assertTrue(MainActivity.initComplete && !MainActivity.initArchive && MainActivity.showArt);
		// the licence request hashes these: never null
		assertTrue(MainActivity.IMEI != null && MainActivity.MACWIFI != null && MainActivity.SSID != null && MainActivity.androidId != null);
	}
}
