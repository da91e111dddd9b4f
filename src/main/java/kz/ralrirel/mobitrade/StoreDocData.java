/*
 * Holds one line of a store document: a good's code and name, two quantities and two int flags;
 * StoreDocCatalogAdapter displays goodname and qty.
 */
package kz.ralrirel.mobitrade;

public class StoreDocData {

    int backgr;
    String good;
    String goodname;
    int qty;
    int qtyalt;
    int selected;

    // конструктор
    StoreDocData(int _backgr, String _good,
    		String _goodname, int _qty, int _qtyalt, int _selected) {

    	backgr = _backgr;
    	good = _good;
    	goodname = _goodname;
    	qty = _qty;
    	qtyalt = _qtyalt;
    	selected = _selected;

    }
}
