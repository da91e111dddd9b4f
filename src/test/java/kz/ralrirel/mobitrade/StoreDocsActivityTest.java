/*
 * Tests the store document screens: StoreDocsActivity lists documents by day, and StoreDocActivity
 * shows one document's lines. Both screens can scan a document code and show a date picker.
 * Documents come either from a forwarder exchange via SaleDocsActivityTest.forwarder or from
 * direct inserts with its insert helper, and its scan helper drives QRReader. The local rows and
 * opened helpers turn a list into day headers and numbers, and a started activity into its class
 * and document number. The last tests cover the map link and coarse-only location, using the same
 * MainActivity statics as the sale screens.
 */
package kz.ralrirel.mobitrade;

import static kz.ralrirel.mobitrade.SaleDocsActivityTest.insert;
import static kz.ralrirel.mobitrade.SaleDocsActivityTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Store documents: the list by day, a document's lines, scanning a document's code, the exchange. */
@RunWith(RobolectricTestRunner.class)
public class StoreDocsActivityTest {
	/**
	 * Ids of the two inserted store documents, which also appear in the scanned links.
	 */
	static final String SD1 = "00000000-0000-0000-000a-000000000001", SD2 = "00000000-0000-0000-000a-000000000002";
	ExServiceTest ex;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		MainActivity.init(RuntimeEnvironment.getApplication());
		MainActivity.posEnable = 1;
		MainActivity.lastExchange = 0;
	}

	@After
	public void tearDown() throws Exception {
		if (ex != null)
			ex.tearDown();
	}

	static String text(ListView lv, int row, int id) {
		// Builds a fresh row view at that position from the adapter and reads one TextView from
		// it.
		View v = lv.getAdapter().getView(row, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String rows(StoreDocsActivity a) {
		ArrayList<String> r = new ArrayList<>();
		for (StoreDocsData d : a.aList)
			r.add(d.type == 1 ? new DateBuilder().getReadable(d.datedoc) : d.nomberdoc);
		return r.toString();
	}

	/** The store document the screen opened, by its number. */
	static String opened(Activity a) {
		// Reads the plain started-activity list, from which scan has already removed the QRReader
		// start.
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null)
			return null;
		// The iddoc extra is the local _id as an int, so the number is looked up by it; an id with
		// no row gives a null number.
		Cursor c = a.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT nomberdoc FROM storedocs WHERE _id = ?",
				new String[]{String.valueOf(i.getIntExtra("iddoc", -1))}, null);
		String n = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return i.getComponent().getShortClassName() + " " + n;
	}

	@Test
	public void theListShowsEachDaysDocumentsWithTheirStatus() throws Exception {
		ex = SaleDocsActivityTest.forwarder();
		StoreDocsActivity a = Robolectric.setupActivity(StoreDocsActivity.class);
		DateBuilder db = new DateBuilder();
		// Yesterday's header is getNowDate() less 86400, one day in seconds, and comes before
		// today's; each day holds one document.
		assertEquals("[" + db.getReadable(db.getNowDate() - 86400) + ", 00000000302, " + db.getReadable(db.getNowDate()) + ", 00000000301]", rows(a));
		ListView lv = (ListView) a.findViewById(R.id.storedocsList);
		// Row 1 is 00000000302, which the store has accepted.
		assertEquals("Статус: Принято складом", text(lv, 1, R.id.tvStoredocStatus));
		assertEquals("Отправитель: Склад Алматы", text(lv, 3, R.id.tvStoredocSender));
		assertEquals("Получатель: Машина Петров П.", text(lv, 3, R.id.tvStoredocRecevier));
		TextView st = (TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.tvStoredocStatus);
		assertEquals("Статус: Ожидает отгрузку", st.getText().toString());
		// A document still waiting for shipment shows its status in blue.
		assertEquals(Color.BLUE, st.getCurrentTextColor());
	}

	@Test
	public void aTapOpensTheDocumentsLinesWithGoodsAndQuantities() throws Exception {
		ex = SaleDocsActivityTest.forwarder();
		StoreDocsActivity a = Robolectric.setupActivity(StoreDocsActivity.class);
		shadowOf((ListView) a.findViewById(R.id.storedocsList)).performItemClick(3);
		Intent i = shadowOf(a).getNextStartedActivity();
		// Row 3 is 00000000301, and its local id travels as the iddoc extra.
		assertEquals(a.aList.get(3).id, i.getIntExtra("iddoc", 0));
		StoreDocActivity d = Robolectric.buildActivity(StoreDocActivity.class, i).setup().get();
		ListView lv = (ListView) d.findViewById(R.id.storedocsList);
		// That document has two lines, each with the good's name and quantity.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Вода минеральная 0,5 л", text(lv, 0, R.id.tvStoredocGood));
		assertEquals("20", text(lv, 0, R.id.tvStoredocQty));
		assertEquals("Сок яблочный 1 л", text(lv, 1, R.id.tvStoredocGood));
		assertEquals("10", text(lv, 1, R.id.tvStoredocQty));
	}

	@Test
	public void aScannedCodeOfAKnownDocumentOpensItAndAnUnknownOneSaysSo() {
		// Both rows have today's date and status 1, so they appear in today's list.
		insert("storedocs", "iddoc", SD1, "nomberdoc", "П-1", "datedoc", new DateBuilder().getNow(), "status", 1);
		insert("storedocs", "iddoc", SD2, "nomberdoc", "П-2", "datedoc", new DateBuilder().getNow(), "status", 1);
		StoreDocsActivity a = Robolectric.setupActivity(StoreDocsActivity.class);
		a.butScan_click(null);
		scan(a, "https://info.docs.example/?id=" + SD2);
		// The code's id is matched against iddoc, and the matching row opens.
		assertEquals(".StoreDocActivity П-2", opened(a));

		a.butScan_click(null);
		scan(a, "https://info.docs.example/?id=00000000-0000-0000-000a-000000000009");
		assertNull(opened(a));
		// An unknown id shows the nothing-found message and opens nothing.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nichegoneneydeno), ShadowToast.getTextOfLatestToast());

		// a cancelled scan brings no data and changes nothing
		a.butScan_click(null);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).getNextStartedActivity();
		QRReader q = Robolectric.buildActivity(QRReader.class, r.intent).setup().get();
		// Back finishes the reader without a result intent, so the screen gets null data.
		q.onBackPressed();
		assertNull(shadowOf(q).getResultIntent());
		shadowOf(a).receiveResult(r.intent, shadowOf(q).getResultCode(), null);
		assertNull(opened(a));

		// the same on a document's screen
		StoreDocActivity d = Robolectric.setupActivity(StoreDocActivity.class);
		d.butScan_click(null);
		scan(d, "https://info.docs.example/?id=" + SD1);
		assertEquals(".StoreDocActivity П-1", opened(d));
	}

	@Test
	public void anExchangeStartedHereRunsAndTheListFollowsIt() throws Exception {
		ex = SaleDocsActivityTest.office();
		StoreDocsActivity a = Robolectric.setupActivity(StoreDocsActivity.class);
		// With only office() run, nothing is on the device yet.
		assertEquals(0, a.aList.size());
		a.butSDocUpd_click(null);
		assertEquals("StandardExchange", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("command"));
		ex.runAll();
		ShadowLooper.idleMainLooper();
		// The four rows after the exchange are two day headers and two documents, as in the first
		// test.
		assertEquals(4, a.aList.size());
	}

	@Test
	public void theDateButtonShowsADatePicker() {
		StoreDocsActivity a = Robolectric.setupActivity(StoreDocsActivity.class);
		a.fl_Click(null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		StoreDocActivity d = Robolectric.setupActivity(StoreDocActivity.class);
		d.fl_Click(null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	/** The delivery result menu's last item, with Google Maps as the map provider. */
	@Test
	public void theBuyersPlaceOpensInGoogleMaps() {
		StoreDocActivity d = Robolectric.setupActivity(StoreDocActivity.class);
		// mapprovider 2 selects the Google Maps link checked below.
		new MTUtils().setSystemParameter(d, "mapprovider", 2);
		d.selectedItemRgeogps = "43.25,76.95";
		d.showDialog(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		// The link ends with the position exactly as stored in selectedItemRgeogps.
		assertEquals("http://www.google.kz/maps/place/43.25,76.95", shadowOf(d).getNextStartedActivity().getDataString());
	}

	/** Only the approximate location is allowed: the screens ask no GPS, which would throw, and take network fixes. */
	@Test
	public void withOnlyCoarseLocationTheScreensAskNoGpsAndTakeNetworkFixes() {
		// posEnable is 0, and only the coarse permission is granted.
		MainActivity.posEnable = 0;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.setupActivity(StoreDocsActivity.class);
		Robolectric.setupActivity(StoreDocActivity.class);
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// Neither screen registers a GPS request.
		assertEquals(0, lm.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(43.3);
		l.setLongitude(76.9);
		lm.simulateLocation(l);
		ShadowLooper.idleMainLooper();
		// The network fix is taken into MainActivity's shared latitude.
		assertEquals(43.3, MainActivity.posLatitude, 0);
	}
}
