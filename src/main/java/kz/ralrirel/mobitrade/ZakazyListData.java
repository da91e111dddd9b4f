/*
 * Holds one order row for ZakazyCatalogAdapter: client, sums, status texts, dates, payment and
 * invoice flags, linked realisation and cash document details, delivery state, location and
 * display colour. Of the realisation group, the adapter reads only sdnom.
 */
package kz.ralrirel.mobitrade;

public class ZakazyListData {
    int backgr;
    String retailname;
    String retailcode;
    double summazakaza;
    /**
     * The adapter calls length() on this field, so it must not be null; an empty string means no
     * extra line under statzakaza.
     */
    String infozakaza;
    String statzakaza;
    String kodzakaza;
    int idzakaza;
    int szakaza;
    int tszakaza;
    long datazakaza;
    long vremyazakaza;
    int cons;
    int schetfaktura;
    /**
     * Zero marks an ordinary order. Any non-zero value makes the adapter use the promo layout and
     * show the checked status instead of the discount sums.
     */
    int promozakaz;
    String promoname;

    int checked;

    String sdnom;
    /**
     * A boxed Double, unlike the primitive sums, so it can hold null; cashdsum is boxed the same
     * way.
     */
    Double sdsum;
    int sdcons;
    int sdstatus;
    int sdbacktype;

    String cashdnom;
    Double cashdsum;
    int sdcashdstatus;

    int delivstatus;
    long delivdate;

    double summaskidki;
    double summabezskidki;

    String geogps;
    int outofroute;

    /**
     * An ARGB colour int that the adapter passes to setTextColor for every text in the row.
     */
    int colzakaza;
    
    /**
     * delivdate comes after summabezskidki in the parameter list rather than next to delivstatus
     * as in the fields, so callers must follow the parameter order, not the field order.
     */
    ZakazyListData(int backgr, String retailname, String retailcode,
                   double summazakaza, String infozakaza, String statzakaza, String kodzakaza,
                   int idzakaza, int szakaza, int tszakaza, long datazakaza, long vremyazakaza,
                   int cons, int schetfaktura, int promozakaz, String promoname,
                   int checked,
                   String sdnom, Double sdsum, int sdcons, int sdstatus, int sdbacktype,
                   String cashdnom, Double cashdsum, int sdcashdstatus,
                   int delivstatus, double summaskidki, double summabezskidki, long delivdate, String geogps, int outofroute, int colzakaza){

        this.backgr = backgr;
        this.retailname = retailname;
        this.retailcode = retailcode;
        this.summazakaza = summazakaza;
        this.infozakaza = infozakaza;
        this.statzakaza = statzakaza;
        this.kodzakaza = kodzakaza;
        this.idzakaza = idzakaza;
        this.szakaza = szakaza;
        this.tszakaza = tszakaza;
        this.datazakaza = datazakaza;
        this.vremyazakaza = vremyazakaza;
        this.cons = cons;
        this.schetfaktura = schetfaktura;
        this.promozakaz = promozakaz;
        this.promoname = promoname;

        this.checked = checked;

        this.sdnom = sdnom;
        this.sdsum = sdsum;
        this.sdcons = sdcons;
        this.sdstatus = sdstatus;
        this.sdbacktype = sdbacktype;

        this.cashdnom = cashdnom;
        this.cashdsum = cashdsum;
        this.sdcashdstatus = sdcashdstatus;

        this.delivstatus = delivstatus;
        this.delivdate = delivdate;

        this.summaskidki = summaskidki;
        this.summabezskidki = summabezskidki;

        this.geogps = geogps;
        this.outofroute = outofroute;

        this.colzakaza = colzakaza;

    }
}
