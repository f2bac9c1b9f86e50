/*
 * Reply data for a session refresh: one Boolean read from "config-update-flag".
 */
package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Key;

public class SessionRefreshResponseData extends ResponseData {
    @Key("config-update-flag")
    public Boolean mConfigUpdateFlag;
}
