/*
 * Checks DateBuilder's conversions with the default time zone pinned to Asia/Almaty, so local
 * midnights and formatted times do not depend on the machine; tearDown puts the previous zone
 * back. Expected values come from local, a Calendar in that zone, rather than fixed epoch numbers.
 * The last test also reads delivery dates from the specdate table through mtContentProvider.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** Dates: Unix seconds, local-midnight days, yyyyMMddHHmm strings, the office's dates. */
@RunWith(RobolectricTestRunner.class)
public class DateBuilderTest {
	private final DateBuilder db = new DateBuilder();
	private TimeZone saved;
	private Context ctx;

	@Before
	public void setUp() {
		// Saved before the change so tearDown can restore it; the default zone is shared by every
		// test in the same JVM.
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Almaty"));
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	/**
	 * Calendar months are zero-based, hence m - 1; clear drops seconds and milliseconds, so the
	 * result is a whole minute in Unix seconds.
	 */
	private static long local(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void instantsAreSecondsAndDaysAreLocalMidnight() {
		long before = System.currentTimeMillis() / 1000;
		long now = db.getNow();
		// now is bounded by two clock reads taken around the call, so the check holds whatever the
		// wall time is.
		assertTrue(now >= before && now <= System.currentTimeMillis() / 1000);
		long today = db.getNowDate();
		assertTrue(today <= now && now - today < 86400);
		assertEquals(today, db.getBeginOfDay(now));
		long t = local(2024, 3, 5, 14, 30);
		assertEquals(local(2024, 3, 5, 0, 0), db.getBeginOfDay(t));
		// The end of a day is the last second before the next local midnight.
		assertEquals(local(2024, 3, 6, 0, 0) - 1, db.getEndOfDay(t));
		assertEquals("05.03.2024", db.getReadable(t));
		assertEquals("14:30", db.getReadableTime(t));
		assertEquals(29, db.dayInMonth(2024, 2));
		assertEquals(28, db.dayInMonth(2023, 2));
		// 4 March 2024 is a Monday and 10 March a Sunday, so weeks run from Monday as 1 to Sunday
		// as 7, even at 23:59.
		assertEquals(1, db.dayOfWeek(local(2024, 3, 4, 10, 0)));
		assertEquals(7, db.dayOfWeek(local(2024, 3, 10, 23, 59)));
	}

	@Test
	public void twelveCharacterStrings() {
		String today = db.getNowDateOnly();
		// The twelve-character form is yyyyMMddHHmm; a date-only value carries 0000 as its time.
		assertEquals(String.format("%1$tY%1$tm%1$td0000", Calendar.getInstance()), today);
		assertEquals(today.substring(0, 6) + "010000", db.getBeginOfMonth(today));
		// Reports' "last month"
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		// getDateMinusMonth(-1) must land in the previous calendar month, whose first day at 0000
		// is compared.
		assertEquals(String.format("%1$tY%1$tm010000", last), db.getBeginOfMonth(db.getDateMinusMonth(-1)));
		assertEquals(local(2024, 3, 5, 14, 30) * 1000, db.stringToCalendar("202403051430").getTimeInMillis());
		assertEquals(local(2024, 3, 5, 0, 0), db.getBeginOfDay("202403051430"));
		// getNowMinusMS takes milliseconds, and the string keeps only whole minutes, so up to 60
		// seconds are lost, hence the bound under 61.
		long tenMinutesAgo = db.stringToCalendar(db.getNowMinusMS(600000)).getTimeInMillis() / 1000;
		assertTrue(Math.abs(db.getNow() - 600 - tenMinutesAgo) < 61);
		assertEquals("Март 2024", db.getMonthAndYear("202403010000", ctx));
		assertEquals("5 марта 2024", db.getDateAndMonthAndYear("202403050000", ctx));
	}

	@Test
	public void officeDates() {
		long t = local(2024, 3, 5, 14, 30);
		// The office form is yyyy-MM-ddTHH:mm:ss in local time; it converts both ways and to the
		// twelve-character form, and an empty string parses to 0.
		assertEquals("2024-03-05T14:30:00", db.longToString(t));
		assertEquals(t, db.stringToLong("2024-03-05T14:30:00"));
		assertEquals("202403051430", db.convertFromWS("2024-03-05T14:30:00"));
		assertEquals(0, db.stringToLong(""));
	}

	@Test
	public void deliveryDatesComeFromSpecdate() {
		long today = db.getNowDate();
		// With no specdate rows, today is the only delivery date and the default one.
		assertEquals(Arrays.asList(today), db.getDateList(ctx));
		assertEquals(today, db.getDate(ctx));
		Uri spdate = Uri.parse("content://com.provider.mobitrade/specdate");
		// Each row is datenow, dateneed, prioritet. The one made yesterday is left out, and the
		// other two come back sorted; getDate gives today plus one day, which is both the earlier
		// date and the prioritet 1 row, so this data does not tell those two rules apart.
		long[][] rows = { { today, today + 2 * 86400, 0 }, { today, today + 86400, 1 }, { today - 86400, today + 5 * 86400, 1 } };
		for (long[] r : rows) {
			ContentValues cv = new ContentValues();
			cv.put("datenow", r[0]);
			cv.put("dateneed", r[1]);
			cv.put("prioritet", r[2]);
			ctx.getContentResolver().insert(spdate, cv);
		}
		assertEquals(Arrays.asList(today + 86400, today + 2 * 86400), db.getDateList(ctx));
		assertEquals(today + 86400, db.getDate(ctx));
	}
}
