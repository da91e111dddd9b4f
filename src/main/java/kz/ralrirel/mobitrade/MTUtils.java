/*
 * Gathers helpers used across the app: it reads device settings (external storage, airplane mode,
 * mobile data) and tracks whether a data exchange is running through the shared static
 * MainActivity.lastExchange. It also schedules or cancels a repeating alarm that broadcasts the
 * exchange action. It lists the tables twice, once with display titles and once with column
 * definitions, both keyed by table name. The remaining methods keep typed settings as rows in the
 * provider's system table; every setter and getter trims and lowercases the name, and a row is
 * found only by the pair of name and type.
 */
package kz.ralrirel.mobitrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;

public class MTUtils {


	/**
	 * Keeps no fields; every piece of state these methods touch lives in system settings, the
	 * content provider or MainActivity.lastExchange, so a fresh instance per call behaves the
	 * same.
	 */
	public MTUtils (){
	}
	
    /**
     * Any state other than MEDIA_MOUNTED returns false, including a read-only mount, an unmounted
     * card or no card at all.
     */
    public boolean isSDCardReady(){
        boolean mExternalStorageAvailable = false;
    	String state = android.os.Environment.getExternalStorageState();
    	if(state.equals(android.os.Environment.MEDIA_MOUNTED))                                //Read-write access to the external storage
    	{
    		mExternalStorageAvailable = true;
    	}
        return mExternalStorageAvailable;
    }
	
    /**
     * Reads AIRPLANE_MODE_ON from Settings.System; a missing value defaults to 0 and is reported
     * as off, and any non-zero value is reported as on.
     */
    public boolean isAirplaneModeOn(Context context) {
    	return Settings.System.getInt(
    			context.getContentResolver(), 
    			Settings.System.AIRPLANE_MODE_ON, 0) != 0;			
    }

    @SuppressWarnings("deprecation")
	public boolean isMobileDataOn(Context context) {
    	// Reads the "mobile_data" key (Settings.Global from API 17, Settings.Secure before). A
    	// missing key reads as 0, so it counts as off.
    	if (android.os.Build.VERSION.SDK_INT >= 17)
    		return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) != 0;
    	return Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 0) != 0;
    }
    
    /**
     * Writes 0 into the same Settings.System key that isAirplaneModeOn reads and returns putInt's
     * result, which is true only when the value was stored; after a true result isAirplaneModeOn
     * reads false.
     */
    public boolean switchOffAirplaneMode(Context context) {
    	return Settings.System.putInt(
    			context.getContentResolver(), 
    			Settings.System.AIRPLANE_MODE_ON, 0);			
    }
    
    // An exchange counts as running for three minutes after it was marked.
    public boolean exchageGetStatus(Context context)
    {
    	// Zero is the not-running marker written by exchageSetStatus(false), so the method returns
    	// before any time arithmetic.
    	if (MainActivity.lastExchange==0) return false;
    	// Elapsed time since the exchange was marked. It is compared with 1000*60*3 = 180000
    	// below: lastExchange is in milliseconds, as the screens and SendDocuments write it.
    	long elapsed = System.currentTimeMillis() - MainActivity.lastExchange;

    	// The comparison is strict: if the mark was set at time T, a check at T+120000 returns
    	// true, while a check at exactly T+180000 or later returns false, so a stale mark expires
    	// without a call to exchageSetStatus(false).
    	if (elapsed<(1000*60*3))
    		return true;
    	else
        	return false;
    	
    }
    /**
     * Stamps the current time on true and zeroes the mark on false, which makes exchageGetStatus
     * report running or idle respectively; the context is used only to send the broadcast.
     */
    public void exchageSetStatus(Context contexts,boolean status) {
    	if (status){
        	MainActivity.lastExchange=System.currentTimeMillis();
        }
    	else
        	MainActivity.lastExchange=0;
    	
    	// Sent after the field is written so that receivers calling exchageGetStatus see the new
    	// state; it goes out on both transitions, carries no extras, and is sent again even when
    	// the status did not change.
    	contexts.sendBroadcast(new Intent("com.basisterra.mobitrade.EXSTATUS_CHANGED"));
    }
    
	/**
	 * The office's JSON service base (the SOAP endpoint with "ws" turned to "hs"), or "" when no
	 * server is set.
	 */
	public String getAddress(Context context){
		// trim makes a value of only spaces count as unset, and returning here skips NetInfo
		// entirely when no server is configured.
		if (new MyPreferences().getString(context, "inetserver0").trim().isEmpty()) return "";
		// Takes element 3 of the array from NetInfo.getWSAddress; String.replace swaps every
		// occurrence of /ws/, not just the first, and a value without /ws/ is returned unchanged.
		return new NetInfo().getWSAddress(context)[3].replace("/ws/", "/hs/");
	}

	public void setExchangeAlarm(Context context, boolean status){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.basisterra.mobitrade.ACTION_EXCHANGE");
        // Built the same way for both branches (same action, request code 0, no extras, flags 0),
        // so the PendingIntent given to cancel matches the one passed to setRepeating and removes
        // that alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        // INTERVAL_FIFTEEN_MINUTES is 900000 ms, 15 minutes. The first run comes one interval from now,
        // not at once. Calling this again with the same PendingIntent replaces the existing alarm
        // rather than adding a second one. RTC alarms do not wake a sleeping device and are
        // delivered at the next wake-up.
        if (status)
        {
        	LogUtil.log("Alarm is activated", "MTUtils", "setExchangeAlarm", 0);
        	// repeat the exchange every 15 minutes
        	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        
        }
        else
        {
        	LogUtil.log("Alarm is deactivated", "MTUtils", "setExchangeAlarm", 0);
        	// Removes any alarm whose PendingIntent matches pi; if none is set the call has no
        	// effect, so calling with false repeatedly changes nothing further.
        	alarmManager.cancel(pi);
        	
        	
        }
	
	}	
	
    /**
     * Returns pairs of {table name, display title}; the 34 names are the same set as in
     * getDBStricture but in a different order, so code pairing the two lists must match on element
     * 0 rather than on position.
     */
    public ArrayList<String[]> getDBTables(Context context){
        ArrayList<String[]> arM= new ArrayList<String[]>();
        arM.add(new String[]{"system",context.getString(R.string.sys_settings)});
        arM.add(new String[]{"retails",context.getString(R.string.mretails)});
        arM.add(new String[]{"users",context.getString(R.string.musers)});
        arM.add(new String[]{"akcii",context.getString(R.string.makcii)});
        // Some titles are literal text rather than string resources, so they stay the same
        // whatever the device locale.
        arM.add(new String[]{"akciigoods","Бонусные товары"});
        arM.add(new String[]{"stores","Склады"});
        arM.add(new String[]{"territory",context.getString(R.string.mterritory)});
        arM.add(new String[]{"pricelist",context.getString(R.string.mpricelist)});
        arM.add(new String[]{"nomenclature",context.getString(R.string.mnomenclature)});
        arM.add(new String[]{"vcln","Визиты"});
        arM.add(new String[]{"debts",context.getString(R.string.mdebts)});
        arM.add(new String[]{"specprice",context.getString(R.string.mspecprice)});
        arM.add(new String[]{"vizits",context.getString(R.string.zakazy)});
        arM.add(new String[]{"kassy",context.getString(R.string.mkassy)});
        arM.add(new String[]{"pko",context.getString(R.string.mpko)});
        arM.add(new String[]{"spcons",context.getString(R.string.mspcons)});
        arM.add(new String[]{"price",context.getString(R.string.mprice)});
        arM.add(new String[]{"ostatki",context.getString(R.string.mostatki)});
        arM.add(new String[]{"reserv",context.getString(R.string.mreserv)});
        arM.add(new String[]{"zakaz",context.getString(R.string.mzakaz)});
        arM.add(new String[]{"plans",context.getString(R.string.mplans)});
        arM.add(new String[]{"nomgroup",context.getString(R.string.mnomgroup)});
        arM.add(new String[]{"retailmar",context.getString(R.string.mretailmar)});
        arM.add(new String[]{"specdate",context.getString(R.string.mspecdate)});
        arM.add(new String[]{"geoinfo",context.getString(R.string.mgeoinfo)});
        arM.add(new String[]{"saledocs",context.getString(R.string.msaledocs)});
        arM.add(new String[]{"storedocs","Складские документы"});
        arM.add(new String[]{"storedocsdata","Сод. скл. док."});
        arM.add(new String[]{"merch",context.getString(R.string.mmerch)});
        arM.add(new String[]{"reptask",context.getString(R.string.mreptask)});
        arM.add(new String[]{"log",context.getString(R.string.mlog)});
        arM.add(new String[]{"imess",context.getString(R.string.messages)});
        arM.add(new String[]{"targets","Цели"});        
        arM.add(new String[]{"series","Серии номенклатуры"});     
        return arM;
    }
    
    /**
     * Returns pairs of {table name, column definition}; a new list is built on every call, so a
     * caller can change it without affecting later calls.
     */
    public ArrayList<String[]> getDBStricture(){
            ArrayList<String[]> arST= new ArrayList<String[]>();
            // Each definition starts with the table name and ends with ");" but omits the CREATE
            // TABLE keywords. Every table has _id integer primary key autoincrement; all but six
            // (akciigoods, storedocs, storedocsdata, system, targets, series) also have a recid
            // column.
            arST.add(new String[]{"retails","retails (_id integer primary key autoincrement, sid text,parent text,code text,namelc text,name text,isgroup integer,virtual integer,addres text,hide integer, regnom text, recid text, position text, comment text, category text, noncash integer);"});
            arST.add(new String[]{"debts","debts (_id integer primary key autoincrement, did text,retail text,territory text,user text,docnum text,docdate integer,begindebt real,debt real, recid text );"});
            arST.add(new String[]{"spcons","spcons (_id integer primary key autoincrement, retail text,territory text,day integer,docum integer, dateset integer, datestart integer, datestop integer, recid text );"});
            arST.add(new String[]{"nomenclature","nomenclature (_id integer primary key autoincrement, sid text,name text,code text,parent text,unit text,barcode text,isgroup integer, artikul text, recid text, crc32 integer, series integer );"});
            arST.add(new String[]{"users","users (_id integer primary key autoincrement, sid text,name text,code text,mode integer,password text, recid text, region integer, devices text, vercode integer, vername text );"});
            arST.add(new String[]{"territory","territory (_id integer primary key autoincrement, sid text,gprice text,user text,code text,name text,store text,sv text,kassa text,mode integer, recid text );"});
            arST.add(new String[]{"stores","stores (_id integer primary key autoincrement, sid text,code text,user text,name text, recid text, seriable integer );"});
            arST.add(new String[]{"pricelist","pricelist (_id integer primary key autoincrement, sid text,code text,name text, recid text );"});
            arST.add(new String[]{"specprice","specprice (_id integer primary key autoincrement, territory text,price text,prioritet integer,retail text, recid text );"});
            arST.add(new String[]{"akcii","akcii (_id integer primary key autoincrement, sid text,code text,name text,territory text,datestart integer,datestop integer, recid text );"});
            arST.add(new String[]{"akciigoods","akciigoods (_id integer primary key autoincrement, idakcii text,gcode text );"});
            arST.add(new String[]{"vizits","vizits (_id integer primary key autoincrement, modify integer,visit integer,retail text,price text,territory text,store text,docid text,nomerzakaza text,datazakaza integer,dayofweek integer,summazakaza real,summaskidki real,summabezskidki real,cons integer,schetfactura integer,merch integer,photo integer,geogps text,geowifi text,geogsm text,promo text,promozakaz integer,osnzakaz text,status integer,targstatus integer,delivstatus integer,delivdate integer,delivnom text,result text,datein integer,dateout integer, checked integer, allowdiscount integer,recid text, comment text, outofroute integer);"});
            arST.add(new String[]{"vcln","vcln (_id integer primary key autoincrement, idvisit text,modify integer,retail text,territory text,orders integer,merch integer,photo integer,geogps text,geowifi text,geogsm text,result text,datein integer,dateout integer, recid text, date integer, open integer, beginvis integer, finishvis integer, position text, unplanned integer );"});
            arST.add(new String[]{"pko","pko (_id integer primary key autoincrement, idpko text,nomerpko text,datapko integer,retail text,territory text,kassa text,summapko real,osdocid text,osdocnom text,osdocdata integer,osdogovor text,targstatus integer,status integer,result text,gps text,datein integer,dateout integer, recid text, mod integer );"});
            arST.add(new String[]{"kassy","kassy (_id integer primary key autoincrement, kid text,code text,name integer, recid text );"});
            arST.add(new String[]{"price","price (_id integer primary key autoincrement, good text,price text,value real, acreate integer, recid text );"});
            arST.add(new String[]{"ostatki","ostatki (_id integer primary key autoincrement, good text,series text,store text,ostatok real,reserv real, recid text );"});
            arST.add(new String[]{"reserv","reserv (_id integer primary key autoincrement, good text,series text,store text,zakazcode integer,reserv real, recid text );"});
            arST.add(new String[]{"zakaz","zakaz (_id integer primary key autoincrement, zakazcode integer,good text,series text,territory text,zakaz real,price real, discount real, recid text );"});
            arST.add(new String[]{"plans","plans (_id integer primary key autoincrement, tcode text,plper text,plgrp text,plkol real,plupk real,plsum real,plpln real,plvyp real,pledp text,pldop real,plvdn real, recid text );"});
            arST.add(new String[]{"nomgroup","nomgroup (_id integer primary key autoincrement, sid text,code text,name text,parent text,gruppaotkryta int,uroven int,havestock int,ostatok real,rezerv real,price real,zakaz real,summa real, recid text );"});
            arST.add(new String[]{"retailmar","retailmar (_id integer primary key autoincrement, retail text,territory text,day1 integer,day2 integer,day3 integer,day4 integer,day5 integer,day6 integer,day7 integer, recid text );"});
        	arST.add(new String[]{"specdate","specdate (_id integer primary key autoincrement, datenow ineger,dateneed integer,prioritet integer, recid text );"});
            arST.add(new String[]{"geoinfo","geoinfo (_id integer primary key autoincrement, docid text,date text,mcc text,mnc text,lac text,cid text,typeofmarker integer, latitude text, longitude text, recid text );"});
            arST.add(new String[]{"saledocs","saledocs (_id integer primary key autoincrement, nomberdoc text,datedoc integer,iddoc text,osnzakaz text,orderdoc text,territory text,retail text,store text,firststore text,price text,moddate integer,gps text,cons integer,summadoc real,debtdoc real,quickpaydoc real,payform integer,partbackenable integer,targstatus integer,status integer, result text, backtype integer, targbacktype integer, recid text, comment text );"});
            arST.add(new String[]{"storedocs","storedocs (_id integer primary key autoincrement, nomberdoc text,datedoc integer,iddoc text,territory text,storesender text,storereciver text,totalqty integer,moddate integer,gps text,targstatus integer,status integer, result text, comment text );"});            
            arST.add(new String[]{"storedocsdata","storedocsdata (_id integer primary key autoincrement, storedocid integer,pos integer,good text,qty integer,qtyalt integer,selected integer );"});
            arST.add(new String[]{"merch","merch (_id integer primary key autoincrement, datevizit integer,idvizit text,photocnt text,usercode text,tcode text,rcode text,gps text,targstatus integer,status integer, result text, recid text );"});
            arST.add(new String[]{"reptask","reptask (_id integer primary key autoincrement, regdate int,command text,territorycode text,isdone integer,running integer,runcount int,parameter1 integer,parameter2 integer,parameter3 integer,parameter4 text,parameter5 text, recid text );"});
            arST.add(new String[]{"log","log (_id integer primary key autoincrement, data integer,class text,module text,position text,bag text, recid text );"});
            arST.add(new String[]{"imess","imess (_id integer primary key autoincrement, idmess text,dateofcreate integer,dateofdelive integer,dateofread integer,sender text,messagecontent text, recid text );"});
            // These name, value and type columns are the ones the setSystemParameter and
            // getSystemParameter methods below read and write; value always receives text, and
            // type is one of string, integer, long or boolean.
            arST.add(new String[]{"system","system (_id integer primary key autoincrement, name text,value text,type text );"});
            arST.add(new String[]{"targets","targets (_id integer primary key autoincrement, territory text, retail text,datevizit integer,workdays integer,planqty real,planpack real,plansum real,salqty real,salpack real,salsum real);"});
            arST.add(new String[]{"series","series (_id integer primary key autoincrement, sid text, name text,expdate integer,defective integer);"});
            
        return arST;
    }

    
    
    /**
     * Stores a string parameter as an upsert: an existing row is updated only when its value
     * differs, and a row is inserted when none exists. For example, setSystemParameter(ctx, "
     * Server ", "a") stores name "server", type "string" and value "a"; calling it again with "a"
     * writes nothing.
     */
    public void setSystemParameter(Context context, String name, String value){
        // Uses the same normalisation as every getter, so mixed-case or padded names reach the
        // same row.
        String  mSystemParameterName=name.trim().toLowerCase();
        Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        // The type is part of the key, so a string parameter and an integer parameter with the
        // same name live in separate rows.
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"string"}, null);
        ContentValues cSP = new ContentValues();
        cSP.put("name", mSystemParameterName);
        cSP.put("value", value);
        cSP.put("type", "string");
        if (cursorSP.moveToFirst()) {
        	// Skipping an unchanged value avoids a provider write; only the first row's value is
        	// compared, but the update's where clause matches on name and type, so every duplicate
        	// row for that pair is rewritten.
        	if (!cursorSP.getString(cursorSP.getColumnIndex("value")).equals(value))
        		context.getContentResolver().update(mTables, cSP, "name = ? AND type = ?", new String[] { mSystemParameterName,"string"});
        } else {
        	// Reached only when no row exists for this name and type; the insert adds exactly one
        	// row.
        	context.getContentResolver().insert(mTables, cSP);
        }
        // Closed on both branches, because the cursor is not needed once the choice between update
        // and insert has been made.
        cursorSP.close();
    }

    /**
     * Java picks this overload for an int argument: setSystemParameter(ctx, "n", 5) writes value
     * "5" with type "integer", which getSystemParameterInt finds but getSystemParameterLong does
     * not, since that getter queries type "long".
     */
    public void setSystemParameter(Context context, String name, int value){
        String  mSystemParameterName=name.trim().toLowerCase();
        Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        // Converted once, up front, so the same text is both stored and compared with the existing
        // value.
        String valuex = String.valueOf(value);
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"integer"}, null);
        ContentValues cSP = new ContentValues();
        cSP.put("name", mSystemParameterName);
        cSP.put("value", valuex);
        cSP.put("type", "integer");
        if (cursorSP.moveToFirst()) {
        	if (!cursorSP.getString(cursorSP.getColumnIndex("value")).equals(valuex))
        		context.getContentResolver().update(mTables, cSP, "name = ? AND type = ?", new String[] { mSystemParameterName, "integer"});
        } else {
        	context.getContentResolver().insert(mTables, cSP);
        }
        cursorSP.close();
    }

    /**
     * Chosen for long arguments such as 5L; the value is stored as decimal text, for example
     * 5000000000L as "5000000000", so values beyond the int range survive a round trip through
     * getSystemParameterLong.
     */
    public void setSystemParameter(Context context, String name, long value){
        String  mSystemParameterName=name.trim().toLowerCase();
        Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        String valuex = String.valueOf(value);
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"long"}, null);
        ContentValues cSP = new ContentValues();
        cSP.put("name", mSystemParameterName);
        cSP.put("value", valuex);
        cSP.put("type", "long");
        if (cursorSP.moveToFirst()) {
        	if (!cursorSP.getString(cursorSP.getColumnIndex("value")).equals(valuex))
        		context.getContentResolver().update(mTables, cSP, "name = ? AND type = ?", new String[] { mSystemParameterName, "long"});
        } else {
        	context.getContentResolver().insert(mTables, cSP);
        }
        cursorSP.close();
    }

    /**
     * String.valueOf stores "true" or "false", so comparing against the stored text detects a
     * change without parsing.
     */
    public void setSystemParameter(Context context, String name, boolean value){
        String  mSystemParameterName=name.trim().toLowerCase();
        Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        String valuex = String.valueOf(value);
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"boolean"}, null);
        ContentValues cSP = new ContentValues();
        cSP.put("name", mSystemParameterName);
        cSP.put("value", valuex);
        cSP.put("type", "boolean");
        if (cursorSP.moveToFirst()) {
        	if (!cursorSP.getString(cursorSP.getColumnIndex("value")).equals(valuex))
        		context.getContentResolver().update(mTables, cSP, "name = ? AND type = ?", new String[] { mSystemParameterName, "boolean"});
        } else {
        	context.getContentResolver().insert(mTables, cSP);
        }
        cursorSP.close();
    }

    
    /**
     * Returns the first matching row's value, or "" when no row of type "string" exists for the
     * name, so a missing parameter and a stored empty value look the same to callers.
     */
    public  String getSystemParameterStr(Context context, String name){
        String value=""; 
        String  mSystemParameterName=name.trim().toLowerCase();
    	Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"string"}, null);
        

        if (cursorSP.moveToFirst()) 
        	value= cursorSP.getString(cursorSP.getColumnIndex("value"));
        cursorSP.close();
        return value;
    }
    
    /**
     * Returns 0 when no row of type "integer" exists.
     */
    public  int getSystemParameterInt(Context context, String name){
        int value=0; 
        String  mSystemParameterName=name.trim().toLowerCase();
    	Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"integer"}, null);
        

        if (cursorSP.moveToFirst()) {         	
        	// Rows written by the int setter always parse; any other text in the value column
        	// makes parseInt throw NumberFormatException out of this method.
        	value=  Integer.parseInt(cursorSP.getString(cursorSP.getColumnIndex("value")));
        }
        cursorSP.close();
        return value;
    }
    
    /**
     * Mirrors getSystemParameterInt but queries type "long" and parses with Long.parseLong,
     * returning 0 when no row exists.
     */
    public  long getSystemParameterLong(Context context, String name){
        long value=0; 
        String  mSystemParameterName=name.trim().toLowerCase();
    	Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"long"}, null);
        

        if (cursorSP.moveToFirst()) {         	
        	value=  Long.parseLong(cursorSP.getString(cursorSP.getColumnIndex("value")));
        }
        cursorSP.close();
        return value;
    }
    
    /**
     * Returns false when no row of type "boolean" exists.
     */
    public  boolean getSystemParameterBoolean(Context context, String name){
        boolean value=false; 
        String  mSystemParameterName=name.trim().toLowerCase();
    	Uri mTables = Uri.parse("content://com.provider.mobitrade/system");
        
        Cursor cursorSP = context.getContentResolver().query(mTables,null, "name = ? AND type = ?", new String[]{mSystemParameterName,"boolean"}, null);
        

        if (cursorSP.moveToFirst()) {         	
        	// Boolean.parseBoolean ignores case and turns any text other than "true" into false,
        	// so it never throws here.
        	value=  Boolean.parseBoolean(cursorSP.getString(cursorSP.getColumnIndex("value")));
        }
        cursorSP.close();
        return value;
    }
    
}
