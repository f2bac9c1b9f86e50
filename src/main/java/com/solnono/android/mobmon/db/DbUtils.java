/*
 * Static helpers that read and write the app's content-provider tables for alarms, messages,
 * monitored systems, servers, software, severities and login ids. Most reads and writes are scoped
 * to the login returned by SettingsFragment.getUserLogin. Incoming alarm and message lists are
 * bulk inserted with that login stamped on each row, read back as AlarmItem and MessageItem lists
 * through the private queryAlarm and queryMessage helpers, and pruned by row id, by age or
 * wholesale. Logon data is synced by an upsert-then-sweep pattern: one save stamps every written
 * row with a single timestamp in update_flag, then deletes the login's rows carrying any other
 * stamp, and saveSystemListToDatabase hands its stamp to saveServerToDatabase so system, server
 * and software rows of one sync share it. In the unread column, 0 marks an unread row and 1 a read
 * one.
 */
package com.solnono.android.mobmon.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.solnono.android.mobmon.SettingsFragment;
import com.solnono.android.mobmon.itfc.LogonResponseData;
import com.solnono.android.mobmon.model.GCMAlarmList;
import com.solnono.android.mobmon.model.GCMMessageList;
import com.solnono.android.mobmon.util.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Has no instance state; every method is static, takes a Context only to reach its ContentResolver
 * and the current login, and opens and closes its own cursors.
 */
public class DbUtils {
    /**
     * Log tag for this class; a few log calls below use a separate literal tag instead.
     */
    private static final String TAG = "DbUtils";

    /**
     * Save a list of Alarm items to database for the current user.
     * 
     * @param aItems items to save
     * @return number of items saved
     */
    public static int bulkInsertAlarm(Context aContext, List<AlarmItem> aItems) {
        // A null list stores nothing and returns 0 without touching the resolver; an empty list
        // still reaches bulkInsert with a zero-length array.
        if (aItems == null) {
            return 0;
        }

        ContentResolver cr = aContext.getContentResolver();
        // One ContentValues per item, in list order; the loop below fills every slot, so no entry
        // is left null when the array is passed to bulkInsert.
        ContentValues[] values_list = new ContentValues[aItems.size()];
        // login_id
        String login_id = SettingsFragment.getUserLogin(aContext);

        // prepare list
        int cnt = aItems.size();
        // The column names written here must match those queryAlarm reads back, so renaming one
        // column means changing both places. The unread column is not set, so a new row's initial
        // read state is left to the provider.
        for (int i = 0; i < cnt; i++) {
            AlarmItem item = aItems.get(i);
            ContentValues values = new ContentValues();
            values.put("alarmId", item.mAlarmId);
            values.put("alarmIp", item.mIp);
            values.put("type", item.mType);
            values.put("instance", item.mInstance);
            values.put("rcvTime", item.mRcvTime);
            values.put("timeZone", item.mTimeZone);
            values.put("severity", item.mSeverity);
            values.put("sysId", item.mSysId);
            values.put("sysName", item.mSysName);
            values.put("sysType", item.mSysType);
            values.put("source", item.mSource);
            values.put("description", item.mDescription);
            // Every row gets the current login, which is what lets queryAlarm and
            // getUnreadAlarmCount find it again through their login_id filter.
            values.put("login_id", login_id);

            values_list[i] = values;
            Log.d(TAG, "Adding alarm for "+item.mSysName+" for user " +
                    login_id);
        }

        // insert bulk
        int count = cr.bulkInsert(DbSettings.Alarm.CONTENT_URI, values_list);
        // The count is whatever the provider's bulkInsert reports, which may be less than the list
        // size if the provider rejects rows.
        return count;
    }

    /**
     * Save a list of message items to database for the current user.
     * 
     * @param aItems items to save
     * @return number of items saved
     */
    public static int bulkInsertMessage(Context aContext, List<MessageItem> aItems) {
        // Same contract as bulkInsertAlarm: a null list returns 0 and nothing is written.
        if (aItems == null) {
            return 0;
        }

        ContentResolver cr = aContext.getContentResolver();
        ContentValues[] values_list = new ContentValues[aItems.size()];

        // login_id
        String login_id = SettingsFragment.getUserLogin(aContext);

        // prepare list
        int cnt = aItems.size();
        for (int i = 0; i < cnt; i++) {
            MessageItem item = aItems.get(i);
            ContentValues values = new ContentValues();
            // These columns mirror the ones queryMessage reads; the item's company name is stored
            // under the column named company.
            values.put("messageId", item.mMessageId);
            values.put("type", item.mType);
            values.put("rcvTime", item.mRcvTime);
            values.put("timeZone", item.mTimeZone);
            values.put("company",
                    item.mCompName);
            values.put("description", item.mDescription);
            // Stamping the current login here is what makes the row visible to queryMessage and
            // getUnreadMessageCount.
            values.put("login_id", login_id);

            values_list[i] = values;
            Log.d(TAG, "Adding message for "+item.mCompName+" for user " +
                            login_id);
        }

        // insert bulk
        int count = cr.bulkInsert(DbSettings.Message.CONTENT_URI, values_list);
        // Returns the provider's count of rows created.
        return count;
    }

    /**
     * Delete Alarm database entry for corresponding record database id
     */
    public static int deleteAlarm(Context aContext, int dbId) {
        // Deletes by the database row id (_id), not by the alarmId from the alarm itself, and
        // without a login filter; the id is an int, so the concatenated clause holds only digits,
        // for example _id=42.
        ContentResolver cr = aContext.getContentResolver();
        // The return value is the number of rows the provider removed, 0 when no row has that id.
        return cr.delete(DbSettings.Alarm.CONTENT_URI,
                "_id" + "=" + dbId, null);
    }
    /**
     * For Message Items -- set unread value "1" (read) for all messages.
     */
    public static void markAllItemsRead(Context aContext){
    	// Flips every message row whose unread column is '0' to '1'; there is no login_id clause,
    	// so rows of all logins are changed.
    	ContentValues values = new ContentValues();
    	values.put("unread", "1");
    	// The update count is only logged; callers get nothing back.
    	int flag = aContext.getContentResolver().update(DbSettings.Message.CONTENT_URI,values,"unread"  + "='0'",null );
        Log.d(TAG, "Unread flag updated: "+flag); 
    }
    
    /**
     * Inverse of markAllItemsRead: every message row currently '1' becomes '0', again across all
     * logins.
     */
    public static void markAllItemsUnread(Context aContext){
    	ContentValues values = new ContentValues();
    	values.put("unread", "0");
    	int flag = aContext.getContentResolver().update(DbSettings.Message.CONTENT_URI,values,"unread"  + "='1'",null );
        Log.d(TAG, "Unread flag updated: "+flag); 
    }
    
    /**
     * Same as markAllItemsRead but on the alarm table; no login filter, so every stored alarm is
     * marked read.
     */
    public static void markAllAlarmsRead(Context aContext){
    	ContentValues values = new ContentValues();
    	values.put("unread", "1");
    	int flag = aContext.getContentResolver().update(DbSettings.Alarm.CONTENT_URI,values,"unread"  + "='0'", null);    	
        Log.d(TAG, "Unread flag updated: "+flag);  
    }
    
    /**
     * Resets every alarm row marked '1' to '0', across all logins.
     */
    public static void markAllAlarmsUnread(Context aContext){
    	ContentValues values = new ContentValues();
    	values.put("unread", "0");
    	int flag = aContext.getContentResolver().update(DbSettings.Alarm.CONTENT_URI,values,"unread"  + "='1'", null);
    	Log.d(TAG, "Unread flag updated: "+flag);
    } 
    
    /**
     * For Message Items -- mark a particular message record as read.
     */
    public static void markItemRead(Context aContext, int alarmID){
    	// The id matched is the message table's _id, even though the parameter is named alarmID;
    	// the row count of the update is not checked.
    	ContentValues values = new ContentValues();
    	values.put("unread","1");
    	// Sets unread to 1 for exactly the row with that _id; a nonexistent id updates nothing and
    	// the call still logs success.
    	aContext.getContentResolver().update(DbSettings.Message.CONTENT_URI, values, "_id"  + "=" + alarmID, null);
    	Log.d(TAG, " updated unread flag. Marked "+alarmID +" as read.");
    } 
    
    /**
     * For Alarm Items -- mark a particular alarm record as read.
     */
    public static void markAlarmRead(Context aContext, int alarmID){
    	// Alarm-table counterpart of markItemRead, matching on _id.
    	ContentValues values = new ContentValues();
    	values.put("unread","1");
		aContext.getContentResolver().update(DbSettings.Alarm.CONTENT_URI, values, "_id"  + "=" + alarmID, null);
		Log.d(TAG, " updated unread flag. Marked "+alarmID +" as read.");
    }

    /**
     * Delete Message database entry for corresponding record database id
     */
    public static int deleteMessage(Context aContext, int dbId) {
        // Removes one message row by its database _id with no login filter, returning the
        // provider's delete count.
        ContentResolver cr = aContext.getContentResolver();
        return cr.delete(DbSettings.Message.CONTENT_URI, "_id"
                + "=" + dbId, null);
    }

    /**
     * Passing null selection removes every row in the alarm table, for all logins, and returns how
     * many were deleted.
     */
    public static int deleteAllAlarms(Context aContext) {
        ContentResolver cr = aContext.getContentResolver();
        int count = cr.delete(DbSettings.Alarm.CONTENT_URI, null, null);
        Log.d(TAG, "deleted " + count + " all alarms!!");

        return count;
    }

    /**
     * Removes every message row for all logins; the count is logged and returned.
     */
    public static int deleteAllMessages(Context aContext) {
        ContentResolver cr = aContext.getContentResolver();
        int count = cr.delete(DbSettings.Message.CONTENT_URI, null, null);
        Log.d(TAG, "deleted " + count + " all messages!!");

        return count;
    }

    /**
     * Delete alarms older than the user's expiry days
     * 
     * @param aContext
     * @return number of deleted alarms
     */
    public static int deleteExpiredAlarms(Context aContext) {
        // Uses the per-login expiry days from getExpiryCount, which falls back to 16 when nothing
        // is stored.
        ContentResolver cr = aContext.getContentResolver();
        
        // calculate expiry time (milliseconds)
        int count_days = DbUtils.getExpiryCount(aContext);
        // The 24L forces long arithmetic; for the default 16 days this is 16 * 24 * 3600 * 1000 =
        // 1,382,400,000 ms.
        long count_secs = count_days * 24L * 3600 * 1000;
        // Cutoff instant: any alarm whose rcvTime is earlier than now minus the expiry window is
        // removed.
        long expire_time = System.currentTimeMillis() - count_secs;
        Log.d(TAG, "Selected expiry days is " + count_days);
        // The comparison assumes rcvTime holds epoch milliseconds, the same unit as
        // currentTimeMillis; the clause has no login filter, so old alarms of every login go.
        int count = cr.delete(DbSettings.Alarm.CONTENT_URI,
                "rcvTime" + "<" + expire_time,
                null);
        Log.d(TAG, "deleted " + count + " expired alarms");
        return count;
    }

    /**
     * Querying alarm based on alarm id. Querying will be performed on the
     * current logged in user. Returns null if no entry is found.
     */
    public static AlarmItem queryAlarmByAlarmId(Context aContext,
            int aAlarmId) {
        // The id is spliced in as a number, giving for example alarmId=42, and queryAlarm appends
        // the login clause.
        String selection = "alarmId" + "=" + aAlarmId;
        List<AlarmItem> items = queryAlarm(aContext, selection, null);
        // Only the first matching row is returned even if the same alarmId was stored more than
        // once for this login.
        if (items == null || items.size() == 0) {
            return null;
        }

        return items.get(0);
    }

    /**
     * Delete messages older than the default expiry days
     * 
     * @param aContext
     * @return number of deleted messages
     */
    public static int deleteExpiredMessages(Context aContext) {
        // Unlike deleteExpiredAlarms, the window here is the fixed DbSettings.Alarm.EXPIRY days
        // rather than the value getExpiryCount reads, and messages of every login are matched.
        ContentResolver cr = aContext.getContentResolver();

        // calculate expiry time
        int count_days = DbSettings.Alarm.EXPIRY;
        int count_secs = count_days * 24 * 3600 * 1000;
        // Rows with rcvTime before this instant are deleted; rcvTime is compared as epoch
        // milliseconds.
        long expire_time = System.currentTimeMillis() - count_secs;
        Log.d(TAG, "Selected expiry days msg is " + count_days);
        int count = cr.delete(DbSettings.Message.CONTENT_URI,
                "rcvTime" + "<" + expire_time, null);
        Log.d(TAG, "deleted " + count + " expired messages");
        return count;
    }

    /**
     * Querying message based on message id. Querying will be performed on the
     * current logged in user. Returns null if no entry is found.
     */
    public static MessageItem queryMessageByMessageId(Context aContext,
            int aMessageId) {
        // Builds for example messageId=7; queryMessage adds the login restriction.
        String selection = "messageId" + "="
                + aMessageId;
        List<MessageItem> items = queryMessage(aContext, selection, null);
        // A null or empty result maps to null; with duplicates the first row wins.
        if (items == null || items.size() == 0) {
            return null;
        }

        return items.get(0);
    }

    /**
     * Sorts by _id descending, so rows with the highest row id come first; the rcvTime column
     * itself is not used for ordering.
     */
    public static List<AlarmItem> queryAllAlarmsOrderByRcvTime(Context aContext) {
        String sortOrder = "_id DESC";
        return queryAlarm(aContext, null, sortOrder);
    }

    /**
     * Same ordering rule as queryAllAlarmsOrderByRcvTime: highest _id first, no extra selection
     * beyond the login.
     */
    public static List<MessageItem> queryAllMessagesOrderByRcvTime(Context aContext) {
        String sortOrder = "_id DESC";
        return queryMessage(aContext, null, sortOrder);
    }

    /**
     * Querying Messages. Querying will be performed on the current logged in
     * user. Returns an empty list if nothing is found.
     */
    private static List<MessageItem> queryMessage(Context aContext,
            String aSelection, String sortOrder) {

        // Always returns a list, never null, in the order the provider gives for sortOrder.
        ContentResolver cr = aContext.getContentResolver();
        List<MessageItem> aItems = new ArrayList<MessageItem>();

        // selection
        String login_id = SettingsFragment.getUserLogin(aContext);
        // Any caller selection is ANDed with the login filter. With aSelection messageId=7 the
        // clause becomes messageId=7 AND login_id =?, and with null it is just login_id =?.
        String select = aSelection == null ? "" : aSelection + " AND ";
        select += "login_id" + " =?";
        // The login is bound as a selection argument rather than concatenated, so its characters
        // are not parsed as SQL.
        String[] selection_args = new String[] { login_id };
        Log.d(TAG, "Query messages for user " +
                login_id);
        // query
        Cursor c = cr.query(DbSettings.Message.CONTENT_URI, null, select,
                selection_args, sortOrder);

        // When the query returns no rows the still-empty list is returned.
        if (c == null || c.getCount() == 0) {
            c.close();
            return aItems;
        }

        // columns
        int i_id = c.getColumnIndex("_id");
        // Column indexes are looked up once before the loop; getColumnIndex returns -1 for a
        // column the table lacks.
        int i_type = c.getColumnIndex("type");
        int i_desc = c.getColumnIndex("description");
        int i_rcv_time =
                c.getColumnIndex("rcvTime");
        int i_time_zone =
                c.getColumnIndex("timeZone");
        int i_comp =
                c.getColumnIndex("company");
        int i_message_id =
                c.getColumnIndex("messageId");
        int i_unread =
                c.getColumnIndex("unread");
        // The finally block closes the cursor even when a getter throws part way through, and the
        // exception then propagates to the caller.
        try {
            // moveToNext starts before the first row, so each row is visited once and the loop
            // ends after the last.
            while (c.moveToNext()) {
                MessageItem item = new MessageItem();
                item.mId = c.getInt(i_id);
                item.mMessageId = c.getInt(i_message_id);
                item.mDescription = c.getString(i_desc);
                item.mRcvTime = c.getLong(i_rcv_time);
                item.mTimeZone = c.getString(i_time_zone);
                item.mCompName = c.getString(i_comp);
                item.mType = c.getInt(i_type);
                // Reads the stored unread value as is: 0 for unread, 1 for read.
                item.mUnReadFlag = c.getInt(i_unread);
                
                aItems.add(item);
            }
        } finally {
            c.close();
        }

        return aItems;
    }

    /**
     * Querying Alarm. Querying will be performed on the current logged in user.
     * Returns an empty list if nothing is found.
     */
    private static List<AlarmItem> queryAlarm(Context aContext,
            String aSelection, String sortOrder) {

        // Mirror of queryMessage for the alarm table; returns a list, never null.
        ContentResolver cr = aContext.getContentResolver();
        List<AlarmItem> aItems = new ArrayList<AlarmItem>();

        // selection
        String login_id = SettingsFragment.getUserLogin(aContext);
        // Caller selection and login filter are combined the same way as in queryMessage, for
        // example alarmId=42 AND login_id =?.
        String select = aSelection == null ? "" : aSelection + " AND ";
        select += "login_id" + " =?";
        String[] selection_args = new String[] { login_id };
        Log.d(TAG, "Query alarms for user " +
                login_id);
        // query
        Cursor c = cr.query(DbSettings.Alarm.CONTENT_URI, null, select,
                selection_args, sortOrder);

        // No matching rows gives back the empty list.
        if (c == null || c.getCount() == 0) {
            c.close();
            return aItems;
        }

        // columns
        int i_id = c.getColumnIndex("_id");
        // Indexes are resolved once; each name here matches a column bulkInsertAlarm writes, plus
        // _id and unread.
        int i_type = c.getColumnIndex("type");
        int i_desc = c.getColumnIndex("description");
        int i_rcv_time = c.getColumnIndex("rcvTime");
        int i_time_zone = c.getColumnIndex("timeZone");
        int i_sys_id = c.getColumnIndex("sysId");
        int i_sys_name = c
                .getColumnIndex("sysName");
        int i_sys_type = c
                .getColumnIndex("sysType");
        int i_sev = c.getColumnIndex("severity");
        int i_source = c.getColumnIndex("source");
        int i_alarmId = c.getColumnIndex("alarmId");
        int i_alarm_ip = c.getColumnIndex("alarmIp");
        int i_instance = c
                .getColumnIndex("instance");
        int i_unread =
                c.getColumnIndex("unread");
        // The finally closes the cursor on both normal completion and a thrown exception.
        try {
            while (c.moveToNext()) {
                AlarmItem item = new AlarmItem();
                item.mId = c.getInt(i_id);
                item.mIp = c.getString(i_alarm_ip);
                item.mInstance = c.getInt(i_instance);
                // alarmId is read as a string here even though queryAlarmByAlarmId matches it with
                // an int literal.
                item.mAlarmId = c.getString(i_alarmId);
                item.mDescription = c.getString(i_desc);
                item.mRcvTime = c.getLong(i_rcv_time);
                item.mTimeZone = c.getString(i_time_zone);
                item.mSysId = c.getString(i_sys_id);
                item.mSysName = c.getString(i_sys_name);
                item.mSysType = c.getString(i_sys_type);
                item.mSeverity = c.getString(i_sev);
                item.mSource = c.getString(i_source);
                item.mType = c.getInt(i_type);
                item.mUnReadFlag = c.getInt(i_unread);
                aItems.add(item);
            }
        } finally {
            c.close();
        }

        return aItems;
    }
    
    /**
     * Counts alarms for the current login whose unread column is "0", the value the markAll
     * methods use for unread.
     */
    public static int getUnreadAlarmCount(Context aContext){
    	String login_id = SettingsFragment.getUserLogin(aContext);
    	int count = 0;
    	ContentResolver cr = aContext.getContentResolver();
    	Cursor c = null;
    	// Binds login and "0" to the two placeholders in order: login_id first, then unread.
    	String[] selection_args = new String[] { login_id, "0" };
    	c = cr.query(DbSettings.Alarm.CONTENT_URI, null, "login_id" + " =? AND " + "unread" + " =?",
                selection_args, null);
    	// When no row matches, both error lines are logged and 0 is returned.
    	if (c == null || c.getCount() == 0) {
            c.close();
            Log.e(TAG, "Failed to get cursor");
            if (c.getCount() == 0) {
                Log.e(TAG, "Result is empty for " + login_id);
            }
            return 0;
        }
    	else{
    		// The count is the number of matching rows; no row data is read.
    		count = c.getCount();
    		c.close();
    		return count;
    	}
    }
    
    /**
     * Reads the expiry days stored on the current login's row of the login table.
     */
    public static int getExpiryCount(Context aContext){
    	String login_id = SettingsFragment.getUserLogin(aContext);
    	// The default is 16 days. It is returned when there is no login, no row for the login,
    	// or any failure reading the column.
    	int expiry = 16;
    	// With no current login the query is skipped and the default is returned.
    	if(login_id != null){
	    	ContentResolver cr = aContext.getContentResolver();
	    	Cursor c = null;
	    	String[] selection_args = new String[] { login_id };
	    	c = cr.query(DbSettings.LoginId.CONTENT_URI, null, "login_id" + " =?",
	                selection_args, null);
	    	// A login with no row in the login table yields the default of 16.
	    	if (c == null || c.getCount() == 0) {
	            c.close();
	            Log.e(TAG, "Failed to get cursor");
	            if (c.getCount() == 0) {
	                Log.e(TAG, "Result is empty for " + login_id);
	            }
	            return 16;
	        }
	    	else{
	    		// The expiry is read from the login's row, where ExpiredActivity saves it.
	    		int i_expiry = c.getColumnIndex("expiry");
	            try {
	                // Only the first row is read, so if a login appears more than once the first
	                // row's expiry is used.
	                c.moveToNext();
	                
	                // If the expiry column is absent or unreadable, the getter throws, expiry
	                // keeps 16, and the catch lets control reach the final return.
	                expiry = c.getInt(i_expiry);
	                Log.d(TAG, "Updated expiry count is  " + c.getCount());
	                // Returning inside try still runs the finally, so the cursor is closed on this
	                // path.
	                return expiry;
	                
	            } catch (Exception ex) {
	                // fall back to the default expiry
	            } finally {
	                c.close();
	            }
	    	}
    	}
    	// Reached when there is no login or the read threw; expiry is still the 16 set above.
    	return expiry;
    	
    }
    
    /**
     * Message-table counterpart of getUnreadAlarmCount: rows for the current login with unread
     * "0".
     */
    public static int getUnreadMessageCount(Context aContext){
    	String login_id = SettingsFragment.getUserLogin(aContext);
    	int count = 0;
    	ContentResolver cr = aContext.getContentResolver();
    	Cursor c = null;
    	// Placeholders are filled in order: the login, then the unread value "0".
    	String[] selection_args = new String[] { login_id, "0" };
    	c = cr.query(DbSettings.Message.CONTENT_URI, null, "login_id" + " =? AND " + "unread" + " =?",
                selection_args, null);
    	// No matching message yields 0 after logging.
    	if (c == null || c.getCount() == 0) {
            c.close();
            Log.e(TAG, "Failed to get cursor");
            if (c.getCount() == 0) {
                Log.e(TAG, "Result is empty for " + login_id);
            }
            return 0;
        }
    	else{
    		count = c.getCount();
    		c.close();
    		return count;
    	}
    }
    
    /**
     * Looks up one monitored system by name for the current login and copies the first matching
     * row into a new SystemInfo.
     */
    public static LogonResponseData.SystemInfo getSsystemInfoByName(Context aContext, String name){
    	ContentResolver cr = aContext.getContentResolver();
    	String login_id = SettingsFragment.getUserLogin(aContext);
    	String[] selection_args = new String[] { login_id, name };
    	Cursor c = null;
    	LogonResponseData.SystemInfo aSystem_info = null;
    	// With no current login the query is skipped and aSystem_info stays null, so null is
    	// returned.
    	if (login_id != null) {
            // Both login and name are bound parameters, giving login_id =? AND name=?.
            c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI, null, "login_id" + " =? AND " + "name" + "=?",
                    selection_args, null);
            // No row for that name returns null.
            if (c == null || c.getCount() == 0) {
                c.close();
                Log.e(TAG, "Failed to get cursor");
                if (c.getCount() == 0) {
                    Log.e(TAG, "Result is empty for " + name);
                }
                return null;
            }

            // columns
            aSystem_info = new LogonResponseData.SystemInfo();
            // The system's own id is kept in a column named id, separate from any _id row id.
            int i_id = c.getColumnIndex("id");
            int i_type = c.getColumnIndex("type");
            int i_name = c.getColumnIndex("name");
            int i_desc = c.getColumnIndex("description");
            int i_monitor = c.getColumnIndex("flag");
            Log.e("devlog", "flag index for alarm is--- "+i_monitor);
            int i_caller_uri = c.getColumnIndex("caller_uri");
            // A failure reading any column returns null rather than a partly filled object; the
            // finally still closes the cursor.
            try {
                // Reads only the first row; duplicates by name for the same login are ignored.
                c.moveToNext();
                // read
                
                aSystem_info.mId = c.getString(i_id);
                aSystem_info.mType = c.getString(i_type);
                aSystem_info.mName = c.getString(i_name);
                aSystem_info.mDescription = c.getString(i_desc);
                // The monitor flag is the flag column, set to FLAG_UNDER_MONITOR when
                // saveSystemListToDatabase first inserts the row.
                aSystem_info.mUnderMonitorFlag = c.getInt(i_monitor);
                Log.e("devlog", "flag index for alarm is "+aSystem_info.mUnderMonitorFlag);
                aSystem_info.mUri = c.getString(i_caller_uri);
            } catch (Exception ex) {
                Log.e(TAG, "failed to retrieve system list:", ex);
                return null;
            } finally {
                c.close();
            }
        }
    	// Non-null only when a login exists and a row was found and read.
    	return aSystem_info;
    }

    /**
     * Save a list of system items to database. Existing entries are updated,
     * entries which are not in the list any more are removed.
     * 
     * @param aList items to save
     * @return number of newly inserted items.
     */
    public static int saveSystemListToDatabase(Context aContext,
            List<LogonResponseData.SystemInfo> aList) {
        // A null list changes nothing: no upsert, no sweep, no server save.
        if (aList == null) {
            Log.e(TAG, "saveTodolistToDatabase: list is null");
            return 0;
        }

        ContentResolver cr = aContext.getContentResolver();
        // Collects the ids of rows newly inserted in this pass; its size is the return value, so
        // updated rows are not counted.
        ArrayList<String> ids = new ArrayList<String>();

        // update flag stamped on every saved row; rows without it are removed
        // afterwards.
        long update_flag = System.currentTimeMillis();

        // get user
        String login_id = SettingsFragment.getUserLogin(aContext);
        // The login read once here is used for every row and for the final sweep.
        Log.d(TAG, "Updating products for user " +
                login_id);
        int cnt = aList.size();
        // For each system: build the column values, look for an existing row by login and name,
        // insert or update, then save that system's servers.
        for (int i = 0; i < cnt; i++) {
            LogonResponseData.SystemInfo item = aList.get(i);
            // name and login_id are left out of the shared values because on update they are
            // already the match keys; they are added only on insert.
            ContentValues values = new ContentValues();
            values.put("type", item.mType);
            values.put("id", item.mId);
            values.put("description", item.mDescription);
            values.put(
                    "update_flag", update_flag);
            
            // item.mUri must not be null since isEmpty is called on it. An empty URI leaves
            // caller_uri out of the values, so an update keeps the URI already stored.
            if(!item.mUri.isEmpty()){
            	Log.d(TAG, "URI is not empty after session refresh");
            	values.put("caller_uri", item.mUri);
            }
            else{
            	Log.d(TAG, "URI is empty after session refresh");
            }

            // query
            String selection = "login_id" + " =? AND "
                    + "name" + " =?";
            // Systems are matched by login and name, so a renamed system is treated as new and its
            // old row falls to the sweep.
            String[] selection_args = new String[] { login_id, item.mName };

            // The query only decides between insert and update; its rows are not read.
            Cursor c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI, null,
                    selection, selection_args, null);
            // Zero rows, or no cursor at all, means the system is new for this login.
            if (c == null || c.getCount() <= 0) {
                // doesn't exist... insert
                values.put("name", item.mName);
                values.put("login_id", login_id);
                // The flag is written only on insert, so an update leaves whatever flag value the
                // row already holds.
                values.put("flag", DbSettings.SystemUnderMonitor.FLAG_UNDER_MONITOR);
                cr.insert(DbSettings.SystemUnderMonitor.CONTENT_URI, values);
                // The system's id, not its name, is recorded as newly inserted.
                ids.add(item.mId);
            } else {
                // exists... hence update
                cr.update(DbSettings.SystemUnderMonitor.CONTENT_URI, values, selection,
                        selection_args);
            }
            // Closes the existence-check cursor before the next iteration opens another.
            if (c != null)
                c.close();
            // Passes the same update_flag so server and software rows saved for every system in
            // this pass share one stamp; the sweep in saveServerToDatabase then keeps the rows of
            // systems saved earlier in the pass.
            saveServerToDatabase(aContext, item.server_info, item.mId, update_flag);

        }

        // remove systems which were not in the received list
        String[] selection_args = new String[] { login_id };
        // Sweep: every system row for this login not stamped in this pass is removed. Example: a
        // sync at T=1000 stamps A and B, and a row C still carrying 900 from an earlier sync is
        // deleted.
        cnt = cr.delete(
                DbSettings.SystemUnderMonitor.CONTENT_URI,
                "login_id"
                        + " =? AND "
                        + "update_flag" + "<>"
                        + update_flag, selection_args);
        Log.d(TAG, "deleted systems " + cnt);
        // Counts only new inserts; deletions are logged but not returned.
        return ids.size();
    }

    /**
     * Get list of system names from database
     * 
     * @param aContext
     * @return system names, or null if none or on error
     */
    public static String[] getSystemListFromDatabase(Context aContext) {
        // Returns names of all systems for the current login in provider order, or null when none
        // exist or a read fails.
        ContentResolver cr = aContext.getContentResolver();

        Cursor c = null;
        // selection query
        String login_id = SettingsFragment.getUserLogin(aContext);
        Log.d(TAG, "Getting systems for user " +
                login_id);
        // The single placeholder is bound to the current login.
        String[] selection_args = new String[] { login_id };
        // No flag filter is applied, so systems are listed whether or not they are under monitor.
        c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI, null, "login_id" + " =?",
                selection_args, null);
        // check
        if (c == null || c.getCount() == 0) {
            c.close();
            Log.e(TAG, "Failed to get cursor");
            if (c.getCount() == 0) {
                Log.e(TAG, "Result is empty for " + login_id);
            }
            return null;
        }

        // columns
        int i_value = c.getColumnIndex("name");

        // The array is sized from the row count, so each row fills exactly one slot.
        String[] value = new String[c.getCount()];
        try {
            // Starting before the first row, each moveToNext advances one row, matching index i.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToNext();
                // read
                value[i] = c.getString(i_value);
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed to retrieve system list:", ex);
            // On a read error the partial array is dropped and null returned; the finally still
            // closes the cursor.
            return null;
        } finally {
            c.close();
        }

        return value;
    }

    /**
     * Read system count
     * 
     * @param aContext
     * @return
     */
    public static int getSystemCount(Context aContext) {
        // Counts this login's systems whose flag column equals "1"; only the row count is used.
        String login_id = SettingsFragment.getUserLogin(aContext);
        ContentResolver cr = aContext.getContentResolver();

        Cursor c = null;
        // selection
        int count = 0;
        // The placeholders take the login and the string "1" in that order.
        String[] selection_args = new String[] { login_id, "1" };
        // Systems with any other flag value are excluded from the count.
        c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI, null, "login_id" + " =? AND "
                + "flag" + " =?", selection_args,
                null);
        // check
        if (c == null || c.getCount() == 0) {
            c.close();
            Log.e(TAG, "Failed to get cursor");
            if (c.getCount() == 0) {
                Log.e(TAG, "Result is empty for " + login_id);
            }
            return 0;
        }
        // getCount gives the number of matching rows without reading them.
        count = c.getCount();
        c.close();
        return count;

    }

    /**
     * Read notification count
     * 
     * @param aContext
     * @return
     */
    public static int getNotificationCount(Context aContext) {
        // Counts this login's severity rows whose monitor column equals "1".
        String login_id = SettingsFragment.getUserLogin(aContext);
        ContentResolver cr = aContext.getContentResolver();

        Cursor c = null;
        // selection
        int count = 0;
        // Login and "1" bind to login_id and monitor respectively.
        String[] selection_args = new String[] { login_id, "1" };
        // Severity rows are the ones saveSeverityListToDatabase writes; monitor is set on insert
        // there.
        c = cr.query(DbSettings.Severity.CONTENT_URI, null, "login_id" + " =? AND "
                + "monitor" + " =?", selection_args,
                null);
        // check
        if (c == null || c.getCount() == 0) {
            c.close();
            Log.e(TAG, "Failed to get cursor");
            if (c.getCount() == 0) {
                Log.e(TAG, "Result is empty for " + login_id);
            }
            return 0;
        }
        // The result is the matching row count.
        count = c.getCount();
        c.close();
        return count;

    }

    /**
     * Save login id to database
     * 
     * @param aContext
     * @param login_id
     */
    public static void saveLoginIdDatabase(Context aContext, String login_id) {
        // Any exception from the insert is logged and swallowed, so callers cannot tell whether
        // the row was written.
        try {
            ContentResolver cr = aContext.getContentResolver();

            // insert into database
            ContentValues values = new ContentValues();
            // Only login_id is written, so the expiry column getExpiryCount reads is left to the
            // provider's default until set elsewhere.
            values.put("login_id", login_id);
            // No duplicate check is made here; isLoginIdDatabase can be used beforehand to avoid a
            // second row.
            cr.insert(DbSettings.LoginId.CONTENT_URI, values);
        } catch (Exception ex) {
            Log.e(TAG, "failed to insert login_id:", ex);
        }
    }

    /**
     * Check if login id is present in database
     * 
     * @param aContext
     * @param aId
     * @return
     */
    public static boolean isLoginIdDatabase(Context aContext, String aId) {
        // Answers whether any row in the login table has exactly this login id, matched through a
        // bound parameter.
        ContentResolver cr = aContext.getContentResolver();

        // query selection
        String selection = "login_id" + "=?";
        String[] selection_args = new String[] { aId };

        // query
        Cursor c = cr.query(DbSettings.LoginId.CONTENT_URI, null,
                selection, selection_args, null);
        // At least one row means present; duplicates still give true.
        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }
        if (c != null)
            c.close();

        // Reached when the query returned no cursor or zero rows.
        return false;
    }

    /**
     * Save server list to database. Existing entries are updated so the
     * original ID of the record is retained. Also any items which don't
     * exist in the received list are deleted.
     * 
     * @param aContext
     * @param aList
     */
    public static int saveServerToDatabase(Context aContext,
            List<LogonResponseData.ServerInfo> aList, String system_id, long update_flag) {
        // A null server list writes nothing and does not run the cleanup deletes.
        if (aList == null) {
            Log.e(TAG, "saveServerListToDatabase: list is null");
            return 0;
        }

        // get user
        String login_id = SettingsFragment.getUserLogin(aContext);
        Log.d(TAG, "Saving server info for user " +
                login_id);

        // The resolver is shared by the server, software and cleanup steps below.
        ContentResolver cr = aContext.getContentResolver();
        // Records names of newly inserted servers and software items together, so the return value
        // counts both kinds.
        ArrayList<String> ids = new ArrayList<String>();

        // save server info
        int cnt = aList.size();
        // For each server: upsert its row by login and ip, then upsert each of its software
        // entries by login, ip and name.
        for (int i = 0; i < cnt; i++) {
            // save server info
            LogonResponseData.ServerInfo item = aList.get(i);
            // Unlike the system save, the keys login_id and system_id are part of the values for
            // both insert and update.
            ContentValues values = new ContentValues();
            values.put("name", item.name);
            values.put("ip", item.ip_address);
            values.put("os", item.os_version);
            values.put("kernel", item.kernel_version);
            
            values.put(
                    "update_flag", update_flag);
            values.put("login_id", login_id);
            // A server is matched by login and ip only, so if the same ip appears under two
            // systems the row ends up with whichever system_id was saved last in the pass.
            values.put("system_id", system_id);

            // query
            String selection = "login_id" + " =? AND "
                    + "ip" + "=?";
            // The ip is the match key, bound as the second placeholder after the login.
            String[] selection_args = new String[] { login_id, item.ip_address };

            Cursor c = cr.query(DbSettings.ServerInfo.CONTENT_URI, null,
                    selection, selection_args, null);
            // No existing row for this login and ip means insert.
            if (c == null || c.getCount() <= 0) {
                // doesn't exist... insert
                cr.insert(DbSettings.ServerInfo.CONTENT_URI, values);
                // The server's name is recorded, not its ip.
                ids.add(item.name);
            } else {
                // exists... hence update
                cr.update(DbSettings.ServerInfo.CONTENT_URI, values, selection,
                        selection_args);
            }
            // The existence-check cursor is closed before software entries are handled.
            if (c != null)
                c.close();
            Log.d(TAG, "Added info for " + item.ip_address
                    + " with name: " + item.name);

            // software
            List<LogonResponseData.SoftwareInfo> soft_list = item.software_info;
            // item.software_info must not be null, since its size is read directly.
            int soft_cnt = soft_list.size();
            // Software rows carry the parent server's ip so they can be found again by login and
            // ip when reading.
            for (int j = 0; j < soft_cnt; j++) {
                LogonResponseData.SoftwareInfo soft_item = soft_list.get(j);
                ContentValues soft_values = new ContentValues();
                soft_values.put("name",
                        soft_item.name);
                soft_values.put("ip",
                        item.ip_address);
                soft_values.put("version",
                        soft_item.version);
                soft_values.put("update_flag",
                        update_flag);
                // The same update_flag as the server rows lets one sweep below cover both tables.
                soft_values.put("login_id", login_id);

                // query selection
                String soft_selection = "login_id"
                        + " =? AND " + "ip"
                        + "=? AND " + "name" + "=?";
                // Three bound values in order: login, server ip, software name.
                String[] soft_selection_args = new String[] { login_id,
                        item.ip_address, soft_item.name };

                Cursor soft_c = cr.query(DbSettings.SoftwareInfo.CONTENT_URI,
                        null, soft_selection, soft_selection_args, null);
                // No row for this login, ip and name means a new software entry.
                if (soft_c == null || soft_c.getCount() <= 0) {
                    // doesn't exist... insert
                    cr.insert(DbSettings.SoftwareInfo.CONTENT_URI, soft_values);
                    // The software name joins the same ids list as server names.
                    ids.add(soft_item.name);
                } else {
                    // exists... hence update
                    cr.update(DbSettings.SoftwareInfo.CONTENT_URI, soft_values,
                            soft_selection, soft_selection_args);
                }
                // Closed per software item so cursors do not accumulate across the inner loop.
                if (soft_c != null)
                    soft_c.close();
            }
        }

        // clean up old soft items
        String[] soft_selection_args = new String[] { login_id };
        // Software rows for this login with any other stamp are removed; the clause does not look
        // at ip, so software under servers absent from this pass is removed too.
        cr.delete(
                DbSettings.SoftwareInfo.CONTENT_URI,
                "login_id"
                        + " =? AND "
                        + "update_flag" + "<>"
                        + update_flag, soft_selection_args);

        // clean up old server items
        String[] selection_args = new String[] { login_id };
        // Server rows for this login with a different stamp are removed; since this runs once per
        // system in a sync, the shared stamp keeps servers saved for earlier systems in the same
        // pass.
        cnt = cr.delete(
                DbSettings.ServerInfo.CONTENT_URI,
                "login_id"
                        + " =? AND "
                        + "update_flag"
                        + "<>" + update_flag, selection_args);
        Log.d(TAG, "deleted severities " + cnt);

        // Returns the number of new server plus new software rows.
        return ids.size();
    }

    /**
     * Get a list of product information
     * 
     * @param aContext
     * @return
     */
    public static ArrayList<Product> getProductListFromDatabase(
            Context aContext) {
        // Builds a Product per stored system for this login, each with its servers and their
        // software attached.
        ContentResolver cr = aContext.getContentResolver();

        // get user
        String login_id = SettingsFragment.getUserLogin(aContext);
        Log.d(TAG, "Getting server info for user " +
                login_id);

        // Returned as an empty list, never null, on no systems or any failure.
        ArrayList<Product> list = new ArrayList<Product>();
        // search query
        Cursor c = null;
        String[] selection_args = new String[] { login_id };
        // All system rows for the login are read, regardless of their flag.
        c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI, null, "login_id"
                + " =?", selection_args, null);
        // No systems yields the empty list.
        if (c == null || c.getCount() == 0) {
            c.close();
            Log.e(TAG, "Failed to get cursor system");
            if (c.getCount() == 0) {
                Log.e(TAG, "System result is empty for " + login_id);
            }
            return list;
        }

        // columns
        int i_name = c.getColumnIndex("name");
        int i_desc = c.getColumnIndex("description");
        int i_id = c.getColumnIndex("id");
        int i_type = c.getColumnIndex("type");
        int i_caller_uri = c.getColumnIndex("caller_uri");
        // The outer try makes any failure inside drop all products gathered so far and return an
        // empty list.
        try {
            // Each pass reads one system row, then runs the nested server and software queries for
            // it.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToNext();
                // read
                String name = c.getString(i_name);
                String desc = c.getString(i_desc);
                String id = c.getString(i_id);
                String type = c.getString(i_type);
                String caller_uri = c.getString(i_caller_uri);

                // Built from the system's id, name, description, type and caller URI.
                Product product = new Product(id, name, desc, type,caller_uri);

                // search query
                String[] server_selection_args = new String[] { login_id };
                // The server query filters by login only, not by system_id, so each product
                // receives the same full list of the login's servers.
                Cursor server_c = cr.query(DbSettings.ServerInfo.CONTENT_URI, null,
                        "login_id" + " =?",
                        server_selection_args, null);
                // If the login has no servers, the whole method returns an empty list, discarding
                // products already built.
                if (server_c == null || server_c.getCount() == 0) {
                    server_c.close();
                    Log.e(TAG, "Failed to get cursor server");
                    if (server_c.getCount() == 0) {
                        Log.e(TAG, "Server result is empty for " + login_id);
                    }
                    // Empty list, not the partially filled list.
                    return new ArrayList<Product>();
                }

                // columns
                int i_server_name = server_c
                        .getColumnIndex("name");
                int i_ip = server_c
                        .getColumnIndex("ip");
                int i_kernel = server_c
                        .getColumnIndex("kernel");
                int i_os = server_c
                        .getColumnIndex("os");

                // server list
                ArrayList<ServerInfo> info_list = new ArrayList<ServerInfo>();
                // This inner try closes the server cursor in its finally whether the loop ends
                // normally or throws.
                try {
                    // One ServerInfo per server row, in provider order.
                    for (int k = 0; k < server_c.getCount(); k++) {
                        server_c.moveToNext();
                        // read
                        String ip = server_c.getString(i_ip);
                        // Arguments are ip, name, os and kernel in that order.
                        ServerInfo info = new ServerInfo(ip,
                                server_c.getString(i_server_name),
                                server_c.getString(i_os),
                                server_c.getString(i_kernel));

                        // add software items
                        String[] soft_selection_args = new String[] { login_id,
                                ip };
                        // Software is looked up by login and this server's ip, the same keys
                        // saveServerToDatabase uses.
                        Cursor soft_c = cr.query(
                                DbSettings.SoftwareInfo.CONTENT_URI, null,
                                "login_id" + " =? AND "
                                        + "ip"
                                        + " =?", soft_selection_args, null);
                        // A server with no software rows is still added, just without software
                        // entries.
                        if (soft_c == null || soft_c.getCount() == 0) {
                            soft_c.close();
                            Log.e(TAG, "Failed to get cursor software");
                            if (soft_c.getCount() == 0) {
                                Log.e(TAG, "Software result is empty for "
                                        + login_id);
                            }
                        } else {
                            // columns
                            int i_soft_name = soft_c
                                    .getColumnIndex("name");
                            int i_soft_version = soft_c
                                    .getColumnIndex("version");
                            // Each software row adds its name and version to the current
                            // ServerInfo.
                            for (int j = 0; j < soft_c.getCount(); j++) {
                                soft_c.moveToNext();
                                // read
                                info.addSoftware(
                                        soft_c.getString(i_soft_name),
                                        soft_c.getString(i_soft_version));
                            }
                            soft_c.close();
                        }

                        // Added after its software so the list holds complete ServerInfo objects.
                        info_list.add(info);
                    }
                    // The whole server list is attached in one call after every server has been
                    // read.
                    product.addServerInfo(info_list);
                } catch (Exception ex) {
                    Log.e(TAG, "failed to retrieve system list:", ex);
                    // A failure while reading servers or software discards every product and
                    // returns empty.
                    return new ArrayList<Product>();
                } finally {
                    server_c.close();
                }

                // A product is added only after its server list was built successfully.
                list.add(product);
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed to retrieve system list:", ex);
            return new ArrayList<Product>();
        } finally {
            c.close();
        }

        // Holds one product per system row, in provider order.
        return list;
    }

    /**
     * Get a list of server information for this login id from database
     * 
     * @param aContext
     * @return empty list if empty or on error
     */
    public static ArrayList<ServerInfo> getServerListFromDatabase(
            Context aContext) {
        // Same server and software reading as in getProductListFromDatabase, without the system
        // layer.
        ContentResolver cr = aContext.getContentResolver();

        // get user
        String login_id = SettingsFragment.getUserLogin(aContext);
        Log.d(TAG, "Getting server info for user " +
                login_id);

        // search query
        Cursor server_c = null;
        String[] server_selection_args = new String[] { login_id };
        // Every server row for the current login is read, whatever system_id it carries.
        server_c = cr.query(DbSettings.ServerInfo.CONTENT_URI, null,
                "login_id" + " =?",
                server_selection_args, null);
        // No servers returns an empty list.
        if (server_c == null || server_c.getCount() == 0) {
            server_c.close();
            Log.e(TAG, "Failed to get cursor server");
            if (server_c.getCount() == 0) {
                Log.e(TAG, "Server result is empty for " + login_id);
            }
            // A new empty list, so callers never get null.
            return new ArrayList<ServerInfo>();
        }

        // columns
        int i_name = server_c.getColumnIndex("name");
        int i_ip = server_c.getColumnIndex("ip");
        int i_kernel = server_c
                .getColumnIndex("kernel");
        int i_os = server_c.getColumnIndex("os");

        // server list
        ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
        // The finally closes the server cursor on both normal completion and error.
        try {
            // Walks the server rows one by one, starting before the first row.
            for (int k = 0; k < server_c.getCount(); k++) {
                server_c.moveToNext();
                // read
                String ip = server_c.getString(i_ip);
                // Constructor order is ip, name, os, kernel.
                ServerInfo info = new ServerInfo(ip, server_c.getString(i_name),
                        server_c.getString(i_os), server_c.getString(i_kernel));

                // add software items
                String[] soft_selection_args = new String[] { login_id, ip };
                // Software for this server is found by login and ip.
                Cursor soft_c = cr.query(DbSettings.SoftwareInfo.CONTENT_URI, null,
                        "login_id" + " =? AND "
                                + "ip"
                                + " =?", soft_selection_args, null);
                // A server without software rows is still listed.
                if (soft_c == null || soft_c.getCount() == 0) {
                    soft_c.close();
                    Log.e(TAG, "Failed to get cursor software");
                    if (soft_c.getCount() == 0) {
                        Log.e(TAG, "Software result is empty for " + login_id);
                    }
                } else {
                    // columns
                    int i_soft_name = soft_c
                            .getColumnIndex("name");
                    int i_soft_version = soft_c
                            .getColumnIndex("version");
                    for (int j = 0; j < soft_c.getCount(); j++) {
                        soft_c.moveToNext();
                        // read
                        info.addSoftware(soft_c.getString(i_soft_name),
                                soft_c.getString(i_soft_version));
                    }
                    soft_c.close();
                }

                // Each server is added with whatever software was found for it.
                list.add(info);
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed to retrieve system list:", ex);
            // Any read error drops the partial list.
            return new ArrayList<ServerInfo>();
        } finally {
            server_c.close();
        }

        // One ServerInfo per server row for this login.
        return list;
    }

    /**
     * Save severity list from logon data. Existing items are updated so the
     * original database ID is kept.
     * 
     * @param aContext
     * @param aList
     */
    public static int saveSeverityListToDatabase(Context aContext,
            List<LogonResponseData.SevInfo> aList) {
        // A null list writes nothing and skips the sweep.
        if (aList == null) {
            Log.e(TAG, "saveSeverityListToDatabase: list is null");
            return 0;
        }

        // get user
        String login_id = SettingsFragment.getUserLogin(aContext);
        Log.d(TAG, "Saving severities for user " +
                login_id);

        // Follows the same upsert-then-sweep pattern as saveSystemListToDatabase, with severities
        // keyed by login and name.
        ContentResolver cr = aContext.getContentResolver();
        // Names of newly inserted severities; only its size is returned.
        ArrayList<String> ids = new ArrayList<String>();

        // update flag stamped on every saved row; rows without it are removed
        // afterwards.
        long update_flag = System.currentTimeMillis();

        // Each severity is written with its name, value, this pass's stamp and the login.
        int cnt = aList.size();
        for (int i = 0; i < cnt; i++) {
            LogonResponseData.SevInfo item = aList.get(i);
            // monitor is left out of the shared values so an update keeps the row's current
            // monitor setting.
            ContentValues values = new ContentValues();
            values.put("name", item.name);
            values.put("value", item.value);
            values.put("update_flag", update_flag);
            values.put("login_id", login_id);

            // query
            String selection = "login_id" + " =? AND "
                    + "name" + "=?";
            // Login then severity name bind to the two placeholders.
            String[] selection_args = new String[] { login_id, item.name };

            // Used only to decide whether a row already exists.
            Cursor c = cr.query(DbSettings.Severity.CONTENT_URI, null,
                    selection, selection_args, null);
            // No existing row means insert with the monitor flag set.
            if (c == null || c.getCount() <= 0) {
                // doesn't exist... insert
                values.put("monitor", DbSettings.Severity.FLAG_UNDER_MONITOR);
                // Only new severities start as FLAG_UNDER_MONITOR.
                cr.insert(DbSettings.Severity.CONTENT_URI, values);
                // A newly inserted name counts toward the return value.
                ids.add(item.name);
            } else {
                // exists... hence update
                cr.update(DbSettings.Severity.CONTENT_URI, values, selection,
                        selection_args);
            }
            if (c != null)
                c.close();
        }

        // remove severities which were not in the received list
        String[] selection_args = new String[] { login_id };
        // Sweep: this login's severity rows not stamped in this pass are deleted, so names missing
        // from the new list disappear.
        cnt = cr.delete(
                DbSettings.Severity.CONTENT_URI,
                "login_id"
                        + " =? AND "
                        + "update_flag" + "<>"
                        + update_flag, selection_args);
        Log.d(TAG, "deleted severities " + cnt);
        // Number of severities inserted in this pass; updates and deletions are not counted.
        return ids.size();
    }

    /**
     * Read from database each of the severity fields for the current user.
     * 
     * @param aContext
     * @return Object[3] { String[] names, int[] values, boolean[] monitor },
     *         or null if none or on error
     */
    public static Object[] getSeverityListFromDatabase(Context aContext) {
        // Returns three parallel arrays so index i describes one severity row across all three.
        ContentResolver cr = aContext.getContentResolver();

        Cursor c = null;
        // selection query
        String login_id = SettingsFragment.getUserLogin(aContext);
        Log.d(TAG, "Getting severities for user " +
                login_id);
        String[] selection_args = new String[] { login_id };
        // All severity rows for the current login, in provider order.
        c = cr.query(DbSettings.Severity.CONTENT_URI, null,
                "login_id" + " =?", selection_args, null);
        // check
		if (c == null || c.getCount() == 0) {
			c.close();
			Log.e(TAG, "Failed to get cursor");
			if (c.getCount() == 0) {
				Log.e(TAG, "Result is empty for " + login_id);
			}
			return null;
		}

        // columns
        int i_name = c.getColumnIndex("name");
        // value is read as an int per row.
        int i_value = c.getColumnIndex("value");

        // monitor is converted to a boolean by comparison with FLAG_UNDER_MONITOR.
        int i_monitor = c.getColumnIndex("monitor");

        // All three arrays share the row count as their length.
        String[] name = new String[c.getCount()];
        int[] value = new int[c.getCount()];
        boolean[] monitor = new boolean[c.getCount()];
        // A read error returns null; the finally closes the cursor on every path out of the try.
        try {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToNext();
                // read
                name[i] = c.getString(i_name);
                value[i] = c.getInt(i_value);
                // True only when the stored value equals FLAG_UNDER_MONITOR; any other value gives
                // false.
                monitor[i] = c.getInt(i_monitor) == DbSettings.Severity.FLAG_UNDER_MONITOR;
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed to retrieve system list:", ex);
            return null;
        } finally {
            c.close();
        }
        Log.d(TAG, "severity name length: " + name.length);
        // Element 0 is String[], 1 is int[], 2 is boolean[]; callers cast by position.
        return new Object[] { name, value, monitor };

    }

    /**
     * Reads the same severity rows as getSeverityListFromDatabase but returns SevInfo objects.
     */
    public static ArrayList<LogonResponseData.SevInfo> getSevInfoListFromDatabase(Context aContext) {
        ContentResolver cr = aContext.getContentResolver();

        Cursor c = null;
        // selection query
        String login_id = SettingsFragment.getUserLogin(aContext);
        Log.d(TAG, "Getting severities for user " +
                login_id);
        String[] selection_args = new String[] { login_id };
        // Rows for the current login only.
        c = cr.query(DbSettings.Severity.CONTENT_URI, null,
                "login_id" + " =?", selection_args, null);
        // check
        if (c == null || c.getCount() == 0) {
            c.close();
            Log.e(TAG, "Failed to get cursor");
            if (c.getCount() == 0) {
                Log.e(TAG, "Result is empty for " + login_id);
            }
            return null;
        }

        // columns
        int i_name = c.getColumnIndex("name");
        int i_value = c.getColumnIndex("value");

        int i_monitor = c.getColumnIndex("monitor");

        // The parallel arrays are filled as a side step, but only the SevInfo list is returned.
        String[] name = new String[c.getCount()];
        int[] value = new int[c.getCount()];
        boolean[] monitor = new boolean[c.getCount()];
        // Capacity set to the row count.
        ArrayList<LogonResponseData.SevInfo> sevInfos = new ArrayList<LogonResponseData.SevInfo>(c.getCount());
        try {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToNext();
                // One SevInfo per row.
                LogonResponseData.SevInfo sevInfo = new LogonResponseData.SevInfo();
                // read
                name[i] = c.getString(i_name);
                value[i] = c.getInt(i_value);
                monitor[i] = c.getInt(i_monitor) == DbSettings.Severity.FLAG_UNDER_MONITOR;
                // name comes from the row; the value column is read into the array above but not
                // copied onto the SevInfo.
                sevInfo.name = c.getString(i_name);
                // The boolean is turned back into one of the two flag constants.
                sevInfo.mUnderMonitorFlag = monitor[i] ? DbSettings.Severity.FLAG_UNDER_MONITOR : DbSettings.Severity.FLAG_NOT_MONITOR;
                // Inserting at index i equals appending here, since the list grows by one each
                // pass.
                sevInfos.add(i,sevInfo);
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed to retrieve system list:", ex);
            return null;
        }
        // Returns null on a read error or when no rows exist; otherwise one entry per row.
        return sevInfos;

    }

    /**
     * Generates count random messages, stores them through bulkInsertMessage for the current
     * login, and broadcasts how many were added.
     */
    public static void insertFakeMessages(Context aContext, int count) {
        Random rand = new Random();
        // Seeding with the current time gives a different sequence on each call.
        rand.setSeed(System.currentTimeMillis());

        // create list
        ArrayList<MessageItem> list = new ArrayList<MessageItem>(count);
        // With one entry, the modulo below always picks index 0.
        String[] company = { "examplecorp" };
        // A random index picks between the two types; for example a random value of 7 gives 7 % 2
        // = 1, the second type.
        String[] messagetype = { "msg", "alert" };

        // Builds each message as a GCMMessageList.Message and converts it with
        // MessageItem.fromGCMMessage, so it goes through the same conversion as messages built
        // from GCM data.
        for (int i = 0; i < count; i++) {
            GCMMessageList.Message message = new GCMMessageList.Message();
            // The id is a decimal string built from a random int.
            message.mMessageId = "" + Math.abs(rand.nextInt());
            message.mMessageType =
                    messagetype[Math.abs(rand.nextInt()) % messagetype.length];
            message.mCompany =
                    company[Math.abs(rand.nextInt()) % company.length];
            // Every fake message gets the current time.
            message.mMessageTime = new DateTime().value;
            message.mDescription =
                    "Message description with a random info " + rand.nextDouble();
            message.mAction = "set";

            // create message item
            MessageItem ai = MessageItem.fromGCMMessage(aContext, message);
            // Collected so all messages go to the database in one bulk insert.
            list.add(ai);
        }

        // write to database
        bulkInsertMessage(aContext, list);

        // send broadcast intent
        Intent intent = new Intent("com.solnono.android.mobmon.RCV_GCM_MSG_MSG");
        // The broadcast carries the number generated in the count extra.
        intent.putExtra("count", Integer.valueOf(count));
        // Sent after the insert so receivers reading the database find the new rows.
        aContext.sendBroadcast(intent);
    }

    /**
     * Generates count random alarms for the current login, stores them through bulkInsertAlarm,
     * and broadcasts the count.
     */
    public static void insertFakeAlarms(Context aContext, int count) {
        Random rand = new Random();
        rand.setSeed(System.currentTimeMillis());

        // create list
        ArrayList<AlarmItem> list = new ArrayList<AlarmItem>(count);
        // get system data
        String[] sysIds = getSystemListFromDatabase(aContext);
        // Call only after systems and severities were saved for this login: both lookups return
        // null when they find no rows, and the arrays are indexed below.
        Object[] severityData = getSeverityListFromDatabase(aContext);
        // Element 0 of the severity result is the String[] of severity names.
        String[] severity = (String[]) severityData[0];
        // The alarm type is picked from these three by random index modulo 3.
        String[] alarmtype = { "software", "hardware", "general" };

        for (int i = 0; i < count; i++) {
            GCMAlarmList.Alarm alarm = new GCMAlarmList.Alarm();
            // alarmId, ip and instance are all random decimal strings.
            alarm.mAlarmId = "" + Math.abs(rand.nextInt());
            alarm.mIp = "" + Math.abs(rand.nextInt());
            alarm.mInstance = "" + Math.abs(rand.nextInt());
            alarm.mAlarmType =
                    alarmtype[Math.abs(rand.nextInt()) % alarmtype.length];
            // Severity comes from the stored severity names, so generated alarms use names that
            // exist for this login.
            alarm.mSeverity =
                    severity[Math.abs(rand.nextInt()) % severity.length];
            // The product is one of the stored system names from getSystemListFromDatabase.
            alarm.mProduct = sysIds[Math.abs(rand.nextInt()) % sysIds.length];
            alarm.mAlarmTime = new DateTime();
            // nextInt(10000) bounds the source number to 0 through 9999.
            alarm.mSource = "souce line:" + Math.abs(rand.nextInt(10000));
            alarm.mDescription =
                    "Alarm description with a random info " + rand.nextDouble();
            alarm.mAction = "set";

            // create alarm item
            AlarmItem ai = AlarmItem.fromGCMAlarm(aContext, alarm);
            // Converted with AlarmItem.fromGCMAlarm before collection, then stored in one bulk
            // insert.
            list.add(ai);
        }

        // write to database
        bulkInsertAlarm(aContext, list);

        // send broadcast intent
        Intent intent = new Intent("com.solnono.android.mobmon.RCV_GCM_MSG_ALARM");
        // The count extra tells receivers how many alarms were generated.
        intent.putExtra("count", Integer.valueOf(count));
        // Broadcast only after the rows were written.
        aContext.sendBroadcast(intent);
    }
}
