/*
 * Robolectric tests of VizitsActivity, which lists today's visits of the current territory on two
 * ViewFlipper pages, planned and unplanned. setUp registers the content provider, sets
 * MainActivity.terCode to T1 and adds two clients. VisitActivityTest also uses the static visit
 * and client helpers to seed the same tables. One test creates visits the way an exchange does, by
 * passing an orders JSON line to ExService's private parser. The others insert vcln rows directly,
 * tap a row, or send swipe gestures to the activity.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The visits screen: the day's visits of the territory on two pages, a tap opens the visit. */
@RunWith(RobolectricTestRunner.class)
public class VizitsActivityTest {
	/**
	 * The same DateBuilder date is used for inserted visits and for the date extra the card must
	 * receive.
	 */
	private final long today = new DateBuilder().getNowDate();

	/**
	 * Inserts one vcln row. datein and dateout are date plus 9 × 3600 = 32400 and 10 × 3600 =
	 * 36000, so date is handled in seconds. unplanned 1 puts the visit on the unplanned page.
	 */
	static void visit(String retail, String territory, long date, int unplanned) {
		ContentValues cv = new ContentValues();
		cv.put("retail", retail);
		cv.put("territory", territory);
		cv.put("date", date);
		cv.put("datein", date + 9 * 3600);
		cv.put("dateout", date + 10 * 3600);
		cv.put("unplanned", unplanned);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/vcln"), cv);
	}

	/**
	 * Inserts a client into retails with a fixed address; visits refer to it by sid through their
	 * retail column.
	 */
	static void client(String sid, String name) {
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("name", name);
		cv.put("addres", "ул. Абая, 10");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/retails"), cv);
	}

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		// terCode is static on MainActivity and selects which territory's visits the activity
		// lists.
		MainActivity.terCode = "T1";
		client("R1", "Магазин «Береке»");
		client("R2", "Кафе «Уют»");
	}

	/**
	 * Builds one order as JSON written with single quotes; the caller swaps them for double
	 * quotes. Both data and datedelivery hold the date formatted by longToString, and every other
	 * field is fixed.
	 */
	private static String order(String docid, String retail, String territory, long date) {
		String d = new DateBuilder().longToString(date);
		return "{'docid':'" + docid + "','data':'" + d + "','datedelivery':'" + d + "','rid':'" + retail + "','tid':'" + territory
				+ "','pid':'P1','sid':'S1','number':'1','sum':100,'cons':'0','inv':'0','promocode':'','masterid':'','status':1}";
	}

	/**
	 * Renders row i through the adapter and reads its name view, so the check covers what the list
	 * shows rather than the raw data.
	 */
	private static String row(ListView lv, int i) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textRName)).getText().toString();
	}

	/** R1 is on T1's route today, R2 is not: their orders' visits go to the route and the off-route page. */
	@Test
	public void listsTheDaysVisitsOfTheTerritoryWithClientNames() throws Exception {
		ContentValues route = new ContentValues();
		route.put("retail", "R1");
		route.put("territory", "T1");
		// The route row marks R1 on today's weekday column; for example, if dayOfWeek returns 3
		// the column is day3.
		route.put("day" + new DateBuilder().dayOfWeek(today), 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/retailmar"), route);
		// the visits that an exchange makes of the orders it brings
		ExService s = Robolectric.buildService(ExService.class).create().get();
		// parseLineWS is private, so it is reached by reflection; the assertion expects it to
		// return true.
		Method parse = ExService.class.getDeclaredMethod("parseLineWS", String.class);
		parse.setAccessible(true);
		long now = new DateBuilder().getNow();
		// D1 (R1, T1, today) goes to the planned page because R1 is on today's route. D4 (R2, T1,
		// today) is off route and goes to the unplanned page. D2 is dated a day earlier and D3
		// belongs to T2, so neither is listed, leaving one row per page.
		assertEquals(true, parse.invoke(s, ("{'orders':[" + order("D1", "R1", "T1", now) + "," + order("D2", "R2", "T1", now - 86400) + ","
				+ order("D3", "R2", "T2", now) + "," + order("D4", "R2", "T1", now) + "]}").replace('\'', '"')));
		VizitsActivity a = Robolectric.setupActivity(VizitsActivity.class);
		ListView planned = (ListView) a.findViewById(R.id.vizitsPlanned);
		ListView unplanned = (ListView) a.findViewById(R.id.vizitsUnplanned);
		assertEquals(1, planned.getAdapter().getCount());
		assertEquals("Магазин «Береке»", row(planned, 0));
		assertEquals(1, unplanned.getAdapter().getCount());
		assertEquals("Кафе «Уют»", row(unplanned, 0));
	}

	@Test
	public void aTapOpensTheVisitCard() {
		visit("R2", "T1", today, 1);
		VizitsActivity a = Robolectric.setupActivity(VizitsActivity.class);
		// Tapping the only unplanned row must start VisitActivity with client, territory and the
		// date as a string; the card built from that intent then shows R2's name.
		shadowOf((ListView) a.findViewById(R.id.vizitsUnplanned)).performItemClick(0);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(VisitActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("R2", started.getStringExtra("client"));
		assertEquals("T1", started.getStringExtra("territory"));
		assertEquals(String.valueOf(today), started.getStringExtra("date"));
		VisitActivity card = Robolectric.buildActivity(VisitActivity.class, started).setup().get();
		assertEquals("Кафе «Уют»", ((TextView) card.findViewById(R.id.tvClientName)).getText().toString());
	}

	/**
	 * Sends a 40 ms down, move, up sequence at y = 400, with the move halfway between the two x
	 * values.
	 */
	private static void fling(VizitsActivity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	@Test
	public void swipingTurnsThePages() {
		VizitsActivity a = Robolectric.setupActivity(VizitsActivity.class);
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.vizitFlipper);
		// A 300-pixel swipe right shows page 1 and a 300-pixel swipe left returns to page 0. A
		// 100-pixel swipe right leaves page 0 shown.
		fling(a, 100, 400);
		assertEquals(1, flipper.getDisplayedChild());
		fling(a, 400, 100);
		assertEquals(0, flipper.getDisplayedChild());
		fling(a, 100, 200);
		assertEquals(0, flipper.getDisplayedChild());
	}
}
