package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider: the schema's tables, the typed URIs and the raw queries. */
@RunWith(RobolectricTestRunner.class)
public class mtContentProviderTest {
	private static final String BASE = "content://com.provider.mobitrade/";
	private ContentResolver cr;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private int count(String sql, String... args) {
		Cursor c = cr.query(MainActivity.URIrawquery, null, sql, args, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private void run(String sql) {
		Cursor c = cr.query(MainActivity.URIrawquery, null, sql, null, null);
		c.getCount();
		c.close();
	}

	@Test
	public void everyTableOfTheSchemaIsCreated() {
		for (String[] t : new MTUtils().getDBStricture())
			assertEquals(t[0], 1, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", t[0]));
	}

	@Test
	public void typedUrisWriteTheirTables() {
		ContentValues cv = new ContentValues();
		cv.put("docid", "d1");
		cv.put("status", 0);
		long id = ContentUris.parseId(cr.insert(Uri.parse(BASE + "documents"), cv));
		cv = new ContentValues();
		cv.put("zakazcode", id);
		cv.put("good", "g1");
		cr.insert(Uri.parse(BASE + "doccontents"), cv);
		cv = new ContentValues();
		cv.put("status", 5);
		assertEquals(1, cr.update(Uri.parse(BASE + "documents/" + id), cv, null, null));
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE docid = ? AND status = 5", "d1"));
		assertEquals(1, count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = ?", String.valueOf(id)));
		assertEquals(1, cr.delete(Uri.parse(BASE + "documents/" + id), null, null));
		assertEquals(0, count("SELECT COUNT(*) FROM vizits"));
		try {
			cr.query(Uri.parse(BASE + "nosuchtable"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void rawQueryRunsTheSelectionAsAStatement() {
		ContentValues cv = new ContentValues();
		cv.put("zakazcode", 7);
		cr.insert(Uri.parse(BASE + "doccontents"), cv);
		cr.insert(Uri.parse(BASE + "doccontents"), cv);
		assertEquals(2, count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = ?", "7"));
		// statements that are no SELECT run too, as ZakazyActivity sends them, once the cursor is
		// read: a device's ContentResolver reads it before returning it, Robolectric's doesn't
		run("CREATE INDEX IF NOT EXISTS zakazzc ON zakaz (zakazcode)");
		assertEquals(1, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'index' AND name = 'zakazzc'"));
		run("DELETE FROM zakaz WHERE zakazcode = 7");
		assertEquals(0, count("SELECT COUNT(*) FROM zakaz"));
	}

	@Test
	public void notakcprListsTheGoodsWithTheirPriceInAPriceList() {
		ContentValues cv = new ContentValues();
		cv.put("sid", "g1");
		cv.put("name", "Tea");
		cr.insert(Uri.parse(BASE + "nomenclature"), cv);
		cv = new ContentValues();
		cv.put("good", "g1");
		cv.put("price", "p1");
		cv.put("value", 12.5);
		cr.insert(Uri.parse(BASE + "price"), cv);
		Cursor c = cr.query(Uri.parse(BASE + "notakcpr"), null, null, new String[] { "p1" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Tea", c.getString(c.getColumnIndex("goodname")));
		assertEquals(12.5, c.getDouble(c.getColumnIndex("price")), 0);
		c.close();
	}
}
