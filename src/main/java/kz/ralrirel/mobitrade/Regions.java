/*
 * Maps a fixed numeric region code to a city name and lists the selectable regions. Names come
 * from a switch in the constructor, not from the database.
 */
package kz.ralrirel.mobitrade;

import java.util.ArrayList;

//--------------------------------------------------
//Класс регионов
//--------------------------------------------------
	
	public class Regions {
		
		int id;
		String name;
		
		Regions(){ 
				
		}
		
		Regions(int id) 
		{
			this.id 	= id;
			switch (this.id)
			{
			// Code 0 has its own label; any code outside 0 to 12 gets an empty name.
			case 0:
				this.name = "Неизвестный регион"; break;
			case 1:
				this.name = "Актобе"; break;
			case 2:
				this.name = "Петропавловск"; break;
			case 3:
				this.name = "Астана"; break;    
			case 4:
				this.name = "Алматы"; break;
			case 5:
				this.name = "Уральск"; break;
			case 6:
				this.name = "Актау"; break;
			case 7:
				this.name = "Талдыкорган"; break;
			case 8:
				this.name = "Атырау"; break;
			case 9:
				this.name = "Караганда"; break;
			case 10:
				this.name = "Костанай"; break;
			case 11:
				this.name = "Кокшетау"; break;
			case 12:
				this.name = "Шымкент"; break;
			default:
				this.name = ""; break;	
			}
		}
		
		/**
		 * Instance method, so it needs some Regions object to call it. Each call returns a new
		 * list with codes 1 to 12, each once, in the fixed order below; code 0 is left out.
		 */
		public ArrayList <Regions> getRegions()
		{	
			ArrayList <Regions> lregions = new ArrayList <Regions> ();
			
			lregions.add(new Regions(6));
			lregions.add(new Regions(1));
			lregions.add(new Regions(8));
			lregions.add(new Regions(4));
			lregions.add(new Regions(3));			
			lregions.add(new Regions(9));
			lregions.add(new Regions(10));
			lregions.add(new Regions(11));
			lregions.add(new Regions(2)); 
			lregions.add(new Regions(7));
			lregions.add(new Regions(5));				 
			lregions.add(new Regions(12));
			
			return lregions;
		}
	}
