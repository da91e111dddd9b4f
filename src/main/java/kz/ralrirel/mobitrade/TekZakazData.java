/*
 * Row model for the current-order list read by TekZakazCatalogAdapter. goodstype picks the row
 * kind; uroven and gropen drive group indentation and the [+]/[-] marker. goodsostatok compared
 * with goodszakaz, together with ronly, decides the alternate layout. series and useseries choose
 * the series layout, and artikul and barcode may be appended to the name. Amounts are doubles
 * shown without their last two characters.
 */
package kz.ralrirel.mobitrade;

public class TekZakazData {

    String goodsname;
    String goodscode;
    int goodstype;
    double goodscena;
    double goodsostatok;
    double goodsreserv;
    double goodszakaz;
    double goodssumma;
    int uroven;
    int gropen;
    boolean ronly;
    boolean selected;
    String artikul;
    String barcode;
    double goodsdiscount;
    String series;
    String seriesname;
    int useseries;

    // конструктор
    TekZakazData(String _goodsname, String _goodscode,
    		int _goodstype, double _goodscena,
    		double _goodsostatok, double _goodsreserv,
    		double _goodszakaz, double _goodssumma,
    		int _uroven, int _gropen, boolean _ronly, boolean _selected,
    		String _artikul, String _barcode, double _goodsdiscount, String _series, String _seriesname, int _useseries) {

    	goodsname = _goodsname;
    	goodscode = _goodscode;
    	goodstype = _goodstype;
    	goodscena = _goodscena;
    	goodsostatok = _goodsostatok;
    	goodsreserv = _goodsreserv;
    	goodszakaz = _goodszakaz;
    	goodssumma = _goodssumma;
    	uroven = _uroven;
    	gropen = _gropen;
    	ronly = _ronly;
    	selected = _selected;
    	artikul = _artikul;
    	barcode = _barcode;
    	goodsdiscount = _goodsdiscount;
        series = _series;
        seriesname = _seriesname;
        useseries = _useseries;
    }
}
