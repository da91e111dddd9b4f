/*
 * Fills table imess through the provider, opens Messages and checks that its list adapter orders
 * rows by dateofcreate, newest first. It then inserts a newer row and sends MESSAGES_UPDATED,
 * checking that the same adapter object now shows three rows with the new one on top.
 */
package kz.ralrirel.mobitrade;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The messages screen: table imess, newest first, refreshed by MESSAGES_UPDATED. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private static final Uri IMESS = Uri.parse("content://com.provider.mobitrade/imess");

	/**
	 * Only sender and dateofcreate matter to the order; the content is built from the sender.
	 */
	private void message(String sender, long date) {
		ContentValues cv = new ContentValues();
		cv.put("sender", sender);
		cv.put("messagecontent", "text of " + sender);
		cv.put("dateofcreate", date);
		RuntimeEnvironment.getApplication().getContentResolver().insert(IMESS, cv);
	}

	private String sender(ListAdapter a, int i) {
		// Each adapter item is a cursor moved to row i, read by column name.
		Cursor c = (Cursor) a.getItem(i);
		return c.getString(c.getColumnIndex("sender"));
	}

	@Test
	public void showsTheMessagesNewestFirst() {
		Robolectric.setupContentProvider(mtContentProvider.class, "com.provider.mobitrade");
		message("old", 1000);
		message("new", 2000);
		ActivityController<Messages> ac = Robolectric.buildActivity(Messages.class).setup();
		// The adapter is kept across the broadcast, so the refresh must update this same adapter
		// in place.
		ListAdapter a = ac.get().getListAdapter();
		assertEquals(2, a.getCount());
		assertEquals("new", sender(a, 0));
		assertEquals("old", sender(a, 1));

		message("newest", 3000);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.basisterra.mobitrade.MESSAGES_UPDATED"));
		// The receiver runs on the main looper; idling delivers the broadcast before the counts
		// are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(3, a.getCount());
		assertEquals("newest", sender(a, 0));
	}
}
