/*
 * Each getInstance call gives a new object, unlike the real shared instance.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/** Stand-in for Google Cloud Messaging: registers with a new id while Google Play services are there. */
public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_INVALID_SENDER = "INVALID_SENDER";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
        }
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException(ERROR_INVALID_SENDER);
        }
        // The id is random and made on the device, while the real call asks Google's servers.
        return "APA91b" + UUID.randomUUID().toString().replace("-", "");
    }
}
