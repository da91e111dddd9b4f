/*
 * Restarts ExService when a broadcast arrives, unless an exchange was recorded recently. It shares
 * the static MainActivity.lastExchange with SendDocuments, which sets or clears it. The restart
 * also needs more than 1800 ms since the "extimeprev" time stored in preferences.
 */
package kz.ralrirel.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class SavedDocument  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long sincePrev = 0;
        long prevExTime = new MyPreferences().getLong(context, "extimeprev");
        Calendar call = Calendar.getInstance();
        long now = call.getTimeInMillis();
        sincePrev = now - prevExTime;
        long sinceExchange = now - MainActivity.lastExchange;
        // A recorded exchange older than five minutes is cleared. For example, one set 360000 ms
        // ago exceeds 300000, so this call may restart the service.
        if (sinceExchange > 300000) {
            MainActivity.lastExchange = 0;
        }
        if (sincePrev > 1800 && MainActivity.lastExchange == 0) {
            LogUtil.log("STTT Start");
            // The passed date lies 600000 ms, or ten minutes, before now.
            String exdate = new DateBuilder().getNowMinusMS(600000);

            // перезапуск сервиса обмена
            Intent exchangeIntent = new Intent(context, ExService.class);
            exchangeIntent.putExtra("exMode", 0);
            exchangeIntent.putExtra("alarmMode", false);
            exchangeIntent.putExtra("expdate", exdate);

            context.stopService(exchangeIntent);
            context.startService(exchangeIntent);
        }

        LogUtil.log("STTT Doc mod ");
    }
}
