/*
 * Android Service whose onBind throws UnsupportedOperationException, so any attempt to bind to it
 * fails.
 */
package kz.ralrirel.mobitrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MTXMPPService extends Service {

	public MTXMPPService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
