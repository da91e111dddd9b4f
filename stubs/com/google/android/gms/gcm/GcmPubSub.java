// A stand-in for Google's push service (GCM topic subscriptions), which can't be had here: there
// is no push server to subscribe at, so subscribing only checks its arguments.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty() || topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("invalid token or topic: " + topic);
        }
    }
}
