/*
 * Shows table imess through a cursor adapter whose cursor is replaced on every refresh. onResume
 * and each MESSAGES_UPDATED broadcast requery the provider, and onDestroy releases the last
 * cursor. The receiver is registered only between onResume and onPause, so an update that arrives
 * while paused is picked up by the requery in the next onResume.
 */
package kz.ralrirel.mobitrade;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

/**
 * The messages of table imess, newest first: sender and text. The new-messages notification
 * opens it; opening it queues ReadMessage; MESSAGES_UPDATED refreshes it.
 */
public class Messages extends ListActivity {
    SimpleCursorAdapter adapter;
    BroadcastReceiver messagesReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.messages);
        // The adapter starts with a null cursor and flags 0, so it never requeries by itself; fill
        // supplies every cursor.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"sender", "messagecontent"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(adapter);
        messagesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fill();
            }
        };
        // the messages server's new messages: ExService reads them and sends MESSAGES_UPDATED
        new RunExchange().addQuenie(this, "", "ReadMessage", MainActivity.terCode, 0, 0, 0, "", "");
        new RunExchange().startNextTask(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(messagesReceiver, new IntentFilter("com.basisterra.mobitrade.MESSAGES_UPDATED"));
        fill();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(messagesReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor, so passing null releases the one that fill last
        // set.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    void fill() {
        // With dateofcreate DESC the newest come first, and _id DESC orders messages that share
        // the same creation time.
        adapter.changeCursor(getContentResolver().query(Uri.parse("content://com.provider.mobitrade/imess"),
                null, null, null, "dateofcreate DESC, _id DESC"));
    }
}
