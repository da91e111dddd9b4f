package kz.ralrirel.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Records an error in table log; the exchange sends the log to the office and then clears it.
 */
public class BagReport {

	public void addReport(Context context, String className, String module, String position, String bugText) {
		ContentValues cv = new ContentValues();
		cv.put("data", new DateBuilder().getNow());
		cv.put("class", className);
		cv.put("module", module);
		cv.put("position", position);
		cv.put("bag", bugText);
		context.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/log"), cv);
	}
}
