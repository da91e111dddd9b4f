// A stand-in for Google's push service (GCM instance ids), which can't be had here: it gives the
// app a registration token of its own making and talks to no server.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** A token that stays the same for this device, sender and scope, and differs between them. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String instance = UUID.nameUUIDFromBytes((device + "/" + context.getPackageName()).getBytes("UTF-8")).toString();
        return instance + ":" + UUID.nameUUIDFromBytes((instance + "/" + authorizedEntity + "/" + scope).getBytes("UTF-8"));
    }
}
