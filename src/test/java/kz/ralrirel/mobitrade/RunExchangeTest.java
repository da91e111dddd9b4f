/*
 * Checks RunExchange's task queue, which lives in the content provider's reptask table. addQuenie
 * adds tasks, startNextTask launches one as an ExService intent, and setTaskFinished marks its row
 * done and starts the next. Later tests use fresh RunExchange objects between calls, so the queue
 * state the assertions rely on is kept in the table, not in the object. The shadow application
 * records each started service: getNextStartedService shows what was launched, and null means
 * nothing was. Overdue tasks, the alarm broadcast and queueing orders from the documents table are
 * covered too.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The exchange task queue: one task runs at a time, in order, with the extras ExService reads. */
@RunWith(RobolectricTestRunner.class)
public class RunExchangeTest {
	/**
	 * Task rows carry _id, isdone and regdate, which the tests read or rewrite through this URI.
	 */
	private static final Uri TASKS = Uri.parse("content://com.provider.mobitrade/reptask");
	private Application app;

	@Before
	public void setUp() {
		// Registers the provider under this authority so the resolver calls on TASKS reach it.
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads the isdone flag of one task row; the row must exist, because the result of moveToFirst
	 * is not checked before getInt.
	 */
	private int isdone(int id) {
		Cursor c = app.getContentResolver().query(TASKS, null, "_id = ?", new String[]{String.valueOf(id)}, null);
		c.moveToFirst();
		int d = c.getInt(c.getColumnIndex("isdone"));
		c.close();
		return d;
	}

	@Test
	public void tasksRunOneAtATimeInTheirOrder() {
		RunExchange rex = new RunExchange();
		// The two numbers and strings after the territory come back below as the Parameter1 to
		// Parameter5 extras of the started intent.
		rex.addQuenie(app, "", "DeleteOrder", "T1", 1, 2, 3, "D1", "x");
		rex.addQuenie(app, "", "StandardExchange", "T1", 0, 0, 0, "", "");
		assertFalse(rex.exchangeIsActive(app));

		// The first start launches the earliest queued task, DeleteOrder, and the exchange then
		// counts as active.
		rex.startNextTask(app);
		Intent first = shadowOf(app).getNextStartedService();
		assertEquals(ExService.class.getName(), first.getComponent().getClassName());
		assertEquals("DeleteOrder", first.getStringExtra("command"));
		assertEquals(1, first.getIntExtra("Parameter1", 0));
		assertEquals(3, first.getIntExtra("Parameter3", 0));
		assertEquals("D1", first.getStringExtra("Parameter4"));
		assertEquals("x", first.getStringExtra("Parameter5"));
		assertEquals(0, first.getIntExtra("exMode", -1));
		assertTrue(rex.exchangeIsActive(app));

		// while one runs, another start waits
		rex.startNextTask(app);
		assertNull(shadowOf(app).getNextStartedService());

		// taskID carries the row _id, and the test closes the running task by that id.
		int id = first.getIntExtra("taskID", -1);
		// Finishing marks the row done and starts the next queued task at once, with no further
		// startNextTask call.
		rex.setTaskFinished(app, id);
		assertEquals(1, isdone(id));
		Intent second = shadowOf(app).getNextStartedService();
		assertEquals("StandardExchange", second.getStringExtra("command"));

		// Once the last task finishes, nothing is active and no further service is started.
		rex.setTaskFinished(app, second.getIntExtra("taskID", -1));
		assertFalse(rex.exchangeIsActive(app));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aTaskThatNeverReportsBackIsGivenUpAfterItsLimit() {
		RunExchange rex = new RunExchange();
		rex.addQuenie(app, "", "Digest_territory", "T1", 0, 0, 0, "", "");
		rex.addQuenie(app, "", "CheckDB", "T1", 0, 0, 0, "", "");
		rex.startNextTask(app);
		int id = shadowOf(app).getNextStartedService().getIntExtra("taskID", -1);

		ContentValues cv = new ContentValues();
		// Moves regdate back to one unit past RUN_LIMIT, in the units getNow returns, so the
		// running task counts as overdue.
		cv.put("regdate", new DateBuilder().getNow() - RunExchange.RUN_LIMIT - 1);
		app.getContentResolver().update(TASKS, cv, "_id = ?", new String[]{String.valueOf(id)});
		assertFalse(rex.exchangeIsActive(app));

		// The next start marks the overdue task done and launches CheckDB in its place.
		rex.startNextTask(app);
		assertEquals(1, isdone(id));
		assertEquals("CheckDB", shadowOf(app).getNextStartedService().getStringExtra("command"));
	}

	@Test
	public void theAlarmQueuesAStandardExchangeAndTheQueueSignalOnlyRunsIt() {
		MainActivity.terCode = "T1";
		// The exchange broadcast both queues a StandardExchange and starts it.
		new RunExchange().onReceive(app, new Intent("com.basisterra.mobitrade.ACTION_EXCHANGE"));
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("StandardExchange", i.getStringExtra("command"));
		new RunExchange().setTaskFinished(app, i.getIntExtra("taskID", -1));

		// The finish above emptied the queue, so the queue-changed broadcast has nothing to start
		// and queues nothing of its own.
		new RunExchange().onReceive(app, new Intent("com.basisterra.mobitrade.QUENIED_CHANGED"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void loadingContentsAsksForTheMarkedOrders() {
		ContentValues cv = new ContentValues();
		cv.put("docid", "D999");
		cv.put("territory", "T1");
		// Only D999 gets a non-zero targstatus; D1 gets 0.
		cv.put("targstatus", 999);
		app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/documents"), cv);
		cv.put("docid", "D1");
		cv.put("targstatus", 0);
		app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/documents"), cv);

		// The no-argument overload builds tasks from the documents table: one UpdateOrder for D999
		// and none for D1, as the empty start after finishing shows.
		new RunExchange().addQuenie(app);
		new RunExchange().startNextTask(app);
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("UpdateOrder", i.getStringExtra("command"));
		assertEquals("D999", i.getStringExtra("Parameter4"));
		new RunExchange().setTaskFinished(app, i.getIntExtra("taskID", -1));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
