/*
 * Runs ExService commands end to end under Robolectric. setUp starts office_server.py with python3
 * on a free local port and points the connection preferences at it; tasks are queued through
 * RunExchange, and runNext builds the service from each start intent the queue records, then waits
 * until reptask marks that task done. Tasks a command queues itself are run in turn by runAll
 * until no undone task is left. Results are checked with raw SQL on the provider's tables.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The exchange commands, each started as the app starts them: queued with RunExchange, the
 * queue's ExService start run as a service, against the office stand-in (stubs/office_server.py)
 * on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ExServiceTest {
	/**
	 * Fixed ids of the records the exchange loads from the office server; the assertions look rows
	 * up by them.
	 */
	static final String T1 = "00000000-0000-0000-0002-000000000001";
	static final String T2 = "00000000-0000-0000-0002-000000000002";
	static final String CLIENT = "00000000-0000-0000-0007-000000000001";
	static final String GOOD = "00000000-0000-0000-0005-000000000011";
	static final String STORE = "00000000-0000-0000-0003-000000000001";
	static final String SALE = "00000000-0000-0000-0009-000000000001";
	static final String CASH1 = "00000000-0000-0000-000b-000000000001";
	static final String CASH2 = "00000000-0000-0000-000b-000000000002";
	static final Uri DOCS = Uri.parse("content://com.provider.mobitrade/documents");

	Application app;
	ContentResolver cr;
	/**
	 * The server process setUp starts and tearDown stops.
	 */
	Process office;

	static Process server(String script, int port) throws Exception {
		// stderr is merged into stdout and both are discarded, so the child never waits on a full
		// pipe nobody reads.
		Process p = new ProcessBuilder("python3", new File("stubs", script).getPath(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 200 times at 25 ms, about five seconds, for the port to take a connection;
		// the first connect that succeeds returns the process.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(25);
			}
		}
		throw new IllegalStateException(script + " did not start");
	}

	/** A stand-in on the port the app's resources name; one already there is used as it is. */
	static Process fixedServer(String script, int port) throws Exception {
		// Binding the port is the probe: if the bind fails, something already listens there, and
		// null is returned, which stop accepts. The probe socket closes before the script is
		// started on the port.
		try (ServerSocket s = new ServerSocket(port)) {
		} catch (Exception e) {
			return null;
		}
		return server(script, port);
	}

	/**
	 * Waits for the process to exit after destroying it, so the next test does not meet the old
	 * server on its port.
	 */
	static void stop(Process p) throws Exception {
		if (p != null) {
			p.destroy();
			p.waitFor();
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, which is read and then released for the
		// server script.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		int port = freePort();
		office = server("office_server.py", port);
		MyPreferences mp = new MyPreferences();
		// ExService connects with these preferences: server address, port, database name and
		// credentials.
		mp.setString(app, "inetserver0", "127.0.0.1");
		mp.setString(app, "inetport", String.valueOf(port));
		mp.setString(app, "inetdata", "mt");
		mp.setString(app, "inetuser", "agent");
		mp.setString(app, "inetpasswd", "agent");
		new MTUtils().setSystemParameter(app, "devid", UUID.randomUUID().toString());
		// init loads MainActivity's static state; the lines after it then set the mode and
		// territory and empty nData and cfData, since statics keep their values from test to test.
		MainActivity.init(app);
		MainActivity.fmode = 1;
		MainActivity.terCode = T1;
		MainActivity.nData.clear();
		MainActivity.cfData.clear();
		// a licence check younger than three hours is not repeated
		new MTUtils().setSystemParameter(app, "lastupdatelic", System.currentTimeMillis());
	}

	@After
	public void tearDown() throws Exception {
		stop(office);
	}

	static void waitUntil(Callable<Boolean> done) throws Exception {
		// Idles the main looper between polls so callbacks posted from service threads run; 3000
		// polls of 10 ms allow about 30 seconds before the test fails.
		for (int i = 0; i < 3000; i++) {
			ShadowLooper.idleMainLooper();
			if (done.call())
				return;
			Thread.sleep(10);
		}
		fail("the exchange did not finish");
	}

	int count(String sql, String... args) {
		Cursor c = cr.query(MainActivity.URIrawquery, null, sql, args, null);
		// COUNT(*) always yields one row, so the cursor is read without checking moveToFirst.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	String text(String sql, String... args) {
		Cursor c = cr.query(MainActivity.URIrawquery, null, sql, args, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	void queue(String command, String par4) {
		// Each task is queued for MainActivity.terCode, with par4 carrying a document id when the
		// command needs one, and then the queue is started.
		new RunExchange().addQuenie(app, "", command, MainActivity.terCode, 0, 0, 0, par4, "");
		new RunExchange().startNextTask(app);
	}

	/** Runs the service the queue started until its task is done (and, when it stops itself, stopped). */
	ExService runNext() throws Exception {
		// the finished task's thread starts the next queued one: wait for it while one is queued
		Intent[] next = new Intent[1];
		// getNextStartedService consumes the intent, so each start is run once; when reptask has
		// no undone task left the wait ends with no intent and null is returned, which ends
		// runAll.
		waitUntil(() -> (next[0] = shadowOf(app).getNextStartedService()) != null
				|| count("SELECT COUNT(*) FROM reptask WHERE isdone = 0") == 0);
		Intent i = next[0];
		if (i == null)
			return null;
		final String id = String.valueOf(i.getIntExtra("taskID", -1));
		final String command = i.getStringExtra("command");
		// The service gets the queue's own intent, so its command, taskID and parameters are
		// exactly what startNextTask put there.
		final ExService s = Robolectric.buildService(ExService.class, i).create().startCommand(0, 1).get();
		// A task is finished once setTaskFinished sets isdone on its row; for StandardExchange the
		// wait also covers the service stopping itself.
		waitUntil(() -> count("SELECT COUNT(*) FROM reptask WHERE _id = ? AND isdone = 1", id) == 1
				&& (!command.equals("StandardExchange") || shadowOf(s).isStoppedBySelf()));
		return s;
	}

	void runAll() throws Exception {
		while (runNext() != null) {
		}
	}

	/**
	 * An unsent order (status 0, targstatus 1) worth 300, one line of 2 at 150, for the client,
	 * territory and store the exchange loads; the new documents row id is returned.
	 */
	long localOrder() {
		ContentValues cv = new ContentValues();
		cv.put("retail", CLIENT);
		cv.put("territory", T1);
		cv.put("store", STORE);
		cv.put("price", "00000000-0000-0000-0004-000000000001");
		cv.put("docid", UUID.randomUUID().toString());
		cv.put("datazakaza", new DateBuilder().getNowDate());
		cv.put("datein", new DateBuilder().getNow());
		cv.put("dateout", new DateBuilder().getNow());
		cv.put("summazakaza", 300.0);
		cv.put("status", 0);
		cv.put("targstatus", 1);
		long id = Long.parseLong(cr.insert(DOCS, cv).getLastPathSegment());
		cv = new ContentValues();
		cv.put("zakazcode", id);
		cv.put("good", GOOD);
		cv.put("zakaz", 2.0);
		cv.put("price", 150.0);
		cr.insert(Uri.parse("content://com.provider.mobitrade/doccontents"), cv);
		return id;
	}

	/**
	 * A territory row with mode 1 on the same store and price list the orders use.
	 */
	void territory(String sid) {
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("mode", 1);
		cv.put("user", "00000000-0000-0000-0001-000000000001");
		cv.put("store", STORE);
		cv.put("gprice", "00000000-0000-0000-0004-000000000001");
		cr.insert(Uri.parse("content://com.provider.mobitrade/territory"), cv);
	}

	@Test
	public void standardExchangeFillsAnEmptyDatabaseAndLeavesTheLicenceRefused() throws Exception {
		// Clearing lastupdatelic makes the exchange run the licence check that setUp otherwise
		// skips, so the licence server must answer on port 8082.
		new MTUtils().setSystemParameter(app, "lastupdatelic", 0L);
		Process licence = fixedServer("licence_server.py", 8082);
		try {
			queue("StandardExchange", "");
			runAll();
		} finally {
			stop(licence);
		}
		assertEquals(2, count("SELECT COUNT(*) FROM territory"));
		assertEquals(9, count("SELECT COUNT(*) FROM nomenclature"));
		assertEquals(5, count("SELECT COUNT(*) FROM retails"));
		assertTrue(count("SELECT COUNT(*) FROM price WHERE good = ? AND value = 150", GOOD) > 0);
		assertTrue(count("SELECT COUNT(*) FROM ostatki WHERE good = ? AND store = ? AND ostatok > 0", GOOD, STORE) > 0);
		assertTrue(count("SELECT COUNT(*) FROM nomgroup") > 0);
		assertTrue(MainActivity.initComplete);
		// After a full exchange with the licence refused, lastExchange stays 0, no task is left
		// running, lastupdatelic is back at 0 and checkLicense returns false.
		assertEquals(0, MainActivity.lastExchange);
		assertFalse(new RunExchange().exchangeIsActive(app));
		assertEquals(0L, new MTUtils().getSystemParameterLong(app, "lastupdatelic"));
		assertFalse(new LicControl().checkLicense(app));
	}

	@Test
	public void readMessageStoresTheMessagesAndConfirmsEach() throws Exception {
		// The message reads go to a server on its own fixed port, 8083.
		Process im = fixedServer("messages_server.py", 8083);
		try {
			// opening the messages screen reads them into its list
			Messages screen = Robolectric.buildActivity(Messages.class).setup().get();
			runAll();
			assertEquals(3, screen.getListAdapter().getCount());
			assertEquals(3, count("SELECT COUNT(*) FROM imess"));
			assertEquals(1, count("SELECT COUNT(*) FROM imess WHERE sender = 'Склад' AND messagecontent LIKE 'Поступление%'"));
			assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
			// The one notification for the new messages is cleared so the second read can be shown
			// to post none.
			notifications().cancelAll();
			// confirmed messages are not given again
			queue("ReadMessage", "");
			runAll();
			assertEquals(3, count("SELECT COUNT(*) FROM imess"));
			assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		} finally {
			stop(im);
		}
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aSentOrderComesBackConfirmed() throws Exception {
		long id = localOrder();
		queue("SendOrder", "");
		runNext();
		String docid = text("SELECT docid FROM vizits WHERE _id = " + id);
		// After SendOrder the order is accepted: status 5, targstatus cleared, and the office's
		// result text stored.
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE _id = " + id + " AND status = 5 AND targstatus = 0"));
		assertTrue(text("SELECT result FROM vizits WHERE _id = " + id).startsWith("Заказ принят"));
		// the local order got its visit before it went out
		assertEquals(1, count("SELECT COUNT(*) FROM vizits v JOIN vcln c ON c._id = v.visit WHERE v._id = " + id
				+ " AND c.retail = ? AND c.territory = ?", CLIENT, T1));
		// the confirmation queued UpdateOrder: the office's view of the order, accepted (1), with its lines
		assertEquals(1, count("SELECT COUNT(*) FROM reptask WHERE command = 'UpdateOrder' AND parameter4 = ?", docid));
		// The queued UpdateOrder then sets the office's status 1 and loads the order's line into
		// zakaz.
		runAll();
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE docid = ? AND status = 1", docid));
		assertEquals(1, count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = " + id + " AND good = ? AND zakaz = 2", GOOD));

		// DeleteOrder takes the docid in parameter4; the order stays on the device with status 3
		// and the office's deletion text.
		queue("DeleteOrder", docid);
		runAll();
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE docid = ? AND status = 3 AND result = 'Заказ удален в офисе'", docid));
	}

	@Test
	public void aSentOrderKeepsItsDepartureTime() throws Exception {
		// sent with the exchange's data (UpdateDebts) and alone by the sending step (ReqStock); each comes back with UpdateOrder
		for (String command : new String[] { "UpdateDebts", "ReqStock" }) {
			long id = localOrder();
			// The departure is set half an hour ahead, so a dateout overwritten with the
			// exchange's own time would fail the check.
			long out = new DateBuilder().getNow() + 1800;
			ContentValues cv = new ContentValues();
			cv.put("dateout", out);
			cr.update(DOCS, cv, "_id = " + id, null);
			queue(command, "");
			ExService s = runNext();
			// For ReqStock the test also waits for the service to stop itself before the queue is
			// drained.
			waitUntil(() -> !command.equals("ReqStock") || shadowOf(s).isStoppedBySelf());
			runAll();
			assertEquals(command, 1, count("SELECT COUNT(*) FROM vizits WHERE _id = " + id + " AND status = 1 AND dateout = " + out));
		}
	}

	@Test
	public void updateSalesLoadsTheAskedDocument() throws Exception {
		// UpdateSales takes the sale document's id in parameter4.
		queue("UpdateSales", SALE);
		runAll();
		assertEquals(1, count("SELECT COUNT(*) FROM saledocs WHERE iddoc = ? AND summadoc = 7800 AND debtdoc = 7800", SALE));
	}

	@Test
	public void updateDebtsReplacesTheTerritorysDebts() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("territory", T1);
		cv.put("did", "stale");
		cr.insert(Uri.parse("content://com.provider.mobitrade/debts"), cv);
		queue("UpdateDebts", "");
		runAll();
		// The stale row for T1 is gone afterwards, so UpdateDebts replaces the territory's debts
		// rather than adding to them.
		assertEquals(0, count("SELECT COUNT(*) FROM debts WHERE did = 'stale'"));
		assertEquals(1, count("SELECT COUNT(*) FROM debts WHERE territory = ? AND debt = 5000", T1));
	}

	@Test
	public void updateStocksAsksEachTerritory() throws Exception {
		// UpdateStocks asks for each territory in the territory table, so one is inserted first.
		territory(T1);
		queue("UpdateStocks", "");
		runAll();
		assertTrue(count("SELECT COUNT(*) FROM ostatki WHERE good = ? AND store = ? AND ostatok > 0", GOOD, STORE) > 0);
	}

	@Test
	public void updatePriceAndUpdateClientsLoadTheDirectories() throws Exception {
		queue("UpdatePrice", "");
		// The second start finds the first task running and returns, so runAll runs the two tasks
		// in _id order.
		queue("UpdateClients", "");
		runAll();
		assertEquals(3, count("SELECT COUNT(*) FROM pricelist"));
		assertTrue(count("SELECT COUNT(*) FROM price WHERE good = ? AND value = 150", GOOD) > 0);
		assertEquals(5, count("SELECT COUNT(*) FROM retails"));
		// the clients come with their visiting days per territory
		assertEquals(1, count("SELECT COUNT(*) FROM retailmar WHERE retail = ? AND territory = ? AND day1 = 1 AND day2 = 0", CLIENT, T1));
	}

	@Test
	public void aSentCashDocumentComesBackConfirmedAndTheCashDocumentsAreReloaded() throws Exception {
		MainActivity.fmode = 2;
		ContentValues cv = new ContentValues();
		cv.put("idpko", CASH1);
		cv.put("territory", T1);
		cv.put("retail", CLIENT);
		cv.put("summapko", 5000.0);
		cv.put("datapko", new DateBuilder().getNowDate());
		cv.put("datein", new DateBuilder().getNow());
		cv.put("status", 1);
		cv.put("targstatus", 2);
		cr.insert(Uri.parse("content://com.provider.mobitrade/pko"), cv);
		queue("SendPKO", "");
		runNext();
		// The send leaves status 2, clears targstatus and stores the office's result text.
		assertEquals(1, count("SELECT COUNT(*) FROM pko WHERE idpko = ? AND status = 2 AND targstatus = 0 AND result = 'ПКО принят'", CASH1));
		// the confirmation queued UpdatePKO: a page of the office's cash documents, with its cash desks
		runAll();
		// UpdatePKO brings the office's second cash document with its own amount, and exactly one
		// cash desk.
		assertEquals(1, count("SELECT COUNT(*) FROM pko WHERE idpko = ? AND summapko = 4000 AND status = 2", CASH2));
		assertEquals(1, count("SELECT COUNT(*) FROM kassy"));
	}

	@Test
	public void theDebtsOfEveryTerritoryAreRefreshedWithTheExchange() throws Exception {
		territory(T1);
		territory(T2);
		MainActivity.initComplete = true;
		MainActivity.initArchive = true;
		queue("StandardExchange", "");
		runAll();
		// Debts arrive for both territories in the table, not only for terCode T1.
		assertEquals(1, count("SELECT COUNT(*) FROM debts WHERE territory = ?", T1));
		assertEquals(1, count("SELECT COUNT(*) FROM debts WHERE territory = ?", T2));
	}

	@Test
	public void withoutAServerTheExchangeStopsAndSendsNothing() throws Exception {
		long id = localOrder();
		// With a blank server address the exchange stops on its own, loads no territory and leaves
		// the order unsent.
		new MyPreferences().setString(app, "inetserver0", " ");
		queue("StandardExchange", "");
		ExService s = runNext();
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertEquals(0, MainActivity.lastExchange);
		assertEquals(0, count("SELECT COUNT(*) FROM territory"));
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE _id = " + id + " AND status = 0 AND targstatus = 1"));
		// The failed exchange still has its task marked done and queues nothing, so runNext finds
		// no undone task and returns null.
		assertNull(runNext());
	}
}
