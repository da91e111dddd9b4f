/*
 * Holds one ordered good: name, code, parent code, price, ordered quantity, sum, discount and
 * series fields with the useseries flag. It carries part of TekZakazData plus goodsparentcode,
 * with no type, level or stock data.
 */
package kz.ralrirel.mobitrade;

public class TekZakazTemp {

    String goodsname;
    String goodscode;
    String goodsparentcode;
    double goodscena;
    double goodszakaz;
    double goodssumma;
    double goodsdiscount;
    String series;
    String seriesname;
    int useseries;

    // конструктор
    TekZakazTemp(String _goodsname, String _goodscode,
    		String _goodsparentcode, double _goodscena,
    		double _goodszakaz, double _goodssumma, double _goodsdiscount,
    		String _series, String _seriesname, int _useseries) {

    	goodsname = _goodsname;
    	goodscode = _goodscode;
    	goodsparentcode = _goodsparentcode;
    	goodscena = _goodscena;
    	goodszakaz = _goodszakaz;
    	goodssumma = _goodssumma;
    	goodsdiscount  = _goodsdiscount;
        series = _series;
        seriesname = _seriesname;
        useseries = _useseries;
    	
    }

}
