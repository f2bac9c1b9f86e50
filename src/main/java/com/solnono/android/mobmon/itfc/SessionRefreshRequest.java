package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Command;

/**
 * Session refresh request is an empty request with the command "session-refresh".
 * Its mSessionId is filled.
 */
@Command(value = "session-refresh")
public class SessionRefreshRequest extends Request {
}
