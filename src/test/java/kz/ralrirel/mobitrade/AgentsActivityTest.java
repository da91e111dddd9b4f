/*
 * Drives AgentsActivity under Robolectric against mtContentProvider holding three users that
 * differ in mode and region. One test clicks the role and region filter buttons and the name
 * search dialog, checking the listed names and the button captions after each step. The other
 * registers an office agent through the list's popup menu, then runs the exchange it queued
 * against the local office server that ExServiceTest starts, and reads back what was stored.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** The agents: the list and its filters, and registering an agent with the office. */
@RunWith(RobolectricTestRunner.class)
public class AgentsActivityTest {

	/**
	 * Inserts straight through the provider; mode and region are the columns the assertions show
	 * the role and region filters match on.
	 */
	static void user(String sid, String name, int mode, int region) {
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("name", name);
		cv.put("mode", mode);
		cv.put("region", region);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/users"), cv);
	}

	@Before
	public void setUp() {
		// The provider must be registered before the inserts below, or the resolver has nothing to
		// answer this authority.
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		user("U1", "Иванов", 1, 4);
		user("U2", "Петров", 3, 4);
		user("U3", "Сидоров", 3, 3);
	}

	// picks the popup item whose order is the filter value, as the screen's handlers read it
	private static void choose(Button b, int order) {
		b.performClick();
		// The popup is read back from Robolectric after the click, and its click listener is
		// called directly with the matching item instead of a real tap.
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		Menu m = p.getMenu();
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getOrder() == order) shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
	}

	private static void name(AgentsActivity a, String text) {
		a.findViewById(R.id.butFindName).performClick();
		// The dialog's view is the EditText the text goes into; pressing the positive button
		// applies it, and idling the main looper lets work it posts run before the list is read.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Names are taken from the ListView's adapter rather than from drawn rows, so rows off screen
	 * count too, and the result prints like [A, B].
	 */
	private static String names(AgentsActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.agentsList);
		ArrayList<String> n = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) n.add(((Agents) lv.getAdapter().getItem(i)).name);
		return n.toString();
	}

	@Test
	public void theListFiltersByNameRegionAndRole() {
		AgentsActivity a = Robolectric.setupActivity(AgentsActivity.class);
		Button role = (Button) a.findViewById(R.id.butFindRole), region = (Button) a.findViewById(R.id.butFindRegion);
		// Role order 3 keeps the two users with mode 3; region order 3 after it narrows the list
		// to the one with region 3, and each button then shows the chosen name.
		choose(role, 3);
		assertEquals("[Петров, Сидоров]", names(a));
		assertEquals("Экспедитор", role.getText().toString());
		choose(region, 3);
		assertEquals("[Сидоров]", names(a));
		assertEquals("Астана", region.getText().toString());
		// After region 13 and the name text, the user with mode 3 and region 4 is listed, and role
		// 255 keeps it so, leaving the name text as the filter that decides; the name button keeps
		// the typed text.
		choose(region, 13);
		name(a, "Пет");
		assertEquals("[Петров]", names(a));
		choose(role, 255);
		assertEquals("[Петров]", names(a));
		assertEquals("Пет", ((Button) a.findViewById(R.id.butFindName)).getText().toString());
	}

	@Test
	public void registeringAnAgentSendsItsRegionAndRoleToTheOfficeAndQueuesAnExchange() throws Exception {
		// Reuses ExServiceTest's setup, which starts the office server and points the connection
		// preferences at it; the finally block stops that process even when an assertion fails.
		ExServiceTest ex = new ExServiceTest();
		ex.setUp();
		try {
			String agent = "00000000-0000-0000-0001-000000000005";
			// the office's agent without a registration
			user(agent, "Новиков Николай", 0, 0);
			AgentsActivity a = Robolectric.setupActivity(AgentsActivity.class);
			name(a, "Новиков");
			ListView lv = (ListView) a.findViewById(R.id.agentsList);
			// The name filter leaves this agent as the only row, so clicking position 0 opens its
			// popup menu.
			shadowOf(lv).performItemClick(0);
			PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
			// Регистрация / Астана / Администратор
			shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(307));
			// Registering is expected to queue a StandardExchange; waitUntil idles the looper and
			// polls until the queue's service start shows up on the application.
			ExServiceTest.waitUntil(() -> shadowOf(ex.app).peekNextStartedService() != null);
			assertEquals("StandardExchange", shadowOf(ex.app).peekNextStartedService().getStringExtra("command"));
			// the exchange brings back what the office keeps
			ex.runAll();
			// Region and mode are read back joined as one string, so a single comparison checks
			// both values the exchange stored.
			assertEquals("3/7", ex.text("SELECT region || '/' || mode FROM users WHERE sid = ?", agent));
		} finally {
			ex.tearDown();
		}
	}
}
