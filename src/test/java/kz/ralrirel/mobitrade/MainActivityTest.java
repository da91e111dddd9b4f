/*
 * Drives MainActivity as the launcher starts it, and checks what it sets up: statics read from
 * system parameters and preferences, a location permission request, the push registration service,
 * and a repeating exchange alarm. Other tests click every button and check the started activity
 * and its typeReport extra. One test queues an exchange through ExService and watches the status
 * line follow broadcasts, and another runs a refused exchange against ExServiceTest's office. A
 * further test types settings through the real SettingsActivity list and dialogs, then reads them
 * back through NetInfo and MyPreferences. Because launching starts the registration service, tests
 * pop or clear it before checking the next started service.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The launcher: the state it initialises, its buttons, the exchange, the settings, push registration. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** MainActivity as the launcher starts it: through the manifest's launcher intent. */
	private ActivityController<MainActivity> launch() {
		// The intent comes from the manifest, so the assertion below also proves MainActivity is
		// the declared launcher.
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// setup runs create, start and resume, so everything the launcher does on start has
		// happened when the test looks.
		return Robolectric.buildActivity(MainActivity.class, i).setup();
	}

	@Test
	public void theLauncherInitialisesTheStateAndSetsThingsGoing() {
		MTUtils mu = new MTUtils();
		// Written before launch, since the launcher reads them while starting.
		mu.setSystemParameter(app, "devid", "DEV-1");
		mu.setSystemParameter(app, "usermode", 3);
		mu.setSystemParameter(app, "initialization_complete", true);
		new MyPreferences().setString(app, "territory", "T1");
		new MyPreferences().setBoolean(app, "showarticle", true);

		MainActivity a = launch().get();
		assertEquals("DEV-1", MainActivity.devID);
		assertEquals("T1", MainActivity.terCode);
		assertEquals(3, MainActivity.fmode);
		assertTrue(MainActivity.initComplete && MainActivity.showArt);
		// Only non-null is checked: the device values under Robolectric are not fixed.
		assertTrue(MainActivity.IMEI != null && MainActivity.MACWIFI != null && MainActivity.SSID != null);
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_FINE_LOCATION));
		assertEquals(RegistrationIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals("com.basisterra.mobitrade.ACTION_EXCHANGE", shadowOf(alarm.operation).getSavedIntent().getAction());
		// 15 * 60 * 1000 ms puts fifteen minutes between exchange alarms.
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
	}

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity a = launch().get();
		// Each row is the button id, the activity it must start and the expected typeReport; 0 is
		// also getIntExtra's default, so buttons that send no extra pass.
		Object[][] buttons = {
				{R.id.butZakazy, ZakazyActivity.class, 0}, {R.id.butSaleDocs, SaleDocsActivity.class, 0},
				{R.id.butStoreDocs, StoreDocsActivity.class, 0}, {R.id.butVizits, VizitsActivity.class, 0},
				{R.id.butAgents, AgentsActivity.class, 0}, {R.id.butShowReport, ShowReportActivity.class, 0},
				{R.id.butMessages, Messages.class, 0}, {R.id.butSettings, SettingsActivity.class, 0},
				{R.id.butReport1, Reports.class, 1}, {R.id.butReport2, Reports.class, 2},
				{R.id.butReport3, Reports.class, 3}, {R.id.butReport4, Reports.class, 4},
				{R.id.butReport5, Reports.class, 5}, {R.id.butReport6, Reports.class, 6}};
		for (Object[] b : buttons) {
			a.findViewById((Integer) b[0]).performClick();
			// getNextStartedActivity pops, so each click is matched with its own intent.
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), i.getComponent().getClassName());
			// resolveActivity gives null for an activity missing from the manifest.
			assertNotNull(app.getPackageManager().resolveActivity(i, 0)); // in the manifest
			assertEquals(b[2], i.getIntExtra("typeReport", 0));
		}
	}

	@Test
	public void theExchangeButtonQueuesAnExchangeUnlessOneRunsAndItsStatusShows() {
		new MyPreferences().setString(app, "territory", "T1");
		MainActivity a = launch().get();
		// Popped so that the next call returns the exchange, not the push registration.
		shadowOf(app).getNextStartedService(); // the push registration

		View exchange = a.findViewById(R.id.butStartExchange);
		exchange.performClick();
		Intent ex = shadowOf(app).getNextStartedService();
		assertEquals(ExService.class.getName(), ex.getComponent().getClassName());
		assertEquals("StandardExchange", ex.getStringExtra("command"));
		assertTrue(new RunExchange().exchangeIsActive(app));

		exchange.performClick();
		// With an exchange already running, the second click starts no service and shows a toast
		// instead.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.mainactivity_exalreadyrun), ShadowToast.getTextOfLatestToast());

		TextView status = (TextView) a.findViewById(R.id.tvMainStatus);
		app.sendBroadcast(new Intent("com.basisterra.mobitrade.INFO_UPDATED").putExtra("infostatus", "Обновление цен"));
		// Broadcasts reach the receiver on the main looper, so it is idled before the text is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals("Обновление цен", status.getText().toString());
		app.sendBroadcast(new Intent("com.basisterra.mobitrade.PROGRESS_BAR").putExtra("progress", 30).putExtra("max", 100));
		ShadowLooper.idleMainLooper();
		// progress 30 with max 100 shows as "30 / 100".
		assertEquals("30 / 100", status.getText().toString());
	}

	/** A wrong password: the office answers 401, and the launcher shows the exchange's error. */
	@Test
	public void aFailedExchangeShowsItsErrorOnTheLauncher() throws Exception {
		ExServiceTest ex = new ExServiceTest();
		ex.setUp();
		try {
			// Replaces the password ExServiceTest.setUp wrote, so the office answers 401.
			new MyPreferences().setString(app, "inetpasswd", "wrong");
			MainActivity a = launch().get();
			shadowOf(app).clearStartedServices(); // the push registration
			a.findViewById(R.id.butStartExchange).performClick();
			ex.runAll();
			assertEquals(app.getString(R.string.oshibkaservera), ShadowToast.getTextOfLatestToast());
		} finally {
			ex.tearDown();
		}
	}

	/** Taps the preference in the settings list, as a user does; returns its dialog if it has one. */
	private AlertDialog tap(SettingsActivity s, String key) {
		// Rows are matched by identity with the preference object; clicking that row is what opens
		// its dialog or toggles it.
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) == s.findPreference(key))
				lv.performItemClick(null, i, i);
		// Non-dialog preferences such as showarticle give null, so callers use the result only for
		// dialog preferences.
		return s.findPreference(key) instanceof DialogPreference
				? (AlertDialog) ((DialogPreference) s.findPreference(key)).getDialog() : null;
	}

	/**
	 * Opens the text preference's dialog, sets its text and presses OK, which is what stores the
	 * value; idling lets listeners on the change run.
	 */
	private void type(SettingsActivity s, String key, String text) {
		AlertDialog d = tap(s, key);
		((EditTextPreference) s.findPreference(key)).getEditText().setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void pick(AlertDialog d, int item) {
		d.getListView().performItemClick(null, item, item);
		d.dismiss(); // what the choice posts to the dialog's window, which isn't laid out here
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsTypedInTheSettingsScreenAreWhatTheAppReads() {
		ContentValues cv = new ContentValues();
		// Two territories; item 1 of the list is "Центр", whose code T1 is what terCode must hold
		// after the launcher resumes.
		for (String[] t : new String[][] {{"T2", "Север"}, {"T1", "Центр"}}) {
			cv.put("sid", t[0]);
			cv.put("name", t[1]);
			app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/territory"), cv);
		}
		ActivityController<MainActivity> main = launch();
		main.get().findViewById(R.id.butSettings).performClick();
		Intent i = shadowOf(main.get()).getNextStartedActivity();
		// Paused while the settings screen covers it; resume below makes the launcher reread
		// terCode and showArt.
		main.pause();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();

		ListPreference territory = (ListPreference) s.findPreference("territory");
		assertArrayEquals(new String[] {"Север", "Центр"}, territory.getEntries());
		pick(tap(s, "territory"), 1);
		type(s, "inetserver0", "127.0.0.1");
		type(s, "inetport", "8081");
		type(s, "inetdata", "mt");
		type(s, "inetuser", "agent");
		type(s, "inetpasswd", "secret");
		// showarticle has no dialog; tapping it toggles it on.
		tap(s, "showarticle");
		// Item 2 of the list is stored as the string "2".
		pick(tap(s, "zakazolddeep"), 2);

		assertArrayEquals(new String[] {"http://127.0.0.1", "8081", "mt", "http://127.0.0.1:8081/mt/ws/mt", "agent", "secret"},
				new NetInfo().getWSAddress(app));
		assertEquals("2", new MyPreferences().getString(app, "zakazolddeep"));
		main.resume();
		assertEquals("T1", MainActivity.terCode);
		assertTrue(MainActivity.showArt);
	}

	@Test
	public void pushRegistrationPutsTheTokenInPlace() {
		launch();
		Intent reg = shadowOf(app).getNextStartedService();
		// create runs only onCreate; onHandleIntent is then called on the test thread with the
		// same intent, so the registration finishes before the asserts.
		RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class, reg).create().get();
		service.onHandleIntent(reg);
		assertTrue(MainActivity.GCMToken.length() > 0);
		assertEquals(MainActivity.GCMToken, new MyPreferences().getString(app, "GCMToken"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
	}
}
