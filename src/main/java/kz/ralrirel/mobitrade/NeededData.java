package kz.ralrirel.mobitrade;

/**
 * A record the office is asked to send: table name and the record's code. The exchange sends each
 * as {table: code} in the "needupdate" array.
 */
public class NeededData {
	String table;
	String code;

	public NeededData(String table, String code) {
		this.table = table;
		this.code = code;
	}
}
