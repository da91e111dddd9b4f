package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Price lists of a client on a territory, as {sid, name} pairs.
 */
public class Pricing {

	/**
	 * The client's default price list; the rule is PriceLists.getDefPrice's.
	 */
	public String[] getDefPrice(Context cont, String retail, String territory) {
		PriceLists p = PriceLists.getDefPrice(cont, new Client(cont, retail), new Territory(cont, territory));
		return new String[] { p.id, p.name };
	}

	/**
	 * The client's special price lists on the territory, highest priority first, then the
	 * territory's base price list when it is not among them.
	 */
	public ArrayList<String[]> getActualPrices(Context cont, String retail, String territory) {
		ArrayList<String[]> res = new ArrayList<String[]>();
		Cursor c = cont.getContentResolver().query(MainActivity.URIrawquery, null,
				"SELECT pl.sid, pl.name FROM specprice AS sp INNER JOIN pricelist AS pl ON sp.price = pl.sid "
						+ "WHERE sp.territory = ? AND sp.retail = ? ORDER BY sp.prioritet DESC",
				new String[] { territory, retail }, null);
		while (c.moveToNext()) res.add(new String[] { c.getString(0), c.getString(1) });
		c.close();
		Prices base = new Territory(cont, territory).baseprice;
		boolean have = false;
		for (String[] p : res) have |= p[0].equals(base.id);
		if (!have && base.name != null && !base.name.equals("")) res.add(new String[] { base.id, base.name });
		return res;
	}
}
