/*
 * Holds one entry of the store documents list, either a date header (type 1) or a document with
 * number, date value, id, status code, sender and receiver stores, territory and total quantity.
 * StoreDocsCatalogAdapter reads type, datedoc, nomberdoc, status and the two store names.
 */
package kz.ralrirel.mobitrade;

public class StoreDocsData {

    int backgr;
    String nomberdoc;
    /**
     * Passed as-is to DateBuilder.getReadable for header rows.
     */
    long datedoc;
    String iddoc;
    int status;
    String senderstore;
    String senderstorename;
    String receiverstore;
    String receiverstorename;
    String territory;
    String territoryname;
    int totalqty;
    int type;
    int id;

    // конструктор
    StoreDocsData(int _backgr, String _nomberdoc,
    		long _datedoc, String _iddoc,
    		int _status, String _senderstore,
    		String _senderstorename,
    		String _receiverstore,
    		String _receiverstorename,
    		String _territory,
    		String _territoryname,
    		int _totalqty,
    		int _type,
    		int _id ) {
    	
    backgr = _backgr;	
    nomberdoc = _nomberdoc;
    datedoc = _datedoc;
    iddoc = _iddoc;
    status = _status;
    senderstore = _senderstore;
    senderstorename = _senderstorename;
    receiverstore = _receiverstore;
    receiverstorename = _receiverstorename;
    territory = _territory;
    territoryname = _territoryname;
    totalqty = _totalqty;
    type = _type;
    id = _id;
    	
    }
}
