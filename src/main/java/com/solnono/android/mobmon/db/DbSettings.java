/*
 * Each nested class names one table of the provider and gives it a notifying and a non-notifying
 * list URI, plus getContentUri for a single row. For example, getContentUri(7, false) on Alarm
 * ends in alarm/7?notify=false. Column-name constants follow, and some classes add the int or
 * boolean codes stored in those columns. Callers build queries and values with these names, so
 * changing a string changes the column the provider addresses.
 */
package com.solnono.android.mobmon.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs and column names for each table of the com.solnono.android.mobmon.db provider.
 * Through BaseColumns every table also has _ID and _COUNT.
 */
public class DbSettings {
	/**
	 * Describes one server per row: its name, address, OS and kernel versions, an update flag, and
	 * the login id the row belongs to.
	 */
	public static final class ServerInfo implements BaseLauncherColumns {
		
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.solnono.android.mobmon.db/server_info?notify=true");

		public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
				.parse("content://com.solnono.android.mobmon.db/server_info?notify=false");

		/**
		 * The id goes into the path, and notify is appended as the literal text true or false.
		 */
		public static Uri getContentUri(long id, boolean notify) {
			return Uri
					.parse("content://com.solnono.android.mobmon.db/server_info/"
							+ id + "?notify=" + notify);
		}
		
		public static final String SYSTEM_ID = "system_id";
		public static final String NAME = "name";
		public static final String IP = "ip";
		public static final String OS_VERSION = "os";
		public static final String KERNEL_VERSION = "kernel";
		public static final String UPDATE_FLAG = "update_flag";
		public static final String LOGIN_ID = "login_id";

	}
	
	/**
	 * Describes one installed software entry per row, by name, address and version, tagged with an
	 * update flag and login id.
	 */
	public static final class SoftwareInfo implements BaseLauncherColumns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.solnono.android.mobmon.db/software_info?notify=true");

		public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
				.parse("content://com.solnono.android.mobmon.db/software_info?notify=false");

		public static Uri getContentUri(long id, boolean notify) {
			return Uri
					.parse("content://com.solnono.android.mobmon.db/software_info/"
							+ id + "?notify=" + notify);
		}
		
		public static final String NAME = "name";
		public static final String IP = "ip";
		public static final String VERSION = "version";
		public static final String UPDATE_FLAG = "update_flag";
		public static final String LOGIN_ID = "login_id";
	}
	
    /**
     * Describes systems the user may monitor; AlarmItem.fromGCMAlarm drops alarms whose system
     * carries a flag other than FLAG_UNDER_MONITOR.
     */
    public static final class SystemUnderMonitor implements BaseLauncherColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.solnono.android.mobmon.db/system_under_monitor?notify=true");

        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
                .parse("content://com.solnono.android.mobmon.db/system_under_monitor?notify=false");

        public static Uri getContentUri(long id, boolean notify) {
            return Uri
                    .parse("content://com.solnono.android.mobmon.db/system_under_monitor/"
                            + id + "?notify=" + notify);
        }
        
        /**
         * Stored in the FLAG column as 1 for monitored and 0 for not monitored.
         */
        public final static int FLAG_UNDER_MONITOR = 1;
        public final static int FLAG_NOT_MONITOR = 0;

        /**
         * This is a separate column named id, distinct from the _id column that BaseColumns
         * supplies.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String TYPE = "type";
        public static final String FLAG = "flag";
        public static final String CALLER_URI = "caller_uri";
        public static final String UPDATE_FLAG = "update_flag";
        public static final String LOGIN_ID = "login_id";

    }
    
    /**
     * Describes severities by name and value; an alarm whose severity matches a NAME flagged other
     * than 1 is dropped by AlarmItem.fromGCMAlarm.
     */
    public static final class Severity implements BaseLauncherColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.solnono.android.mobmon.db/severity?notify=true");

        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
                .parse("content://com.solnono.android.mobmon.db/severity?notify=false");

        public static Uri getContentUri(long id, boolean notify) {
            return Uri
                    .parse("content://com.solnono.android.mobmon.db/severity/"
                            + id + "?notify=" + notify);
        }
        
        public final static int FLAG_UNDER_MONITOR = 1;
        public final static int FLAG_NOT_MONITOR = 0;

        public static final String NAME = "name";
        public static final String VALUE = "value";
        /**
         * The constant is called FLAG but the column it names is monitor, so queries should use
         * the constant rather than the column text.
         */
        public static final String FLAG = "monitor";
        public static final String UPDATE_FLAG = "update_flag";
        public static final String LOGIN_ID = "login_id";

    }
    
    /**
     * Stores login ids together with their expiry.
     */
    public static final class LoginId implements BaseLauncherColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.solnono.android.mobmon.db/login_id?notify=true");

        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
                .parse("content://com.solnono.android.mobmon.db/login_id?notify=false");

        public static Uri getContentUri(long id, boolean notify) {
            return Uri
                    .parse("content://com.solnono.android.mobmon.db/login_id/"
                            + id + "?notify=" + notify);
        }

        public static final String LOGIN_ID = "login_id";
        public static final String EXPIRY = "expiry";

    }
	
    public static final class Alarm implements BaseLauncherColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.solnono.android.mobmon.db/alarm?notify=true");

        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
                .parse("content://com.solnono.android.mobmon.db/alarm?notify=false");

        public static Uri getContentUri(long id, boolean notify) {
            return Uri
                    .parse("content://com.solnono.android.mobmon.db/alarm/"
                            + id + "?notify=" + notify);
        }

        /**
         * Unlike the other members, these are mutable ints rather than final column names; they
         * start at 0 and any caller can reassign them.
         */
        public static int POSITION;
        public static int EXPIRY;

        /**
         * AlarmItem.setAlarmTypeByString produces only OTHER, GENERAL, SOFTWARE and HARDWARE;
         * TRAFFIC is never produced there. TYPE_MAX is one above the highest code.
         */
        public final static int TYPE_OTHER = -1;
        public final static int TYPE_GENERAL = 0;  // general
        public final static int TYPE_SOFTWARE = 1;  // software
        public final static int TYPE_HARDWARE = 2;  // hardware
        public final static int TYPE_TRAFFIC = 3;  // traffic
        public final static int TYPE_MAX = 4;
        
        /**
         * The AlarmItem and MessageItem constructors set the unread field to 0, which equals
         * UNREAD_UNREAD.
         */
        public final static int UNREAD_UNREAD = 0;
        public final static int UNREAD_READ = 1;
        
        /**
         * These are booleans with the opposite sense to the int flags in the other tables:
         * monitored is false and not monitored is true.
         */
        public final static boolean FLAG_UNDER_MONITOR = false;
        public final static boolean FLAG_NOT_MONITOR = true;

        /**
         * Apart from LOGIN_ID, the column names here are camelCase, unlike the lower-case
         * underscore names of the other tables.
         */
        public static final String SYSTEM_ID = "sysId";
        public static final String SYSTEM_NAME = "sysName";
        public static final String SYSTEM_TYPE = "sysType";
        public static final String ALARM_ID = "alarmId";
        public static final String ALARM_IP = "alarmIp";
        public static final String INSTANCE = "instance";
        public static final String SEVERITY = "severity";
        public static final String DESCRIPTION = "description";
        public static final String RECEIVE_TIME = "rcvTime";
        public static final String SOURCE = "source";
        public static final String FLAG = "flag";
        public static final String LOGIN_ID = "login_id";
        public static final String TYPE = "type";
        public static final String UNREAD = "unread";
        public static final String TIME_ZONE = "timeZone";

    }
    
    public static final class Message implements BaseLauncherColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.solnono.android.mobmon.db/message?notify=true");

        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
                .parse("content://com.solnono.android.mobmon.db/message?notify=false");

        public static Uri getContentUri(long id, boolean notify) {
            return Uri
                    .parse("content://com.solnono.android.mobmon.db/message/"
                            + id + "?notify=" + notify);
        }

        /**
         * Set by MessageItem.setMessageTypeByString from the text alert or msg; no type uses code
         * 0.
         */
        public final static int TYPE_OTHER = -1;
        public final static int TYPE_MESSAGEDAY = 1;      // msg
        public final static int TYPE_MESSAGEALERT = 2;  // alert
        
        public final static int UNREAD_UNREAD = 0;
        public final static int UNREAD_READ = 1;
        
        public static final String COMPANY = "company";
        public static final String MESSAGE_ID = "messageId";
        public static final String DESCRIPTION = "description";
        public static final String RECEIVE_TIME = "rcvTime";
        public static final String LOGIN_ID = "login_id";
        public static final String TYPE = "type";
        public static final String UNREAD = "unread";
        public static final String TIME_ZONE = "timeZone";
    }

    /**
     * Adds no members of its own, so each table class gets only _ID and _COUNT from it.
     */
    interface BaseLauncherColumns extends BaseColumns {
    }
}
