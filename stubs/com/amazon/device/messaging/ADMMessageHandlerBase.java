package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/** Stand-in for ADM's handler service: calls the app's handler for each intent, by its action and extras. */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (ADM.RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ADM.REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(ADM.ERROR)) {
                onRegistrationError(intent.getStringExtra(ADM.ERROR));
            } else if (intent.hasExtra(ADM.UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(ADM.UNREGISTERED));
            } else {
                onRegistered(intent.getStringExtra(ADM.REGISTRATION_ID));
            }
        }
    }
}
