/*
 * Exercises MTUtils against the content provider registered under the app's authority. It covers
 * system parameters stored as typed rows in table system, the exchange-running flag kept in
 * MainActivity.lastExchange, the office address built from MyPreferences, the mobile-data check,
 * and the sales check that three screens run. The sales test borrows ExServiceTest's setUp and
 * tearDown for its office, and its finally block stops that office even when an assertion fails.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The system-parameters store, the exchange-running flag, the office addresses, the device checks and the sales check. */
@RunWith(RobolectricTestRunner.class)
public class MTUtilsTest {
	private Application ctx;
	private final MTUtils mu = new MTUtils();

	@Before
	public void setUp() {
		// The provider must be registered before any MTUtils call, because every parameter read
		// and write below goes through the content resolver to it.
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void systemParametersAreTypedRowsUnderTheNormalisedName() {
		// The name is trimmed and lower-cased, so " UserMode ", "usermode" and "USERMODE" address
		// one parameter, yet the int and the string end up as separate rows.
		mu.setSystemParameter(ctx, " UserMode ", 3);
		mu.setSystemParameter(ctx, "usermode", "three");
		assertEquals(3, mu.getSystemParameterInt(ctx, "USERMODE"));
		assertEquals("three", mu.getSystemParameterStr(ctx, "usermode"));
		// a value saved under one type is not found by another type's getter
		assertEquals(0, mu.getSystemParameterLong(ctx, "usermode"));
		assertFalse(mu.getSystemParameterBoolean(ctx, "usermode"));
		// An unset string parameter reads back as the empty string, not null.
		assertEquals("", mu.getSystemParameterStr(ctx, "devid"));
		// the journal keeps its day (DateBuilder.getDate, a long) and reads it back
		mu.setSystemParameter(ctx, "journaldate", 5000000000L);
		mu.setSystemParameter(ctx, "journaldate", new DateBuilder().getDate(ctx));
		assertEquals(new DateBuilder().getNowDate(), mu.getSystemParameterLong(ctx, "journaldate"));
		mu.setSystemParameter(ctx, "needposition", true);
		assertTrue(mu.getSystemParameterBoolean(ctx, "needposition"));
		Cursor c = ctx.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT COUNT(*) FROM system", null, null);
		c.moveToFirst();
		// Four rows: usermode as an int, usermode as a string, journaldate and needposition; the
		// overwritten journaldate adds no second row.
		assertEquals(4, c.getInt(0));
		c.close();
	}

	@Test
	public void exchangeCountsAsRunningForThreeMinutesAfterTheMark() {
		// lastExchange is static and outlives a single test, so it is reset before the first
		// check.
		MainActivity.lastExchange = 0;
		assertFalse(mu.exchageGetStatus(ctx));
		mu.exchageSetStatus(ctx, true);
		assertTrue(mu.exchageGetStatus(ctx));
		// Setting the flag also sends EXSTATUS_CHANGED, the first broadcast of this test.
		assertEquals("com.basisterra.mobitrade.EXSTATUS_CHANGED", shadowOf(ctx).getBroadcastIntents().get(0).getAction());
		// the screens and SendDocuments write the mark in milliseconds too
		MainActivity.lastExchange = System.currentTimeMillis() - 181000;
		assertFalse(mu.exchageGetStatus(ctx));
		mu.exchageSetStatus(ctx, false);
		// Clearing writes 0, the same mark that reads as never run.
		assertEquals(0, MainActivity.lastExchange);
	}

	@Test
	public void officeAddressesComeFromTheServerSettings() {
		assertEquals("", mu.getAddress(ctx));
		MyPreferences mp = new MyPreferences();
		mp.setString(ctx, "inetserver0", "office.local");
		mp.setString(ctx, "inetport", "8080");
		mp.setString(ctx, "inetdata", "trade");
		mp.setString(ctx, "inetuser", "agent");
		mp.setString(ctx, "inetpasswd", "secret");
		String[] ws = new NetInfo().getWSAddress(ctx);
		// getWSAddress gives six fields: index 3 is the address ending /ws/mt, and 4 and 5 are the
		// user and password; getAddress builds the same host, port and base with /hs/mt.
		assertEquals("http://office.local:8080/trade/ws/mt", ws[3]);
		assertEquals("agent", ws[4]);
		assertEquals("secret", ws[5]);
		assertEquals("http://office.local:8080/trade/hs/mt", mu.getAddress(ctx));
	}

	@Test
	public void mobileDataIsTheDevicesMobileDataSetting() {
		// The test writes the global mobile_data setting that isMobileDataOn reads; 1 reads as on,
		// 0 as off.
		Settings.Global.putInt(ctx.getContentResolver(), "mobile_data", 1);
		assertTrue(mu.isMobileDataOn(ctx));
		Settings.Global.putInt(ctx.getContentResolver(), "mobile_data", 0);
		assertFalse(mu.isMobileDataOn(ctx));
	}

	@Test
	public void aSaleHeldByAnotherForwarderShowsTheReplacementDialogAndTheOfficesComment() throws Exception {
		ExServiceTest ex = new ExServiceTest();
		ex.setUp();
		try {
			// each check runs on a worker thread, as its network call must
			Runnable[] checks = { new CheckSalesTask(Robolectric.setupActivity(StoreDocActivity.class), ExServiceTest.SALE),
					new CheckSalesRunnable(Robolectric.setupActivity(SaleDocsActivity.class), ExServiceTest.SALE),
					new CheckSalesRunnable.ForStoreDocs(Robolectric.setupActivity(StoreDocsActivity.class), ExServiceTest.SALE) };
			for (int i = 0; i < checks.length; i++) {
				// join makes the worker finish first, so the toast and dialog it posted to the
				// main thread are run by idleMainLooper.
				Thread t = new Thread(checks[i]);
				t.start();
				t.join();
				ShadowLooper.idleMainLooper();
				// Toasts pile up over the loop, so after check i the count is i + 1.
				assertEquals(i + 1, ShadowToast.shownToastCount());
				assertEquals("Документ у экспедитора Петров Петр (экспедитор)", ShadowToast.getTextOfLatestToast());
				assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
				assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Требуется замена экспедитора"));
			}
		} finally {
			ex.tearDown();
		}
	}
}
