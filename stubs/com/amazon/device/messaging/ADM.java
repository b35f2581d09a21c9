package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging on the device: keeps the device's registration id in its own
 * preferences and tells the app of each change with the REGISTRATION intent, as ADM does.
 */
public class ADM {
    public static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String REGISTRATION_ID = "registration_id";
    public static final String UNREGISTERED = "unregistered";
    public static final String ERROR = "error";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    /**
     * This stub always answers true, whereas ADM answers whether the device supports it.
     */
    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return preferences().getString(REGISTRATION_ID, null);
    }

    /**
     * The stub makes the id locally and broadcasts it at once; ADM obtains it from its servers and
     * delivers it later.
     */
    public void startRegister() {
        String registrationId = "amzn1.adm-registration.v2." + UUID.randomUUID();
        preferences().edit().putString(REGISTRATION_ID, registrationId).commit();
        send(REGISTRATION_ID, registrationId);
    }

    public void startUnregister() {
        String registrationId = getRegistrationId();
        preferences().edit().remove(REGISTRATION_ID).commit();
        send(UNREGISTERED, registrationId);
    }

    private void send(String key, String value) {
        String packageName = context.getPackageName();
        context.sendBroadcast(new Intent(REGISTRATION).setPackage(packageName).addCategory(packageName)
                .putExtra(key, value));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
