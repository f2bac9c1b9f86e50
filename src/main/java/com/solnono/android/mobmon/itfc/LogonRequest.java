/*
 * Login request whose keyed fields Request serializes into the attributes object, with each string
 * value URL-encoded.
 */
package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Command;
import com.solnono.android.mobmon.util.Key;

/**
 * Login request is consisted of username, password, client-version and device-type.
 * Its mSessionId is empty.
 */
@Command(value = "login")
public class LogonRequest extends Request {
    @Key("username")
    public String mUsername;
    @Key("password")
    public String mPassword;
    @Key("client-version")
    public String mClientVersion;
    /**
     * Sent as a JSON number and defaults to 0 when never set.
     */
    @Key("device-type")
    public Integer mDeviceType = 0;
}
