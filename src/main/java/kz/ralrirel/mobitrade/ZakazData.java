/*
 * Holds one order's header values together with its store and territory objects. The constructor
 * fills every scalar field in parameter order. It leaves store and territory null, so getStore and
 * getTerritoty return null until their setters run.
 */
package kz.ralrirel.mobitrade;

public class ZakazData {
	int backgr;
	int idzakaza;
	int modify;
	String retailcode;
	String retailname;
	String pricecode;
	String pricename;
	String tercode;
	String nomerzakaza;
	long datazakaza;
	String geogps;
	String geowifi;
	String geogsm;
	String promocode;
	String promoname;
	String osnzakaz;
	long datein;
	long dateout;
	String skladcode;
	double summazakaza;
	double kolzakaza;
	boolean dostupnostConsignacii;
	int cons;
	int schetfactura;
	int merch;
    int photo;
	int promozakaz;
    int status;
    int targstatus;
    int allowdiscount;
    String comment;

	/**
	 * Not set by the constructor; filled only through setStore, for example with a dataStores
	 * looked up by sid.
	 */
	dataStores store;
	dataTerritoryes territory;

	public dataStores getStore() {
		return store;
	}

	public void setStore(dataStores store) {
		this.store = store;
	}

	public dataTerritoryes getTerritoty() {
		return territory;
	}

	public void setTerritoty(dataTerritoryes territory) {
		this.territory = territory;
	}

	/**
	 * All parameters are positional, and many neighbours share a type: the strings from retailcode
	 * to nomerzakaza, the longs datein and dateout, the ints from cons to allowdiscount. Swapped
	 * arguments therefore compile without error and land in the wrong fields.
	 */
	ZakazData(int backgr, int idzakaza, int modify,
			String retailcode, String retailname, String pricecode, String pricename, String tercode, String nomerzakaza,
			long datazakaza, String geogps, String geowifi, String geogsm, String promocode, String promoname,
			String osnzakaz, long datein, long dateout, String skladcode, double summazakaza, double kolzakaza,
			boolean dostupnostConsignacii, int cons, int schetfactura, int merch, int photo, int promozakaz,
			int status, int targstatus, int allowdiscount, String comment ){
		this.backgr = backgr;
		this.idzakaza = idzakaza;
		this.modify = modify;
		this.retailcode = retailcode;
		this.retailname = retailname;
		this.pricecode = pricecode;
		this.pricename = pricename;
		this.tercode = tercode;
		this.nomerzakaza = nomerzakaza;
		this.datazakaza = datazakaza;
		this.geogps = geogps;
		this.geowifi = geowifi;
		this.geogsm = geogsm;
		this.promocode = promocode;
		this.promoname = promoname;
		this.osnzakaz = osnzakaz;
		this.datein = datein;
		this.dateout = dateout;
		this.skladcode = skladcode;
		this.summazakaza = summazakaza;
		this.kolzakaza = kolzakaza;
		this.dostupnostConsignacii = dostupnostConsignacii;
		this.cons = cons;
		this.schetfactura = schetfactura;
		this.merch = merch;
		this.photo = photo;
		this.promozakaz = promozakaz;
        this.status = status;
        this.targstatus = targstatus;
        this.allowdiscount = allowdiscount;
        this.comment = comment;
	}
}
