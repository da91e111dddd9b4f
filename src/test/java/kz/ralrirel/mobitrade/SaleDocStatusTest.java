/*
 * Drives the SaleDocStatus screen for one sale document. Static helpers grant location, feed GPS
 * fixes and drain the main looper, while document rows come from SaleDocsActivityTest; saved reads
 * back the columns the screen writes. Each test opens the screen with an iddoc extra, picks
 * spinner positions, clicks buttons and compares the row or the views. Tests that need documents
 * from an exchange get an ExServiceTest from SaleDocsActivityTest.forwarder and keep it in ex, so
 * tearDown can release it. locationOn and fix are static because SaleDocsActivityTest reuses them.
 */
package kz.ralrirel.mobitrade;

import static kz.ralrirel.mobitrade.SaleDocsActivityTest.ZERO;
import static kz.ralrirel.mobitrade.SaleDocsActivityTest.forwarderRows;
import static kz.ralrirel.mobitrade.SaleDocsActivityTest.sale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** One sale document: its delivery result and payment form, the Kaspi check and the distance to the client. */
@RunWith(RobolectricTestRunner.class)
public class SaleDocStatusTest {
	/**
	 * Ids of documents that the forwarder's first exchange puts on the device; the tests open them
	 * by these ids.
	 */
	static final String D201 = "00000000-0000-0000-0009-000000000001", D202 = "00000000-0000-0000-0009-000000000002";
	Application app;
	ExServiceTest ex;

	@Before
	public void setUp() {
		// spinners report a selection as a device does: at layout, and only when it changed
		// (Robolectric's default reports every setSelection, and the screen re-sets its spinners)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		app = RuntimeEnvironment.getApplication();
		MainActivity.init(app);
		// SaleDocsActivityTest shows that a current lastExchange blocks opening a document with an
		// exchange-in-progress message, so it is zeroed here.
		MainActivity.lastExchange = 0;
		// A save records this position in gps, as 43.2389,76.9455 in the delivered-and-paid test.
		MainActivity.posLatitude = 43.2389;
		MainActivity.posLongitude = 76.9455;
	}

	@After
	public void tearDown() throws Exception {
		// The property is global to the JVM, so it is cleared to give later test classes
		// Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Only tests that need an exchange set ex; the others leave it null.
		if (ex != null)
			ex.tearDown();
	}

	/** Location on: a permission and GPS. */
	static void locationOn() {
		Application app = RuntimeEnvironment.getApplication();
		// The coarse-location tests set this same posEnable value before granting their
		// permission.
		MainActivity.posEnable = 0;
		// With fine permission and GPS enabled, the screen shows the delivery result block instead
		// of llNoGPS.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** A GPS fix, a minute after the last one. */
	static void fix(double latitude, double longitude) {
		// Advancing the shadow clock first gives each fix a later timestamp than the one before,
		// and the elapsed-realtime stamp below is read after the advance.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// The simulated fix reaches the screen's listeners through the main looper, so the looper
		// is drained before any assertion.
		settle();
	}

	static void settle() {
		// Runs the work due on the main looper within 100 ms, such as spinner and location
		// callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static SaleDocStatus open(String iddoc) {
		// setup takes the activity through create, start, resume and visible, so the spinners are
		// laid out before settle delivers their first selection.
		SaleDocStatus s = Robolectric.buildActivity(SaleDocStatus.class, new Intent().putExtra("iddoc", iddoc)).setup().get();
		settle();
		return s;
	}

	static void choose(Spinner sp, int position) {
		sp.setSelection(position);
		settle();
	}

	String saved(String iddoc) {
		// The SQL goes in the selection argument of the raw-query URI, and iddoc is bound to its
		// placeholder.
		Cursor c = app.getContentResolver().query(MainActivity.URIrawquery, null,
				"SELECT targstatus, payform, gps, status, result FROM saledocs WHERE iddoc = ?", new String[]{iddoc}, null);
		c.moveToFirst();
		// Columns are joined by single spaces and null strings print as null. The inserted row of
		// the first test therefore reads "0  null 1001 ": targstatus 0, empty payform, null gps,
		// status 1001, empty result.
		String s = c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getString(4);
		c.close();
		return s;
	}

	@Test
	public void theScreenShowsTheDocumentAndCancelSavesNothing() {
		forwarderRows();
		// The sale arguments are id, territory, status, payform, sum, Kaspi amount and osnzakaz.
		sale("D1", "T1", 1001, "", 1000, 0, ZERO);
		SaleDocStatus s = open("D1");
		assertEquals("Магазин", s.tvClientName.getText().toString());
		assertEquals("1000.0", s.tvSumDoc.getText().toString());
		assertEquals("N-D1 от " + new DateBuilder().getReadable(new DateBuilder().getNowDate()), s.tvNomDoc.getText().toString());
		// The client position comes from the R1 row that forwarderRows inserts.
		assertEquals("43.25,76.95", s.tvPosition.getText().toString());
		// without a location permission the result block is hidden
		assertEquals(View.VISIBLE, s.findViewById(R.id.llNoGPS).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.llResDeliv).getVisibility());
		// Cancel finishes the screen and leaves the row exactly as inserted.
		s.btCancel.performClick();
		assertTrue(s.isFinishing());
		assertEquals("0  null 1001 ", saved("D1"));

		// Once location is granted and the screen reopened, the result block shows. Save is
		// present but disabled until a result and a payment are chosen, and a status-1001 document
		// has no back-to-delivery button.
		locationOn();
		s = open("D1");
		assertEquals(View.VISIBLE, s.findViewById(R.id.llResDeliv).getVisibility());
		assertEquals(View.VISIBLE, s.btSave.getVisibility());
		assertFalse(s.btSave.isEnabled());
		assertEquals(View.GONE, s.btToDelivery.getVisibility());
	}

	@Test
	public void deliveredAndPaidInCashIsSavedAndConfirmedByTheNextExchange() throws Exception {
		ex = SaleDocsActivityTest.forwarder();
		locationOn();
		SaleDocStatus s = open(D201);
		// Position 1 of the result spinner does not enable Save on its own; a payment form must
		// follow.
		choose(s.spDelivStatus, 1);
		assertFalse(s.btSave.isEnabled());
		choose(s.spPayForm, 1);
		assertTrue(s.btSave.isEnabled());
		s.btSave.performClick();
		assertTrue(s.isFinishing());
		// Before the exchange, the choice sits in targstatus 1002 while status stays 1001 and
		// result is still null.
		assertEquals("1002 cash 43.2389,76.9455 1001 null", saved(D201));
		// peek leaves the started service in the shadow's list.
		assertEquals("StandardExchange", shadowOf(app).peekNextStartedService().getStringExtra("command"));
		ex.runAll();
		// After the exchange, targstatus is back to 0, status holds 1002 and result holds the
		// office's acceptance text.
		assertEquals("0 cash 43.2389,76.9455 1002 Результат доставки принят", saved(D201));
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		// The forwarder's cash total on the list now counts D201.
		assertEquals("7800.0", a.tvTotalCash.getText().toString());
	}

	@Test
	public void aRefusalAndAPartialReturnGetTheirReasonCodes() {
		forwarderRows();
		locationOn();
		sale("D1", "T1", 1001, "", 1000, 0, ZERO);
		sale("D2", "T1", 1001, "", 1000, 0, ZERO);
		SaleDocStatus s = open("D1");
		// Position 2 of the result spinner reveals backRow1, and its reason spinner decides the
		// code: reason 1 gives targstatus 2030.
		choose(s.spDelivStatus, 2);
		assertEquals(View.VISIBLE, s.findViewById(R.id.backRow1).getVisibility());
		choose(s.spBackStatus, 1);
		s.btSave.performClick();
		assertEquals("2030 ", saved("D1").substring(0, 5));

		s = open("D2");
		// Position 3 uses the partial-return reason spinner instead; reason 2 with payment form 1
		// gives 2061 and cash.
		choose(s.spDelivStatus, 3);
		choose(s.spBackPartStatus, 2);
		choose(s.spPayForm, 1);
		s.btSave.performClick();
		assertEquals("2061 cash", saved("D2").substring(0, 9));
	}

	@Test
	public void saveWaitsForAPaymentThatFitsTheResult() {
		forwarderRows();
		locationOn();
		// Of the 1000 due, 400 is already recorded as paid through Kaspi.
		sale("D1", "T1", 1001, "", 1000, 400, ZERO);
		SaleDocStatus s = open("D1");
		choose(s.spDelivStatus, 1);
		choose(s.spPayForm, 1);
		assertFalse(s.btSave.isEnabled()); // cash, but 400 came through Kaspi
		choose(s.spPayForm, 2);
		assertFalse(s.btSave.isEnabled()); // Kaspi must cover the debt
		assertEquals(View.VISIBLE, s.btCheckPay.getVisibility());
		choose(s.spPayForm, 3);
		assertTrue(s.btSave.isEnabled()); // mixed: part Kaspi, part cash
		choose(s.spDelivStatus, 2);
		assertFalse(s.btSave.isEnabled()); // a refusal needs its reason
		choose(s.spBackStatus, 9);
		assertTrue(s.btSave.isEnabled());
		choose(s.spDelivStatus, 3);
		choose(s.spBackPartStatus, 1);
		assertFalse(s.btSave.isEnabled()); // a partial return needs its payment
		choose(s.spPayForm, 2);
		assertTrue(s.btSave.isEnabled());
		// With 400 of 1000 paid through Kaspi, the partial return shows as partly paid through
		// Kaspi.
		assertEquals("Частично оплачен через Kaspi", s.tvPayStatus.getText().toString());
	}

	@Test
	public void aKaspiPaymentThatTheOfficeHoldsTurnsTheDocumentPaid() throws Exception {
		ex = SaleDocsActivityTest.forwarder();
		locationOn();
		// the device last heard of 00000000202 before the client paid
		ContentValues cv = new ContentValues();
		// Zeroing quickpaydoc makes D202 look unpaid, so Save stays disabled for the Kaspi form
		// until the check succeeds.
		cv.put("quickpaydoc", 0);
		app.getContentResolver().update(Uri.parse("content://com.provider.mobitrade/saledocs"), cv, "iddoc = ?", new String[]{D202});
		final SaleDocStatus s = open(D202);
		choose(s.spDelivStatus, 1);
		choose(s.spPayForm, 2);
		assertFalse(s.btSave.isEnabled());
		// The check finishes asynchronously, so the test polls until Save becomes enabled.
		s.btCheckPay.performClick();
		ExServiceTest.waitUntil(() -> s.btSave.isEnabled());
		assertEquals("Оплачен через Kaspi", s.tvPayStatus.getText().toString());
		// The check also wrote the office's quickpaydoc value, 2300, into the local row.
		assertEquals(1, ex.count("SELECT COUNT(*) FROM saledocs WHERE iddoc = ? AND quickpaydoc = 2300", D202));
	}

	@Test
	public void aDeliveredDocumentCanBeSentBackToDelivery() {
		forwarderRows();
		locationOn();
		sale("D1", "T1", 1002, "cash", 1000, 0, ZERO);
		SaleDocStatus s = open("D1");
		// A document already at status 1002 is read-only: the result spinner is disabled and Save
		// is hidden.
		assertFalse(s.spDelivStatus.isEnabled());
		assertEquals(View.GONE, s.btSave.getVisibility());
		s.btToDelivery.performClick();
		// Sending the document back sets targstatus to 1001, keeps the payment form and starts a
		// StandardExchange.
		assertEquals("1001 cash", saved("D1").substring(0, 9));
		assertEquals("StandardExchange", shadowOf(app).getNextStartedService().getStringExtra("command"));
	}

	/** A client missing from the device, or a position not of two parts, opens as unknown. */
	@Test
	public void aMissingOrMalformedClientPositionOpensAsUnknown() {
		sale("D1", "T1", 1001, "", 1000, 0, ZERO);
		// The screen opens before forwarderRows runs, so no R1 row exists yet and the position
		// shows as 0.0,0.0.
		SaleDocStatus s = open("D1");
		assertEquals("0.0,0.0", s.tvPosition.getText().toString());

		forwarderRows();
		locationOn();
		ContentValues cv = new ContentValues();
		cv.put("position", "43.25");
		app.getContentResolver().update(Uri.parse("content://com.provider.mobitrade/retails"), cv, "sid = ?", new String[]{"R1"});
		s = open("D1");
		fix(43.25, 76.96);
		// Even with a fix, the distance stays "???" because the client's one-part position cannot
		// be read.
		assertEquals("???", s.tvRemo.getText().toString());
	}

	/** A header row opens an empty card, which a new position fix leaves standing. */
	@Test
	public void theEmptyCardOfAHeaderRowTakesANewFix() {
		forwarderRows();
		locationOn();
		sale("D1", "T1", 1001, "", 1000, 0, ZERO);
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		// Row 0 is the date header, not a document.
		shadowOf((android.widget.ListView) a.findViewById(R.id.zakazyList)).performItemClick(0);
		// The header click starts SaleDocStatus for a result, and that intent builds the card.
		SaleDocStatus s = Robolectric.buildActivity(SaleDocStatus.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		fix(43.25, 76.96);
		assertEquals("???", s.tvRemo.getText().toString());
	}

	/** Only the approximate location is allowed: the screens ask no GPS, which would throw, and take network fixes. */
	@Test
	public void withOnlyCoarseLocationTheScreensAskNoGps() {
		forwarderRows();
		sale("D1", "T1", 1001, "", 1000, 0, ZERO);
		MainActivity.posEnable = 0;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.setupActivity(SaleDocsActivity.class);
		SaleDocStatus s = open("D1");
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// No GPS request is registered by either screen.
		assertEquals(0, lm.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(43.25);
		l.setLongitude(76.96);
		lm.simulateLocation(l);
		settle();
		// The network fix fills in the device's position on the document screen.
		assertEquals("43.25,76.96", s.tvYouPosition.getText().toString());
	}

	@Test
	public void aNewFixShowsTheDistanceToTheClient() {
		forwarderRows();
		locationOn();
		sale("D1", "T1", 1001, "", 1000, 0, ZERO);
		SaleDocStatus s = open("D1");
		// Before any new fix, the distance is unknown.
		assertEquals("???", s.tvRemo.getText().toString());
		fix(43.25, 76.96);
		assertEquals("43.25,76.96", s.tvYouPosition.getText().toString());
		// From 43.25,76.96 to the client at 43.25,76.95 is 0.01 degree of longitude, about 111.3
		// km × cos 43.25° (≈0.728) × 0.01, or near 810 m. The pattern accepts 800 to 819 followed
		// by "м.".
		assertTrue(s.tvRemo.getText().toString(), s.tvRemo.getText().toString().matches("8[01]\\dм\\."));
		// The fix also updates MainActivity's shared position.
		assertEquals(43.25, MainActivity.posLatitude, 0);
	}
}
