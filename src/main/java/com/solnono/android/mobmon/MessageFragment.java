package com.solnono.android.mobmon;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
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
import com.solnono.android.mobmon.db.DbSettings;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.db.MessageItem;
import com.solnono.android.mobmon.util.TimeUtils;
import com.solnono.android.mobmon.view.FragmentTitleView;
import com.solnono.android.mobmon.view.RobottoTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class MessageFragment extends Fragment {

    private final static String TAG = "MessageFragment";

    private static View layout = null;
    private ListView mListView = null;
    private Spinner sevSpinner = null;
    private MessageFilterAdapter mSpinnerAdapter = null;
    private boolean mItemPressed = false;
    private boolean mSwiping = false;
    private HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
    private OnSomeEventListener onSomeEventListener;
    Activity context = null;
    private Activity activity;

    private AllMessageAdapter mAdapter = new AllMessageAdapter();
    private FloatingActionButton floatingActionButton;
    private FloatingActionMenu floatingActionMenu;
    private static BitmapDrawable[] mIcons = new BitmapDrawable[2];
    private static final int SWIPE_DURATION = 250;
    private static final int MOVE_DURATION = 150;
    private FragmentTitleView fragmentTitleView;

    @Override
    public void onPause() {
        GlobalData.setMessageListVisible(activity.getApplicationContext(), false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The views were inflated in this activity; the next instance inflates them in its own.
        layout = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        if (activity != null) {
            // The list is reloaded on the UI thread only when the new-message flag was set. That
            // check also clears the flag.
            if (GlobalData.instance(activity.getApplicationContext()).checkAndClearNewMessageFlag(activity.getApplicationContext())) {
                mAdapter.refreshInUI(mSpinnerAdapter);
            }
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(1);
            GlobalData.setMessageListVisible(activity.getApplicationContext(), true);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The layout is static and inflated only once. Later calls return the same view tree and
        // skip the view lookups and adapter setup.
        if (null == layout) {
            layout = inflater.inflate(R.layout.fragment_message, container, false);
            sevSpinner = (Spinner) layout.findViewById(R.id.message_spinner);
            showSpinner();
            fragmentTitleView = (FragmentTitleView) layout.findViewById(R.id.title_bar);
            mListView = (ListView) layout.findViewById(R.id.list_messages);
            mListView.setEmptyView(layout.findViewById(R.id.empty_view));
            // The list starts on the "all messages" adapter, which matches spinner position 0.
            mListView.setAdapter(mAdapter.setCurrentMessageAlarm(0));
        }
        // The floating menu and call button belong to the activity layout. They are fetched on
        // every create because the activity may be a new one.
        floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.menu);
        floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.call_button);

        if (layout != null)
            fragmentTitleView = (FragmentTitleView) layout.findViewById(R.id.title_bar);
        // Going back restores the call button and hides the menu before popping this fragment.
        fragmentTitleView.setUpNavigListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionMenu.setVisibility(View.GONE);
                getActivity().getFragmentManager().popBackStack();
            }
        });
        fragmentTitleView.setTitle("Messages");
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);

        this.activity = activity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The activity must implement OnSomeEventListener. The rethrown exception names the
            // activity.
            onSomeEventListener = (OnSomeEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }


    /**
     * Any failure during refresh is logged and ignored.
     */
    public void refresh() {
        try {
            mAdapter.refresh(mSpinnerAdapter);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public void showallSpinner() {
        if (mSpinnerAdapter == null)
            mSpinnerAdapter = new MessageFilterAdapter(activity.getApplicationContext());

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity).setTitle("Delete All Messages").setMessage("Are you sure you want to delete all?").setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the adapter currently shown is cleared in memory. The database
                        // delete removes every message.
                        BaseAlarmAdapter sampleAdapter = (BaseAlarmAdapter) mListView.getAdapter();
                        sampleAdapter.clearData();
                        sampleAdapter.notifyDataSetChanged();
                        mSpinnerAdapter.deleteall();
                        DbUtils.deleteAllMessages(activity);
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

    public void showSpinner() {
        if (mSpinnerAdapter == null)
            mSpinnerAdapter = new MessageFilterAdapter(activity.getApplicationContext());

        sevSpinner.setAdapter(mSpinnerAdapter);
        sevSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a filter swaps the list adapter and then reloads all lists and counts.
                mListView.setAdapter(mAdapter.setCurrentMessageAlarm(position));
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private class MessageAlarmAdapter extends BaseAlarmAdapter {
        public MessageAlarmAdapter(List<MessageItem> list) {
            mList = list;
        }
    }

    class AllMessageAdapter extends BaseAlarmAdapter {
        private ArrayList<MessageItem> mMessageDayList = new ArrayList<MessageItem>();
        private ArrayList<MessageItem> mMessageAlertList = new ArrayList<MessageItem>();
        /**
         * The sub-adapters hold these exact list objects. Refreshing clears and refills the lists
         * in place, so the sub-adapters never need rebinding.
         */
        private MessageAlarmAdapter mMessagedayAdapter = new MessageAlarmAdapter(
                mMessageDayList);
        private MessageAlarmAdapter mMessagealertAdapter = new MessageAlarmAdapter(
                mMessageAlertList);
        private BaseAlarmAdapter mCurrentAdapter = this;

        private AllMessageAdapter() {
        }

        /**
         * The position maps to the spinner: 0 is all messages (this adapter), 1 is the type 1 list
         * and 2 is the type 2 list. The same indices are used by mUnreadMessageCount. Any other
         * value makes the current adapter null.
         */
        public BaseAlarmAdapter setCurrentMessageAlarm(int message) {
            switch (message) {
                case 0:
                    mCurrentAdapter = this;
                    break;
                case 1:
                    mCurrentAdapter = mMessagedayAdapter;
                    break;
                case 2:
                    mCurrentAdapter = mMessagealertAdapter;
                    break;
                default:
                    mCurrentAdapter = null;
                    Log.e(TAG, "setCurrentMessageAlarm: invalid " + message);
                    break;
            }
            return mCurrentAdapter;
        }



        @Override
        public MessageItem remove(int itemId) {
            // Removes the item from the full list first. A null result means the id was not there,
            // and the filtered list is then left alone.
            MessageItem item = super.remove(itemId);
            if (item == null) {
                return null;
            }

            // When a filtered view is shown, the item is also taken out of that list. When the
            // full list is shown, the removal above already covers it.
            if (mCurrentAdapter != this) {
                // remove method calls notifyDataSetChanged
                mCurrentAdapter.remove(itemId);
            }

            // The item has been removed from the displayed list
            // Update the view
            mCurrentAdapter.notifyDataSetChanged();
            return item;
        }

        public void refresh(MessageFilterAdapter filterAdapter) {
            if (activity == null) {
                return;
            }

            class LoadTask extends AsyncTask<Void, Void, UnreadCount> {
                private MessageFilterAdapter mFilterAdapter = null;

                public LoadTask(MessageFilterAdapter filterAdapter) {
                    mFilterAdapter = filterAdapter;
                }

                @Override
                protected UnreadCount doInBackground(Void... params) {
                    // Load the database into a list of its own; onPostExecute hands it to the
                    // adapters on the UI thread, which reads them.
                    List<MessageItem> list = loadListFromDb();

                    Log.d(TAG, "List changed");
                    UnreadCount unreadCount = new UnreadCount();
                    unreadCount.alertCount = 0;
                    unreadCount.dayCount = 0;
                    unreadCount.list = list;

                    // Counts by mType: 1 is a day message and 2 an alert. A message counts as
                    // unread when mUnReadFlag is 0.
                    for (MessageItem message : list) {
                        if (message.mType == DbSettings.Message.TYPE_MESSAGEDAY) {
                            if (message.mUnReadFlag == 0) {
                                ++unreadCount.dayCount;
                            }
                        } else if (message.mType == DbSettings.Message.TYPE_MESSAGEALERT) {
                            if (message.mUnReadFlag == 0) {
                                ++unreadCount.alertCount;
                            }
                        }
                    }
                    return unreadCount;
                }

                @Override
                protected void onPostExecute(UnreadCount result) {
                    mList = result.list;
                    mMessageDayList.clear();
                    mMessageAlertList.clear();
                    // Splits by mType: 1 goes to the day list and 2 to the alert list. Other types
                    // appear only in the full list.
                    for (MessageItem message : mList) {
                        if (message.mType == DbSettings.Message.TYPE_MESSAGEDAY) {
                            mMessageDayList.add(message);
                        } else if (message.mType == DbSettings.Message.TYPE_MESSAGEALERT) {
                            mMessageAlertList.add(message);
                        }
                    }
                    if (mFilterAdapter != null) {
                        mFilterAdapter.setUnreadMessageCount(result.dayCount,
                                result.alertCount);
                        // The listener receives the combined unread total, and only when a filter
                        // adapter was passed in.
                        onSomeEventListener.someEvent(result.dayCount + result.alertCount);
                    }

                    // Each notify has its own try block, so a null adapter, such as
                    // mCurrentAdapter after an invalid position, does not stop the others.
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
                    Log.d(TAG, "Notify data set changed");
                }

            }

            LoadTask task = new LoadTask(filterAdapter);
            task.execute(null, null);
        }

        /**
         * This does the same work as refresh(), but synchronously on the calling thread, so the
         * counts and lists are current before it returns.
         */
        public void refreshInUI(MessageFilterAdapter filterAdapter) {

            mList = loadListFromDb();

            Log.d(TAG, "List changed");
            int alertCount = 0;
            int dayCount = 0;

            mMessageDayList.clear();
            mMessageAlertList.clear();
            for (MessageItem message : mList) {
                if (message.mType == DbSettings.Message.TYPE_MESSAGEDAY) {
                    mMessageDayList.add(message);
                    if (message.mUnReadFlag == 0) {
                        ++dayCount;
                    }
                } else if (message.mType == DbSettings.Message.TYPE_MESSAGEALERT) {
                    mMessageAlertList.add(message);
                    if (message.mUnReadFlag == 0) {
                        ++alertCount;
                    }
                }
            }

            if (filterAdapter != null) {
                filterAdapter.setUnreadMessageCount(dayCount,
                        alertCount);
            }

            try {
                filterAdapter.notifyDataSetChanged();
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

            return;
        }
    }

    class MessageFilterAdapter extends BaseAdapter {
        private int mHPadding;
        private int mVPadding;
        private String[] mMessages;
        private int[] mUnreadMessageCount;

        public MessageFilterAdapter(Context context) {
            // Reads resources from the fragment's activity rather than the context argument, so it
            // only works after onAttach.
            Resources resources = activity.getResources();
            mHPadding = resources.getDimensionPixelSize(
                    R.dimen.severity_filter_dropdown_horizontal_padding);
            mVPadding = resources.getDimensionPixelSize(
                    R.dimen.severity_filter_dropdown_vertical_padding);
            mMessages = resources.getStringArray(R.array.message_filter_list);
            // There is one counter per filter entry. Index 0 holds the sum of the rest, and
            // indices 1 and 2 are always written, so the string array needs at least three
            // entries.
            mUnreadMessageCount = new int[mMessages.length];
            final int len = mUnreadMessageCount.length;
            for (int i = 0; i < len; ++i) {
                mUnreadMessageCount[i] = 0;
            }

        }

        public void deleteall() {
            boolean changed = false;
            {

                // Deleting everything zeroes every counter and reports 0 unread to the listener.
                mUnreadMessageCount[1] = 0;
                mUnreadMessageCount[2] = 0;
                changed = true;
            }

            if (changed) {

                mUnreadMessageCount[0] = 0;
                notifyDataSetChanged();
            }
            onSomeEventListener.someEvent(mUnreadMessageCount[0]);

        }

        public void setUnreadMessageCount(int countOfMessageDay,
                                          int countOfMessageAlert) {

            mUnreadMessageCount[1] = countOfMessageDay;
            mUnreadMessageCount[2] = countOfMessageAlert;

            final int len = mUnreadMessageCount.length;

            // The total is rebuilt from the per-type counts. For example, day 3 and alert 2 gives
            // index 0 = 5.
            mUnreadMessageCount[0] = 0;
            for (int i = 1; i < len; ++i) {
                mUnreadMessageCount[0] += mUnreadMessageCount[i];
            }
            notifyDataSetChanged();
        }

        public void decreaseCount(int message) {
            boolean changed = false;

            // Only the day and alert types have counters. Any other type leaves every count,
            // including the total, unchanged.
            switch (message) {
                case DbSettings.Message.TYPE_MESSAGEDAY:
                    --mUnreadMessageCount[1];
                    changed = true;
                    break;
                case DbSettings.Message.TYPE_MESSAGEALERT:
                    --mUnreadMessageCount[2];
                    changed = true;
                    break;
            }
            if (changed) {
                --mUnreadMessageCount[0];
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mMessages.length;
        }

        @Override
        public Object getItem(int position) {

            return mMessages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = SettingsFragment.getTheme(activity.getApplicationContext());
            // The theme is stored on each row. A recycled row built for the other theme is
            // inflated again rather than reused.
            if (convertView == null || !convertView.getTag(R.id.theme).equals(dark)) {
                final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater
                        .inflate(R.layout.message_filter_spinner_item, null);
                convertView.setTag(R.id.theme, SettingsFragment.getTheme(activity.getApplicationContext()));
            }

            final TextView messageText = (TextView) convertView
                    .findViewById(R.id.text_message);

            final TextView messageCountButton = (TextView) convertView
                    .findViewById(R.id.button_message_count);

            messageText.setText(mMessages[position]);
            // A badge is shown only for a positive count. Zero or below hides it but keeps its
            // space.
            if (mUnreadMessageCount[position] > 0) {
                messageCountButton.setText(
                        Integer.toString(mUnreadMessageCount[position]));
                messageCountButton.setVisibility(View.VISIBLE);
            } else {
                messageCountButton.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public View getDropDownView(
                int position,
                View convertView,
                ViewGroup parent
        ) {
            View view = getView(position, convertView, parent);
            // The extra padding applies only to dropdown rows, not to the closed spinner.
            view.setPadding(mHPadding, mVPadding, mHPadding, mVPadding);
            return view;
        }
    }

    /**
     * Alarm adapter.
     */
    private class BaseAlarmAdapter extends BaseAdapter {
        protected List<MessageItem> mList = null;

        /**
         * Matches on the message id, not the list position. Only the first match is removed, and
         * the method returns null when no row has that id.
         */
        public MessageItem remove(int itemId) {
            int cnt = mList.size();
            MessageItem item = null;
            for (int i = 0; i < cnt; ++i) {
                item = mList.get(i);
                if (item.mId == itemId) {
                    Log.d(TAG, "Removed message " + itemId);
                    mList.remove(i);
                    notifyDataSetChanged();
                    return item;
                }
            }
            return null;
        }

        public void clearData() {
            mList.clear();
        }

        @Override
        public int getCount() {
            // A null list counts as empty. The other accessors expect the list to be set.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are message ids, which lets animateRemoval track rows across the delete.
            return mList.get(position).mId;
        }

        class CardViewHolder{
            View over_lay;
            RobottoTextView mess_caption;
            RobottoTextView productText;
            RobottoTextView MessageText;
            RobottoTextView messageTimeText;
            boolean dark_theme;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null) {
                CardViewHolder holder = (CardViewHolder) convertView.getTag(R.id.holder);
                // A recycled card built under the other theme is discarded so its styling matches
                // the current setting.
                if (holder.dark_theme != SettingsFragment.getTheme(activity.getApplicationContext())) {
                    convertView = null;
                }
            }

            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.message_item,
                        null);

                CardViewHolder holder = new CardViewHolder();

                holder.over_lay = convertView.findViewById(R.id.overlay_view);
                holder.mess_caption = (RobottoTextView) convertView.findViewById(R.id.message_caption);
                holder.productText = (RobottoTextView) convertView
                        .findViewById(R.id.mess_item_text_product);
                holder.MessageText = (RobottoTextView) convertView
                        .findViewById(R.id.mess_item_text_message);
                holder.messageTimeText = (RobottoTextView) convertView
                        .findViewById(R.id.mess_item_text_time);
                holder.dark_theme = SettingsFragment.getTheme(activity.getApplicationContext());

                convertView.setTag(R.id.holder, holder);
            }

            // Retrieve data from the data set
            CardViewHolder holder = (CardViewHolder) convertView.getTag(R.id.holder);

            final MessageItem item = mList.get(position);

            holder.messageTimeText.setText(item.stringMessageType()
                    + " at "
                    + formatRcvTime(item.mRcvTime, item.mTimeZone)
                    + " "
                    + TimeZone.getTimeZone(item.mTimeZone).getDisplayName(false, TimeZone.SHORT));
            // The overlay is hidden for messages whose mUnReadFlag is 0 and shown otherwise.
            if (item.mUnReadFlag == 0) {
                holder.over_lay.setVisibility(View.GONE);
            } else {
                holder.over_lay.setVisibility(View.VISIBLE);
            }
            switch (item.mType) {
                case DbSettings.Message.TYPE_MESSAGEDAY:
                    holder.mess_caption.setText("D");
                    holder.mess_caption.setBackground(activity.getResources().getDrawable(R.drawable.bg_alarm_initial));
                    break;
                case DbSettings.Message.TYPE_MESSAGEALERT:
                    holder.mess_caption.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_critical));
                    holder.mess_caption.setText("A");
                    break;
            }

            holder.MessageText.setText(item.mDescription);
            holder.productText.setText(item.mCompName);

            //Associate the item to the view, so the receiver will know which item
            //is dismissed
            convertView.setTag(R.id.id, item.mId);
            // The position is captured at bind time. The click reads the in-memory list at that
            // position; the reload that refresh() starts replaces the list only after the click,
            // on this thread.
            final int pos = position;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is marked read in the database first. The reload that updates the
                    // overlay and the counts runs in the background.
                    DbUtils.markItemRead(activity.getApplicationContext()
                            , item.mId);
                    refresh();
                    if (mSwiping == false) {
                        MessageItem item = mList.get(pos);
                        boolean dark = SettingsFragment.getTheme(activity);
                        AlertDialog.Builder builder = null;
                        if (dark) {
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppDarkTheme));
                        } else {
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppLightTheme));
                        }
                        final LayoutInflater inflater = activity.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.popup_message, parent,
                                false);

                        TextView message_desc = (TextView) layout.findViewById(R.id.popup_message_description);
                        TextView message_type = (TextView) layout.findViewById(R.id.popup_message_type);
                        TextView message_time = (TextView) layout.findViewById(R.id.popup_message_time);
                        TextView message_from = (TextView) layout.findViewById(R.id.popup_message_from);
                        RobottoTextView messageImageText = (RobottoTextView) layout.findViewById(R.id.popup_message_icon_text);
                        switch (item.mType) {
                            case DbSettings.Message.TYPE_MESSAGEDAY:
                                messageImageText.setText("D");
                                messageImageText.setBackground(activity.getResources().getDrawable(R.drawable.bg_alarm_initial));
                                break;
                            case DbSettings.Message.TYPE_MESSAGEALERT:
                                messageImageText.setText("A");
                                messageImageText.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_critical));
                                break;
                        }

                        message_type.setText(item.stringMessageTypeLong());
                        message_time.setText(formatRcvTime(item.mRcvTime, item.mTimeZone)
                                + " "
                                + TimeZone.getTimeZone(item.mTimeZone).getDisplayName(false, TimeZone.SHORT));
                        message_from.setText(item.mCompName);
                        message_desc.setText(item.mDescription);

                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });

                        builder.setView(layout);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // AlertDialog returns its buttons only once the dialog is shown, so the
                        // colors are applied after show().
                        Button pos_button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        if (dark && pos_button != null) {
                            pos_button.setBackgroundColor(activity.getResources().getColor(R.color.dark_background));
                            pos_button.setTextColor(activity.getResources().getColor(R.color.dark_default_text));
                        } else if (!dark && pos_button != null) {
                            pos_button.setBackgroundColor(activity.getResources().getColor(R.color.light_card));
                            pos_button.setTextColor(activity.getResources().getColor(R.color.light_default_text));
                        }
                    }
                }
            });
            convertView.setOnTouchListener(mTouchListener);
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

    private List<MessageItem> loadListFromDb() {
        return DbUtils.queryAllMessagesOrderByRcvTime(activity.getApplicationContext());
    }

    /**
     * The item comes out of the adapter before the database. Its type, returned by remove, is
     * needed to decrement the matching unread counter.
     */
    private void deleteMessageItem(int id) {
        MessageItem messageItem=mAdapter.remove(id);
        DbUtils.deleteMessage(activity.getApplicationContext(), id);
        mSpinnerAdapter.decreaseCount(messageItem.mType);
    }

    /**
     * Removes viewToRemove's item and animates all other views in the ListView container
     * into their final positions. The approach here is to figure out where everything is
     * now, then allow layout to run, then figure out where everything is after layout,
     * and then to run animations between all of those start/end positions.
     *
     * @param listview - The listview where this ID rebound takes place
     * @param viewToRemove - The view to be removed
     */
    private void animateRemoval(final ListView listview, View viewToRemove) {
        // Records where each surviving row sits before the delete, keyed by stable item id rather
        // than position, because positions shift once the item is gone. The row being removed is
        // left out, so it gets no entry.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        int cnt = listview.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = listview.getItemIdAtPosition(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }

        // Delete the item from the adapter
        deleteMessageItem((Integer) viewToRemove.getTag(R.id.id));
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first, so the slide runs once for this layout pass and not on
                // every later frame.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                int cnt = listview.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    final View child = listview.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = listview.getItemIdAtPosition(position);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    // A row with a recorded top moved from startTop to top. It is shifted back by
                    // the difference and then animated to zero, so it appears to slide into its
                    // new slot.
                    if (startTop != null) {
                        if (startTop != top) {
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().setDuration(MOVE_DURATION).translationY(0);
                            // Only the first animated row gets the end action that clears mSwiping
                            // and re-enables the list, so that state is restored once and not once
                            // per row.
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
                        // A row that was off screen before the delete starts one row height away
                        // from its final slot. It starts below when it is not the first child, and
                        // above when it is. For example, a height of 120 and a divider of 2 gives
                        // a translationY of 122, animated to 0.
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                        int delta = startTop - top;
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
                // Starts from an empty map on each removal, so ids from an earlier delete cannot
                // match.
                mItemIdTopMap.clear();
                // Returning true lets this frame draw with the starting translations already
                // applied.
                return true;
            }
        });
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        float mDownX;
        private int mSwipeSlop = -1;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // The touch slop is fetched on the first touch only, because -1 marks it as not yet
            // known.
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration
                        .get(activity).getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Only one row can be swiped at a time. A second touch is ignored until the
                    // first ends in UP or CANCEL.
                    if (mItemPressed) {
                        // Multi-item swipes not handled
                        return false;
                    }
                    mItemPressed = true;
                    mDownX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1);
                    v.setTranslationX(0);
                    mItemPressed = false;
                    mSwiping = false;
                    break;
                case MotionEvent.ACTION_UP: {
                    if (mSwiping) {
                        // The event x is relative to the view, which has already been moved by
                        // translationX, so the two are added to measure the drag in steady
                        // coordinates.
                        float x = event.getX() + v.getTranslationX();
                        float deltaX = x - mDownX;
                        float deltaXAbs = Math.abs(deltaX);
                        float fractionCovered;
                        float endX;
                        float endAlpha;
                        final boolean remove;
                        // The threshold is a quarter of the row width, using integer division.
                        // With a width of 800, a drag of more than 200 pixels dismisses the row.
                        if (deltaXAbs > v.getWidth() / 4) {
                            // Greater than a quarter of the width - animate it out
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
                        long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
                        // The list stays disabled while the row animates. The end action
                        // re-enables it on every path.
                        mListView.setEnabled(false);
                        final View viewToRemove = v;
                        v.animate().setDuration(duration).
                                alpha(endAlpha).translationX(endX).
                                withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore animated values
                                        v.setAlpha(1);
                                        v.setTranslationX(0);
                                        if (remove) {
                                            // Ask for confirmation before deleting the swiped item
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    activity);
                                            builder.setMessage(
                                                    "Are you sure you want to delete?")
                                                    .setCancelable(false)
                                                    .setPositiveButton(
                                                            "Yes",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int id) {
                                                                    // Tops are recorded and the item deleted before
                                                                    // refresh() reloads the lists from the database.
                                                                    animateRemoval(mListView, viewToRemove);
                                                                    refresh();
                                                                }
                                                            })
                                                    .setNegativeButton(
                                                            "No",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int id) {
                                                                    dialog.cancel();
                                                                }
                                                            });

                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            mSwiping = false;
                                            mListView.setEnabled(true);
                                        } else {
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
                        // The swipe starts once the horizontal movement passes the system touch
                        // slop. From then on the ListView may not intercept the gesture, so it
                        // cannot turn into a vertical scroll.
                        if (deltaXAbs > mSwipeSlop) {
                            mSwiping = true;
                            mListView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (mSwiping) {
                        v.setTranslationX((x - mDownX));
                        // The row fades linearly with distance and becomes fully transparent at a
                        // full-width drag.
                        v.setAlpha(1 - deltaXAbs / v.getWidth());
                    }
                    break;
                }
                default:
                    break;
            }
            // Always returns false, so the row's click listener still receives the gesture. The
            // click handler checks mSwiping to tell a tap from a swipe.
            return false;
        }
    };

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter,
                                     int nextAnim) {
        int animatorRes = enter ? R.animator.fragment_slide_left_enter
                : R.animator.fragment_slide_right_exit;
        Animator anim = AnimatorInflater.loadAnimator(getActivity(), animatorRes);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // On enter, the fragment's menu replaces the call button. On exit, an open menu is
                // closed first, and then the button is shown again.
                if (enter) {
                    floatingActionMenu.setVisibility(View.VISIBLE);
                    floatingActionButton.setVisibility(View.GONE);
                } else {
                    if (floatingActionMenu.isOpened()) {
                        floatingActionMenu.close(true); //close the main menu first
                    }
                    floatingActionMenu.setVisibility(View.GONE); //hide the menu
                    floatingActionButton.setVisibility(View.VISIBLE); //show the button
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        return anim;
    }

    class UnreadCount {
        int alertCount;
        int dayCount;
        List<MessageItem> list;
    }

    public interface OnSomeEventListener {
        /**
         * The argument is the total unread count across all message types.
         */
        public void someEvent(int s);
    }
}
