/*
 * Runs Reports for each typeReport, and ShowReportActivity, against an office process that
 * ExServiceTest.server starts on a free port; setUp writes the connection settings to
 * MyPreferences. Each screen first loads a page for its default period. periods then clicks every
 * item of the period dialog in turn, sets a fixed day when the item opens a date picker, and waits
 * for a new page whose text holds the report title and period from PERIODS. The last test stops
 * the office and checks that the shown page stays. tearDown destroys the process and waits for it
 * to exit.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The office's reports (Reports, typeReport 1 to 6) and the deleted-documents report, with their periods. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * LAST and THIS are the previous and current month as MM.yyyy, and TODAY is today as
	 * dd.MM.yyyy, all worked out once when the class loads.
	 */
	static final String LAST = month(-1), THIS = month(0), TODAY = new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
			PICKED = "05.03.2024";
	// per typeReport: the report's title, then the period each item of its period dialog asks for
	static final String[][] PERIODS = {
			{ "План продаж за ", LAST, THIS },
			{ "Дебиторская задолженность на ", TODAY },
			{ "Продажи за ", LAST, THIS, TODAY, PICKED, LAST, THIS, TODAY, PICKED },
			{ "Удаленные документы за ", LAST, THIS, TODAY, PICKED },
			{ "Касса за ", LAST, THIS, TODAY, PICKED },
			{ "Зарплатные проекты за ", LAST, THIS } };
	Application app;
	Process office;

	/**
	 * Calendar carries the year, so in January month(-1) gives December of the year before.
	 */
	static String month(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, n);
		return new SimpleDateFormat("MM.yyyy").format(c.getTime());
	}

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		app = RuntimeEnvironment.getApplication();
		// One port is passed both to the server and to the inetport preference.
		int port = ExServiceTest.freePort();
		office = ExServiceTest.server("office_server.py", port);
		MyPreferences mp = new MyPreferences();
		mp.setString(app, "inetserver0", "127.0.0.1");
		mp.setString(app, "inetport", String.valueOf(port));
		mp.setString(app, "inetdata", "mt");
		mp.setString(app, "inetuser", "agent");
		mp.setString(app, "inetpasswd", "agent");
		MainActivity.devID = "DEV1";
		MainActivity.fmode = 1;
	}

	@After
	public void tearDown() throws Exception {
		office.destroy();
		// waitFor blocks until the process exits, so the next test can start its own office.
		office.waitFor();
	}

	// the next page the screen shows after the one it showed before
	static String page(final WebView w, final Object before) throws Exception {
		// Compared by reference: any new load counts as the next page, even with the same text;
		// null before means the first page.
		ExServiceTest.waitUntil(() -> shadowOf(w).getLastLoadDataWithBaseURL() != before);
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	// each item of the period dialog, opened by the period button, gives the page of its period
	static void periods(Activity a, int button, String[] periods) throws Exception {
		WebView w = (WebView) a.findViewById(R.id.webViewRep);
		// Starts at 1 because entry 0 is the title; entry i belongs to dialog item i - 1.
		for (int i = 1; i < periods.length; i++) {
			Object before = shadowOf(w).getLastLoadDataWithBaseURL();
			a.findViewById(button).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i - 1);
			// == matches the PICKED constant itself, and only those items open a date picker.
			if (periods[i] == PICKED) {
				DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
				// Calendar months count from zero, so month index 2 with day 5 gives the day in
				// PICKED.
				d.updateDate(2024, 2, 5);
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			String p = page(w, before);
			// The message names the report title and item index when a page lacks its period.
			assertTrue(periods[0] + i + ": " + p, p.contains(periods[0] + periods[i]));
		}
	}

	@Test
	public void eachReportShowsItsPageForEachPeriodItOffers() throws Exception {
		for (int t = 1; t <= 6; t++) {
			Reports a = Robolectric.buildActivity(Reports.class, new Intent(app, Reports.class).putExtra("typeReport", t))
					.setup().get();
			String p = page((WebView) a.findViewById(R.id.webViewRep), null);
			// Type 2 defaults to today; the other types default to the current month.
			assertTrue(p, p.contains(PERIODS[t - 1][0] + (t == 2 ? TODAY : THIS)));
			periods(a, R.id.butPeriodRep, PERIODS[t - 1]);
		}
	}

	@Test
	public void theDeletedDocumentsReportShowsItsPageForEachPeriod() throws Exception {
		ShowReportActivity a = Robolectric.setupActivity(ShowReportActivity.class);
		String p = page((WebView) a.findViewById(R.id.webViewRep), null);
		assertTrue(p, p.contains("Удаленные документы за " + TODAY));
		periods(a, R.id.butPeriod, PERIODS[3]);
	}

	@Test
	public void aReportWithTheOfficeOffLeavesThePageAsItWas() throws Exception {
		Reports a = Robolectric.buildActivity(Reports.class, new Intent(app, Reports.class).putExtra("typeReport", 3))
				.setup().get();
		WebView w = (WebView) a.findViewById(R.id.webViewRep);
		page(w, null);
		Object shown = shadowOf(w).getLastLoadDataWithBaseURL();
		// Stopped after the first page so that the request for the chosen period fails.
		office.destroy();
		office.waitFor();
		a.findViewById(R.id.butPeriodRep).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// No page arrives to wait for, so a fixed sleep gives the background request time to fail
		// before the looper is idled.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// The same object means nothing was loaded after the failure.
		assertSame(shown, shadowOf(w).getLastLoadDataWithBaseURL());
	}
}
