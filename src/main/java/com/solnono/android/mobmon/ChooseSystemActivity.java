/*
 * Lets the user choose which monitored systems show alarms for the current login. The inner
 * adapter reads this login's SystemUnderMonitor rows, newest id first, into memory and also
 * handles row taps. A tap toggles that system's flag and moves the running count, which drives the
 * summary text. Done writes each flag back keyed by login and id, stores the monitored count
 * through SettingsFragment and returns RESULT_OK. Back returns RESULT_CANCELED, and nothing is
 * written.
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
 * Activity to select systems to show alarms.
 */
public class ChooseSystemActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ChooseProductActivity";

    private Button mButtonDone;
    private TextView mTextSummary;
    private ListView mSystemListView;
    private SystemListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_system);
		// Sets the slide-in animation for this screen as it opens.
		overridePendingTransition(R.anim.right_in_short,R.anim.left_out_long);
        mSystemListView = (ListView) findViewById(R.id.system_list);
        mButtonDone = (Button) findViewById(R.id.button_done);
        mTextSummary = (TextView) findViewById(R.id.text_summary);

        mButtonDone.setOnClickListener(this);

        mAdapter = new SystemListAdapter(getApplicationContext());
        mSystemListView.setAdapter(mAdapter);
        mSystemListView.setOnItemClickListener(mAdapter);

        // The first summary reflects the flags as they were read from the provider.
        updateSummary(mAdapter.getCountOfSystemUnderMonitor());

    }

    private void updateSummary(int count) {

        if (count >= 0) {
            // Zero uses its own empty-selection text instead of the format string; a positive
            // count such as 4 is formatted into choose_system_summary, and a negative count leaves
            // the text unchanged.
            if (count == 0) {
                mTextSummary.setText(getApplicationContext().getResources().getString(
                        R.string.choose_system_summary_empty));
            } else {
                String format = getApplicationContext().getResources().getString(R.string.choose_system_summary);
                String str = String.format(format, count);
                mTextSummary.setText(str);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_done) {
            // The flags are written first, and the count they return is then stored as the number
            // of systems under monitor.
            int countSysUnderMonitor = mAdapter.saveMointorFlag(getApplicationContext());
            SettingsFragment.saveCountOfSystemUnderMonitor(getApplicationContext(), countSysUnderMonitor);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before the default back handling so the caller receives a cancel; taps made on this
        // screen are not saved.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
		// Placed after super.finish so the closing animation applies whether the screen ends
		// through Done or back.
		overridePendingTransition(R.anim.left_in_short,R.anim.right_out_short);
    }

    private class SystemListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Holds the systems and their current flags; the provider rows change only in
         * saveMointorFlag.
         */
        ArrayList<LogonResponseData.SystemInfo> mList = new ArrayList<LogonResponseData.SystemInfo>();
        int mCountOfSystemUnderMonitor = 0;

        public SystemListAdapter(Context context) {

            mCountOfSystemUnderMonitor = 0;

            String login_id = SettingsFragment.getUserLogin(context);

            String[] sysArgs = {
                login_id
            };
            ContentResolver cr = context.getContentResolver();
            // All columns of this login's rows, sorted by id in descending order.
            Cursor c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI, null, "login_id =?", sysArgs, "id desc");

            // With no cursor or no rows, the adapter stays empty, the summary shows the empty
            // text, and an existing cursor is closed.
            if (c == null || c.getCount() == 0) {
                if (c != null)
                    c.close();
                return;
            }

            // The column indexes are looked up once and reused for every row.
            int idIndex = c.getColumnIndex("id");
            int typeIndex = c.getColumnIndex("type");
            int nameIndex = c.getColumnIndex("name");
            int descriptionIndex = c.getColumnIndex("description");
            int flagIndex = c.getColumnIndex("flag");
            try {
                while (c.moveToNext()) {
                    LogonResponseData.SystemInfo item = new LogonResponseData.SystemInfo();
                    item.mId = c.getString(idIndex);
                    item.mType = c.getString(typeIndex);
                    item.mName = c.getString(nameIndex);
                    item.mDescription = c.getString(descriptionIndex);
                    item.mUnderMonitorFlag = c.getInt(flagIndex);

                    mList.add(item);

                    // Counted only when the flag equals FLAG_UNDER_MONITOR, which matches the
                    // checkbox rule in showMointorState.
                    if (item.mUnderMonitorFlag == DbSettings.SystemUnderMonitor.FLAG_UNDER_MONITOR) {
                        mCountOfSystemUnderMonitor += 1;
                    }
                }
            } catch (Exception exception) {
                // A failure part way through keeps the systems read so far, and finally closes the
                // cursor in both cases.
                Log.e(TAG, "failed to retrieve system list:", exception);
            } finally {
                c.close();
            }
        }

        /**
         * Sends one update per system, selecting the row by login_id and the system id, with its
         * current flag. An update that touches no row is only logged. Returns how many systems are
         * now flagged under monitor, for example 2 of 5.
         */
        public int saveMointorFlag(Context context) {

            int count = 0;
            String login_id = SettingsFragment.getUserLogin(context);
            ContentResolver cr = context.getContentResolver();

            for (LogonResponseData.SystemInfo item : mList) {
                ContentValues values = new ContentValues();
                values.put("flag", item.mUnderMonitorFlag);
                String[] selectionArgs = {
                        login_id, item.mId
                };
                int num_updated = cr.update(DbSettings.SystemUnderMonitor.CONTENT_URI, values, "login_id =? AND id=?",
                        selectionArgs);
                if(num_updated == 0){
                    Log.e(TAG,
                    		"Failed to update underMonitorflag for id="+item.mId);
                }
                else {
                    Log.d(TAG,
                    		"Update underMonitorflag for id="+item.mId);
                }
                if (item.mUnderMonitorFlag == DbSettings.SystemUnderMonitor.FLAG_UNDER_MONITOR) {
                    count += 1;
                }
            }
            return count;
        }

        public int getCountOfSystemUnderMonitor() {
            return mCountOfSystemUnderMonitor;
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

            // The list position serves as the id; the system's own string id is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A new row is inflated only when no recycled view is supplied.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.system_list_item, parent, false);
            }

            LogonResponseData.SystemInfo item = (LogonResponseData.SystemInfo) getItem(position);
            TextView txtName = (TextView) v.findViewById(R.id.text_name);
            TextView txtType = (TextView) v.findViewById(R.id.text_type);
            TextView txtDesc = (TextView) v.findViewById(R.id.text_desc);
            txtName.setText(item.mName);
            // The type is shown after a dash, so a type "X" appears as "- X" next to the name.
            txtType.setText("- " + item.mType);
            txtDesc.setText(item.mDescription);
            // The checkbox is reset on every bind so a recycled row does not keep the previous
            // item's state.
            showMointorState(v, item.mUnderMonitorFlag);
            return v;
        }

        private void showMointorState(View v, int mUnderMonitorFlag) {
            CheckBox chk = (CheckBox) v.findViewById(R.id.chk_flag);
            if (mUnderMonitorFlag == DbSettings.SystemUnderMonitor.FLAG_UNDER_MONITOR) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }
            chk.invalidate();
        }

        @Override
        public void onItemClick(AdapterView<?> adpater, View view, int position, long id) {
            LogonResponseData.SystemInfo item = (LogonResponseData.SystemInfo) getItem(position);
            // Toggles between the two flags and keeps the running count equal to the number of
            // monitored items: with 3 monitored, a tap on an unchecked row makes 4.
            if (item.mUnderMonitorFlag == DbSettings.SystemUnderMonitor.FLAG_UNDER_MONITOR) {
                item.mUnderMonitorFlag = DbSettings.SystemUnderMonitor.FLAG_NOT_MONITOR;
                mCountOfSystemUnderMonitor -= 1;
            } else {
                item.mUnderMonitorFlag = DbSettings.SystemUnderMonitor.FLAG_UNDER_MONITOR;
                mCountOfSystemUnderMonitor += 1;
            }
            // Updates the tapped row directly, then the summary, which switches to the empty text
            // once the count reaches 0.
            showMointorState(view, item.mUnderMonitorFlag);
            updateSummary(mCountOfSystemUnderMonitor);
        }
    }
}
