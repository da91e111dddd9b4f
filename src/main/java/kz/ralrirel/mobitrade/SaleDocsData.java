/*
 * Holds one row for SaleDocsCatalogAdapter, either a header (status 100 or 200) or a document. A
 * header uses only a few fields: the date and counters, or tname. Fields are package-private and
 * set once by the constructor, though the adapter later replaces a null result with an empty
 * string.
 */
package kz.ralrirel.mobitrade;

public class SaleDocsData {
	/**
	 * A value of 1 selects the background row variants.
	 */
	int backgr;
	String nomberdoc;
	long datedoc;
	String iddoc;
	String orderdoc;
	String tcode;
	String tname;
	String rname;
	String raddres;
	String scode;
	String pcode;
	double summadoc;
	int cons;
	/**
	 * A value of 0, or one equal to status, means no target status is pending.
	 */
	int targstatus;
	/**
	 * 100 marks a date header, 200 a territory header, and values above 1000 map to labels in the
	 * adapter.
	 */
	int status;
	String osnzakaz;
	/**
	 * May be null when constructed.
	 */
	String result;
	int backtype;
	int targbacktype;
	String geogps;
	String rgeogps;
	int ttlalldoc;
	int ttldeldoc;
	int ttlbackdoc;
	double ttlallsum;
	double ttlbacksum;
	double ttldelsum;
	/**
	 * Compared with scode to decide whether firstsname is shown.
	 */
	String firstscode;
	String firstsname;
	String oplata;


	/**
	 * Parameter order differs from field order: osnzakaz comes before summadoc, and the last three
	 * parameters fill firstscode, firstsname and oplata.
	 */
	SaleDocsData(int backgr, String nomberdoc, long datedoc, String iddoc, String orderdoc, String tcode,
				 String tname, String rname, String raddres, String scode, String pcode, String osnzakaz, double summadoc, int cons, int targstatus,
				 int status, String result,
				 int backtype, int targbacktype, String geogps, String rgeogps,
				 int ttlalldoc, int ttldeldoc,int ttlbackdoc,double ttlallsum,double ttlbacksum,double ttldelsum,
				 String fscode, String fsname, String opl) {
		this.backgr = backgr;
		this.nomberdoc=nomberdoc;
		this.datedoc=datedoc;
		this.iddoc=iddoc;
		this.orderdoc=orderdoc;
		this.tcode=tcode;
		this.tname=tname;
		this.rname=rname;
		this.raddres=raddres;
		this.scode=scode;
		this.pcode=pcode;
		this.summadoc=summadoc;
		this.cons=cons;
		this.targstatus=targstatus;
		this.status=status;
		this.osnzakaz=osnzakaz;
		this.result=result;
		this.backtype=backtype;
		this.targbacktype=targbacktype;
		this.geogps=geogps;
		this.rgeogps=rgeogps;
		this.ttlalldoc=ttlalldoc;
		this.ttldeldoc=ttldeldoc;
		this.ttlbackdoc=ttlbackdoc;
		this.ttlallsum=ttlallsum;
		this.ttlbacksum=ttlbacksum;
		this.ttldelsum=ttldelsum;
		this.firstscode=fscode;
		this.firstsname=fsname;
		this.oplata=opl;
	}

}
