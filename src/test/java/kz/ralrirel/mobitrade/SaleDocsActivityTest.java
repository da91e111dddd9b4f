/*
 * Tests SaleDocsActivity, the forwarder's list of sale documents, and holds helpers the other test
 * classes import. office and forwarder prepare an ExServiceTest with forwarder credentials, while
 * insert, forwarderRows and sale write rows through the content provider. scan drives QRReader for
 * a screen, and rows and opened summarise what a screen lists or started. The list is then checked
 * through aList, its row views and its totals, with rows coming either from an exchange run by
 * ExServiceTest or from direct inserts. Tests that create an ExServiceTest keep it in ex, so
 * tearDown can release it.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The forwarder's deliveries: the list with its totals, opening, scanning and filtering. */
@RunWith(RobolectricTestRunner.class)
public class SaleDocsActivityTest {
	/**
	 * The sale rows of these tests pass this as osnzakaz unless they name another document.
	 */
	static final String ZERO = "00000000-0000-0000-0000-000000000000";
	ExServiceTest ex;

	/** The office stand-in and a forwarder's device set to it (office login forwarder, mode 3). */
	static ExServiceTest office() throws Exception {
		ExServiceTest ex = new ExServiceTest();
		// setUp is called by hand here, so the caller keeps the object and must call its tearDown.
		ex.setUp();
		new MyPreferences().setString(ex.app, "inetuser", "forwarder");
		new MyPreferences().setString(ex.app, "inetpasswd", "forwarder");
		// fmode and posEnable are MainActivity statics, so they stay set for the rest of the test.
		MainActivity.fmode = 3;
		MainActivity.posEnable = 1;
		return ex;
	}

	/** The forwarder's device after its first exchange with the office. */
	static ExServiceTest forwarder() throws Exception {
		ExServiceTest ex = office();
		// Queues a StandardExchange and runs it to the end, so the office's documents are on the
		// device before the test starts.
		ex.queue("StandardExchange", "");
		ex.runAll();
		return ex;
	}

	static void insert(String table, Object... kv) {
		ContentValues cv = new ContentValues();
		// Keys and values alternate, and each value passes through String.valueOf, so numbers
		// reach the provider as text; an odd-length array throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/" + table), cv);
	}

	/** User U1 with store S1, territories T1 "Север" and T2 "Юг", client R1. */
	static void forwarderRows() {
		// S1's user column matches the usercode set here.
		new MTUtils().setSystemParameter(RuntimeEnvironment.getApplication(), "usercode", "U1");
		insert("sklad", "sid", "S1", "user", "U1", "name", "Машина");
		insert("territory", "sid", "T1", "name", "Север");
		insert("territory", "sid", "T2", "name", "Юг");
		insert("retails", "sid", "R1", "name", "Магазин", "namelc", "магазин", "addres", "ул.1", "position", "43.25,76.95", "noncash", 0);
	}

	static void sale(String iddoc, String territory, int status, String payform, double sum, double quick, String osnzakaz) {
		// Each sale starts with targstatus 0, debtdoc equal to the sum and today's date; only the
		// values passed in vary.
		insert("saledocs", "iddoc", iddoc, "nomberdoc", "N-" + iddoc, "datedoc", new DateBuilder().getNowDate(), "osnzakaz", osnzakaz,
				"territory", territory, "retail", "R1", "store", "S1", "firststore", "S1", "status", status, "targstatus", 0,
				"payform", payform, "summadoc", sum, "debtdoc", sum, "quickpaydoc", quick, "cons", 0, "partbackenable", 1,
				"backtype", 0, "targbacktype", 0, "result", "");
	}

	/** Types the code into the scanner the screen started, as a scanner that types does, and hands its answer back. */
	static void scan(Activity a, String code) {
		// The screen must have started QRReader for a result with request code 6.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(QRReader.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(6, r.requestCode);
		shadowOf(a).getNextStartedActivity(); // the same start, off the list of all starts
		QRReader q = Robolectric.buildActivity(QRReader.class, r.intent).setup().get();
		EditText et = (EditText) q.findViewById(R.id.etScanCode);
		et.setText(code);
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Passes the reader's result code and data back to the screen, as onActivityResult would
		// receive them.
		shadowOf(a).receiveResult(r.intent, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
	}

	static String rows(SaleDocsActivity a) {
		ArrayList<String> r = new ArrayList<>();
		for (SaleDocsData d : a.aList)
			r.add(d.status == 200 ? d.tname : d.status == 100 ? "#" + d.ttlalldoc : d.nomberdoc);
		return r.toString();
	}

	static String opened(Activity a) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Returns request code, short class name and iddoc, for example "1 .SaleDocStatus D1", or
		// null when nothing was started for a result.
		return r == null ? null : r.requestCode + " " + r.intent.getComponent().getShortClassName() + " " + r.intent.getStringExtra("iddoc");
	}

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		MainActivity.init(RuntimeEnvironment.getApplication());
		// Matches what office() sets, so tests without an exchange get the same position setting.
		MainActivity.posEnable = 1;
		// Zero keeps the list from treating an exchange as running, which would block opening
		// documents.
		MainActivity.lastExchange = 0;
	}

	@After
	public void tearDown() throws Exception {
		if (ex != null)
			ex.tearDown();
	}

	@Test
	public void theListShowsTheForwardersDocumentsUnderDateAndTerritoryHeaders() throws Exception {
		ex = forwarder();
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		// 00000000203 lies in another forwarder's car; both of this one's wait for delivery (1001), which no total counts
		assertEquals("[#2, Алматы, Бостандыкский р-н, 00000000202, Алматы, Медеуский р-н, 00000000201]", rows(a));
		ListView lv = (ListView) a.findViewById(R.id.zakazyList);
		// Row 2 is the first document under the headers, 00000000202.
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals(a.getString(R.string.statusv1s) + a.getString(R.string.vdostavke), ((TextView) row.findViewById(R.id.textSysStatus)).getText().toString());
		assertEquals("Оплата: Оплачено Kaspi", ((TextView) row.findViewById(R.id.textOplata)).getText().toString());
		// Both documents wait for delivery, so both totals are zero.
		assertEquals("0.0", a.tvTotalCash.getText().toString());
		assertEquals("0.0", a.tvTotalKaspi.getText().toString());
	}

	@Test
	public void totalsAddDeliveredDocumentsByPayForm() {
		forwarderRows();
		sale("D1", "T1", 1002, "cash", 1000, 0, ZERO);
		// The values per row are territory, status, payment form, sum and Kaspi amount.
		sale("D2", "T2", 1002, "kaspi", 500, 500, ZERO);
		sale("D3", "T2", 2060, "mixed", 300, 100, ZERO);
		sale("D4", "T2", 1001, "cash", 50, 0, ZERO);
		sale("D5", "T2", 1103, "cash", 70, 0, ZERO);
		sale("D6", "T1", 1002, "cash", 10, 0, "D1");
		sale("D7", "T2", 2030, "", 80, 0, ZERO);
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		// the dependent D6 follows its main document; mixed splits into cash and Kaspi; 1001 and 1103 count nothing
		assertEquals(10, a.aList.size());
		assertTrue(rows(a).startsWith("[#6, Север, N-D1, N-D6, Юг, "));
		// Cash 1210 is D1's 1000 plus D6's 10 plus D3's 300 less its 100 Kaspi part. Kaspi 600 is
		// D2's 500 plus that 100. D4, D5 and the refusal D7 with no payment form add nothing.
		assertEquals("1210.0", a.tvTotalCash.getText().toString());
		assertEquals("600.0", a.tvTotalKaspi.getText().toString());
		// the date header: D1 and D2 delivered, the partial return D3 and the refusal D7 returned
		assertEquals("2 2", a.aList.get(0).ttldeldoc + " " + a.aList.get(0).ttlbackdoc);
	}

	@Test
	public void theTerritoryFilterKeepsOneTerritoryAndItsTotals() {
		forwarderRows();
		sale("D1", "T1", 1002, "cash", 1000, 0, ZERO);
		sale("D3", "T2", 1002, "cash", 300, 0, ZERO);
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		// The filter dialog has three entries for the two territories, and entry 2 picks Юг.
		a.butFilterDoc_click(null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(2);
		// Only Юг's document remains, and the cash total drops to its 300.
		assertEquals("[#1, Юг, N-D3]", rows(a));
		assertEquals("300.0", a.tvTotalCash.getText().toString());
		assertEquals("Юг", ((TextView) a.findViewById(R.id.butFilterTorg)).getText().toString());
	}

	@Test
	public void aTapOpensTheDocumentUnlessPositionIsOffOrAnExchangeRuns() {
		forwarderRows();
		sale("D1", "T1", 1001, "", 1000, 0, ZERO);
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.zakazyList);
		// Row 2 is D1, after the date and Север headers; the tap opens SaleDocStatus with request
		// code 1.
		shadowOf(lv).performItemClick(2);
		assertEquals("1 .SaleDocStatus D1", opened(a));

		// With needposition on, the tap is refused with a toast.
		new MTUtils().setSystemParameter(a, "needposition", true);
		shadowOf(lv).performItemClick(2);
		assertNull(opened(a));
		assertEquals("Включите определение местоположения!", ShadowToast.getTextOfLatestToast());

		new MTUtils().setSystemParameter(a, "needposition", false);
		// A current lastExchange counts as an exchange in progress and also blocks the tap.
		MainActivity.lastExchange = System.currentTimeMillis();
		shadowOf(lv).performItemClick(2);
		assertNull(opened(a));
		assertEquals("Идет обмен, дождитесь окончания.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScannedNumberOpensItsDocumentAndAnUnknownOneIsAskedFromTheOffice() throws Exception {
		ex = forwarder();
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		a.butScan_click(null);
		// A payment link carrying 00000000201 opens that document, passed on by its full iddoc.
		scan(a, "https://kaspi.kz/pay?4902=00000000201");
		assertEquals("1 .SaleDocStatus 00000000-0000-0000-0009-000000000001", opened(a));

		// 00000000203 is in the office, in another forwarder's car
		a.butScan_click(null);
		// A JSON code with a number the device lacks starts an office request instead of opening
		// anything.
		scan(a, "{\"id\":\"00000000203\",\"type\":\"2\"}");
		assertNull(opened(a));
		assertEquals("Не найдено. Запрос в офис...", ShadowToast.getTextOfLatestToast());
		ex.runAll();
		// After the exchange, the requested document is on the device.
		assertEquals(1, ex.count("SELECT COUNT(*) FROM saledocs WHERE nomberdoc = '00000000203' AND store = ?",
				"00000000-0000-0000-0003-000000000003"));
		// updateFilter rebuilds the list, which now has three documents, with 00000000203 under
		// the Медеуский header.
		a.updateFilter();
		assertEquals("[#3, Алматы, Бостандыкский р-н, 00000000202, Алматы, Медеуский р-н, 00000000203, 00000000201]", rows(a));

		// a partner link without a document id is dropped
		a.butScan_click(null);
		scan(a, "https://info.partner.example/?type=1");
		// A link with no id opens nothing.
		assertNull(opened(a));
	}

	@Test
	public void aSumShowsWholeBeforeTheCurrencyAndTheDateButtonShowsADatePicker() {
		forwarderRows();
		sale("D1", "T1", 1001, "", 1000.05, 0, ZERO);
		sale("D2", "T1", 1001, "", 10000000, 0, ZERO);
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		assertEquals("[#2, Север, N-D1, N-D2]", rows(a));
		ListView lv = (ListView) a.findViewById(R.id.zakazyList);
		// The fractional sum keeps its two decimals, and ten million prints in full instead of the
		// 1.0E7 that Double.toString gives.
		assertEquals("1000.05 тг.", ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.textSumDoc)).getText().toString());
		assertEquals("10000000 тг.", ((TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.textSumDoc)).getText().toString());
		a.fl_Click(null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	@Test
	public void theListTakesTwoPositionFixesWhileItIsOpen() {
		SaleDocStatusTest.locationOn();
		Robolectric.setupActivity(SaleDocsActivity.class);
		// The first fix is taken, and posType becomes S.
		SaleDocStatusTest.fix(43.2, 76.9);
		assertEquals(43.2, MainActivity.posLatitude, 0);
		assertEquals("S", MainActivity.posType);
		SaleDocStatusTest.fix(43.3, 76.9);
		// The second fix is taken and the third is not, so the latitude stays at 43.3.
		SaleDocStatusTest.fix(43.4, 76.9);
		assertEquals(43.3, MainActivity.posLatitude, 0);
	}

	@Test
	public void theExchangeButtonRunsAnExchangeAndTheListFollowsIt() throws Exception {
		// Only office() runs, with no first exchange, so the list starts empty.
		ex = office();
		SaleDocsActivity a = Robolectric.setupActivity(SaleDocsActivity.class);
		assertEquals("[]", rows(a));
		a.butSDocUpd_click(null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals("StandardExchange", i.getStringExtra("command"));
		ex.runAll();
		// Drains the main looper so the list can refresh before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals("[#2, Алматы, Бостандыкский р-н, 00000000202, Алматы, Медеуский р-н, 00000000201]", rows(a));
	}
}
