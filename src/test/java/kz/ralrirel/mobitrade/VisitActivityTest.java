/*
 * Robolectric tests of VisitActivity, the card for one client visit. Most tests seed the content
 * provider with a client, a territory and one vcln visit row for today, then open the card with
 * the client, territory and date extras. They read the vcln row back through the raw-query URI.
 * setUp grants both location permissions and enables GPS on the location manager shadow, so a test
 * that needs less must narrow that state before calling open. The last test builds an old-version
 * database file by hand and checks that registering the provider upgrades it.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One visit: the card, its start and end with the current position. */
@RunWith(RobolectricTestRunner.class)
public class VisitActivityTest {
	/**
	 * Today's date as DateBuilder reports it. The same long is written into vcln.date and passed
	 * to the card as a string, so the card can find its row.
	 */
	private final long today = new DateBuilder().getNowDate();
	private Application app;
	private LocationManager lm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// posEnable is static on MainActivity and shared across test classes; ZakazyActivityTest
		// sets it to 1, so it is reset here.
		MainActivity.posEnable = 0;
		// Both location permissions start granted; a test that needs only one denies the other
		// before calling open.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Seeds one visit and opens its card after full setup. beginvis is written from the argument,
	 * so 0 gives a visit not yet started and a positive value gives one already under way.
	 */
	private VisitActivity open(long beginvis) {
		// The provider must be registered before any insert, because every insert and the raw
		// query go through its authority.
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		VizitsActivityTest.client("R1", "Магазин «Береке»");
		ContentValues cv = new ContentValues();
		cv.put("sid", "T1");
		cv.put("name", "Алматы");
		cv.put("user", "U1");
		cv.put("sv", "U2");
		cv.put("gprice", "P1");
		app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/territory"), cv);
		// The helper inserts the vcln row with unplanned 0 but without beginvis, so beginvis is
		// set by the update that follows.
		VizitsActivityTest.visit("R1", "T1", today, 0);
		cv = new ContentValues();
		cv.put("beginvis", beginvis);
		// A null selection updates every vcln row; only this visit is hit because open inserts a
		// single row.
		app.getContentResolver().update(Uri.parse("content://com.provider.mobitrade/vcln"), cv, null, null);
		// The date extra is the string form of the same long stored in vcln.date.
		Intent i = new Intent(app, VisitActivity.class).putExtra("client", "R1").putExtra("territory", "T1")
				.putExtra("date", String.valueOf(today));
		return Robolectric.buildActivity(VisitActivity.class, i).setup().get();
	}

	/**
	 * Returns beginvis, finishvis and position of R1's visit as columns 0, 1 and 2, with the
	 * cursor already on the first row; the caller does not close it.
	 */
	private Cursor row() {
		Cursor c = app.getContentResolver().query(MainActivity.URIrawquery, null,
				"SELECT beginvis, finishvis, position FROM vcln WHERE retail = 'R1'", null, null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void startWithThePositionRecordsTheBeginAndThePosition() {
		VisitActivity a = open(0);
		assertEquals("Магазин «Береке»", ((TextView) a.findViewById(R.id.tvClientName)).getText().toString());
		// The visit's action buttons stay hidden until the visit is started.
		assertEquals(View.GONE, a.findViewById(R.id.buttons01).getVisibility());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(43.25);
		l.setLongitude(76.95);
		l.setTime(System.currentTimeMillis());
		// A GPS fix at 43.25, 76.95 is pushed through the shadow. The main looper is then idled so
		// the activity's listener has the fix before the start button is pressed.
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.btStartVisit).performClick();
		Cursor c = row();
		// Starting writes a positive beginvis and stores the position as "latitude,longitude" from
		// the last fix.
		assertTrue(c.getLong(0) > 0);
		assertEquals("43.25,76.95", c.getString(2));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttons01).getVisibility());
	}

	@Test
	public void withCoarseLocationAloneNoGpsUpdatesAreAskedFor() {
		// With fine location denied only coarse remains, and the card must register no GPS update
		// request.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open(0);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void endRecordsTheFinishAndCloses() {
		// The visit is already started at 1700000000. Ending it must leave that value unchanged,
		// write a positive finishvis and finish the activity.
		VisitActivity a = open(1700000000L);
		a.findViewById(R.id.butEndVisit).performClick();
		Cursor c = row();
		assertEquals(1700000000L, c.getLong(0));
		assertTrue(c.getLong(1) > 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void withLocationOffItSaysSoAndRecordsNothing() {
		// With both providers off, pressing start only shows the toast; beginvis stays 0 and
		// position stays null.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		VisitActivity a = open(0);
		a.findViewById(R.id.btStartVisit).performClick();
		assertEquals("Включите определение местоположения (геоданные)!", ShadowToast.getTextOfLatestToast());
		Cursor c = row();
		assertEquals(0, c.getLong(0));
		assertNull(c.getString(2));
	}

	@Test
	public void aDatabaseOfTheLastVersionGetsTheVisitAndAgentColumns() {
		// Creates mobiDB directly, with users and vcln tables lacking the newer columns, and marks
		// it version 119 before any provider opens it.
		app.getDatabasePath("mobiDB").getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mobiDB"), null);
		db.execSQL("create table users (_id integer primary key autoincrement, sid text,name text,code text,mode integer,password text, recid text )");
		db.execSQL("create table vcln (_id integer primary key autoincrement, idvisit text,retail text,territory text,datein integer,dateout integer, recid text )");
		db.setVersion(119);
		db.close();
		// Registering the provider opens the file and upgrades it from 119. Each query selects
		// newer columns and would throw if they were missing, so the queries themselves are the
		// checks.
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		app.getContentResolver().query(MainActivity.URIrawquery, null,
				"SELECT region, devices, vercode, vername FROM users", null, null).close();
		app.getContentResolver().query(MainActivity.URIrawquery, null,
				"SELECT date, open, beginvis, finishvis, position, unplanned FROM vcln", null, null).close();
	}
}
