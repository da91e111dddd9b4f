package kz.ralrirel.mobitrade;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * The exchange task queue, kept in table reptask. addQuenie stores a task; startNextTask starts
 * ExService for the oldest waiting task unless one is running; ExService calls setTaskFinished at
 * the end of a command, which starts the next. The alarm of MTUtils.setExchangeAlarm
 * (ACTION_EXCHANGE) queues a standard exchange; QUENIED_CHANGED, sent when ExService queues a
 * task itself, starts the queue.
 */
public class RunExchange extends BroadcastReceiver {
    final Uri URItask = Uri.parse("content://com.provider.mobitrade/reptask");
    // Some commands never report back (Digest_territory, a command outside its mode, a failed
    // LoadArchive), so a started task counts as running for ten minutes at most.
    static final long RUN_LIMIT = 600;

    @Override
    public void onReceive(Context context, Intent intent) {
        // the alarm may wake a new process, whose static state the launcher has not read yet
        if (MainActivity.cont == null)
            MainActivity.init(context);
        if (!"com.basisterra.mobitrade.QUENIED_CHANGED".equals(intent.getAction()))
            addQuenie(context, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
        startNextTask(context);
    }

    public void addQuenie(Context context, String recid, String command, String territory,
                          int par1, int par2, int par3, String par4, String par5) {
        ContentValues cv = new ContentValues();
        cv.put("regdate", new DateBuilder().getNow());
        cv.put("command", command);
        cv.put("territorycode", territory);
        cv.put("isdone", 0);
        cv.put("running", 0);
        cv.put("runcount", 0);
        cv.put("parameter1", par1);
        cv.put("parameter2", par2);
        cv.put("parameter3", par3);
        cv.put("parameter4", par4);
        cv.put("parameter5", par5);
        cv.put("recid", recid);
        context.getContentResolver().insert(URItask, cv);
    }

    /**
     * "Load contents" of the order editor marks its order with targstatus 999: each marked order
     * is asked for again from the office (UpdateOrder).
     */
    public void addQuenie(Context context) {
        Cursor c = context.getContentResolver().query(MainActivity.URIrawquery, null,
                "SELECT docid, territory FROM vizits WHERE targstatus = 999", null, null);
        if (c.moveToFirst()) {
            do {
                addQuenie(context, "", "UpdateOrder", c.getString(1), 0, 0, 0, c.getString(0), "");
            } while (c.moveToNext());
        }
        c.close();
    }

    public void startNextTask(Context context) {
        synchronized (RunExchange.class) {
            if (exchangeIsActive(context))
                return;
            ContentResolver cr = context.getContentResolver();
            // A task still marked running here is past RUN_LIMIT: it is given up.
            ContentValues cv = new ContentValues();
            cv.put("isdone", 1);
            cv.put("running", 0);
            cr.update(URItask, cv, "running = 1 AND isdone = 0", null);

            Cursor c = cr.query(URItask, null, "isdone = 0", null, "_id");
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex("_id"));
                Intent intent = new Intent(context, ExService.class);
                intent.putExtra("command", c.getString(c.getColumnIndex("command")));
                intent.putExtra("taskID", id);
                intent.putExtra("Parameter1", c.getInt(c.getColumnIndex("parameter1")));
                intent.putExtra("Parameter2", c.getInt(c.getColumnIndex("parameter2")));
                intent.putExtra("Parameter3", c.getInt(c.getColumnIndex("parameter3")));
                intent.putExtra("Parameter4", c.getString(c.getColumnIndex("parameter4")));
                intent.putExtra("Parameter5", c.getString(c.getColumnIndex("parameter5")));
                intent.putExtra("exMode", 0);

                // From here regdate holds the start of the run, which RUN_LIMIT counts from.
                cv = new ContentValues();
                cv.put("running", 1);
                cv.put("runcount", c.getInt(c.getColumnIndex("runcount")) + 1);
                cv.put("regdate", new DateBuilder().getNow());
                cr.update(URItask, cv, "_id = ?", new String[]{String.valueOf(id)});
                context.startService(intent);
            }
            c.close();
        }
    }

    public void setTaskFinished(Context context, int taskID) {
        ContentValues cv = new ContentValues();
        cv.put("isdone", 1);
        cv.put("running", 0);
        context.getContentResolver().update(URItask, cv, "_id = ?", new String[]{String.valueOf(taskID)});
        startNextTask(context);
    }

    public boolean exchangeIsActive(Context context) {
        Cursor c = context.getContentResolver().query(URItask, null, "running = 1 AND isdone = 0 AND regdate > ?",
                new String[]{String.valueOf(new DateBuilder().getNow() - RUN_LIMIT)}, null);
        boolean active = c.moveToFirst();
        c.close();
        return active;
    }
}
