package kz.ralrirel.mobitrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchOrdersTest {
	@Test
	public void walk() throws Exception {
		ExServiceTest ex = ZakazyActivityTest.agent();
		ZakazyActivityTest.licence(ex.app);
		ActivityController<ZakazyActivity> zc = Robolectric.buildActivity(ZakazyActivity.class).setup();
		ZakazyActivity z = zc.get();
		ZakazActivity a = ZakazyActivityTest.twoGoods(z);
		a.butZakazDataDostavki_Click(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		System.out.println("DATE " + a.sodZakaza.datazakaza + " " + ex.count("SELECT COUNT(*) FROM vizits WHERE datazakaza = " + a.sodZakaza.datazakaza));
		a.butZakazDataDostavki_Click(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// O6 client change
		a.butZakazKlient_Click(null);
		ZakazyActivityTest.pick(a, ZakazyActivityTest.ASANOV);
		System.out.println("CLIENT " + a.sodZakaza.retailname + " " + a.sodZakaza.pricename);
		// O7 price
		a.butZakazPrice_Click(null);
		System.out.println("PRICES " + java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		// O8 date
		a.butZakazOplata_Click(null); a.butZakazSchetFaktura_Click(null); a.butZakazDiscount_Click(null);
		a.butZakazKarta_Click(null); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.changeSize_click(null); a.changeSize_click(null); a.goToGoods_click(null); a.goToParameters_click(null);
		a.butZagruzitSoderzhaniye_Click(null);
		ShadowLooper.idleMainLooper();
		a.butZakazChernovik_Click(null);
		zc.pause().resume();
		// promo on it
		z.clList.performItemClick(null, 0, 0);
		System.out.println("MENU " + java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent open = shadowOf(z).getNextStartedActivity();
		System.out.println("OPEN " + open);
		z.clList.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		ZakazyActivityTest.licence(ex.app);
		ZakazActivity b = ZakazyActivityTest.twoGoods(z); b.butZakazChernovik_Click(null);
		zc.pause().resume();
		z.clList.performItemClick(null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		open = shadowOf(z).getNextStartedActivity();
		ZakazActivity p = Robolectric.buildActivity(ZakazActivity.class, open).setup().get();
		ListView lv = (ListView) p.findViewById(R.id.lvCatTov);
		lv.performItemClick(null, ZakazyActivityTest.row(p, "Напитки"), 0);
		lv.performItemClick(null, ZakazyActivityTest.row(p, "Соки"), 0);
		for (TekZakazData t : p.aList) System.out.println("ROW " + t.goodstype + " " + t.goodsname + " " + t.goodscena + " " + t.series + " " + t.useseries);
		p.butZakazKlient_Click(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		p.butZakazPrice_Click(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		p.butZakazChernovik_Click(null);
		zc.pause().resume();
		for (ZakazyListData l : z.aList) System.out.println("J " + l.retailname + " " + l.statzakaza + " " + l.promozakaz);
		z.viewMar_Click(null);
		System.out.println("MAR " + shadowOf(z).getNextStartedActivityForResult().intent.getExtras());
		z.butFilter_Click(null); z.butNextMonth_click(null); z.butPrevMonth_click(null); z.SelectYear(null);
		z.flList.performItemClick(null, 3, 0);
		z.butStartExchange_Click(null);
		ex.tearDown();
	}
}
