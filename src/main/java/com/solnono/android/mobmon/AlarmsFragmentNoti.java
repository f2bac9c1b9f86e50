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

/**
 * Alarm list screen with a severity filter spinner. The root view and the list, spinner and
 * adapters are static, so they outlive one fragment instance and are shared by every instance.
 */
public class AlarmsFragmentNoti extends Fragment {

    /**
     * The tag text differs from the class name, so log filters must use this exact string.
     */
    private static final String TAG = "AlarmFragmentNoti";

    private static Spinner sevSpinner;
    private static BitmapDrawable[] mIcons;
    private String[] mSeverityList;
    private int[]mValueList;

    public static ListView mListView;
    public static AllAlarmAdapter mAdapter;
    public static SeverityFilterAdapter mSpinnerAdapter;
    private FragmentTitleView fragmentTitleView;
    private static View layout;

    private static final int SWIPE_DURATION = 550;
    private static final int MOVE_DURATION = 150;

    private boolean mItemPressed = false;
    private boolean mSwiping = false;
    private HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

    Activity context = null;
    /**
     * Starts at 1 so that the first row binding opens the alarm popup once per fragment instance;
     * see BaseAlarmAdapter.getView.
     */
    int count = 1;

    private OnAlarmEventListenerNoti onAlarmEventListenerNoti;

    // Container Activity must implement this interface
    public interface OnAlarmEventListenerNoti {
        void alarmcountnoti(int count);
    }

    private Activity activity;


    private FloatingActionMenu floatingActionMenu;
    FloatingActionButton floatingActionButton ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean dark=true;

        // The static layout is reused across instances. A view can have only one parent, so it is
        // detached from the old container before being returned again.
        if (layout!= null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        } else if (layout == null) {

            layout = inflater.inflate(R.layout.fragment_alarms, container, false);

            // setup the spinner
            sevSpinner = (Spinner)layout.findViewById(R.id.alarm_spinner);

            // Must run before the AllAlarmAdapter is built. It creates the filter adapter, which
            // fills mSeverityList, and the adapter's constructor reads that array.
            showSpinner();

            mListView = (ListView)layout.findViewById(R.id.list_alarms);
            fragmentTitleView = (FragmentTitleView)layout.findViewById(R.id.title_bar);
            fragmentTitleView.setVisibility(View.GONE);
            fragmentTitleView.setTitle("Alarms");
            mAdapter = new AllAlarmAdapter();
            // "All" has no entry in the per-severity map, so this selects the unfiltered adapter
            // itself.
            mListView.setAdapter(mAdapter.setCurrentSeverityAlarm("All")); // default selection is all
            layout.setTag(R.id.theme,dark);

        }

        // These views belong to the activity, not to the layout, and are looked up on every call.
        // onCreateAnimator relies on them being set here.
        floatingActionMenu = (FloatingActionMenu)activity.findViewById(R.id.menu);
        floatingActionButton = (FloatingActionButton)activity.findViewById(R.id.call_button);

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            onAlarmEventListenerNoti = (OnAlarmEventListenerNoti) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onAlarmEventListenerNoti");
        }
    }

    /**
     * Starts a background reload and also reloads synchronously, so the lists are current as soon
     * as this returns. Any exception is only logged.
     */
    public void refresh(){
        try {
            mAdapter.refresh(mSpinnerAdapter);
            mAdapter.refreshInUI(mSpinnerAdapter);
        }catch (Exception e){
            Log.d(TAG, e.getMessage() + "placeholder for null");
        }
    }

    /**
     * Rebuilds the spinner entries from the database and resets every unread count to zero.
     * Failures are ignored.
     */
    public void refreshSeverityList(){
        if (mSpinnerAdapter != null){
            try{
                mSpinnerAdapter.loadSeverity(activity.getApplicationContext());
            }catch(Exception e){}
        }
    }

    /**
     * Asks for confirmation, then deletes every alarm from memory, the spinner counts and the
     * database.
     */
    public void showallSpinner() {
        if (mSpinnerAdapter == null){
            mSpinnerAdapter = new SeverityFilterAdapter(activity.getApplicationContext());
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
                .setTitle("Delete All Alarms")
                .setMessage("Are you sure you want to delete all?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        //1to enable critical level alarm if all the alarms are deleted
                        GCMIntentService.critical = 1;
                        GCMIntentService.high = 1;
                        GCMIntentService.low = 1;
                        GCMIntentService.medium = 1;
                        GCMIntentService.info = 1;
                        GCMIntentService.error = 1;
                        GCMIntentService.debug = 1;
                        GCMIntentService.warning = 1;

                        //reset the first occurrence times if all alarms are deleted
                        GCMIntentService.timeHigh = 0;
                        GCMIntentService.timeMedium = 0;
                        GCMIntentService.timeCritical = 0;
                        GCMIntentService.timeLow = 0;
                        GCMIntentService.timeInfo = 0;
                        GCMIntentService.timeError = 0;
                        GCMIntentService.timeDebug = 0;
                        GCMIntentService.timeWarning = 0;


                        // Whichever adapter the list shows is cleared, so under a filter only that
                        // severity's list is emptied in memory. The database delete below removes
                        // everything.
                        BaseAlarmAdapter sampleAdapter = (BaseAlarmAdapter) mListView.getAdapter();
                        sampleAdapter.clearData();
                        sampleAdapter.notifyDataSetChanged();
                        // Zeroes all badge counts and reports a total of 0 to the activity.
                        mSpinnerAdapter.deleteall();
                        DbUtils.deleteAllAlarms(activity);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dlg.create();
        dlg.show();

    }

    /**
     * Attaches the filter adapter to the spinner. Selecting an entry swaps the list's adapter and
     * reloads.
     */
    public void showSpinner() {
        if (mSpinnerAdapter == null){
            mSpinnerAdapter = new SeverityFilterAdapter(activity.getApplicationContext());
        }
        sevSpinner.setAdapter(mSpinnerAdapter);
        sevSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // replace the adapter for the listview
                if (position == 0){
                    mListView.setAdapter(mAdapter.setCurrentSeverityAlarm("All"));
                    refresh();
                }else{
                    if (mSeverityList.length > 0){
                        mListView.setAdapter(mAdapter.setCurrentSeverityAlarm(mSeverityList[position-1]));
                        refresh();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Alarms come back ordered by received time. The result may be null; callers replace null with
     * an empty list.
     */
    private List<AlarmItem> loadListFromDb() {
        return DbUtils.queryAllAlarmsOrderByRcvTime(activity.getApplicationContext());
    }

    /**
     * The alarm is removed from the in-memory lists first, then from the database, then its
     * severity's unread badge is decremented.
     */
    private void deleteAlarmItem(int id) {
        AlarmItem item = mAdapter.remove(id);
        DbUtils.deleteAlarm(activity.getApplicationContext(), id);
        mSpinnerAdapter.decreaseCount(item.mSeverity);
    }



    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        float mDownX;
        // -1 means the slop is not read yet. It is fetched lazily on the first touch because
        // ViewConfiguration needs a context.
        private int mSwipeSlop = -1;
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration.get(activity).
                        getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Only one row can be tracked at a time. A second down while a row is pressed
                    // is ignored until up or cancel.
                    if (mItemPressed) {
                        // Multi-item swipes not handled
                        return false;
                    }
                    mItemPressed = true;
                    mDownX = event.getX();
                    break;
                }
                // The gesture was taken away, so the row is put back in place at full opacity.
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1);
                    v.setTranslationX(0);
                    mItemPressed = false;
                    mSwiping = false;
                    break;
                case MotionEvent.ACTION_UP: {

                    if (mSwiping) {
                        // getX is relative to the row, which has already moved by its translation.
                        // Adding the translation measures the drag from where the finger went
                        // down.
                        float x = event.getX() + v.getTranslationX();
                        float deltaX = x - mDownX;
                        float deltaXAbs = Math.abs(deltaX);
                        float fractionCovered;
                        float endX;
                        float endAlpha;
                        final boolean remove;
                        // The threshold uses integer division. A 1080 px row needs more than 54 px
                        // of drag to be dismissed.
                        if (deltaXAbs > v.getWidth() / 20) {
                            // Greater than a twentieth of the width - animate it out
                            fractionCovered = deltaXAbs / v.getWidth();
                            endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
                            endAlpha = 0;
                            remove = true;
                        } else {
                            // Not far enough - animate it back
                            fractionCovered = 1 - (deltaXAbs / v.getWidth());
                            endX = 0;
                            endAlpha = 1;
                            remove = false;
                        }
                        // Animate position and alpha of swiped item
                        // NOTE: This is a simplified version of swipe behavior. A real version
                        // should use velocity (via the VelocityTracker class) to send the item off or
                        // back at an appropriate speed.
                        long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
                        // The list is disabled while the row animates so no other row can be
                        // touched. It is re-enabled in the end action or after the removal
                        // animation.
                        mListView.setEnabled(false);
                        v.animate().setDuration(duration).
                                alpha(endAlpha).translationX(endX).
                                withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore animated values
                                        v.setAlpha(1);
                                        v.setTranslationX(0);
                                        if (remove) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setMessage("Are you sure you want to delete?")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Picks the alarm at the row's position in the list
                                                            // it is shown in, filtered or not, to read its
                                                            // severity.
                                                            int pos = mListView.getPositionForView(v);
                                                            AlarmItem it = (AlarmItem) mListView.getItemAtPosition(pos);
                                                            String severity = it.mSeverity;

                                                            //check as per severity and enable that alarm level if the alarm is deleted.
                                                            if(severity.equals("CRITICAL")){
                                                                GCMIntentService.critical = 1;
                                                                GCMIntentService.timeCritical=0;
                                                            }
                                                            else if (severity.equals("HIGH")){
                                                                GCMIntentService.timeHigh = 0;
                                                                GCMIntentService.high = 1;
                                                            }
                                                            else if (severity.equals("LOW")){
                                                                GCMIntentService.timeLow = 0;
                                                                GCMIntentService.low = 1;
                                                            }
                                                            else if (severity.equals("MEDIUM")){
                                                                GCMIntentService.timeMedium = 0;
                                                                GCMIntentService.medium = 1;
                                                            }
                                                            else if (severity.equals("INFO")){
                                                                GCMIntentService.timeInfo= 0;
                                                                GCMIntentService.info = 1;
                                                            }
                                                            else if (severity.equals("ERROR")){
                                                                GCMIntentService.timeError= 0;
                                                                GCMIntentService.error = 1;
                                                            }
                                                            else if (severity.equals("DEBUG")){
                                                                GCMIntentService.timeDebug= 0;
                                                                GCMIntentService.debug = 1;
                                                            }
                                                            else if (severity.equals("WARNING")){
                                                                GCMIntentService.timeWarning = 0;
                                                                GCMIntentService.warning = 1;
                                                            }
                                                            // Must run while the view still has its R.id.id tag
                                                            // and the list still holds the old rows. It records
                                                            // their positions before deleting.
                                                            animateRemoval(mListView, v);
                                                            mAdapter.refresh(mSpinnerAdapter);

                                                        }
                                                    })
                                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();


                                            // Swiping ends and the list is re-enabled as soon as
                                            // the dialog is shown, without waiting for the answer.
                                            mSwiping = false;
                                            mListView.setEnabled(true);
                                        }else {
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
                    if (!mSwiping) {
                        // The swipe starts only after movement passes the system touch slop. From
                        // then on the list may not intercept, so it will not scroll vertically
                        // during the drag.
                        if (deltaXAbs > mSwipeSlop) {
                            mSwiping = true;
                            mListView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (mSwiping) {
                        v.setTranslationX((x - mDownX));
                        // Fades in step with the drag. Half the row width gives alpha 0.5, and a
                        // full width gives 0.
                        v.setAlpha(1 - deltaXAbs / v.getWidth());
                    }
                    break;
                }
            }
            // The event is never consumed, so the row's own click handling still runs. onClick
            // checks mSwiping to ignore taps that were swipes.
            return false;
        }
    };

    /**************** Severity Adapter*****************************************************/
    public class SeverityFilterAdapter extends BaseAdapter{
        private String[] mSeverities;
        private int[] mUnreadAlarmCount;
        private int mHPadding, mVPadding;

        @SuppressWarnings("deprecation")
        public SeverityFilterAdapter(Context context){
            Resources resources = activity.getResources();

            // paddings applied to the dropdown views
            mHPadding = resources.getDimensionPixelSize(
                    R.dimen.severity_filter_dropdown_horizontal_padding);
            mVPadding = resources.getDimensionPixelSize(
                    R.dimen.severity_filter_dropdown_vertical_padding);

            loadSeverity(context);
        }

        /**
         * Writes the fragment-wide mSeverityList and mValueList, which the alarm adapters also
         * read. If the database read fails, only "All" remains.
         */
        public void loadSeverity(Context context) {
            System.out.println("------------jdjdjdjdjddj");
            try{

                //list of severity values used for showing when alarms received
                Object result[] = DbUtils.getSeverityListFromDatabase(context);
                mSeverityList = (String[])result[0];
                mValueList = (int[])result[1];

            }catch(Exception e){
                mSeverityList = new String[0];
            }

            mSeverities = new String[mSeverityList.length + 1];
            mSeverities[0] = "All";
            for (int ii=0;ii<mSeverityList.length;ii++){
                mSeverities[ii+1] = mSeverityList[ii];
            }
            // The counts are rebuilt at zero whenever severities are reloaded, so the badges stay
            // empty until the next setUnreadAlarmCount.
            mUnreadAlarmCount = new int[mSeverities.length];
        /* 0 initialise initial alarm count when spinner is loaded */
            for (int ii=0, len=mUnreadAlarmCount.length;ii<len;ii++) {
                mUnreadAlarmCount[ii]=0;
            }
            mIcons = new BitmapDrawable[mSeverityList.length];
            notifyDataSetChanged();
        }

        /**
         * Recomputes the total from scratch. The listener is called after each severity with the
         * running sum, so the last call carries the full total.
         */
        public void setUnreadAlarmCount(TreeMap<String,Integer> cnt) {
            mUnreadAlarmCount[0] = 0;
            try{
                for (int ii=1;ii<mUnreadAlarmCount.length;ii++) {
                    if (cnt != null){
                        // Every spinner severity must have a key in cnt. A missing key unboxes
                        // null and lands in the catch below, which leaves earlier counts set and
                        // skips the notify.
                        mUnreadAlarmCount[ii]=cnt.get(mSeverities[ii]);
                        mUnreadAlarmCount[0] += mUnreadAlarmCount[ii];

                        onAlarmEventListenerNoti.alarmcountnoti(mUnreadAlarmCount[0]);

                    }
                }
                notifyDataSetChanged();
            }catch(NullPointerException e){
                Log.e(TAG,"Error loading Severities");
            }
        }
        /**
         * An unknown severity changes nothing. Counts are not clamped at zero, but getView only
         * shows a badge when the count is positive.
         */
        public void decreaseCount(String severity){
            boolean flag = false;
            for (int ii = 0; ii<mSeverities.length; ii++){
                if (severity.equals(mSeverities[ii])){
                    mUnreadAlarmCount[ii] --;
                    flag = true;
                    break;
                }
            }
            if (flag){
                mUnreadAlarmCount[0] --;
                notifyDataSetChanged();
            }
        }

        /**
         * The "All" entry is always present, so the flag is always set and the view is always
         * notified.
         */
        public void deleteall() {
            boolean flag = false;

            for (int ii=0;ii<mSeverities.length;ii++){
                mUnreadAlarmCount[ii] = 0;
                flag = true;
            }
            if (flag){
                mUnreadAlarmCount[0] = 0;
                notifyDataSetChanged();
            }
            onAlarmEventListenerNoti.alarmcountnoti( mUnreadAlarmCount[0]);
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

            // first check to see if a view was passed in for reuse
            if (convertView == null || !convertView.getTag(R.id.theme).equals(SettingsFragment.getTheme(activity.getApplicationContext()))) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.severity_filter_spinner_item, null);
                convertView.setTag(R.id.theme,SettingsFragment.getTheme(activity.getApplicationContext()));
            }
            TextView severityText = (TextView) convertView.findViewById(R.id.text_severity);

            TextView alarmCountButton = (TextView) convertView.findViewById(R.id.button_alarm_count);


            severityText.setText(mSeverities[position]);

            // INVISIBLE rather than GONE keeps the row layout the same width whether or not a
            // badge shows.
            if (mUnreadAlarmCount[position] > 0 ) {
                alarmCountButton.setText(Integer.toString(mUnreadAlarmCount[position]));
                alarmCountButton.setVisibility(View.VISIBLE);
                alarmCountButton.setVisibility(View.VISIBLE);
            } else {
                alarmCountButton.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * The dropdown rows are the spinner rows with extra padding.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getView(position, convertView, parent);

            view.setPadding(mHPadding, mVPadding, mHPadding, mVPadding);

            return view;
        }

    }

    /**********************BaseAlarmAdapter Class********************************************/
    public class BaseAlarmAdapter extends BaseAdapter {
        protected List<AlarmItem> mList = null;

        /**
         * A linear search by alarm id that removes only the first match. It returns null when the
         * id is not in this list.
         */
        public AlarmItem remove(int itemId) {
            int cnt = mList.size();

            for (int ii=0;ii<cnt;ii++) {
                AlarmItem item = mList.get(ii);
                if (item.mId == itemId ) {
                    Log.d(TAG, "Removed alarm "+itemId);
                    mList.remove(ii);
                    notifyDataSetChanged();
                    return item;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        /**
         * mList must already be loaded; this does not notify the list view.
         */
        public void clearData(){
            mList.clear();
        }


        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        /**
         * Returns the alarm id, so animateRemoval can match rows across the layout change before
         * and after a delete.
         */
        @Override
        public long getItemId(int position) {
            return mList.get(position).mId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CardViewHolder holder;
            // The holder records the theme the row was inflated under. A theme change forces a
            // fresh inflate.
            if (convertView != null) {
                holder = (CardViewHolder)convertView.getTag(R.id.holder);
                if (holder.dark_theme != SettingsFragment.getTheme(activity.getApplicationContext())) {
                    convertView = null; // force creation of the view
                }
            }
            // If the view was not provided, then we need to inflate it
            if (convertView == null) {
                LayoutInflater inflacter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflacter.inflate(R.layout.alarm_item, null);
                holder = new CardViewHolder();
                holder.unreadImage = convertView.findViewById(R.id.image_unread);
                holder.productText = (TextView)convertView.findViewById(R.id.text_product);
                holder.alarmMessageText = (TextView)convertView.findViewById(R.id.text_alarm_message);
                holder.alarmTimeText = (TextView)convertView.findViewById(R.id.text_time);
                holder.severity = (RobottoTextView)convertView.findViewById(R.id.severity_text);
                holder.dark_theme = SettingsFragment.getTheme(activity.getApplicationContext());
                holder.alarmCounter = (RobottoTextView) convertView.findViewById(R.id.text_alarm_counter);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (CardViewHolder)convertView.getTag(R.id.holder);


            }

            // update the view
            if (!mList.isEmpty()) {
                final AlarmItem item = mList.get(position);
                String timezone="";
                if(item.mTimeZone!=null){
                    timezone = TimeZone.getTimeZone(item.mTimeZone).getDisplayName(false, TimeZone.SHORT);
                }

                // The received time is followed by the short display name of the alarm's time
                // zone, or a trailing space when no zone is set.
                holder.alarmTimeText.setText(formatRcvTime(item.mRcvTime,item.mTimeZone)+" "+timezone);
                if (item.mUnReadFlag == 0) {
                    // hide the unread marker
                    holder.unreadImage.setVisibility(View.GONE);
                }else{
                    holder.unreadImage.setVisibility(View.VISIBLE);

                }
                //Show the first letter of the severity.
                String sev=item.mSeverity;
                // mSeverity must be non-empty here, otherwise substring(0,1) throws.
                holder.severity.setText(item.mSeverity.substring(0,1));

                if(sev.equals("LOW")){
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_low));
                }
                else if(sev.equals("MEDIUM")){
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_medium));
                }
                else if(sev.equals("HIGH")){
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_high));
                }
                else if(sev.equals("CRITICAL")){
                    holder.severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_critical));
                }
                else if(sev.equals("INFO")){
                }
                else if(sev.equals("ERROR")){
                }
                else if(sev.equals("DEBUG")){
                }


                else if(sev.equals("WARNING")){
                }


                holder.alarmMessageText.setText(item.mDescription);
                //Set counter



                if(item.mSeverity.equals("CRITICAL")){

                    holder.alarmCounter.setText(""+GCMIntentService.critical);

                }else if(item.mSeverity.equals("HIGH")){
                    holder.alarmCounter.setText(""+GCMIntentService.high);

                }else if (item.mSeverity.equals("LOW")){
                    holder.alarmCounter.setText(""+GCMIntentService.low);

                }
                else if (item.mSeverity.equals("MEDIUM")){
                    holder.alarmCounter.setText(""+GCMIntentService.medium);

                }
                else if (item.mSeverity.equals("INFO")){
                    holder.alarmCounter.setText(""+GCMIntentService.info);

                }
                else if (item.mSeverity.equals("ERROR")){
                    holder.alarmCounter.setText(""+GCMIntentService.error);

                }
                else if (item.mSeverity.equals("DEBUG")){
                    holder.alarmCounter.setText(""+GCMIntentService.debug);

                }
                else if (item.mSeverity.equals("WARNING")){
                    holder.alarmCounter.setText(""+GCMIntentService.warning);

                }


                holder.productText.setText( item.mSysName+"-"+item.mSysType);
                convertView.setTag(R.id.id, item.mId);
                final int itemId = item.mId;
                // The first row bound by this fragment opens the popup of the notified alarm
                // (AlarmActivity.alarmId), as a non-click. count keeps growing, so this never
                // repeats for this instance.
                if (count == 1) {
                    for (int ii = 0; ii < mList.size(); ii++) {
                        if (Integer.parseInt(mList.get(ii).mAlarmId) == AlarmActivity.alarmId) {
                            oprnAlarm(mList.get(ii).mId, ii, parent, "notclick");
                            break;
                        }
                    }
                }
                count++;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // A tap that ended a swipe is not treated as a click.
                        if (!mSwiping) {
                            oprnAlarm(itemId,position,parent,"click");

                        }
                    }
                });
                convertView.setOnTouchListener(mTouchListener);
            }
            return convertView;
        }

        /**
         * Marks the alarm read, reloads the lists, and shows the alarm's details in a themed
         * dialog.
         */
        private void oprnAlarm(int itemId,int position,ViewGroup parent, String clickType ) {
/* alarm is marked read and shown */
            DbUtils.markAlarmRead(activity.getApplicationContext(), itemId);
            // The item is read only after this reload, so it comes from the refreshed list.
            // refreshInUI refills the per-severity lists in place.
            refresh();
            final AlarmItem item = mList.get(position);
            boolean dark = SettingsFragment.getTheme(activity.getApplicationContext());
            AlertDialog.Builder builder;
            if (dark){
                builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppDarkTheme));

            }else{
                builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppLightTheme));
            }

            LayoutInflater inflater = activity.getLayoutInflater();
            // This local layout shadows the static fragment layout; it is the popup's content
            // view.
            View layout = inflater.inflate(R.layout.popup, parent, false);

            final TextView alarm_desc = (TextView) layout.findViewById(R.id.popup_description);
            final TextView alarm_product = (TextView) layout.findViewById(R.id.popup_product);
            final TextView alarm_time = (TextView) layout.findViewById(R.id.popup_time);
            final TextView alarm_severity = (TextView) layout.findViewById(R.id.popup_severity);
            final TextView alarm_instance= (TextView) layout.findViewById(R.id.popup_instances);
            final TextView alarm_ip= (TextView) layout.findViewById(R.id.popup_ip);
            final TextView alarm_id= (TextView) layout.findViewById(R.id.popup_alarm_ids);
            final TextView alarm_source=(TextView) layout.findViewById(R.id.popup_source);
            final TextView alarm_type= (TextView) layout.findViewById(R.id.popup_alarm_type);
            final TextView first_occ = (TextView) layout.findViewById(R.id.popup_first_occurence);
            alarm_product.setText(item.mSysName+"-"+item.mSysType);
            String timezone="";
            if(item.mTimeZone!=null){

                timezone = TimeZone.getTimeZone(item.mTimeZone).getDisplayName(false, TimeZone.SHORT);
            }

            alarm_time.setText(formatRcvTime(item.mRcvTime,item.mTimeZone)+" "+timezone);
            alarm_instance.setText(""+item.mInstance);
            alarm_ip.setText(item.mIp);
            alarm_id.setText(""+item.mAlarmId);
            alarm_severity.setText(item.mSeverity);
            alarm_desc.setText(item.mDescription);
            alarm_source.setText(item.mSource);
            alarm_type.setText(item.stringAlarmType());

            TextView severity = (TextView) layout.findViewById(R.id.popup_severity_text);
            severity.setText(item.mSeverity.substring(0, 1));
            String s = item.mSeverity;
            if(s.equals("LOW")){
                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_low));
            }
            else if(s.equals("MEDIUM")){
                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_medium));
            }
            else if(s.equals("HIGH")){
                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_high));
            }
            else if(s.equals("CRITICAL")){
                severity.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_critical));
            }
            else if(s.equals("INFO")){
            }
            else if(s.equals("ERROR")){
            }
            else if(s.equals("DEBUG")){
            }


            else if(s.equals("WARNING")){
            }


            //Show the first occurrence time

            if(s.equals("LOW")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeLow,item.mTimeZone)+" "+timezone);

            } else if(s.equals("MEDIUM")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeMedium,item.mTimeZone)+" "+timezone);

            }else if(s.equals("HIGH")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeHigh,item.mTimeZone)+" "+timezone);

            }else if(s.equals("CRITICAL")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeCritical,item.mTimeZone)+" "+timezone);

            }else if(s.equals("INFO")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeInfo,item.mTimeZone)+" "+timezone);

            }else if(s.equals("ERROR")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeError,item.mTimeZone)+" "+timezone);

            }else if(s.equals("DEBUG")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeDebug,item.mTimeZone)+" "+timezone);

            }else if(s.equals("WARNING")){
                first_occ.setText(formatRcvTime(GCMIntentService.timeWarning,item.mTimeZone)+" "+timezone);

            }

            // The first occurrence shown for the alarm's severity. If it is unset or the epoch
            // (time 0), the received time is shown instead.
            String check_occurence = first_occ.getText().toString();

            // fall back to the received time when no first occurrence time is set
            if (check_occurence.length() == 0 || check_occurence.equals(formatRcvTime(0, item.mTimeZone) + " " + timezone)) {
                first_occ.setText(formatRcvTime(item.mRcvTime, item.mTimeZone) + " " + timezone);
            }
            for (int ii = 0; ii < mSeverityList.length; ii++) {
                if (mSeverityList[ii].equals(item.mSeverity)) {
                }
            }
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface arg0,
                                    int arg1) {

                    arg0.cancel();

                }
            });
            // Opens the XWalk fragment for the alarm's system, if that fragment exists. The back
            // stack entry lets back return to the alarm list.
            builder.setNegativeButton("Call Support", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface arg0,
                                    int arg1) {
                    if(AlarmActivity.mXWalkFragment!=null)
                    {

                        // These static fields are set before the transaction is committed, so the
                        // XWalk fragment finds them when it starts.
                        ScriptInterface.val=true;
                        activity.getFragmentManager().popBackStack();
                        XWalkEmbedFragmentNoti.pname=item.mSysName;
                        XWalkEmbedFragmentNoti.callFromAlarm=true;
                        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();

                        fragmentTransaction.replace(R.id.alarm_container,AlarmActivity.mXWalkFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                    else
                        System.out.println("-----xwalk not initiated");


                }
            });
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            dialog.show();
            // AlertDialog returns its buttons only after show(), so the styling has to follow
            // show().
            Button pos_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neg_button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);


            if (dark&&pos_button!=null){
                pos_button.setBackgroundColor(activity.getResources().getColor(R.color.dark_background));
                pos_button.setTextColor(activity.getResources().getColor(R.color.dark_default_text));
                neg_button.setBackgroundColor(activity.getResources().getColor(R.color.dark_background));
                neg_button.setTextColor(activity.getResources().getColor(R.color.dark_default_text));
            }else if(!dark&&pos_button!=null ){

                pos_button.setBackgroundColor(activity.getResources().getColor(R.color.light_card));
                pos_button.setTextColor(activity.getResources().getColor(R.color.light_default_text));
            }


        }

        @SuppressLint("SimpleDateFormat")
        String formatRcvTime(long t,String timezone) {
            SimpleDateFormat format = TimeUtils.getDefaultDateTimeFormat(activity.getApplicationContext());
            if (timezone != null) {
                format.setTimeZone(TimeZone.getTimeZone(timezone));
            }
            return format.format(t);
        }
    }

    /************************AllAlarmAdapter Class*****************************************************************/
    public class AllAlarmAdapter extends BaseAlarmAdapter {

        private TreeMap<String, ArrayList<AlarmItem>> alarmMap = new TreeMap<String, ArrayList<AlarmItem>>();
        private TreeMap<String, SeverityAlarmAdapter> sevAdapterMap = new TreeMap<String, SeverityAlarmAdapter>();
        private BaseAlarmAdapter mCurrentAdapter = this;
        /**
         * Needs mSeverityList already loaded. Severities added later get no bucket until a new
         * AllAlarmAdapter is built, which onResume does.
         */
        public AllAlarmAdapter() {
            super();
            for(int ii=0;ii<mSeverityList.length;ii++){
                alarmMap.put(mSeverityList[ii], new ArrayList<AlarmItem>());
                sevAdapterMap.put(mSeverityList[ii], new SeverityAlarmAdapter(alarmMap.get(mSeverityList[ii])));
            }
        }
        /**
         * Unknown severities and "All" fall back to this adapter.
         */
        public BaseAlarmAdapter setCurrentSeverityAlarm(String severity){
            mCurrentAdapter = sevAdapterMap.get(severity);
            if (mCurrentAdapter == null){
                mCurrentAdapter = this;
            }
            return mCurrentAdapter;
        }
        /**
         * The bucket lists are separate from the full list, so the current filtered adapter must
         * drop the alarm too. Other buckets are left until the next reload.
         */
        public AlarmItem remove(int itemId) {
            AlarmItem item = super.remove(itemId);

            if (item == null){
                return null;
            }else{
                if (mCurrentAdapter != this ) {
                    mCurrentAdapter.remove(itemId);
                }
                mCurrentAdapter.notifyDataSetChanged();
                return item;
            }
        }

        /**
         * Reloads from the database on a background thread and updates the counts and adapters on
         * the main thread. Nothing happens while detached.
         */
        public void refresh(SeverityFilterAdapter filterAdapter ) {
            if (activity != null){
                class LoadTask extends AsyncTask<Void, Void, UnreadCount>{
                    private SeverityFilterAdapter mFilterAdapter;
                    public LoadTask(SeverityFilterAdapter filterAdapter) {
                        mFilterAdapter = filterAdapter;
                    }
                    @Override
                    protected UnreadCount doInBackground(Void... arg0) {
                        // Loads into a list of its own; onPostExecute hands it to the adapters on
                        // the UI thread, which reads them.
                        List<AlarmItem> list = loadListFromDb();
                        if (list == null){
                            list = new ArrayList<AlarmItem>();
                        }
                        UnreadCount urc = new UnreadCount(AllAlarmAdapter.this);
                        urc.list = list;
                        // Every known severity starts at 0, so setUnreadAlarmCount finds a key for
                        // each spinner entry.
                        for(String s: mSeverityList){
                            urc.cnt.put(s, 0);
                        }
                        // Counts go only to severities already in the map; others add nothing to
                        // the unread count, and onPostExecute puts them in no bucket.
                        for (AlarmItem alarm: list) {
                            if (alarm.mUnReadFlag == 0 && urc.cnt.containsKey(alarm.mSeverity)){
                                int count = urc.cnt.get(alarm.mSeverity) + 1;
                                urc.cnt.put(alarm.mSeverity, count);
                            }
                        }
                        return urc;
                    }

                    @Override
                    protected void onPostExecute(UnreadCount result){
                        mList = result.list;
                        // The buckets are cleared in place rather than replaced, so the
                        // SeverityAlarmAdapters keep pointing at the same lists.
                        for (ArrayList<AlarmItem> val : alarmMap.values()){
                            val.clear();
                        }
                        for (AlarmItem alarm: mList) {
                            if (alarmMap.get(alarm.mSeverity) != null) {
                                (alarmMap.get(alarm.mSeverity)).add(alarm);
                            }
                        }
                        if (mFilterAdapter != null && result != null) {
                            mFilterAdapter.setUnreadAlarmCount(result.cnt);
                        }
                        try{
                            mFilterAdapter.notifyDataSetChanged();
                        }catch(Exception e){}
                        try{
                            mCurrentAdapter.notifyDataSetChanged();
                        }catch(Exception e){}
                        try{
                            mSpinnerAdapter.notifyDataSetChanged();
                        }catch(Exception e){}
                        try{
                            mAdapter.notifyDataSetChanged();
                        }catch(Exception e){}
                    }
                }
                LoadTask task = new LoadTask(filterAdapter);
                task.execute((Void)null, (Void)null);
            }
        }
        /**
         * Same reload as refresh, but synchronous on the calling thread. It is used when the lists
         * must be current before the next line.
         */
        public void refreshInUI(SeverityFilterAdapter filterAdapter) {

            mList = loadListFromDb();
            if (mList == null){
                mList = new ArrayList<AlarmItem>();
            }
            TreeMap<String,Integer> cnt = new TreeMap<String,Integer>();

            for (ArrayList<AlarmItem> val : alarmMap.values()){
                val.clear();
            }

            for(String s: mSeverityList){
                cnt.put(s, 0);
            }
            for (AlarmItem alarm: mList) {
                if (alarmMap.get(alarm.mSeverity) != null) {
                    (alarmMap.get(alarm.mSeverity)).add(alarm);
                }
                if (alarm.mUnReadFlag == 0 && cnt.containsKey(alarm.mSeverity)){
                    int count = cnt.get(alarm.mSeverity) + 1;
                    cnt.put(alarm.mSeverity, count);
                }
            }
            if (filterAdapter != null) {
                filterAdapter.setUnreadAlarmCount(cnt);
            }
            try{
                filterAdapter.notifyDataSetChanged();
            }catch(Exception e){}
            try{
                mCurrentAdapter.notifyDataSetChanged();
            }catch(Exception e){}
            try{
                mSpinnerAdapter.notifyDataSetChanged();
            }catch(Exception e){}
            try{
                mAdapter.notifyDataSetChanged();
            }catch(Exception e){}
            Log.d(TAG,"Notify data set changed");
        }

    }
    /**************CardViewHolder class**************************************************/
    @SuppressLint("NewApi")
    static class CardViewHolder {
        View unreadImage;
        TextView productText;
        TextView alarmMessageText;
        TextView alarmTimeText;
        RobottoTextView severity;
        RobottoTextView alarmCounter;
        boolean dark_theme;
        RobottoTextView firstOcc;
        View unreadoverlay;
    }
    /************************SeverityAlarmAdapter Class**************************************/
    private class SeverityAlarmAdapter extends BaseAlarmAdapter {
        public SeverityAlarmAdapter(List<AlarmItem> list) {
            super();
            mList = list;
        }
    }
    /*******************************************************************************/
        @Override
        public Animator onCreateAnimator(int transit, final boolean enter,int nextAnim) {
                int animResId = enter ? R.animator.fragment_slide_right_enter
                        : R.animator.fragment_slide_left_exit;
         final Animator anim = AnimatorInflater.loadAnimator(activity, animResId);
             anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (enter) {

                    floatingActionMenu.setVisibility(View.VISIBLE);
                    floatingActionButton.setVisibility(View.GONE);
                 }
                else {
                    // The menu is closed with animation before it is hidden, so it does not
                    // reappear open next time.
                    if(floatingActionMenu.isOpened())
                    {
                        floatingActionMenu.close(true);
                    }
                    floatingActionMenu.setVisibility(View.GONE);
                    floatingActionButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
               public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
             }
         });
           return anim;
    }

    /***************************************************************************************/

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
        //The flag newAlarmFlag in GlobalData is flagged when a new alarm is received.
        //If it is set, the alarm list is reloaded.
        if (GlobalData.instance(activity.getApplicationContext()).checkAndClearNewAlarmFlag(activity.getApplicationContext())) {
            // The reload runs synchronously so the list is current before the new adapters below
            // are built.
            mAdapter.refreshInUI(mSpinnerAdapter);
        }
        if (activity != null) {
            GlobalData.setAlarmListVisible(activity.getApplicationContext(), true);
        }
        super.onResume();
        showSpinner();
        fragmentTitleView = (FragmentTitleView)layout.findViewById(R.id.title_bar);
        fragmentTitleView.setTitle("Alarms");
        fragmentTitleView.setUpNavigListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title bar's up button ends the whole app process rather than navigating
                // back.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // Each resume builds fresh adapters, reloading severities with zeroed counts, and resets
        // the list to "All".
        mSpinnerAdapter = new SeverityFilterAdapter(activity.getApplicationContext());
        sevSpinner.setAdapter(mSpinnerAdapter);
        mAdapter = new AllAlarmAdapter();
        mListView.setAdapter(mAdapter.setCurrentSeverityAlarm("All"));

    }

    /**
     * Removes the row's alarm and animates the other visible rows from their old positions to
     * their new ones.
     */
    private void animateRemoval(final ListView listview, View viewToRemove) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        int cnt = listview.getChildCount();

        // Records the top of every other visible row by alarm id before the delete changes the
        // layout.
        for (int ii=0;ii<cnt;ii++) {
            View child = listview.getChildAt(ii);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + ii;
                long itemId = listview.getItemIdAtPosition(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        // Delete the item from the adapter
        deleteAlarmItem((int)viewToRemove.getTag(R.id.id));

        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the listener runs for this one layout pass only.
                        observer.removeOnPreDrawListener(this);
                        boolean firstAnimation = true;
                        int firstVisiblePosition = listview.getFirstVisiblePosition();
                        int cnt = listview.getChildCount();
                        for (int ii=0;ii<cnt;ii++) {
                            final View child = listview.getChildAt(ii);
                            int position = firstVisiblePosition + ii;
                            long itemId = listview.getItemIdAtPosition(position);
                            Integer startTop = mItemIdTopMap.get(itemId);
                            int top = child.getTop();
                            if (startTop != null) {
                                // A row that moved is shifted back to its old spot and then slides
                                // home. For example, old top 300 and new top 180 give translationY
                                // 120, animated to 0 over 150 ms.
                                if (startTop != top) {
                                    int delta = startTop - top;
                                    child.setTranslationY(delta);
                                    child.animate().setDuration(MOVE_DURATION).translationY(0);
                                    // Only one animation gets the end action that clears mSwiping
                                    // and re-enables the list. If no row moves, neither happens
                                    // here.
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
                                // Animate new views along with the others. They did not exist in the
                                // start state, so they slide in from one row away.
                                int childHeight = child.getHeight() + listview.getDividerHeight();
                                int endTop = top + (ii > 0 ? childHeight  : -childHeight);
                                int delta = endTop - top;
                                child.setTranslationY(delta);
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
                        // Cleared so that ids from this delete cannot match rows in a later one.
                        mItemIdTopMap.clear();
                        // Returning true lets this frame draw with the start translations applied.
                        return true;
                    }
                });
    }
}
