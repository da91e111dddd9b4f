/*
 * Records exchange outcomes in the static MainActivity.lastExchange. SavedDocument reads that
 * value and skips service restarts for five minutes after a nonzero time is stored.
 */
package kz.ralrirel.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;


public class SendDocuments extends BroadcastReceiver{
 Handler h;
   public Context cont;

@Override
public void onReceive(Context context, Intent intent) {
	String modstrng;
	modstrng=intent.getStringExtra("EXCHMODE");
	// getStringExtra returns null when "EXCHMODE" is absent, and equals() then throws, so senders
	// must always include it.
	if (modstrng.equals("")||modstrng.equals("BadParameters")) {
		MainActivity.lastExchange=0; // если обмен отменен сброс последнего обмена
	}else {
		Calendar c = Calendar.getInstance();
		MainActivity.lastExchange = c.getTimeInMillis();
	}
}

/**
 * Accepts a name containing "_doc" anywhere, so "a_doc1.txt" passes but "doc.txt" does not.
 */
class FFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        if (name.contains("_doc")) {
            return true;
        }else{
            return false;
        }
    }
}

}
