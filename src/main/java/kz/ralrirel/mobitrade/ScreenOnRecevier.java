/*
 * Writes a log line each time it receives a broadcast. onReceive does nothing else and leaves its
 * alarm fields and constant untouched.
 */
package kz.ralrirel.mobitrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnRecevier extends BroadcastReceiver{
    PendingIntent alarmIntent;
    public static final int ALARM_TYPE_MONING = 1;
    AlarmManager alarms;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.log("Screen ON");
    }
}
