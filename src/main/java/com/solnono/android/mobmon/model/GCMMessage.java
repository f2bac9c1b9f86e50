/*
 * Empty common base returned by GCMMessageParser; callers test the concrete subclass.
 */
package com.solnono.android.mobmon.model;

public class GCMMessage {
}
