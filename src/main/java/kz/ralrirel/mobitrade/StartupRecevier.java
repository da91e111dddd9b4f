/*
 * Broadcast receiver whose onReceive returns at once without acting on the intent; it also
 * declares two alarm fields and an int constant.
 */
package kz.ralrirel.mobitrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupRecevier extends BroadcastReceiver {
	
	AlarmManager alarms;
	PendingIntent alarmIntent;

	public static final int ALARM_TYPE_MONING = 1;
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
