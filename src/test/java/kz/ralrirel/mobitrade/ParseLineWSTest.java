/*
 * Calls ExService's private parseLineWS by reflection, one JSON reply at a time, and checks what
 * it writes through the provider. A reply whose swid names another device is rejected. A broken
 * section rejects the reply but keeps the sections before it. Single-document sections fill
 * vizits, saledocs and stores, and a store with a known code is updated in place. An order refusal
 * resets the statuses, keeps the comment and queues an UpdateStocks task. setUp resets the static
 * device, territory and cfData state, which outlives each test.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules by which parseLineWS takes a server reply into the database. */
@RunWith(RobolectricTestRunner.class)
public class ParseLineWSTest {
	ExService s;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		// create gives ExService a context and content resolver without running any command.
		s = Robolectric.buildService(ExService.class).create().get();
		// parseLineWS compares swid with devID, so the statics are set to a known device.
		MainActivity.devID = "DEV-1";
		MainActivity.terCode = "T1";
		MainActivity.cfData.clear();
	}

	boolean parse(String json) throws Exception {
		Method m = ExService.class.getDeclaredMethod("parseLineWS", String.class);
		m.setAccessible(true);
		// Replies are written with single quotes to keep them readable; swapping in double quotes
		// makes them valid JSON.
		return (Boolean) m.invoke(s, json.replace('\'', '"'));
	}

	/**
	 * Runs raw SQL through URIrawquery, with ? bound to args, and returns the first column of the
	 * first row.
	 */
	int count(String sql, String... args) {
		Cursor c = s.getContentResolver().query(MainActivity.URIrawquery, null, sql, args, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void aReplyForAnotherDeviceIsRejected() throws Exception {
		assertFalse(parse("{'swid':'DEV-2','info':{'agentCode':'A2','agentName':'N'}}"));
		// The info section of a rejected reply is not applied, so usercode stays empty.
		assertEquals("", new MTUtils().getSystemParameterStr(s, "usercode"));
		assertTrue(parse("{'swid':'DEV-1','info':{'agentCode':'A1','agentName':'N'}}"));
		assertEquals("A1", new MTUtils().getSystemParameterStr(s, "usercode"));
	}

	@Test
	public void aBrokenSectionRejectsTheReplyAndKeepsWhatCameBefore() throws Exception {
		// info precedes the territory item, which has only a uuid; the agent code stays, yet no
		// territory row is written.
		assertFalse(parse("{'info':{'agentCode':'A1','agentName':'N'},'territory':[{'uuid':'T9'}]}"));
		assertEquals("A1", new MTUtils().getSystemParameterStr(s, "usercode"));
		assertEquals(0, count("SELECT COUNT(*) FROM territory"));
	}

	@Test
	public void theSingleDocumentSectionsWriteTheSchemasColumns() throws Exception {
		// Keys map to differently named vizits columns: clientcode to retail, top to price,
		// promocode to promo, and sum to summazakaza as the number 10.5.
		assertTrue(parse("{'order':{'docid':'D1','promocode':'P1','promochecked':'0','datedelivery':'1','territory':'T1',"
				+ "'clientcode':'C1','invoice':'1','sum':'10.5','number':'N1','date':'1','stat':'0','masterid':'',"
				+ "'top':'PL1','cons':'0'}}"));
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE docid = 'D1' AND retail = 'C1' AND territory = 'T1'"
				+ " AND price = 'PL1' AND promo = 'P1' AND summazakaza = 10.5"));

		// The saledoc's date is kept as the start of its day, so datedoc is compared with
		// getBeginOfDay of the parsed timestamp; stat becomes the number status 1001.
		assertTrue(parse("{'saledoc':{'clientcode':'C1','territory':'T1','docid':'S1','date':'2024-03-05T10:20:00',"
				+ "'top':'PL1','storiescode':'ST1','promoheadid':'','orderid':'D1','sum':'5','cons':'0','number':'N2',"
				+ "'stat':'1001','backtype':'0'}}"));
		assertEquals(1, count("SELECT COUNT(*) FROM saledocs WHERE iddoc = 'S1' AND retail = 'C1' AND territory = 'T1'"
				+ " AND price = 'PL1' AND store = 'ST1' AND status = 1001 AND datedoc = ?",
				String.valueOf(new DateBuilder().getBeginOfDay(new DateBuilder().stringToLong("2024-03-05T10:20:00")))));

		assertTrue(parse("{'store':{'code':'001','name':'Склад','usercode':'U1'}}"));
		// A second store with code 001 renames the first rather than adding a row, so the count
		// stays 1.
		assertTrue(parse("{'store':{'code':'001','name':'Склад 1','usercode':'U1'}}"));
		assertEquals(1, count("SELECT COUNT(*) FROM stores WHERE code = '001' AND name = 'Склад 1' AND user = 'U1'"));
	}

	@Test
	public void aRefusedOrderKeepsItsStatusAndQueuesAStockUpdate() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("docid", "D1");
		cv.put("status", 0);
		cv.put("targstatus", 1);
		// The row goes in through the documents path and is read back from vizits below.
		s.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/documents"), cv);
		// Status 4 with equal ids: status stays 0, targstatus drops from 1 to 0, the comment lands
		// in result, and an undone UpdateStocks task is queued.
		assertTrue(parse("{'orderconf':{'firstid':'D1','secondid':'D1','status':4,'comment':'нет товара'}}"));
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE docid = 'D1' AND status = 0 AND targstatus = 0"
				+ " AND result = 'нет товара'"));
		assertEquals(1, count("SELECT COUNT(*) FROM reptask WHERE command = 'UpdateStocks' AND isdone = 0"));

		// the office renames the refused order: the comment goes to the renamed document
		String d2 = "00000000-0000-0000-0008-000000000002", d3 = "00000000-0000-0000-0008-000000000003";
		cv.put("docid", d2);
		s.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/documents"), cv);
		// firstid d2 and secondid d3: the refusal's effects appear on the row under d3.
		assertTrue(parse("{'orderconf':{'firstid':'" + d2 + "','secondid':'" + d3 + "','status':4,'comment':'нет товара'}}"));
		assertEquals(1, count("SELECT COUNT(*) FROM vizits WHERE docid = ? AND status = 0 AND targstatus = 0"
				+ " AND result = 'нет товара'", d3));
	}
}
