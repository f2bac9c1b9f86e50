/*
 * Reply data for a config update, reusing the login reply's system and severity types under the
 * same JSON keys.
 */
package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Key;

import java.util.List;

public class ConfigUpdateResponseData extends ResponseData {
    @Key("system-list")
    public List<LogonResponseData.SystemInfo> mSystemList;
    @Key("severities")
    public List<LogonResponseData.SevInfo> mSevList;
}
