/*
 * Holds one order header with its goods lines and moves it between a JSON object, the local vizits
 * table and the content provider. One constructor builds an order from JSON and builds client,
 * territory, store and each good from their ids with the context. Another constructor reads a
 * vizits row by docid and recursively loads its promo head order the same way. save writes the
 * header as an update-or-insert keyed on docid, then rewrites the doccontents lines. Dates are
 * Calendar objects in memory and Unix seconds in the table, so the loader multiplies by 1000 and
 * save divides by 1000.
 */
package kz.ralrirel.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------
//Класс заказов
//--------------------------------------------------
public class Orders {
	
	/**
	 * Document key: save matches vizits rows by it as docid and tags every line row with it as
	 * zakazcode, so changing it makes save write under another document.
	 */
	String id;
	String num;
	Calendar date;
	/**
	 * Filled only from JSON; the database loader sets it blank and save never writes it.
	 */
	String ordersource;
	Client client;
	Territory territory;
	Stores store;
	/**
	 * The three sums are copied as given from JSON or vizits; nothing in this class recomputes
	 * them from the goods lines.
	 */
	double totalsum;
	double discountsum;
	double basesum;
	boolean consignment;
	boolean invoice;
	/**
	 * No constructor fills datein or dateout; save stores date under the datein column and a fixed
	 * 0 as dateout, so neither field reaches the table.
	 */
	Calendar datein;
	Calendar dateout;
	/**
	 * Coordinate pair as text: the JSON constructor sets a zero pair, the database loader reads
	 * geogps, and save writes it back to geogps.
	 */
	String position;
	OrderStatuses status;
	boolean allowdiscount;
	PriceLists pricelist;
	Promo promo;
	/**
	 * save reads its id into osnzakaz, so it must be set before saving, even if only to an id-only
	 * Orders.
	 */
	Orders promoheadorders;
	boolean promochecked;
	Calendar deliverydate;
	String comment;
	
	/**
	 * Both filling constructors set it false, and save writes 0 to the modify column whatever it
	 * holds.
	 */
	boolean modify;
	/**
	 * Both loaders set it to 0.0 and nothing in this class updates it.
	 */
	double totalqty;
	/**
	 * Comes from stdescription in JSON or the result column in vizits; save writes it to result.
	 */
	String result;
	
	/**
	 * Only the JSON constructor fills it; save treats null as "leave the stored lines as they
	 * are".
	 */
	ArrayList <OrderGoods> goods;		
	
	/**
	 * Leaves every reference null; client, territory, store, pricelist, promo, promoheadorders,
	 * status, date and deliverydate must all be set before save.
	 */
	public Orders(){									
		
	}
	
	/**
	 * Carries an id alone, as the promo head order references built below do; save reads nothing
	 * but the id from such an object.
	 */
	public Orders(String id) 
	{
		this.id = id;
	}
	
	/**
	 * A missing key or wrong type throws JSONException, and a date not matching the pattern throws
	 * ParseException, which leaves the object half filled.
	 */
	public Orders(Context context, JSONObject json) 
		throws JSONException, ParseException
	{
		// The pattern has no zone, so times are read in the device's default zone; parse stops
		// after the seconds, so any fraction or zone suffix after them is ignored.
		SimpleDateFormat isoformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Calendar locdate;
		this.id = json.getString("id");
		this.num = json.getString("num");
		// A fresh Calendar for each field keeps date and deliverydate from sharing one instance.
		locdate = Calendar.getInstance(TimeZone.getDefault());
		locdate.setTime(isoformat.parse(json.getString("date")));
		this.date = locdate;
		locdate = Calendar.getInstance(TimeZone.getDefault());
		locdate.setTime(isoformat.parse(json.getString("deliverydate")));
		this.deliverydate = locdate;
		// Client, territory and store are built from their ids with the context; the Stores
		// constructor falls back to the all-zero id and empty strings when the sid is absent.
		this.client 		 = new Client(context, json.getString("client"));
		this.territory 		 = new Territory(context, json.getString("territory"));		
		this.store 			 = new Stores(context, json.getString("store"));
		this.basesum 		 = json.getDouble("basesum");
		this.discountsum 	 = json.getDouble("discountsum");
		this.totalsum 		 = json.getDouble("totalsum");
		this.consignment 	 = json.getBoolean("consignment");
		this.invoice 		 = json.getBoolean("invoice");
		this.status			 = new OrderStatuses(context, json.getInt("status"));
		// Built from the JSON value alone, with no pricelist table lookup.
		this.pricelist		 = new PriceLists(json.getString("pricelist"), json.getString("pricelist"));
		// Promo and head order keep only their ids; no table is read for either.
		this.promo   		 = new Promo(json.getString("promo"));
		this.promoheadorders = new Orders(json.getString("promoheadorder"));
		this.promochecked 	 = json.getBoolean("promochecked");
		// JSON carries no position, so a zero coordinate pair is stored.
		this.position		 = "0.0,0.0";
		this.comment		 = json.getString("comment");
		this.ordersource 	 = json.getString("ordersource");
		this.allowdiscount 	 = json.getBoolean("allowdiscount");
		this.modify			 = false;
		this.totalqty 		 = 0.0;
		this.result			 = json.getString("stdescription");
		
		// Each line must carry good, qty, price, sum, vat, discount and series; qty goes through
		// getInt, so 2.5 in the JSON becomes 2.
		JSONArray goodsarray = json.getJSONArray("goods");
		this.goods			 = new ArrayList <OrderGoods> ();
		
		for (int i=0; i<goodsarray.length(); i++)
		{
			JSONObject jsongood = goodsarray.getJSONObject(i);
			OrderGoods tmpgoods = new OrderGoods();			
			tmpgoods.setGood(new Goods(context, jsongood.getString("good"), false));			
			tmpgoods.setQty(jsongood.getInt("qty"));
			tmpgoods.setPrice(jsongood.getDouble("price"));
			tmpgoods.setSum(jsongood.getDouble("sum"));
			tmpgoods.setVat(jsongood.getDouble("vat"));
			tmpgoods.setDiscount(jsongood.getDouble("discount"));
			tmpgoods.setSeries(jsongood.getString("series"));
			this.goods.add(tmpgoods);					
		}		
	}
	
	/**
	 * If no vizits row matches, every field keeps its default (null, 0 or false) and goods stays
	 * null.
	 */
	public Orders(Context context, String id)
	{
		// The id is passed as a bound argument to the raw query rather than pasted into the SQL.
		Cursor cursor = context.getContentResolver().query(MainActivity.URIrawquery, 
      			   											null, 
      			   											"SELECT * FROM vizits WHERE docid = ?", 
      			   											new String[] { id }, 
      			   											null);
	
		if (cursor.moveToFirst()) {
			this.id				= cursor.getString(cursor.getColumnIndex("docid"));
			this.num			= cursor.getString(cursor.getColumnIndex("nomerzakaza"));
			
			// The datein column feeds date and datazakaza feeds deliverydate; save writes them
			// back to the same columns.
			Calendar locdate = Calendar.getInstance(TimeZone.getDefault()); 
			// Seconds are widened to long before the multiply: 1,700,000,000 s gives
			// 1,700,000,000,000 ms, which is beyond the int range.
			locdate.setTimeInMillis((long)cursor.getInt(cursor.getColumnIndex("datein"))*1000);			
			this.date			= locdate;	
			
			locdate = Calendar.getInstance(TimeZone.getDefault());
			locdate.setTimeInMillis((long)cursor.getInt(cursor.getColumnIndex("datazakaza"))*1000);
			this.deliverydate = locdate;	
			
			this.client			= new Client(context, cursor.getString(cursor.getColumnIndex("retail")));
			this.territory		= new Territory(context, cursor.getString(cursor.getColumnIndex("territory")));
			this.store			= new Stores(context, cursor.getString(cursor.getColumnIndex("store")));
			this.basesum		= cursor.getDouble(cursor.getColumnIndex("summabezskidki"));
			this.discountsum	= cursor.getDouble(cursor.getColumnIndex("summaskidki"));
			this.totalsum		= cursor.getDouble(cursor.getColumnIndex("summazakaza"));
			// Flags are integers in the table; only exactly 1 reads as true.
			this.consignment	= cursor.getInt(cursor.getColumnIndex("cons")) == 1;
			this.invoice		= cursor.getInt(cursor.getColumnIndex("schetfactura")) == 1;
			this.status			= new OrderStatuses(context, cursor.getInt(cursor.getColumnIndex("status")));
			this.pricelist		= new PriceLists(context, cursor.getString(cursor.getColumnIndex("price")));
			this.promo			= new Promo(context, cursor.getString(cursor.getColumnIndex("promo")));
			
			// A null or all-zero osnzakaz yields an id-only Orders holding the all-zero id, so
			// promoheadorders is set whenever a row is found. Any other value loads that head
			// order through this same constructor, which in turn loads its own head order.
			if (cursor.getString(cursor.getColumnIndex("osnzakaz")) != null && !cursor.getString(cursor.getColumnIndex("osnzakaz")).equals("00000000-0000-0000-0000-000000000000"))
			{
				this.promoheadorders	= new Orders(context, cursor.getString(cursor.getColumnIndex("osnzakaz")));
			}
			else
			{
				this.promoheadorders	= new Orders("00000000-0000-0000-0000-000000000000");
			}
			
			this.promochecked   = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
			this.position		= cursor.getString(cursor.getColumnIndex("geogps"));
			this.comment		= cursor.getString(cursor.getColumnIndex("comment"));
			// Not read from vizits; set blank.
			this.ordersource 	= "";
			this.allowdiscount	= cursor.getInt(cursor.getColumnIndex("allowdiscount")) == 1;
			this.modify			= false;
			this.totalqty 		= 0.0;
			this.result			= cursor.getString(cursor.getColumnIndex("result")); 
		}
		
		cursor.close();
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}
	
	public Client getClient() {
		return client;
	}
	
	public void setClient(Client client) {
		this.client = client;
	}

	public Territory getTerritory() {
		return territory;
	}
	
	public void setTerritory(Territory territory) {
		this.territory = territory;
	}
	
	public Stores getStore() {
		return store;
	}
	
	public void setStore(Stores store) {
		this.store = store;
	}

	public double getBasesum() {
		return basesum;
	}

	public void setBasesum(double basesum) {
		this.basesum = basesum;
	}

	public double getDiscountsum() {
		return discountsum;
	}
	
	public void setDiscountsum(double discountsum) {
		this.discountsum = discountsum;
	}
	
	public double getTotalsum() {
		return totalsum;
	}
	
	public void setTotalsum(double totalsum) {
		this.totalsum = totalsum;
	}

	public boolean isConsignment() {
		return consignment;
	}
	
	public void setConsignment(boolean consignment) {
		this.consignment = consignment;
	}
	
	public boolean isInvoice() {
		return invoice;
	}
	
	public void setInvoice(boolean invoice) {
		this.invoice = invoice;
	}
	
	public Promo getPromo() {
		return promo;
	}
	
	public void setPromo(Promo promo) {
		this.promo = promo;
	}
	
	public Orders getPromoheadorders() {
		return promoheadorders;
	}
	
	public void setPromoheadorders(Orders promorheadorders) {
		this.promoheadorders = promorheadorders;
	}
	
	public boolean isPromochecked() {
		return promochecked;
	}
	
	public void setPromochecked(boolean promochecked) {
		this.promochecked = promochecked;
	}
	
	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}
		    
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getOrdersource() {
		return ordersource;
	}

	public void setOrdersource(String ordersource) {
		this.ordersource = ordersource;
	}
	 
	public PriceLists getPricelist() {
		return pricelist;
	}
	
	public void setPricelist(PriceLists pricelist) {
		this.pricelist = pricelist;
	}
	
	public Calendar getDatein() {
		return datein;
	}

	public void setDatein(Calendar datein) {
		this.datein = datein;
	}

	
	public Calendar getDateout() {
		return dateout;
	}

	public void setDateout(Calendar dateout) {
		this.dateout = dateout;
	}

	public OrderStatuses getStatus() {
		return status;
	}

	public void setStatus(OrderStatuses status) {
		this.status = status;
	}
	
	public Calendar getDate() {
		return date;
	}
	
	public void setDate(Calendar date) {
		this.date = date;
	}
	
	public Calendar getDeliverydate() {
		return deliverydate;
	}

	public void setDeliverydate(Calendar deliverydate) {
		this.deliverydate = deliverydate;
	}

//--------------------------------------------------	
//Сохранение заказа
//--------------------------------------------------
	public void save(Context context)
	{
		// Checks for an existing row first: a match means update by docid, none means insert. The
		// check goes through the raw-query URI, while the writes go through the documents URI.
		Cursor cursor = context.getContentResolver().query(MainActivity.URIrawquery, 
																		null, 							
																	    "SELECT _id FROM vizits WHERE docid = ?", 
																	    new String[] { this.id }, 
																	    null);
		
		// Ids are read straight off client, pricelist, territory, store, promo, promoheadorders
		// and status, so none of them may be null here.
		ContentValues values = new ContentValues();
		values.put("retail", 		this.client.id);
		values.put("price",         this.pricelist.id);
		values.put("territory", 	this.territory.id);
		values.put("store", 		this.store.id);
		values.put("docid", this.id);
		values.put("nomerzakaza",   this.num);
		// Milliseconds are cut to whole seconds: 1,700,000,123,456 ms becomes 1,700,000,123.
		values.put("datazakaza", 	Long.valueOf(this.deliverydate.getTimeInMillis()/1000));		
		// dayofweek, geowifi, geogsm, the delivery fields, dateout and the visit flags get fixed
		// zeros or blanks on every save, so an update overwrites whatever the row held in them.
		values.put("dayofweek",     0);
		values.put("summazakaza", 	Double.valueOf(this.totalsum));
		values.put("summaskidki", 	Double.valueOf(this.discountsum));
		values.put("summabezskidki",Double.valueOf(this.basesum));
		values.put("cons", 		    this.consignment == true ? 1 : 0);
		values.put("schetfactura",  this.invoice == true ? 1 : 0);
		values.put("geogps",        this.position);		
		values.put("promo", 		this.promo.id);
		values.put("osnzakaz",		this.promoheadorders.id);
		values.put("checked",       this.promochecked == true ? 1 : 0);
		values.put("status",        Integer.valueOf(this.status.id));
		values.put("geowifi",   	"0.0,0.0"); 
		values.put("geogsm",   		"0.0,0.0"); 
		values.put("targstatus",   	0); 	
		values.put("delivstatus",   0); 
		values.put("delivdate", 	0); 
		values.put("delivnom", 		""); 
		values.put("result", 		this.result);		
		// date goes to datein, mirroring the loader.
		values.put("datein", 		Long.valueOf(this.date.getTimeInMillis()/1000));
		values.put("dateout",   	0); 
		values.put("allowdiscount", this.allowdiscount == true ? 1 : 0);
		values.put("outofroute", 	0); 
		values.put("modify", 		0); 
		values.put("visit", 		0);  
		values.put("merch", 		0);  
		values.put("photo", 		0);  
		values.put("promozakaz", 	"");
		values.put("comment", 		this.comment);
		
		Uri urivizits = Uri.parse("content://com.provider.mobitrade/documents");		
		Uri uridoccontents = Uri.parse("content://com.provider.mobitrade/doccontents");
				
		//заменяю или ставлю заголовки
		if (cursor.moveToFirst())
		{
		//обновляю
			context.getContentResolver().update(urivizits, values, "docid = ?", new String[] {this.id});
		}
		else
		{
		//вставляю
			context.getContentResolver().insert(urivizits, values);
		}		
		// Closed only after the header write; the line rewrite below does not use this cursor.
		cursor.close();
		
		// Lines are replaced wholesale: every doccontents row with this zakazcode is deleted, then
		// each goods line is inserted. Removed goods therefore do not remain, and an empty list
		// leaves no rows. An order loaded from vizits has no goods list, so its lines are kept.
		if (goods == null) return;
		// The delete runs before any insert, so if an insert fails partway through, the order is
		// left with only the lines written so far.
		int i;
		//удаляем его содержимое
		context.getContentResolver().delete(uridoccontents, "zakazcode = ?", new String[] {this.id});
		//вставляем новое
    	for (i = 0; i < goods.size(); i++)
    	{
    		// A new ContentValues for each line, so no key from the header or the previous line
    		// carries over.
    		values = new ContentValues();
    		values.put("zakazcode", 	this.id);
    		values.put("good", 			this.goods.get(i).good.id);
    		values.put("series", 		this.goods.get(i).series);
    		// Every line takes the header's territory; the lines' sum and vat are not stored.
    		values.put("territory", 	this.territory.id);
    		// Quantity goes into the zakaz column.
    		values.put("zakaz", 		Integer.valueOf(this.goods.get(i).qty));
    		values.put("price",         Double.valueOf(this.goods.get(i).price));
    		values.put("discount",      Double.valueOf(this.goods.get(i).discount));
    		context.getContentResolver().insert(uridoccontents, values);
    	}   
	}
}
