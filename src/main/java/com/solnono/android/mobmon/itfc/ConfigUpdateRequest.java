package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Command;

/**
 * Config update request is an empty request with the command "config-update".
 * Its mSessionId is filled.
 */
@Command(value = "config-update")
public class ConfigUpdateRequest extends Request {
}
