/*
 * Stand-in for the push client library (com.google.android.gcm), which no registry serves.
 * It hands out a registration id, keeps it in the app's preferences and delivers the
 * REGISTRATION intent to the app's GCMIntentService as the real push service would.
 * Only the members that the app calls are here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private GCMRegistrar() {
    }

    /** Every device here has the push service. */
    public static void checkDevice(Context context) {
    }

    /** Fails when the app's manifest does not hold its GCMIntentService. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(
                    new android.content.ComponentName(context, serviceClassName(context)), 0);
        } catch (Exception e) {
            throw new IllegalStateException("GCMIntentService is not declared in the manifest", e);
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Hands out a new id for the given senders and delivers it to the app's service. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        Intent intent = serviceIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    /** Drops the stored id and tells the app's service. */
    public static void unregister(Context context) {
        Intent intent = serviceIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        // The stored id is cleared before the intent goes out, so onUnregistered receives the
        // cleared value here, whereas the real library passes the id it held.
        setRegistrationId(context, "");
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static Intent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClassName(context, serviceClassName(context));
        return intent;
    }

    private static String serviceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
