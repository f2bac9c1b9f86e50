/*
 * Collects constants shared across the app: the sender id given to the push service base class,
 * timing values in milliseconds, intent action strings, activity request and result codes, a
 * notification id and main menu positions.
 */
package com.solnono.android.mobmon;

public class Constant {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * 15 minutes: 1000 * 60 * 15 = 900,000 ms.
	 */
	public static final long SESSION_REFRESH_INTERVAL = 1000 * 60 * 15;
	/**
	 * 12 hours: 1000 * 60 * 60 * 12 = 43,200,000 ms.
	 */
	public static final long LOGON_EXPIRATION = 1000 * 60 * 60 * 12;
	public static final String ACTION_PERIODIC_TASK = "com.solnono.android.mobmon.intent.PERIODIC_TASK";
	public static final String ACTION_REGISTER_TO_SERVER_RETRY = "com.solnono.android.mobmon.intent.RETRY";
	public static final String ACTION_SESSION_TIMEOUT = "com.solnono.android.mobmon.intent.SESSION_TIMEOUT";

	public static final String PUSH_SERVER_URL = "https://pushhost.example:8443/PushServer-v1/";

	public static final String ACTION_INCOMING_CALL = "Incoming Call";

	public static final int REQUEST_CODE_LOGIN = 8998;
	public static final int REQUEST_CODE_CHOOSE_PRODUCT = 8999;

	public static final int SEVERITY_DARKNESS = 240;
	public static final int CALL_NOTIFICATION = 27;
	/**
	 * -2 differs from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_CHANGE_USER = -2;

	public static final int MAIN_MENU_ALARMS = 0;
	public static final int MAIN_MENU_MESSAGES = 1;
	public static final int MAIN_MENU_SERVERS = 2;
	public static final int MAIN_MENU_SETTINGS = 3;
	public static final int MAIN_MENU_LOGOUT = 4;
	public static final int MAIN_MENU_CALL = 5;

}
