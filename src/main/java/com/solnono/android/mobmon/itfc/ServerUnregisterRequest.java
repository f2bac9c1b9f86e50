/*
 * Unregistration request with the same payload keys as registration but its own RegInfo class. It
 * is sent under the "unregister" command.
 */
package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Command;
import com.solnono.android.mobmon.util.Key;

/**
 * Unregisters the device's push registration id from the server.
 */
@Command(value = "unregister")
public class ServerUnregisterRequest extends Request {
    public static class RegInfo {
        @Key("reg-id")
        public String mRegId;
        @Key("sender-id")
        public String mSendId;
        @Key("authorization")
        public String mAuthorization = "CRITICAL";
    }

    @Key("device-type")
    public Integer mDeviceType = 0;

    /**
     * Created here so callers can set the reg and sender ids directly without building the holder
     * first.
     */
    @Key("reg-info")
    public RegInfo mRegInfo = new RegInfo();
}
