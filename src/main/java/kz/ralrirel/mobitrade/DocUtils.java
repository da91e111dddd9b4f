package kz.ralrirel.mobitrade;

import android.content.Context;
import android.net.Uri;

/**
 * Deletes a local order: its lines, its reservations and the vizits row itself.
 */
public class DocUtils {

	public void delVizitOnID(int id, Context cont) {
		String[] args = new String[] { String.valueOf(id) };
		cont.getContentResolver().delete(Uri.parse("content://com.provider.mobitrade/doccontents"), "zakazcode = ?", args);
		cont.getContentResolver().delete(Uri.parse("content://com.provider.mobitrade/reserv"), "zakazcode = ?", args);
		cont.getContentResolver().delete(Uri.parse("content://com.provider.mobitrade/documents/" + id), null, null);
	}
}
