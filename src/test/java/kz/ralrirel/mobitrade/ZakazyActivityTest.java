/*
 * Robolectric tests of the order journal ZakazyActivity, plus static helpers that
 * ZakazActivityTest reuses. agent builds a device on territory T1 by running a first
 * StandardExchange through ExServiceTest and setting MainActivity's static flags. licence writes
 * the parameters a licence check leaves, and open reaches the journal through MainActivity's
 * orders button. newOrder, pick and quantity drive the client picker, the editor and
 * InputActivity: each captures the started intent, builds the target activity from it and hands
 * the result back with receiveResult. Tests then check the vizits, zakaz, reserv and reptask
 * tables and the journal's rows.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The order journal, on an agent's device after its first exchange with the office stand-in:
 * new orders through the client picker and the editor, the actions on an order, the checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ZakazyActivityTest {
	/**
	 * Taken from ExServiceTest so the codes match the data its exchange loads.
	 */
	static final String T1 = ExServiceTest.T1;
	static final String BEREKE = ExServiceTest.CLIENT; // on T1's route Monday, Wednesday, Friday
	static final String ASANOV = "00000000-0000-0000-0007-000000000002"; // on T1's route Tuesday, Thursday
	/**
	 * Catalog names exactly as the editor's aList holds them; row matches on these strings.
	 */
	static final String WATER = "Вода минеральная 0,5 л", LEMONADE = "Лимонад 1 л", DRINKS = "Напитки";

	ExServiceTest ex;
	ActivityController<ZakazyActivity> zc;
	ZakazyActivity z;

	/** An agent's device on territory T1 after its first exchange with the office stand-in. */
	static ExServiceTest agent() throws Exception {
		// JUnit does not run this instance, so setUp is called by hand and the caller must call
		// its tearDown.
		ExServiceTest ex = new ExServiceTest();
		ex.setUp();
		new MyPreferences().setString(ex.app, "territory", T1);
		// Queues a StandardExchange task and runs the queue; this loads the catalog, prices,
		// clients and routes that the tests depend on.
		ex.queue("StandardExchange", "");
		ex.runAll();
		MainActivity.init(ex.app);
		MainActivity.posEnable = 1;
		MainActivity.showArt = false;
		MainActivity.showBar = false;
		// AsyncTasks run their work on the calling thread, so their results are in place by the
		// time a click handler returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return ex;
	}

	/** The licence as LicControl keeps it after a successful check with the licence server. */
	static void licence(Context c) {
		// Today's date with a 45-day term. withoutALicenceNoOrderIsStarted blanks the date to make
		// the check fail.
		new MTUtils().setSystemParameter(c, "date_Of_License", new DateBuilder().getNowDateOnly());
		new MTUtils().setSystemParameter(c, "Day_Of_License", 45);
		new MyPreferences().setInt(c, "licreccount", 150);
	}

	/** The client picker the journal or the editor started, run to a choice (null: backed out of). */
	static void pick(Activity from, String sid) {
		// The picker is started for a result. Robolectric also lists it among plainly started
		// activities, so it is taken off that queue too; later getNextStartedActivity calls then
		// return the editor.
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(ClientsActivity.class.getName(), r.intent.getComponent().getClassName());
		shadowOf(from).getNextStartedActivity();
		ClientsActivity c = Robolectric.buildActivity(ClientsActivity.class, r.intent).setup().get();
		// A null sid backs out, which returns a cancel result. Otherwise each row whose sid
		// matches is tapped.
		if (sid == null)
			c.onBackPressed();
		else
			for (int i = 0; i < c.aList.size(); i++)
				if (c.aList.get(i).sid.equals(sid))
					((ListView) c.findViewById(R.id.lvClients)).performItemClick(null, i, i);
		assertTrue(c.isFinishing());
		// Delivers the picker's result code and intent to the caller's onActivityResult.
		shadowOf(from).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** A new order for the client from the journal's "new order" button: the editor it opens. */
	static ZakazActivity newOrder(ZakazyActivity z, String client) {
		// Once the picker returns a client, the journal is expected to start ZakazActivity right
		// away.
		z.butAddZakaz_Click(null);
		pick(z, client);
		Intent open = shadowOf(z).getNextStartedActivity();
		assertEquals(ZakazActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(ZakazActivity.class, open).setup().get();
	}

	/**
	 * Returns the index of the first aList entry with that name. The list mixes groups and goods,
	 * so indexes change when a group is opened or closed.
	 */
	static int row(ZakazActivity a, String name) {
		for (int i = 0; i < a.aList.size(); i++)
			if (a.aList.get(i).goodsname.equals(name))
				return i;
		throw new AssertionError(name + " not in the catalog");
	}

	/** Opens the group in the catalog, taps the good and enters the quantity in InputActivity. */
	static void quantity(ZakazActivity a, String group, String good, String qty) {
		ListView lv = (ListView) a.findViewById(R.id.lvCatTov);
		// The first tap opens the group so the good's row appears. The second tap, on the good,
		// must start InputActivity with request code 1.
		lv.performItemClick(null, row(a, group), 0);
		lv.performItemClick(null, row(a, good), 0);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		shadowOf(a).getNextStartedActivity();
		InputActivity in = Robolectric.buildActivity(InputActivity.class, r.intent).setup().get();
		in.etQty.setText(qty);
		in.butInputOk_Click(null);
		shadowOf(a).receiveResult(r.intent, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		// Runs work posted to the main looper so the line and totals are updated before the caller
		// checks them.
		ShadowLooper.idleMainLooper();
	}

	/** A draft of two goods for Береке: 2 × 150 + 3 × 250. */
	static ZakazActivity twoGoods(ZakazyActivity z) {
		ZakazActivity a = newOrder(z, BEREKE);
		quantity(a, DRINKS, WATER, "2");
		quantity(a, DRINKS, LEMONADE, "3");
		return a;
	}

	/** The journal, opened from the launcher's orders button. */
	static ActivityController<ZakazyActivity> open(ExServiceTest ex) {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.butZakazy).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		// the launcher's permission request and push registration
		shadowOf(ex.app).clearNextStartedActivities();
		shadowOf(ex.app).clearStartedServices();
		// Returns the controller rather than the activity so journal() can pause and resume it.
		return Robolectric.buildActivity(ZakazyActivity.class, i).setup();
	}

	@Before
	public void setUp() throws Exception {
		ex = agent();
		licence(ex.app);
		zc = open(ex);
		z = zc.get();
	}

	@After
	public void tearDown() throws Exception {
		ex.tearDown();
	}

	/** Back in the journal: the day's rows as status texts. */
	String journal() {
		// Pausing and resuming makes the journal reload its rows after the editor has changed the
		// database.
		zc.pause().resume();
		StringBuilder s = new StringBuilder();
		for (ZakazyListData d : z.aList)
			s.append(d.retailname).append(": ").append(d.statzakaza.trim()).append(" ").append(d.summazakaza).append("; ");
		return s.toString();
	}

	/** Taps the journal's first row and chooses an item of its action dialog. */
	void action(int item) {
		z.clList.performItemClick(null, 0, 0);
		// Item indexes these tests use: 1 makes a promotion order, 2 deletes, 3 copies.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aNewOrderOfTwoGoodsIsSavedAsADraft() {
		ZakazActivity a = twoGoods(z);
		a.butZakazChernovik_Click(null);
		assertTrue(a.isFinishing());
		// The draft has status 0, targstatus 0, a sum of 1050, and the date from
		// DateBuilder.getDate.
		assertEquals(1, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + a.nomZakaza + " AND retail = ? AND territory = ?"
				+ " AND status = 0 AND targstatus = 0 AND summazakaza = 1050 AND datazakaza = " + new DateBuilder().getDate(ex.app), BEREKE, T1));
		assertEquals(2, ex.count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = " + a.nomZakaza));
		assertEquals("ТОО «Береке»: Черновик 1050.0; ", journal());
	}

	@Test
	public void aSentOrderQueuesSendOrderAndComesBackConfirmed() throws Exception {
		ZakazActivity a = twoGoods(z);
		a.butZakazNaOtpravku_Click(null);
		assertTrue(a.isFinishing());
		assertEquals(1, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + a.nomZakaza + " AND targstatus = 1"));
		// Sending also writes one reserv row of 3 on ExServiceTest.STORE and queues an undone
		// SendOrder task.
		assertEquals(1, ex.count("SELECT COUNT(*) FROM reserv WHERE zakazcode = " + a.nomZakaza + " AND store = ? AND reserv = 3", ExServiceTest.STORE));
		assertEquals(1, ex.count("SELECT COUNT(*) FROM reptask WHERE command = 'SendOrder' AND isdone = 0"));
		assertEquals("ТОО «Береке»: Ожидает отправки 1050.0; ", journal());
		// Running the queue performs SendOrder; the order moves to status 1 with targstatus back
		// at 0 and shows as sent.
		ex.runAll();
		assertEquals(1, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + a.nomZakaza + " AND status = 1 AND targstatus = 0"));
		assertEquals("ТОО «Береке»: Отправлен 1050.0; ", journal());
	}

	@Test
	public void aCopyTakesTheLinesOfTheOrder() {
		twoGoods(z).butZakazChernovik_Click(null);
		journal();
		action(3);
		Intent open = shadowOf(z).getNextStartedActivity();
		// The copy's id arrives in the editor intent. The copy has both lines, a sum of 1050 and
		// comment 'Copy*', and the journal now holds two rows.
		int copy = open.getIntExtra("idzakaza", 0);
		assertEquals(1, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + copy + " AND comment = 'Copy*' AND summazakaza = 1050 AND retail = ?", BEREKE));
		assertEquals(2, ex.count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = " + copy));
		assertEquals(2, z.aList.size());
	}

	@Test
	public void aPromotionOrderHangsOnItsOrder() {
		ZakazActivity a = twoGoods(z);
		a.butZakazChernovik_Click(null);
		journal();
		action(1);
		// The second dialog lists promotions, and item 0 is AK-001. The promotion order links back
		// through promozakaz, the local id, and osnzakaz, the order number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent open = shadowOf(z).getNextStartedActivity();
		int promo = open.getIntExtra("idzakaza", 0);
		assertEquals(1, ex.count("SELECT COUNT(*) FROM vizits v JOIN akcii k ON v.promo = k.sid WHERE v._id = " + promo
				+ " AND k.code = 'AK-001' AND v.promozakaz = " + a.nomZakaza + " AND v.osnzakaz = ?", a.sodZakaza.nomerzakaza));
		ZakazActivity p = Robolectric.buildActivity(ZakazActivity.class, open).setup().get();
		assertEquals("Соки: 2+1", ((android.widget.Button) p.findViewById(R.id.butZakazPrice)).getText().toString());
		assertEquals(a.sodZakaza.retailname, p.sodZakaza.retailname);
	}

	/** Past order 9999, the promotion order's editor shows its order's number, a slash and its own number in full. */
	@Test
	public void aPromotionOrderOfFiveDigitNumbersShowsBoth() {
		ContentValues cv = new ContentValues();
		// Inserting and deleting a document with _id 12344 moves the id counter past it, so the
		// order gets 12345 and its promotion order 12346.
		cv.put("_id", 12344);
		ex.cr.insert(ExServiceTest.DOCS, cv);
		ex.cr.delete(Uri.parse(ExServiceTest.DOCS + "/12344"), null, null);
		twoGoods(z).butZakazChernovik_Click(null);
		journal();
		action(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ZakazActivity p = Robolectric.buildActivity(ZakazActivity.class, shadowOf(z).getNextStartedActivity()).setup().get();
		assertEquals("12345/12346", ((TextView) p.findViewById(R.id.tvZakazID)).getText().toString());
	}

	/** The journal's row shows sums whose fraction starts with a zero as they are: a good at 150.05 and a discount of 7.05. */
	@Test
	public void theJournalShowsSumsWithTiyn() {
		// With 150.05 × 1, both sum fields show 150.05. The 7.05 discount is written straight into
		// the document after saving.
		ex.text("UPDATE price SET value = 150.05 WHERE good = ?", ExServiceTest.GOOD);
		ZakazActivity a = newOrder(z, BEREKE);
		quantity(a, DRINKS, WATER, "1");
		a.butZakazChernovik_Click(null);
		ContentValues cv = new ContentValues();
		cv.put("summaskidki", 7.05);
		ex.cr.update(Uri.parse(ExServiceTest.DOCS + "/" + a.nomZakaza), cv, null, null);
		journal();
		View row = z.clList.getAdapter().getView(0, null, z.clList);
		assertEquals("150.05", ((TextView) row.findViewById(R.id.textSumma)).getText().toString());
		assertEquals("150.05", ((TextView) row.findViewById(R.id.textSum)).getText().toString());
		assertEquals("7.05", ((TextView) row.findViewById(R.id.textDsc)).getText().toString());
	}

	@Test
	public void theMapOfAPromotionOrderSaysThereIsNoPosition() {
		twoGoods(z).butZakazChernovik_Click(null);
		journal();
		action(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		journal();
		// Row 1 is the promotion order. Item 4 opens its map, and since the order has no position
		// only the toast appears.
		z.clList.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(z.getString(R.string.zakaz_netkoordinat), ShadowToast.getTextOfLatestToast());
	}

	/** Reopened with "Хранить заказы" one week, the journal removes a 10-day-old order with its lines; its indexes exist. */
	@Test
	public void theJournalRemovesOrdersPastTheSettingAndBuildsItsIndexes() {
		ZakazActivity a = twoGoods(z);
		a.butZakazChernovik_Click(null);
		ContentValues cv = new ContentValues();
		// The order is moved back 10 days. Opening a new journal then removes it with its lines
		// and creates the zakazzc index.
		cv.put("datazakaza", new DateBuilder().getNowDate() - 10 * 86400);
		ex.cr.update(Uri.parse("content://com.provider.mobitrade/documents/" + a.nomZakaza), cv, null, null);
		new MyPreferences().setString(ex.app, "zakazolddeep", "1");
		open(ex);
		assertEquals(0, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + a.nomZakaza));
		assertEquals(0, ex.count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = " + a.nomZakaza));
		assertEquals(1, ex.count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'index' AND name = 'zakazzc'"));
	}

	@Test
	public void aDraftIsDeletedOnTheDevice() {
		ZakazActivity a = twoGoods(z);
		a.butZakazChernovik_Click(null);
		journal();
		action(2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + a.nomZakaza));
		assertEquals(0, ex.count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = " + a.nomZakaza));
		assertEquals("", journal());
	}

	@Test
	public void withNoClientPickedNoOrderIsMade() {
		// The count is taken first because the exchange may already have loaded orders.
		int orders = ex.count("SELECT COUNT(*) FROM vizits");
		z.butAddZakaz_Click(null);
		pick(z, null);
		assertNull(shadowOf(z).getNextStartedActivity());
		assertEquals(orders, ex.count("SELECT COUNT(*) FROM vizits"));
	}

	@Test
	public void withoutALicenceNoOrderIsStarted() {
		// An empty licence date fails the check, so a toast is shown and no picker is started.
		new MTUtils().setSystemParameter(ex.app, "date_Of_License", "");
		z.butAddZakaz_Click(null);
		assertEquals(z.getString(R.string.licenziyaneobnaruzhena), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(z).getNextStartedActivity());
	}

	@Test
	public void thePickerListsTheClientsOfTheRouteDay() {
		// The dayfilter values: 1 and 2 list that day's route clients, and 0 lists every client.
		assertEquals("[ТОО «Береке»]", clients(1));
		assertEquals("[ИП Асанов, магазин «Асель»]", clients(2));
		// all clients, those on the territory's route first
		assertEquals("[ИП Асанов, магазин «Асель», ТОО «Береке», Кафе «Уют», Супермаркет «Ромашка», Частное лицо для акций]", clients(0));
	}

	String clients(int day) {
		// Opens the picker directly with today's date and a day filter, and returns the client
		// names in list order as a bracketed string.
		Intent i = new Intent(ex.app, ClientsActivity.class).putExtra("datazakaza", new DateBuilder().getDate(ex.app)).putExtra("dayfilter", day);
		ClientsActivity c = Robolectric.buildActivity(ClientsActivity.class, i).setup().get();
		java.util.ArrayList<String> r = new java.util.ArrayList<>();
		for (ListData d : c.aList)
			r.add(d.retailname);
		return r.toString();
	}
}
