/*
 * Registration request. Its reg-info field is serialized by Request as a nested JSON object
 * holding three URL-encoded strings.
 */
package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Command;
import com.solnono.android.mobmon.util.Key;

/**
 * Registers the device's push registration id with the server.
 */
@Command(value = "register")
public class ServerRegisterRequest extends Request {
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
     * Created here so callers can set mRegId and mSendId directly without building the holder
     * first.
     */
    @Key("reg-info")
    public RegInfo mRegInfo = new RegInfo();
}
