/*
 * Lets the user choose which alarm severities send notifications for the current login. The inner
 * adapter loads this login's Severity rows into memory and acts as both the list's data and its
 * click listener. A tap flips a row's monitor flag and the running count, and updates that row's
 * checkbox and the summary line. Done writes every flag back row by row, stores the count through
 * SettingsFragment and finishes with RESULT_OK. Back finishes with RESULT_CANCELED, and the
 * database keeps its old flags because it is written only on Done.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbSettings;
import com.solnono.android.mobmon.itfc.LogonResponseData;

import java.util.ArrayList;

/**
 * Activity to select severities to show notification.
 */
public class ChooseNotificationActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ChooseNotificationActivity";

    private Button mButtonDone;
    private TextView mTextSummary;
    private ListView mSeverityListView;
    private SeverityListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_severity);
		// Sets the slide-in animation for this screen as it opens.
		overridePendingTransition(R.anim.right_in_short,R.anim.left_out_long);
        mSeverityListView = (ListView) findViewById(R.id.system_list);
        mButtonDone = (Button) findViewById(R.id.button_done);
        mTextSummary = (TextView) findViewById(R.id.text_summary);

        mButtonDone.setOnClickListener(this);

        mAdapter = new SeverityListAdapter(getApplicationContext());
        mSeverityListView.setAdapter(mAdapter);
        mSeverityListView.setOnItemClickListener(mAdapter);

        // The first summary uses the count of rows that were already monitored when they were
        // loaded.
        updateSummary(mAdapter.getCountOfSeverityUnderMonitor());

    }

    private void updateSummary(int count) {

        // A negative count leaves the text unchanged; any other count, zero included, fills the
        // same format string, so a count of 3 is formatted into it as 3.
        if (count >= 0) {
            
                String format = getApplicationContext().getResources().getString(R.string.choose_notification_summary);
                String str = String.format(format, count);
                mTextSummary.setText(str);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_done) {
            // The count saved here is worked out again from the list during the write, not taken
            // from the adapter's running counter.
            int countSysUnderMonitor = mAdapter.saveMointorFlag(getApplicationContext());
            SettingsFragment.saveCountOfNotification(getApplicationContext(),countSysUnderMonitor);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default handling finishes the activity, so the caller
        // receives a cancel and no toggle reaches the database.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
		// Runs after super.finish so the exit animation replaces the default one on every path
		// that finishes the activity.
		overridePendingTransition(R.anim.left_in_short,R.anim.right_out_short);
    }

    private class SeverityListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * In-memory copies of the rows; taps change only these until saveMointorFlag writes them
         * back.
         */
        ArrayList<LogonResponseData.SevInfo> mList = new ArrayList<LogonResponseData.SevInfo>();
        int mCountOfSeverityUnderMonitor = 0;

        public SeverityListAdapter(Context context) {

            mCountOfSeverityUnderMonitor = 0;

            String login_id = SettingsFragment.getUserLogin(context);

            String[] sysArgs = {
                login_id
            };
            ContentResolver cr = context.getContentResolver();
            // A null projection returns every column; the rows are limited to this login_id and
            // sorted by value in descending order.
            Cursor c = cr.query(DbSettings.Severity.CONTENT_URI, null, "login_id =?", sysArgs, "value desc");

            // When there is no cursor or it has no rows, the list stays empty and the count stays
            // 0; an existing cursor is still closed.
            if (c == null || c.getCount() == 0) {
                if (c != null)
                    c.close();
                return;
            }

            int nameIndex = c.getColumnIndex("name");
            int descriptionIndex = c.getColumnIndex("value");
            int flagIndex = c.getColumnIndex("monitor");
            try {
                while (c.moveToNext()) {
                    LogonResponseData.SevInfo item = new LogonResponseData.SevInfo();
                    item.name = c.getString(nameIndex);
                    item.value = c.getString(descriptionIndex);
                    // Only FLAG_UNDER_MONITOR counts as monitored; any other stored integer shows
                    // as unchecked.
                    item.mUnderMonitorFlag = c.getInt(flagIndex);
                    
                    mList.add(item);

                    if (item.mUnderMonitorFlag == DbSettings.Severity.FLAG_UNDER_MONITOR) {
                        mCountOfSeverityUnderMonitor += 1;
                    }
                }
            } catch (Exception exception) {
                // Rows read before an exception stay in the list, and finally closes the cursor on
                // both paths.
                Log.e(TAG, "failed to retrieve system list:", exception);
            } finally {
                c.close();
            }
        }

        /**
         * Sends one update per item, matched on login_id and the item's value, with the current
         * flag. A row that matches nothing is only logged, and the loop goes on. Returns the
         * number of monitored items; with five severities and two checked, it returns 2.
         */
        public int saveMointorFlag(Context context) {

            int count = 0;
            String login_id = SettingsFragment.getUserLogin(context);
            ContentResolver cr = context.getContentResolver();

            for (LogonResponseData.SevInfo item : mList) {
                ContentValues values = new ContentValues();
                values.put("monitor", item.mUnderMonitorFlag);
                Log.e("dev db flag", "save monitor flag monitor");
                Log.e("dev flag", "save monitor flag "+item.mUnderMonitorFlag);
                String[] selectionArgs = {
                        login_id, item.value
                };
                int num_updated = cr.update(DbSettings.Severity.CONTENT_URI, values, "login_id =? AND value=?",
                        selectionArgs);
                if(num_updated == 0){
                    Log.e(TAG,
                    		"Failed to update underMonitorflag for value="+item.value);
                }
                else {
                    Log.d(TAG,
                    		"Update underMonitorflag for value="+item.value);
                }
                if (item.mUnderMonitorFlag == DbSettings.Severity.FLAG_UNDER_MONITOR) {
                    count += 1;
                }
            }
            return count;
        }

        public int getCountOfSeverityUnderMonitor() {
            return mCountOfSeverityUnderMonitor;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the row id because the items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused, and a new one is inflated only when there is none.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.system_list_item, parent, false);
            }

            LogonResponseData.SevInfo item = (LogonResponseData.SevInfo) getItem(position);
            TextView txtName = (TextView) v.findViewById(R.id.text_name);
            TextView txtType = (TextView) v.findViewById(R.id.text_type);
            
            txtName.setText(item.name);
            // The checkbox is set on every bind because a recycled row still shows the state of
            // the item it held before.
            showMointorState(v, item.mUnderMonitorFlag);
            return v;
        }

        private void showMointorState(View v, int mUnderMonitorFlag) {
            CheckBox chk = (CheckBox) v.findViewById(R.id.chk_flag);
            if (mUnderMonitorFlag == DbSettings.Severity.FLAG_UNDER_MONITOR) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }
            chk.invalidate();
        }

        @Override
        public void onItemClick(AdapterView<?> adpater, View view, int position, long id) {
            LogonResponseData.SevInfo item = (LogonResponseData.SevInfo) getItem(position);
            // Flips between the two flags, and any value other than FLAG_UNDER_MONITOR becomes
            // monitored. The counter moves by one so that it matches the list: with 2 monitored, a
            // tap on a checked row leaves 1.
            if (item.mUnderMonitorFlag == DbSettings.Severity.FLAG_UNDER_MONITOR) {
                item.mUnderMonitorFlag = DbSettings.Severity.FLAG_NOT_MONITOR;
                Log.e("devmonitorif", "item.mUnderMonitorFlag "+item.mUnderMonitorFlag);
                mCountOfSeverityUnderMonitor -= 1;
            } else {
                item.mUnderMonitorFlag = DbSettings.Severity.FLAG_UNDER_MONITOR;
                Log.e("devmonitorelse", "item.mUnderMonitorFlag "+item.mUnderMonitorFlag);
                mCountOfSeverityUnderMonitor += 1;
            }
            // Only the tapped row's checkbox is redrawn; the list is not notified, because no
            // other row changes.
            showMointorState(view, item.mUnderMonitorFlag);
            updateSummary(mCountOfSeverityUnderMonitor);
        }
    }
}
