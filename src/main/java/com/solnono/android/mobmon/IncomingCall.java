/*
 * Receives a broadcast and uses it to register a call-state listener with the telephony service,
 * and the listener then shows a short toast whenever a call starts ringing. The toast uses the
 * context given to the constructor, not the one passed to onReceive.
 */
package com.solnono.android.mobmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * Broadcast receiver for the event of any incoming phone call
 */

public class IncomingCall extends BroadcastReceiver {
    public Context context;
    // One listener, so that each broadcast registers the same one again instead of adding another.
    private final MyPhoneStateListener PhoneListener = new MyPhoneStateListener();

    public IncomingCall(Context ctx) {
        super();
        context = ctx;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager tmgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The registration is held by the telephony service, so listening continues after
        // onReceive returns.
        tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            // Other states, such as idle or off-hook, are ignored.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                String stateString = "Hi There Incoming Call";
                Toast.makeText(context, stateString, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
