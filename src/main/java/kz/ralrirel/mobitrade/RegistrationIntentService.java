/*
 * Fetches a push-messaging registration token on the IntentService worker thread, stores it, and
 * subscribes it to every name in TOPICS. The token is stored both in the static
 * MainActivity.GCMToken and through MyPreferences. The "sentTokenToServer" flag in the default
 * shared preferences becomes true only if fetching, storing and subscribing all finish without an
 * exception; otherwise it becomes false. Either way, a local "registrationComplete" broadcast
 * follows, so a listener must read the flag to learn the outcome.
 */
package kz.ralrirel.mobitrade;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each name is prefixed with "/topics/" before subscribing, so "global" becomes
     * "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The sender ID comes from the gcm_defaultSenderId string resource; the call blocks on
            // the network, which is allowed here because onHandleIntent runs off the main thread.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            Log.i(TAG, "GCM Registration Token received");

            // Сохраняем полученный token
            sendRegistrationToServer(token);

            // Подписаться на topic каналы
            subscribeTopics(token);

            // Store a flag that indicates whether the generated token has been handled.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // This is sent after both the success path and the catch block, so receivers are notified
        // even when registration failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Сохранение token в настройках приложения.
     *
     * @param token новый token.
     */

    private void sendRegistrationToServer(String token) {
        MyPreferences settings;
        // MainActivity.cont must already be set when this runs, because MyPreferences.setString is
        // given it.
        MainActivity.GCMToken = token;
        settings = new MyPreferences();
        settings.setString(MainActivity.cont, "GCMToken", token);
    }

    private void subscribeTopics( String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
