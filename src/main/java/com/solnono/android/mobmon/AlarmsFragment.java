package com.solnono.android.mobmon;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solnono.android.mobmon.db.AlarmItem;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.util.TimeUtils;
import com.solnono.android.mobmon.view.FragmentTitleView;
import com.solnono.android.mobmon.view.RobottoTextView;
import com.solnono.android.mobmon.xwalk.ScriptInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public class AlarmsFragment extends Fragment {

    private static final String TAG = "AlarmFragment";


    private static Spinner sevSpinner;
    private static AllAlarmAdapter mAdapter;
    private static ListView mListView;
    private static View layout;

    private String[] mSeverityList;
    private int[] mValueList;

    private static SeverityFilterAdapter mSpinnerAdapter;
    private static BitmapDrawable[] mIcons;

    private  FragmentTitleView fragmentTitleView;
    private static final int SWIPE_DURATION = 550;
    private static final int MOVE_DURATION = 150;
    private boolean mItemPressed = false;
    private boolean mSwiping = false;
    private HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();
    private Activity activity;
    /**
     * interface for cross fragment communication.
     */
    public interface OnAlarmEventListener {
        public void alarmcount(int count);
    }


    private OnAlarmEventListener onAlarmEventListener;
    private FloatingActionMenu floatingActionMenu;


    FloatingActionButton floatingActionButton;

    Activity context = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        boolean dark_theme;

        // The layout, list, spinner and adapters are static, so the view tree is inflated once and
        // the same tree is returned by later instances. The listeners set inside this block belong
        // to the instance that first inflated it and read that instance's fields.
        if(layout == null) {
            layout = inflater.inflate(R.layout.fragment_alarms, container, false);
            sevSpinner = (Spinner) layout.findViewById(R.id.alarm_spinner);
            // showSpinner must run before the AllAlarmAdapter is built. Creating the
            // SeverityFilterAdapter loads mSeverityList, which the AllAlarmAdapter constructor
            // iterates.
            showSpinner();
            mListView = (ListView) layout.findViewById(R.id.list_alarms);
            fragmentTitleView = (FragmentTitleView) layout.findViewById(R.id.title_bar);
            fragmentTitleView.setVisibility(View.VISIBLE);
            fragmentTitleView.setTitle("Alarms");

            // Up navigation restores the call button, hides the menu and pops this fragment.
            fragmentTitleView.setUpNavigListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    floatingActionButton.setVisibility(View.VISIBLE);
                    floatingActionMenu.setVisibility(View.GONE);
                    activity.getFragmentManager().popBackStack();
                }
            });

            if (mAdapter == null) {
                mAdapter = new AllAlarmAdapter();
            }
            // "All" has no entry in sevAdapterMap, so the unfiltered AllAlarmAdapter itself is
            // returned.
            mListView.setAdapter(mAdapter.setCurrentSeverityAlarm("All"));
            dark_theme = true;
            layout.setTag(R.id.theme, dark_theme);
        }

		// These are looked up on every call, outside the one-time block, because they belong to
		// the current activity.
		floatingActionMenu = (FloatingActionMenu) activity.findViewById(R.id.menu);
		floatingActionButton =	(FloatingActionButton) activity.findViewById(R.id.call_button);
		
        return layout;
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so activity is set by the time showSpinner and the
        // adapters use it.
        this.activity = activity;
        try {
            onAlarmEventListener = (OnAlarmEventListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement onAlarmEventListener");
        }

    }

    /**
     * The data is reloaded twice, once through the AsyncTask and once synchronously, so lists and
     * counts are current when this returns. Any failure is only logged.
     */
    public void refresh() {
        try {
            mAdapter.refresh(mSpinnerAdapter);
            mAdapter.refreshInUI(mSpinnerAdapter);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage() + "placeholder for null");
        }
    }

    /**
     * Only the spinner's list is reloaded. AllAlarmAdapter keeps the buckets it created at
     * construction, and exceptions are dropped.
     */
    public void refreshSeverityList() {
        if (mSpinnerAdapter != null) {
            try {
                mSpinnerAdapter.loadSeverity(activity.getApplicationContext());
            } catch (Exception e) {
            }
        }

    }

    /*
     * Delete all Alarms
     */
    public void showallSpinner() {
        if (mSpinnerAdapter == null) {
            mSpinnerAdapter = new SeverityFilterAdapter(activity.getApplicationContext());
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
                .setTitle("Delete All Alarms")
                .setMessage("Are you sure you want to delete all?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Counters restart at 1 and first-occurrence times at 0, the epoch.
                        GCMIntentService.critical = 1;
                        GCMIntentService.high = 1;
                        GCMIntentService.low = 1;
                        GCMIntentService.medium = 1;
                        GCMIntentService.info = 1;
                        GCMIntentService.error = 1;
                        GCMIntentService.debug = 1;
                        GCMIntentService.warning = 1;

                        GCMIntentService.timeHigh = 0;
                        GCMIntentService.timeMedium = 0;
                        GCMIntentService.timeCritical = 0;
                        GCMIntentService.timeLow = 0;
                        GCMIntentService.timeInfo = 0;
                        GCMIntentService.timeError = 0;
                        GCMIntentService.timeDebug = 0;
                        GCMIntentService.timeWarning = 0;
                        // This clears whichever adapter the list currently shows; under a severity
                        // filter that is the shared bucket in alarmMap. Spinner counts and the
                        // database are cleared after it.
                        BaseAlarmAdapter sampleAdapter = (BaseAlarmAdapter) mListView.getAdapter();


                        sampleAdapter.clearData();
                        sampleAdapter.notifyDataSetChanged();

                        mSpinnerAdapter.deleteall();
                        DbUtils.deleteAllAlarms(activity);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dlg.create();
        dlg.show();

    }

    /*
     * Create the filter menu sSpinner.
     */
    public void showSpinner() {
        if (mSpinnerAdapter == null) {
            mSpinnerAdapter = new SeverityFilterAdapter(activity.getApplicationContext());
        }
        sevSpinner.setAdapter(mSpinnerAdapter);
        sevSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Spinner position 0 is the "All" entry that SeverityFilterAdapter prepends, so
                // position n maps to mSeverityList[n - 1].
                if (position == 0) {
                    mListView.setAdapter(mAdapter.setCurrentSeverityAlarm("All"));
                    refresh();
                } else if (mSeverityList.length > 0) {
                    mListView.setAdapter(mAdapter.setCurrentSeverityAlarm(mSeverityList[position - 1]));
                    refresh();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /*
     * Base Adapter for displaying the alarm items retrieved
     * from the database.
     */
    private class BaseAlarmAdapter extends BaseAdapter {
        protected List<AlarmItem> mList = null;

        // Remove the object with the given id and return the object
        public AlarmItem remove(int itemId) {
            AlarmItem item;
            final int cnt = mList.size();

            for (int i = 0; i < cnt; i++) {
                item = mList.get(i);
                if (item.mId == itemId) {
                    Log.d(TAG, "Removed alarm " + itemId);
                    mList.remove(i);
                    notifyDataSetChanged();
                    return item;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return (mList == null) ? 0 : mList.size();
        }

        //Clear all the elements in the alarm list.
        public void clearData() {
            mList.clear();
        }


        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mList.get(position).mId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            CardViewHolder holder;
            // A recycled row built for the other theme is dropped, so a theme change takes effect
            // without reusing old rows.
            if (convertView != null) {
                holder = (CardViewHolder) convertView.getTag(R.id.holder);

                if (holder.dark_theme != SettingsFragment.getTheme(activity.getApplicationContext()))
                    convertView = null;
            }

            if (convertView == null) {
                LayoutInflater inflacter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflacter.inflate(R.layout.alarm_item, null);

                holder = new CardViewHolder();
                holder.unreadImage = convertView.findViewById(R.id.image_unread);
                holder.productText = (TextView) convertView.findViewById(R.id.text_product);
                holder.alarmMessageText = (TextView) convertView.findViewById(R.id.text_alarm_message);
                holder.alarmTimeText = (TextView) convertView.findViewById(R.id.text_time);
                holder.severity = (RobottoTextView) convertView.findViewById(R.id.severity_text);
                holder.dark_theme = SettingsFragment.getTheme(activity.getApplicationContext());
                holder.alarmCounter = (RobottoTextView) convertView
                        .findViewById(R.id.text_alarm_counter);

                convertView.setTag(R.id.holder, holder);


            } else {
                holder = (CardViewHolder) convertView.getTag(R.id.holder);
            }

            // Nothing is bound while mList is empty.
            if (!mList.isEmpty()) {
                final AlarmItem item = mList.get(position);
                String tzone = "";
                if (item.mTimeZone != null) {
                    TimeZone timezone = TimeZone.getTimeZone(item.mTimeZone);
                    tzone = timezone.getDisplayName(false, TimeZone.SHORT);
                }

                holder.alarmTimeText.setText(formatRcvTime(item.mRcvTime, item.mTimeZone) + " "
                        + tzone);

                if (item.mUnReadFlag == 0) {
                    holder.unreadImage.setVisibility(View.GONE);

                } else {
                    holder.unreadImage.setVisibility(View.VISIBLE);
                }
                // set severity
                String sev = item.mSeverity;


                // mSeverity must be non-empty, since its first letter becomes the badge. Only LOW,
                // MEDIUM, HIGH and CRITICAL set a background here.
                holder.severity.setText(item.mSeverity.substring(0, 1));
                if (sev.equals("LOW"))
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_low));
                else if (sev.equals("MEDIUM"))
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_medium));
                else if (sev.equals("HIGH"))
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_high));
                else if (sev.equals("CRITICAL"))
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_critical));

                holder.alarmMessageText.setText(item.mDescription);

                // The badge counter shows the per-severity counter kept in GCMIntentService, not
                // the size of this list.
                if (item.mSeverity.equals("CRITICAL"))
                    holder.alarmCounter.setText("" + GCMIntentService.critical);
                else if (item.mSeverity.equals("HIGH"))
                    holder.alarmCounter.setText("" + GCMIntentService.high);
                else if (item.mSeverity.equals("LOW"))
                    holder.alarmCounter.setText("" + GCMIntentService.low);
                else if (item.mSeverity.equals("MEDIUM"))
                    holder.alarmCounter.setText("" + GCMIntentService.medium);
                else if (item.mSeverity.equals("INFO"))
			holder.alarmCounter.setText("" + GCMIntentService.info);
		else if (item.mSeverity.equals("ERROR"))
			holder.alarmCounter.setText("" + GCMIntentService.error);
		else if (item.mSeverity.equals("DEBUG"))
			holder.alarmCounter.setText("" + GCMIntentService.debug);
		else if (item.mSeverity.equals("WARNING"))
			holder.alarmCounter.setText("" + GCMIntentService.warning);

                holder.productText.setText(item.mSysName + "-" + item.mSysType);
                // animateRemoval reads this back as an Integer to find the alarm to delete.
                convertView.setTag(R.id.id, item.mId);

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Launch Dialog telling more about the alarm.
			System.out.println("-------clcik of alarm:");
                        // A swipe also ends on the same row, so the dialog opens only when no
                        // swipe is in progress.
                        if (!mSwiping) { // If not swiping mode
			System.out.println("in if of alarmfrag diag");
                            // Mark alarm read
                            DbUtils.markAlarmRead(activity.getApplicationContext(),
                                    item.mId);
                            // refresh reloads mList, so item1 is fetched by position after the
                            // reload.
                            refresh();
                            final AlarmItem item1 = mList.get(position);
                            boolean dark_theme = SettingsFragment.getTheme(activity.getApplicationContext());
                            AlertDialog.Builder builder;
                            if (dark_theme) {
                                builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppDarkTheme));
                            } else
                                builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppLightTheme));

                            LayoutInflater inflater = activity.getLayoutInflater();
                            final View layout = inflater.inflate(R.layout.popup, parent, false);
                            // set description
                            final TextView alarm_desc = (TextView) layout
                                    .findViewById(R.id.popup_description);

                            // set product
                            final TextView alarm_product = (TextView) layout
                                    .findViewById(R.id.popup_product);
                            // set time
                            final TextView alarm_time = (TextView) layout
                                    .findViewById(R.id.popup_time);

                            // set severity
                            final TextView alarm_severity = (TextView) layout
                                    .findViewById(R.id.popup_severity);
                            // set instance
                            final TextView alarm_instance = (TextView) layout
                                    .findViewById(R.id.popup_instances);
                            // set ip
                            final TextView alarm_ip = (TextView) layout.findViewById(R.id.popup_ip);
                            // set alarm id
                            final TextView alarm_id = (TextView) layout
                                    .findViewById(R.id.popup_alarm_ids);
                            // set source
                            final TextView alarm_source = (TextView) layout
                                    .findViewById(R.id.popup_source);
                            // Set alarmtype
                            final TextView alarm_type = (TextView) layout
                                    .findViewById(R.id.popup_alarm_type);

                            final TextView first_occ = (TextView) layout.
                                    findViewById(R.id.popup_first_occurence);

                            alarm_product.setText(item1.mSysName + "-" + item1.mSysType);

                            String tzone = "";
                            if (item1.mTimeZone != null) {
                                TimeZone timezone = TimeZone.getTimeZone(item1.mTimeZone);
                                tzone = timezone.getDisplayName(false, TimeZone.SHORT);
                            }
                            alarm_time.setText(formatRcvTime(item1.mRcvTime, item1.mTimeZone) + " "
                                    + tzone);
                            alarm_instance.setText("" + item1.mInstance);
                            alarm_ip.setText(item1.mIp);
                            alarm_id.setText("" + item1.mAlarmId);
                            alarm_severity.setText(item1.mSeverity);
                            alarm_desc.setText(item1.mDescription);
                            alarm_source.setText(item1.mSource);
                            alarm_type.setText(item1.stringAlarmType());

                            TextView severity = (TextView) layout.findViewById(R.id.popup_severity_text);
                            severity.setText(item1.mSeverity.substring(0, 1));
                            String s = item1.mSeverity;
                            if (s.equals("LOW"))
                                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_low));
                            else if (s.equals("MEDIUM"))
                                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_medium));
                            else if (s.equals("HIGH"))
                                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_high));
                            else if (s.equals("CRITICAL"))
                                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_critical));

                            String f = null;
                            if (s.equals("LOW")) {
                                f = formatRcvTime(GCMIntentService.timeLow, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            } else if (s.equals("MEDIUM")) {
                                f = formatRcvTime(GCMIntentService.timeMedium, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            } else if (s.equals("HIGH")) {
                                f = formatRcvTime(GCMIntentService.timeHigh, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            } else if (s.equals("CRITICAL")) {
                                f = formatRcvTime(GCMIntentService.timeCritical, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            }
			    else if (s.equals("INFO")) {
                                f = formatRcvTime(GCMIntentService.timeInfo, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            }
                          else if (s.equals("ERROR")) {
                                f = formatRcvTime(GCMIntentService.timeError, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            }
                          else if (s.equals("DEBUG")) {
                                f = formatRcvTime(GCMIntentService.timeDebug, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            }
			     else if (s.equals("WARNING")) {
                                f = formatRcvTime(GCMIntentService.timeWarning, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            }


                            // No first occurrence recorded for the alarm's severity: fall back to
                            // the receive time. The first occurrence set above is compared; only
                            // when it shows the epoch (time 0) does the receive time replace it.
                            if (f == null || f.equals(formatRcvTime(0, item1.mTimeZone) + " " + tzone)) {
                                f = formatRcvTime(item1.mRcvTime, item1.mTimeZone)
                                        + " "
                                        + tzone;
                                first_occ.setText(f);
                            }


                            for (int i = 0; i < mSeverityList.length; i++) {
                                if (mSeverityList[i].equals(item1.mSeverity)) {
                                }
                            }

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.setNegativeButton("Call Support", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
				    // Nothing happens when mXWalkFragment is null. The statics are set before the
				    // transaction so the embedded fragment sees them. This fragment is popped
				    // first, so the replace starts from the previous back stack entry.
				    if(MainActivity.mXWalkFragment != null) {

					ScriptInterface.val = true;
                                    	activity.getFragmentManager().popBackStack();
					XWalkEmbedFragment.pname = item1.mSysName;
				    	XWalkEmbedFragment.callFromAlarm = true;
                            		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                            		ft.replace(R.id.roster_container, MainActivity.mXWalkFragment);
                            		ft.addToBackStack(null);
                            		ft.commit();
				    }
                                }
                            });
                            builder.setView(layout);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // AlertDialog creates its buttons only on show(), so they are read
                            // afterwards. The negative button is recoloured only in the dark
                            // theme.
                            Button pos_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            Button neg_button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                            if (dark_theme && pos_button != null) {
                                pos_button.setBackgroundColor(activity.getResources().getColor(R.color.dark_background));
                                pos_button.setTextColor(activity.getResources().getColor(R.color.dark_default_text));
                                neg_button.setBackgroundColor(activity.getResources().getColor(R.color.dark_background));
                                neg_button.setTextColor(activity.getResources().getColor(R.color.dark_default_text));
                            } else if (!dark_theme && pos_button != null) {
                                pos_button.setBackgroundColor(activity.getResources().getColor(R.color.light_card));
                                pos_button.setTextColor(activity.getResources().getColor(R.color.light_default_text));

                            }
                        }

                    }
                });
                convertView.setOnTouchListener(mTouchListener);
            }
            return convertView;
        }

        @SuppressLint("SimpleDateFormat")
        String formatRcvTime(long t, String timezone) {
            SimpleDateFormat format = TimeUtils.getDefaultDateTimeFormat(activity.getApplicationContext());
            if (timezone != null) {
                format.setTimeZone(TimeZone.getTimeZone(timezone));
            }
            return format.format(t);
        }

    }

    // Touch listener for ListView items
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        float mDownX;
        private int mSwipeSlop = -1;

        public boolean onTouch(final View v, MotionEvent event) {
            // The touch slop is read once, on the first event; -1 means it has not been read yet.
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
               	{
                    // A second row pressed while one is still held is ignored.
                    if (mItemPressed) {
                        // Multi-item swipes not handled
                        return false;
                    }
                    mItemPressed = true;
                    mDownX = event.getX();
                    break;
                }
		case MotionEvent.ACTION_CANCEL:
		{
                    v.setAlpha(1);
                    v.setTranslationX(0);
                    mItemPressed = false;
                    mSwiping = false;
                    break;
                }

                case MotionEvent.ACTION_UP:
                {
                    if (mSwiping) {
                        // getX is relative to the translated row. Adding the translation gives the
                        // finger's position in the untranslated frame, the same frame as mDownX.
                        final float translationX = event.getX() + v.getTranslationX();
                        final float transDiff = translationX - mDownX;
                        float fractionCovered;
                        float endX;
                        float endAlpha;
                        final boolean swipeAway;

                        // See if we exceeded the swipe limit
                        final float transDiffAbs = Math.abs(transDiff);
                        // A move beyond a twentieth of the width dismisses the row, e.g. 54 px on
                        // a 1080 px row (integer division).
                        if (transDiffAbs > v.getWidth() / 20) {
                            fractionCovered = transDiffAbs / v.getWidth();
                            if (transDiff < 0) {
                                // Swiped left
                                endX = -v.getWidth();
                            } else {
                                // Swiped right
                                endX = v.getWidth();
                            }
                            swipeAway = true;
                            endAlpha = 0.0f;
                        } else {
                            // Give a bounce effect and restore to original position
                            fractionCovered = 1.0f - (transDiffAbs / v.getWidth());
                            endX = 0;
                            endAlpha = 1.0f;
                            swipeAway = false;
                        }
                        // Duration scales with the distance left to travel. A 270 px swipe on a
                        // 1080 px row covers 0.25 and animates for 412 ms; a 40 px bounce back
                        // takes about 20 ms.
                        int duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
                        // The list stays disabled until the animation and its follow-up finish, so
                        // no other row can start a gesture meanwhile.
                        mListView.setEnabled(false);

				v.animate()
					.setDuration(duration)
					.alpha(endAlpha)
					.translationX(endX)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							// Restore animated values
					            v.setAlpha(1);
					            v.setTranslationX(0);
							if (swipeAway) {
								
                        						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							        	builder.setMessage("Are you sure you want to delete?")
							    		.setCancelable(false)
							    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							        	public void onClick(DialogInterface dialog, int id) {
												// The row view's position indexes the list it is
												// shown in, filtered or not.
												int pos = mListView.getPositionForView(v);
												AlarmItem it = (AlarmItem) mListView.getItemAtPosition(pos);
												String severity=it.mSeverity;

												// Deleting an alarm restarts its severity's counter
												// at 1 and its first-occurrence time at 0.
												if (severity.equals("CRITICAL")) {
													GCMIntentService.critical=1;
													GCMIntentService.timeCritical=0;
												} else if (severity.equals("HIGH")) {
													GCMIntentService.timeHigh=0;
													GCMIntentService.high=1;
												} else if (severity.equals("LOW")) {
													GCMIntentService.timeLow=0;
													GCMIntentService.low=1;
												} else if (severity.equals("MEDIUM")) {
													GCMIntentService.timeMedium=0;
													GCMIntentService.medium=1;
												} else if (severity.equals("INFO")) {
													GCMIntentService.timeInfo=0;
													GCMIntentService.info=1;
												}
												else if (severity.equals("ERROR")) {
													GCMIntentService.timeError=0;
													GCMIntentService.error=1;
												}
												 else if (severity.equals("DEBUG")) {
													GCMIntentService.timeDebug=0;
													GCMIntentService.debug=1;
												} 
												else if (severity.equals("WARNING")) {
													GCMIntentService.timeWarning=0;
													GCMIntentService.warning=1;
												}

												// The row is removed with the slide animation, then
												// counts are reloaded in the background.
												animateRemoval(mListView, v);
												mAdapter.refresh(mSpinnerAdapter);
							        }
							    })
							    .setNegativeButton("No", new DialogInterface.OnClickListener() {
							        @Override
							        public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
							        }
							    })
						      ;

						       AlertDialog alert = builder.create();
						       alert.show();
							// show() does not block, so the swipe state clears and the list is
							// re-enabled while the dialog is still open.
							mSwiping = false;
                        					mListView.setEnabled(true);

							}
							else {
							
                        					mSwiping = false;
                        					mListView.setEnabled(true);

							}
						}
					});

                    }
                    mItemPressed = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                     float x = event.getX() + v.getTranslationX();
                    float deltaX = x - mDownX;
                    float deltaXAbs = Math.abs(deltaX);
                    // Swiping starts only once the finger passes the touch slop. The list is then
                    // told not to intercept, so it does not scroll mid-swipe.
                    if (!mSwiping) {
                        if (deltaXAbs > mSwipeSlop) {
                            // Begin swiping - set clicked state to false
                            mSwiping = true;
                            mListView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (mSwiping) {
                        v.setTranslationX((x - mDownX));
                        // Alpha falls linearly with distance: at half the width it is 0.5.
                        v.setAlpha(1 - deltaXAbs / v.getWidth());
                    }
                    break;
                }
            }
            // Always returning false lets the row's own click handling still run; onClick checks
            // mSwiping.
            return false;
        }
    };


    private List<AlarmItem> loadListFromDb() {
        return DbUtils.queryAllAlarmsOrderByRcvTime(activity.getApplicationContext());
    }

    private void deleteAlarmItem(int id) {
        // The id must be in the adapter's list; remove returns null otherwise. The spinner count
        // is decreased after the database delete.
        AlarmItem item = mAdapter.remove(id);
        DbUtils.deleteAlarm(activity.getApplicationContext(), id);
        mSpinnerAdapter.decreaseCount(item.mSeverity);
    }

    // For removing alarm on UI
    private void animateRemoval(final ListView listview, View viewToRemove) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        final int childCount = listview.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = listview.getItemIdAtPosition(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        // The row's id tag is the alarm id set in getView.
        deleteAlarmItem((Integer) viewToRemove.getTag(R.id.id));

        // Animate
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself first, so the setup runs for one frame only.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                final int children = listview.getChildCount();

                for (int i = 0; i < children; i++) {
            	    View child = listview.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = listview.getItemIdAtPosition(position);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        if (startTop != top) {
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().setDuration(MOVE_DURATION).translationY(0);
                            // Only the first animated row gets the end action that clears mSwiping
                            // and re-enables the list.
                            if (firstAnimation) {
                                child.animate().withEndAction(new Runnable() {
                                    public void run() {
                                        mSwiping = false;
                                        mListView.setEnabled(true);
                                    }
                                });
                                firstAnimation = false;
                            }
                        }
                    } else {
                        // Animate new views along with the others. The catch is that they did not
                        // exist in the start state, so we must calculate their starting position
                        // based on neighboring views.
                    
			    int childHeight = child.getHeight() + listview.getDividerHeight();
                        if (i > 0) {}
                        else {
                            childHeight = -childHeight;
			    
                        }
                        child.setTranslationY(childHeight);
                        child.animate().setDuration(MOVE_DURATION).translationY(0);
                        if (firstAnimation) {
                            child.animate().withEndAction(new Runnable() {
                                public void run() {
                                    mSwiping = false;
                                    mListView.setEnabled(true);
                                }
                            });
                            firstAnimation = false;
                        }
                    }
                }
                // The map is cleared so stale tops do not carry into the next removal.
                mItemIdTopMap.clear();
                return true;
            }
        });
    }

    /**
     * Caches the row's views and the theme the row was inflated for.
     */
    static class CardViewHolder {
        RobottoTextView alarmCounter;
        TextView alarmMessageText;
        TextView alarmTimeText;
        RobottoTextView severity;
        View unreadImage;
        boolean dark_theme;
        TextView productText;
        RobottoTextView firstOcc;
	View unreadoverlay;
    }

    /*
     * This adapter is used for filter the alarms per severity
     */
    class SeverityFilterAdapter extends BaseAdapter {
        private int mHPadding;  // horizontal padding
        private int mVPadding;  // vertical padding
        private String[] mSeverities;
        private int[] mUnreadAlarmCount;

        /**
         * Severities are loaded immediately, which also sets the outer mSeverityList.
         */
        public SeverityFilterAdapter(Context context) {
            Resources resources = activity.getResources();
            mHPadding = resources.getDimensionPixelSize(
                    R.dimen.severity_filter_dropdown_horizontal_padding);
            mVPadding = resources.getDimensionPixelSize(
                    R.dimen.severity_filter_dropdown_vertical_padding);
            loadSeverity(context);
        }

        // Load severety list from DB
        public void loadSeverity(Context context) {
            Object[] ob;
            try {
                ob = DbUtils.getSeverityListFromDatabase(context);
                mSeverityList = (String[]) ob[0];
                mValueList = (int[]) ob[1];
            } catch (Exception e) {
                mSeverityList = new String[0];
            }
            mSeverities = new String[mSeverityList.length + 1];
            mSeverities[0] = "All";
            for (int i = 0; i < mSeverityList.length; i++) {
                mSeverities[i + 1] = mSeverityList[i];
            }
            mUnreadAlarmCount = new int[mSeverities.length];
            for (int j = 0; j < mUnreadAlarmCount.length; j++) {
                mUnreadAlarmCount[j] = 0;
            }
            mIcons = new BitmapDrawable[mSeverityList.length];
            notifyDataSetChanged();
        }

        /**
         * Index 0 holds the total of all other entries and is reset first; with a null map only
         * that reset happens. The listener is called on every step with the running total, e.g.
         * {CRITICAL=2, HIGH=3} reports 2 and then 5. A severity missing from cnt unboxes null, and
         * the NullPointerException ends the loop with the counts reached so far.
         */
        public void setUnreadAlarmCount(TreeMap<String, Integer> cnt) {
            mUnreadAlarmCount[0] = 0;
            try {
                for (int i = 1; i < mUnreadAlarmCount.length; i++) {
                    if (cnt != null) {
                        mUnreadAlarmCount[i] = cnt.get(mSeverities[i]);
                        mUnreadAlarmCount[0] += mUnreadAlarmCount[i];
                        onAlarmEventListener.alarmcount(mUnreadAlarmCount[0]);
                    }
                }
                notifyDataSetChanged();
            } catch (NullPointerException e) {
                Log.e(TAG, "Error loading Severities");
            }
        }

        /**
         * Only the first matching severity is decremented, and the total at index 0 only when one
         * matched. Counts are not clamped; getView hides any count of 0 or less.
         */
        public void decreaseCount(String severity) {
            boolean flag = false;
            for (int i = 0; i < mSeverities.length; i++) {
                if (severity.equals(mSeverities[i])) {
                    --mUnreadAlarmCount[i];
                    flag = true;
                    break;
                }
            }
            if (flag) {
                --mUnreadAlarmCount[0];
                notifyDataSetChanged();
            }
        }

        /**
         * The activity is also told the total is now 0.
         */
        public void deleteall() {
            boolean flag = false;
            for (int i = 0; i < mSeverities.length; i++) {
                mUnreadAlarmCount[i] = 0;
                flag = true;
            }
            if (flag) {
                mUnreadAlarmCount[0] = 0;
                notifyDataSetChanged();
            }
            onAlarmEventListener.alarmcount(mUnreadAlarmCount[0]);
        }

        @Override
        public int getCount() {
            return mSeverities.length;
        }

        @Override
        public Object getItem(int position) {
            return mSeverities[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row tagged with a theme other than the current setting is re-inflated rather than
            // reused.
            if (convertView == null || !convertView.getTag(R.id.theme)
                    .equals(SettingsFragment.getTheme(activity.getApplicationContext()))) {
                LayoutInflater inflacter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflacter.inflate(R.layout.severity_filter_spinner_item, null);
                convertView.setTag(R.id.theme,
                        SettingsFragment.getTheme(activity.getApplicationContext()));
            }

            TextView severityText = (TextView) convertView.findViewById(R.id.text_severity);
            TextView alarmCountButton = (TextView) convertView.findViewById(R.id.button_alarm_count);
            severityText.setText(mSeverities[position]);
            if (mUnreadAlarmCount[position] > 0) {
                alarmCountButton.setText(Integer.toString(mUnreadAlarmCount[position]));
                alarmCountButton.setVisibility(View.VISIBLE);
                alarmCountButton.setVisibility(View.VISIBLE);
            } else {
                alarmCountButton.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getView(position, convertView, parent);
            // Padding applies to dropdown rows only; the closed spinner uses getView as is.
            view.setPadding(mHPadding, mVPadding, mHPadding, mVPadding);
            return view;
        }

    }

    /**
     * The list passed in is wrapped without copying, so changes to it show here.
     */
    private class SeverityAlarmAdapter extends BaseAlarmAdapter {
        public SeverityAlarmAdapter(final List<AlarmItem> list) {
            super();
            mList = list;
        }

    }

    /*
     * We need to create separate adapters for listview
     * for multiple severities
     */
    class AllAlarmAdapter extends BaseAlarmAdapter {

        /**
         * alarmMap holds one bucket per severity. Each SeverityAlarmAdapter is built around the
         * same ArrayList object, so the reload loops clear and refill these lists in place rather
         * than replacing them. That is what keeps the filtered adapters in step with the full
         * list.
         */
        private TreeMap<String, ArrayList<AlarmItem> > alarmMap
            = new TreeMap<String, ArrayList<AlarmItem>>();
        private TreeMap<String, SeverityAlarmAdapter> sevAdapterMap
            = new TreeMap<String, SeverityAlarmAdapter>();

        private BaseAlarmAdapter mCurrentAdapter;

        public AllAlarmAdapter() {
            super();
            mCurrentAdapter = this;
            // The buckets come from mSeverityList as it stands at construction, so mSpinnerAdapter
            // must already have loaded it. An alarm whose severity has no bucket stays in the full
            // list only, and is not counted.
            for (int i = 0; i < mSeverityList.length; i++) {
                alarmMap.put(mSeverityList[i], new ArrayList<AlarmItem>());
                sevAdapterMap.put(mSeverityList[i], new SeverityAlarmAdapter(alarmMap
                        .get(mSeverityList[i])));
            }
        }

        /**
         * Unknown severities, including "All", fall back to this adapter. The adapter the list
         * should show is returned.
         */
        public BaseAlarmAdapter setCurrentSeverityAlarm(String severity) {
            mCurrentAdapter = sevAdapterMap.get(severity);
            if (mCurrentAdapter == null) {
                mCurrentAdapter = this;
            }
            return mCurrentAdapter;
        }

        /**
         * The item is removed from the full list first. When a severity filter is active, it is
         * also removed from that adapter, whose list is the shared bucket in alarmMap.
         */
        public AlarmItem remove(int itemId) {
            AlarmItem item = super.remove(itemId);
            if (item == null) {
                return null;
            }
            if (mCurrentAdapter != this) {
                mCurrentAdapter.remove(itemId);
            }
            mCurrentAdapter.notifyDataSetChanged();

            return item;
        }

        /**
         * LoadTask produces this unread count per severity for the spinner.
         */
        class UnreadCount {
            TreeMap<String, Integer> cnt;
            List<AlarmItem> list;

            UnreadCount() {
                cnt = new TreeMap<String, Integer>();
            }
        }

        class LoadTask extends AsyncTask<Void, Void, UnreadCount> {
            private SeverityFilterAdapter mFilterAdapter;


            public LoadTask(SeverityFilterAdapter adapter) {
                mFilterAdapter = adapter;
            }

            @Override
            protected UnreadCount doInBackground(Void... arg0) {
                // This runs on a background thread and loads into a list of its own. onPostExecute
                // then replaces mList, refills the alarmMap buckets and notifies the adapters on
                // the UI thread, which reads them.
                List<AlarmItem> list = loadListFromDb();
                if (list == null) {
                    list = new ArrayList<AlarmItem>();
                }
                UnreadCount urc = new UnreadCount();
                urc.list = list;
                for (String s : mSeverityList) {
                    urc.cnt.put(s, 0);
                }
                for (AlarmItem alarm : list) {
                    // Only alarms with mUnReadFlag 0 and a severity present in the filter list are
                    // counted.
                    if (alarm.mUnReadFlag == 0 && urc.cnt.containsKey(alarm.mSeverity)) {
                        int count = urc.cnt.get(alarm.mSeverity);
                        urc.cnt.put(alarm.mSeverity, ++count);
                    }
                }
                return urc;
            }

            @Override
            protected void onPostExecute(UnreadCount result) {
                mList = result.list;
                for (ArrayList<AlarmItem> val : alarmMap.values()) {
                    val.clear();
                }
                for (AlarmItem alarm : mList) {
                    if (alarmMap.get(alarm.mSeverity) != null) {
                        alarmMap.get(alarm.mSeverity).add(alarm);
                    }
                }
                if (mFilterAdapter != null && result != null) {
                    mFilterAdapter.setUnreadAlarmCount(result.cnt);
                }
                // Each notification sits in its own try, so a failure in one, such as a null
                // adapter, does not skip the rest.
                try {
                    mFilterAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
                try {
                    mCurrentAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

                try {
                    mSpinnerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
                try {
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }

        }
        // Load from the database in AsyncTask
        public void refresh(SeverityFilterAdapter adapter) {
            if (activity != null) {
                final LoadTask task = new LoadTask(adapter);
                // doInBackground ignores these arguments.
                task.execute(null, null);
            }
        }

        // Load from the database on the UI thread
        public void refreshInUI(SeverityFilterAdapter adapter) {
            mList = loadListFromDb();
            if (mList == null) { mList = new ArrayList<AlarmItem>(); }
            TreeMap<String, Integer> unreadAlarmCount = new TreeMap<String, Integer>();
            for (ArrayList<AlarmItem> val : alarmMap.values()) {
                val.clear();
            }
            for (String s : mSeverityList) {
                unreadAlarmCount.put(s, 0);
            }
            for (AlarmItem alarm : mList) {
                if (alarmMap.get(alarm.mSeverity) != null) {
                    alarmMap.get(alarm.mSeverity).add(alarm);
                }
                if (alarm.mUnReadFlag == 0 && unreadAlarmCount.containsKey(alarm.mSeverity)) {
                    int count = unreadAlarmCount.get(alarm.mSeverity);
                    unreadAlarmCount.put(alarm.mSeverity, ++count);
                }
            }
            if (adapter != null) {
                adapter.setUnreadAlarmCount(unreadAlarmCount);
            }
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            try {
                mCurrentAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            try {
                mSpinnerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            try {
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            Log.d(TAG, "Notify data set changed");
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, final int nextAnim) {
        final int animatorId = enter ? R.animator.fragment_slide_right_enter : R.animator.fragment_slide_left_exit;
        final Animator anim = AnimatorInflater.loadAnimator(activity, animatorId);
        // The floating menu shows while this fragment enters and the call button while it leaves.
        // An open menu is closed with animation first.
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (enter){
                    floatingActionMenu.setVisibility(View.VISIBLE);
                    floatingActionButton.setVisibility(View.GONE);
                }else {

                    if (floatingActionMenu.isOpened()) {
                        floatingActionMenu.close(true);
                    }
                    floatingActionMenu.setVisibility(View.GONE);
                    floatingActionButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        return anim;
    }



    @Override
    public void onDestroy() {
        // The views were inflated in this activity; the next start inflates them in its own.
        layout = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        GlobalData.setAlarmListVisible(activity.getApplicationContext(), false);
        super.onPause();
    }

    @Override
    public void onResume() {

        // The list is reloaded only when a new alarm arrived since the last check; the check also
        // clears the flag.
        if (GlobalData.instance(activity.getApplicationContext()).checkAndClearNewAlarmFlag(activity
                .getApplicationContext())) {
            mAdapter.refreshInUI(mSpinnerAdapter);
        }
        if(activity!=null)
        GlobalData.setAlarmListVisible(activity.getApplicationContext(), true);
        super.onResume();
    }
}
