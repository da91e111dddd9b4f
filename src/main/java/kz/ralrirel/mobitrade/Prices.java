/*
 * Reads and writes one row of the pricelist table, keyed by sid, including its local code. The
 * constructor loads by sid through the raw-query URI. save does an update-or-insert through the
 * pricelist provider URI, so an object loaded and changed here can be stored back.
 */
package kz.ralrirel.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

//--------------------------------------------------
//Класс прайс-листы
//--------------------------------------------------
public class Prices {
	
	String id;
	String name;
	/**
	 * Read from and written to the code column.
	 */
	String localcode;

//--------------------------------------------------	
    Prices() { 
					
    }

//--------------------------------------------------
//Загрузка прайс-листа по коду
//--------------------------------------------------
	Prices(Context context, String sid) 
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
			this.localcode 		= cursor.getString(cursor.getColumnIndex("code"));
		}
		else
		{
			// A missing sid gives the all-zero id with empty name and code; saving such an object
			// writes a row under the all-zero sid.
			this.id 		= "00000000-0000-0000-0000-000000000000";
			this.name 		= "";
			this.localcode 		= "";
		}
		cursor.close();		
	}
//--------------------------------------------------
	
//--------------------------------------------------
//Сохранение прайс-листов
//--------------------------------------------------
	public void save(Context context)
	{
		Uri uripricelists = Uri.parse("content://com.provider.mobitrade/pricelist");
		
   		// The existence check and the update both filter on sid, so if sid were duplicated, every
   		// matching row would be updated.
   		Cursor cursor = context.getContentResolver().query(uripricelists, null, "sid = ?", new String[] {this.id}, null);
   		ContentValues values = new ContentValues();
		
		values.put("code", 	     this.localcode);
		values.put("name", 		 this.name);
		// sid is written on insert and update alike; on update it equals the filter value, so the
		// row keeps its key.
		values.put("sid", 		 this.id);
  
		//заменяю или ставлю запись
		if (cursor.moveToFirst())
		{
		//обновляю
			context.getContentResolver().update(uripricelists, values, "sid = ?", new String[] {this.id});
		}
		else
		{
		//вставляю
			context.getContentResolver().insert(uripricelists, values);
		}
		
		cursor.close();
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

	public String getLocalcode() {
		return localcode;
	}

	public void setLocalcode(String localcode) {
		this.localcode = localcode;
	}
}
