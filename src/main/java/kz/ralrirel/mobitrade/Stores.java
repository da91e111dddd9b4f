/*
 * Loads one row of the stores table by sid, with its name, local code, series flag and the Agents
 * object built from its user column. Nothing here writes it back.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

//--------------------------------------------------
//Склады и торговые точки
//--------------------------------------------------
public class Stores {
	
	String id;
	String name;
	String localcode;
	boolean seriable;
	Agents user;
	
	Stores(){
		
	}

//--------------------------------------------------
//Получение склада по коду
//--------------------------------------------------
	Stores(Context context, String sid) 
	{
		Cursor cursor = context.getContentResolver().query(MainActivity.URIrawquery, 
      			   											null, 
      			   											"SELECT * FROM stores WHERE sid = ?", 
      			   											new String[] { sid }, 
      			   											null);

		// On a hit, user is built from the user column; on a miss, it is an empty Agents. Either
		// way, user is set after this constructor.
		if (cursor.moveToFirst()) 
		{
			this.id 		= sid;
			this.name 		= cursor.getString(cursor.getColumnIndex("name"));
			this.localcode 	= cursor.getString(cursor.getColumnIndex("code"));
			// True only when the column holds exactly 1.
			this.seriable 	= cursor.getInt(cursor.getColumnIndex("seriable")) == 1;
			this.user 		= new Agents(context, cursor.getString(cursor.getColumnIndex("user")));
		}
		else
		{
			// A miss replaces the requested sid with the all-zero id.
			this.id 		= "00000000-0000-0000-0000-000000000000";
			this.name 		= "";
			this.localcode 	= "";
			this.seriable 	= false;
			this.user 		= new Agents();			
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

}
