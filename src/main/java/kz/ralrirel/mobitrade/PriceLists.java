/*
 * Names a price list by its sid and picks the default list for a client on a territory. The
 * database constructor looks the sid up in pricelist; getDefPrice picks a code from specprice or
 * from the territory's base price and then resolves it through that constructor.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

public class PriceLists {
	
	String id;
	String name;
	
//--------------------------------------------------	
	public PriceLists(String id, String name) 
	{
		this.id 	= id;
		this.name 	= name;					
	}
	
//--------------------------------------------------
//Загрузка прайс-листа по коду
//--------------------------------------------------
	public PriceLists(Context context, String sid) 
	{
		Cursor cursor = context.getContentResolver().query(MainActivity.URIrawquery, 
      			   											null, 
      			   											"SELECT * FROM pricelist WHERE sid = ?", 
      			   											new String[] { sid }, 
      			   											null);

		if (cursor.moveToFirst()) 
		{
			this.id 		= sid;
			this.name 		= cursor.getString(cursor.getColumnIndex("name"));
		}
		else
		{
			// An unknown sid is not kept: the id becomes the all-zero id.
			this.id = "00000000-0000-0000-0000-000000000000";
			this.name = "";			
		}
		cursor.close();		
	}
//--------------------------------------------------

	
//--------------------------------------------------
//Определение идентификатора прайс листа по умолчанию
//--------------------------------------------------
	public static PriceLists getDefPrice(Context context, 
										 Client retail, 										  
										  Territory terr)
	{
		String defprice = "";
		//Цена актуальная для клиента
		Cursor cursor = context.getContentResolver().query(MainActivity.URIrawquery, 
      			   											       null, 
      			   											       "SELECT sp.price as pricecode, " +
      			   											       		  "pl.name as pricename " +
      			   											       "FROM specprice AS sp " +
									      			   				"left outer join (SELECT sid,name FROM pricelist) as pl on sp.price = pl.sid " +
      			   											       "WHERE sp.territory = ? AND " +
      			   											       		 "sp.retail = ? " +
									    			   				 "ORDER BY sp.prioritet DESC", 
      			   											 new String[] { terr.id, retail.id }, 
     			   											null);
		// With no special row, the territory's base price id is used, so terr.baseprice must be
		// set.
		if (cursor.moveToFirst()) 
		{
			defprice = cursor.getString(cursor.getColumnIndex("pricecode"));
		}
		else
		{ defprice = terr.baseprice.id; }
	
		cursor.close();			
	
		// The chosen code is checked against pricelist; a code absent there gives the all-zero id
		// and an empty name.
		return new PriceLists(context, defprice);
	}
//--------------------------------------------------
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
