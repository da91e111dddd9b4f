/*
 * Describes one payment form read from the payforms table by its numeric _id, with name and flags
 * for consignment, cash, non-cash and payment-system use. Nothing here writes it back.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.database.Cursor;

//--------------------------------------------------
//Класс форм оплаты
//--------------------------------------------------
public class PayForm {
	
	int id;
	String name;	
	/**
	 * Each flag is true only when its column holds exactly 1.
	 */
	boolean cons;
	boolean cash;
	boolean noncash;
	boolean paysystem;
	boolean partpaysystem;

//--------------------------------------------------	
    PayForm() { 
					
    }

//--------------------------------------------------
//Загрузка
//--------------------------------------------------
	PayForm(Context context, int id) 
	{
		// The id is turned into a string to bind it as the query argument.
		Cursor cursor = context.getContentResolver().query(MainActivity.URIrawquery, 
      			   											null, 
      			   											"SELECT * FROM payforms WHERE _id = ?", 
      			   											new String[] { String.valueOf(id) }, 
      			   											null);

		if (cursor.moveToFirst()) 
		{
			this.id 		   = cursor.getInt(cursor.getColumnIndex("_id"));
			this.name 		   = cursor.getString(cursor.getColumnIndex("name"));
			this.cons 		   = cursor.getInt(cursor.getColumnIndex("cons")) == 1;
			this.cash 		   = cursor.getInt(cursor.getColumnIndex("cash")) == 1;
			this.noncash 	   = cursor.getInt(cursor.getColumnIndex("noncash")) == 1;
			this.paysystem 	   = cursor.getInt(cursor.getColumnIndex("paysystem")) == 1;
			this.partpaysystem = cursor.getInt(cursor.getColumnIndex("partpaysystem")) == 1;	
		}
		else
		{
			// On a miss, id becomes 0 and name empty while every flag stays false, so id 0 marks a
			// form that was not found.
			this.id 	= 0;
			this.name 	= "";			
		}
		cursor.close();		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}	
}
