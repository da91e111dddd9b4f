/*
 * Identifies a promo action by sid, with a name either supplied, left unset, or read from the
 * akcii table.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

//--------------------------------------------------
//Класс промо-акции
//--------------------------------------------------
public class Promo {
	
	String id;
	String name;	
	
	public Promo(String id, String name) 
	{
		this.id 	= id;
		this.name 	= name;					
	}
	
//--------------------------------------------------
	public Promo(String id) 
	{		
		// The id-only form leaves name null.
		this.id 	= id;
	}
	
//--------------------------------------------------
	
	public Promo(Context context, String sid)
	{
		Cursor cursor = context.getContentResolver().query(MainActivity.URIrawquery, 
      			   											null, 
      			   											"Select * FROM akcii WHERE sid = ?", 
      			   											new String[] { sid }, 
      			   											null);

		if (cursor.moveToFirst()) 
		{
			this.id 	= sid;
			this.name 		= cursor.getString(cursor.getColumnIndex("name"));
		}
		else
		{
			// An unknown sid is kept and also used as the name, so this constructor never
			// substitutes the all-zero id.
			this.id 		= sid;
			this.name 		= sid;			
		}
		cursor.close();			
	}		
}
