package kz.ralrirel.mobitrade;

/**
 * A record received from the office whose arrival is confirmed: table name and the record's code.
 * The exchange sends each as {table: code} in the "confirm" array.
 */
public class ConfirmData {
	String table;
	String code;

	public ConfirmData(String table, String code) {
		this.table = table;
		this.code = code;
	}
}
