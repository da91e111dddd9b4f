/*
 * Robolectric tests of ZakazActivity, the order editor, reached from the order journal on a device
 * prepared by ZakazyActivityTest.agent and given a licence. Each test builds its order with
 * ZakazyActivityTest's helpers: a new order through the client picker, and quantities entered
 * through InputActivity. Each then checks the editor's in-memory lines and the zakaz and vizits
 * rows via ExServiceTest.count. tearDown passes cleanup to the ExServiceTest instance that setUp
 * created.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The order editor on an order made from the journal, after a first exchange with the office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZakazActivityTest {
	/**
	 * Fixture holding the app, the content resolver and the count and text SQL helpers.
	 */
	ExServiceTest ex;
	/**
	 * Journal activity that new orders are started from.
	 */
	ZakazyActivity z;

	@Before
	public void setUp() throws Exception {
		ex = ZakazyActivityTest.agent();
		ZakazyActivityTest.licence(ex.app);
		z = ZakazyActivityTest.open(ex).get();
	}

	@After
	public void tearDown() throws Exception {
		ex.tearDown();
	}

	@Test
	public void aQuantityOfZeroRemovesTheLine() {
		// twoGoods gives 2 × 150 + 3 × 250 = 1050. A water quantity of 0 drops that line, leaving
		// one line of 3 × 250 = 750 both with and without discount.
		ZakazActivity a = ZakazyActivityTest.twoGoods(z);
		ZakazyActivityTest.quantity(a, ZakazyActivityTest.DRINKS, ZakazyActivityTest.WATER, "0");
		assertEquals(1, a.tekZakaz.size());
		assertEquals(1, ex.count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = " + a.nomZakaza));
		assertEquals(1, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + a.nomZakaza + " AND summazakaza = 750 AND summabezskidki = 750"));
	}

	/** A price with tiyn: 2 × 150.5 is 301 in the line, the order's total and the stored line price. */
	@Test
	public void aPriceWithAFractionIsKept() {
		// The price is changed before the order is opened so the editor reads 150.5.
		ex.text("UPDATE price SET value = 150.5 WHERE good = ?", ExServiceTest.GOOD);
		ZakazActivity a = ZakazyActivityTest.newOrder(z, ZakazyActivityTest.BEREKE);
		ZakazyActivityTest.quantity(a, ZakazyActivityTest.DRINKS, ZakazyActivityTest.WATER, "2");
		assertEquals("301.0", ((android.widget.TextView) a.findViewById(R.id.textgSummaT)).getText().toString());
		assertEquals(1, ex.count("SELECT COUNT(*) FROM zakaz WHERE zakazcode = " + a.nomZakaza + " AND price = 150.5 AND zakaz = 2"));
		assertEquals(1, ex.count("SELECT COUNT(*) FROM vizits WHERE _id = " + a.nomZakaza + " AND summazakaza = 301"));
	}

	@Test
	public void anEmptyOrderIsNotSent() {
		ZakazActivity a = ZakazyActivityTest.newOrder(z, ZakazyActivityTest.BEREKE);
		// The handler ignores its view, so null is passed. An order with no lines shows the toast,
		// stays open and queues no SendOrder task.
		a.butZakazNaOtpravku_Click(null);
		assertEquals(a.getString(R.string.pustoyzakaznemozhetbytotpravlen), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(0, ex.count("SELECT COUNT(*) FROM reptask WHERE command = 'SendOrder'"));
	}

	/** Digits typed on the keypad: three of them find the one good whose code holds them and open its group. */
	@Test
	public void aSearchByDigitsFindsTheGood() {
		ZakazActivity a = ZakazyActivityTest.newOrder(z, ZakazyActivityTest.BEREKE);
		// showArt is static on MainActivity and agent() leaves it false, so this test sets it
		// before typing.
		MainActivity.showArt = true;
		type(a, R.id.butFG1, R.id.butFG0, R.id.butFG5);
		TekZakazData found = a.aList.get(ZakazyActivityTest.row(a, ZakazyActivityTest.WATER));
		assertTrue(found.selected);
		// After a match, the search text is cleared.
		assertEquals("", a.twFind.getText().toString());
	}

	/** With the settings' barcode search on, digits of a good's barcode (4870000000028) find it. */
	@Test
	public void aSearchByBarcodeDigitsFindsTheGood() {
		// The preference is set first and a new journal is opened, because the editor reads it
		// when built; only then is the keypad button visible.
		new MyPreferences().setBoolean(ex.app, "showbarcode", true);
		ZakazActivity a = ZakazyActivityTest.newOrder(ZakazyActivityTest.open(ex).get(), ZakazyActivityTest.BEREKE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.butSayKBD).getVisibility());
		type(a, R.id.butFG0, R.id.butFG2, R.id.butFG8);
		assertTrue(a.aList.get(ZakazyActivityTest.row(a, ZakazyActivityTest.LEMONADE)).selected);
	}

	/**
	 * Opens the digit keypad, then passes each digit button id to butFG_Click through a plain View
	 * that carries only that id.
	 */
	static void type(ZakazActivity a, int... digits) {
		a.SayKBD_Click(null);
		for (int id : digits) {
			View v = new View(a);
			v.setId(id);
			a.butFG_Click(v);
		}
	}

	/** Goods at the root of the catalog have the all-zero parent, which no group row holds. */
	@Test
	public void anOrderWithARootGoodOpens() {
		ZakazActivity a = ZakazyActivityTest.twoGoods(z);
		// The draft is saved first so its two lines are in the database. Then a root-level good
		// and a line for it are inserted directly, and the order is reopened by id.
		a.butZakazChernovik_Click(null);
		ContentValues cv = new ContentValues();
		cv.put("sid", "ROOTGOOD");
		cv.put("name", "Пакет");
		cv.put("parent", "00000000-0000-0000-0000-000000000000");
		cv.put("isgroup", 0);
		cv.put("series", 0);
		ex.cr.insert(Uri.parse("content://com.provider.mobitrade/nomenclature"), cv);
		cv = new ContentValues();
		cv.put("zakazcode", a.nomZakaza);
		cv.put("good", "ROOTGOOD");
		cv.put("series", "00000000-0000-0000-0006-000000000000");
		cv.put("zakaz", 1.0);
		cv.put("price", 10.0);
		ex.cr.insert(Uri.parse("content://com.provider.mobitrade/doccontents"), cv);
		Intent i = new Intent(ex.app, ZakazActivity.class).putExtra("idzakaza", a.nomZakaza);
		ZakazActivity b = Robolectric.buildActivity(ZakazActivity.class, i).setup().get();
		// The reopened order has three lines: water, lemonade and the new good. Its total is 1050
		// + 1 × 10 = 1060, and once drinks is opened water and lemonade sit next to each other.
		assertEquals(3, b.tekZakaz.size());
		((ListView) b.findViewById(R.id.lvCatTov)).performItemClick(null, ZakazyActivityTest.row(b, ZakazyActivityTest.DRINKS), 0);
		assertEquals(ZakazyActivityTest.row(b, ZakazyActivityTest.WATER) + 1, ZakazyActivityTest.row(b, ZakazyActivityTest.LEMONADE));
		assertEquals("1060.0", ((android.widget.TextView) b.findViewById(R.id.textgSummaT)).getText().toString());
	}
}
