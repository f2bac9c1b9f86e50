/*
 * Lists the servers stored in the local database and shows each one's details in a themed dialog
 * on tap. onCreateView loads the list once, binds it to a ListView through the inner adapter, and
 * wires the title bar's up button to pop the back stack. The host activity's floating call menu
 * and button are hidden while this fragment enters and the button comes back as it leaves.
 * onResume and onPause record the list's visibility in GlobalData and clear the MainService
 * notification.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.db.ServerInfo;
import com.solnono.android.mobmon.db.SoftwareServerInfo;
import com.solnono.android.mobmon.util.AutoResizeTextView;
import com.solnono.android.mobmon.view.FragmentTitleView;
import com.solnono.android.mobmon.view.RobottoTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/*
Push server 로부터 얻은 server list 를 보여주는 화면을 관리 한다.
*/

public class ServerFragment extends Fragment {
    Activity context = null;

    /**
     * Filled in onCreateView and read by the adapter; nothing reloads it on resume, so new
     * database rows appear only when the view is recreated.
     */
    private ArrayList<ServerInfo> servers;

    private ServerAdapter mAdapter;
    private Activity activity;
    /**
     * Slot 0 caches the green circle for servers with an IP and slot 1 the gray circle for servers
     * without one; being static, each is built at most once and is shared by every instance.
     */
    private static BitmapDrawable[] mIcons = new BitmapDrawable[2];

    private FragmentTitleView fragmentTitleView;
    private FloatingActionMenu callMenu;
    private FloatingActionButton callButton;

    @Override
    public void onPause() {
        // Marks the list as off screen; onResume sets it back to true.
        GlobalData.setServerListVisible(activity.getApplicationContext(), false);
        super.onPause();
    }

    @Override
    public void onResume() {
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Showing the list dismisses the new-systems notification of the periodic task.
        mNotificationManager.cancel(MainService.NOTIFICATION_ID);
        GlobalData.setServerListVisible(activity.getApplicationContext(), true);
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the adapter and the dialog, which take their inflaters, system services and
        // resources from it; it is set before onCreateView runs.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read through the application context so the loaded list does not depend on this
        // activity's lifetime.
        servers = DbUtils.getServerListFromDatabase(getActivity().getApplicationContext());

        Log.d("ServerFragment", "server size " + servers.size());
        View view = inflater.inflate(R.layout.fragment_server, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.list_servers);
        // Both controls are looked up in the host activity's layout, not in this fragment's view,
        // so that layout must contain R.id.menu and R.id.call_button.
        callMenu = (FloatingActionMenu) getActivity().findViewById(R.id.menu);
        callButton = (FloatingActionButton) getActivity().findViewById(R.id.call_button);

        fragmentTitleView = (FragmentTitleView) view.findViewById(R.id.title_bar);
        fragmentTitleView.setTitle("Servers");
        fragmentTitleView.setUpNavigListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Makes the call button visible again before popping, since the entry animation
                // hid it.
                callButton.setVisibility(View.VISIBLE);
                getActivity().getFragmentManager().popBackStack();
            }
        });

        // With zero servers the ListView shows the empty view instead of rows.
        listView.setEmptyView(view.findViewById(R.id.empty_view));

        mAdapter = new ServerAdapter();
        listView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {

        // Entering slides in from the right, leaving slides out to the left.
        int animId = enter ? R.animator.fragment_slide_right_enter
                : R.animator.fragment_slide_left_exit;
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), animId);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // On entry both call controls are hidden; on exit the menu stays hidden and only
                // the button returns.
                if (enter) {
                    callMenu.setVisibility(View.GONE);
                    callButton.setVisibility(View.GONE);
                } else {
                    callMenu.setVisibility(View.GONE);
                    callButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        return animator;
    }

    static class CardViewHolder {
        RobottoTextView serverName;
        RobottoTextView ip;
    }

    private class ServerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable if the list contents change.
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            CardViewHolder viewHolder = null;
            // A recycled row carries its holder under the R.id.holder tag, which spares
            // findViewById on every bind.
            if (convertView != null) {
                viewHolder = (CardViewHolder) convertView.getTag(R.id.holder);
            }
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.server_item, null);
                viewHolder = new CardViewHolder();
                viewHolder.serverName = (RobottoTextView) convertView
                        .findViewById(R.id.serv_item_text_name);
                viewHolder.ip = (RobottoTextView) convertView
                        .findViewById(R.id.serv_item_text_ip);
                convertView.setTag(R.id.holder, viewHolder);
            } else {
                viewHolder = (CardViewHolder) convertView.getTag(R.id.holder);
            }
            final ServerInfo item = servers.get(pos);

            viewHolder.ip.setText(item.getIp());

            //this helps us change the background colour of the server image to reflect it's state
            int color_choice = 0;
            // An empty IP string picks the gray slot 1; any other IP keeps the green slot 0.
            if (item.getIp().length() == 0) {
                color_choice = 1;
            }

            //builds the circle icon once per colour
            if (mIcons[color_choice] == null) {
                // The icon is a 1000 by 1000 ARGB bitmap with a radius-500 circle centred at (500,
                // 500), so the circle touches all four edges; it is drawn only when its slot is
                // still empty.
                int height = 1000;
                int width = 1000;
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                Paint p = new Paint();
                switch (color_choice) {
                    case 0:
                        p.setColor(getResources().getColor(R.color.message_green));
                        break;
                    case 1:
                        p.setColor(Color.GRAY);
                        break;
                }

                //draws the circle
                c.drawCircle(500, 500, 500, p);
                // Built from the application context's resources so the cached drawable does not
                // hold this activity.
                mIcons[color_choice] = new BitmapDrawable(activity
                        .getApplicationContext().getResources(), bmp);
            }

            viewHolder.serverName.setText(item.getName());
            // Tags the row view with its server's IP under R.id.id.
            convertView.setTag(R.id.id, item.getIp());

            // A new listener is set on every bind and captures this pos and item, so a recycled
            // row always opens the dialog for the server it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = activity
                            .getLayoutInflater();
                    View layout = inflater.inflate(R.layout.popup_server,
                            null);
                    AutoResizeTextView server_name = (AutoResizeTextView) layout
                            .findViewById(R.id.popup_text_name);
                    TextView ip = (TextView) layout
                            .findViewById(R.id.popup_text_ip);
                    TextView os_version = (TextView) layout
                            .findViewById(R.id.popup_os_version);
                    TextView kernel_version = (TextView) layout
                            .findViewById(R.id.popup_kernel_version);
                    TextView software = (TextView) layout
                            .findViewById(R.id.popup_software);
                    // Looked up again by pos, which gives the same entry as item as long as the
                    // list has not changed since binding.
                    ServerInfo server_info = servers
                            .get(pos);

                    Log.e("ServerFragment", "server info " + server_info.toString());
                    server_name.setText(server_info.getName());
                    ip.setText(server_info.getIp());
                    os_version.setText(server_info.getOsVersion());
                    kernel_version.setText(server_info
                            .getKernelVersion());
                    // An empty OS or kernel version string is replaced by a placeholder, so the
                    // dialog never shows a blank field.
                    if (item.getOsVersion().length() == 0)
                        os_version.setText("Information not received from server");
                    if (item.getKernelVersion().length() == 0)
                        kernel_version.setText("Information not received from server");
                    // Entries are joined as "name - version" with a newline between them and none
                    // after the last; for example, two entries give "A - 1\nB - 2". An empty list
                    // shows the no_software string instead.
                    if (server_info.getSoftwareList().size() != 0) {
                        String soft_out = "";
                        for (int i = 0; i < server_info
                                .getSoftwareList().size(); i++) {
                            SoftwareServerInfo soft = server_info
                                    .getSoftwareList().get(i);
                            soft_out += (soft.getName() + " - " + soft
                                    .getVersion());
                            if (i != (server_info
                                    .getSoftwareList().size() - 1)) {
                                soft_out += ("\n");
                            }
                        }
                        software.setText(soft_out);
                    } else {
                        software.setText(R.string.no_software);
                    }
                    TextView product = (TextView) layout
                            .findViewById(R.id.popup_product_text);
                    product.setText("S");
                    // The dialog draws its own anti-aliased 1000 by 1000 circle in the same colour
                    // rule as the rows, separate from the cached row icons.
                    int height = 1000;
                    int width = 1000;
                    Bitmap bmp = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp);
                    Paint p = new Paint();
                    int color_choice = 0;
                    if (item.getIp().length() == 0) {
                        color_choice = 1;
                    }
                    switch (color_choice) {
                        case 0:
                            p.setColor(getResources().getColor(R.color.message_green));
                            break;
                        case 1:
                            p.setColor(Color.GRAY);
                            break;
                    }
                    p.setAntiAlias(true);
                    c.drawCircle(500, 500, 500, p);
                    BitmapDrawable temp = new BitmapDrawable(activity.getApplicationContext().getResources(), bmp);
                    // True selects the dark theme, which picks both the dialog style here and the
                    // button colours after show.
                    boolean dark = SettingsFragment.getTheme(activity);

                    AlertDialog.Builder builder;
                    if (dark) {
                        builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(activity, R.style.AppDarkTheme));
                    } else {
                        builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(activity, R.style.AppLightTheme));
                    }

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling closes the dialog; the button does nothing else.
                            dialog.cancel();
                        }
                    });

                    builder.setView(layout);
                    AlertDialog dialog = builder.create();

                    dialog.show();
                    // The positive button is created only once show has built the dialog's views,
                    // so colouring has to follow show; the null checks cover the case where no
                    // button is returned.
                    Button pos_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (dark && pos_button != null) {
                        pos_button.setBackgroundColor(
                                activity.getResources().getColor(R.color.dark_background));
                        pos_button.setTextColor(
                                activity.getResources().getColor(R.color.dark_default_text));
                    } else if (!dark && pos_button != null) {
                        pos_button.setBackgroundColor(
                                activity.getResources().getColor(R.color.light_card));
                        pos_button.setTextColor(
                                activity.getResources().getColor(R.color.light_default_text));

                    }
                }
            });
            return convertView;
        }

        /**
         * Formats an epoch-millisecond time as year-month-day then 24-hour hour and minute, in the
         * device's default time zone, creating a new formatter on each call.
         */
        @SuppressLint("SimpleDateFormat")
        String formatRcvTime(long t) {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd, HH:mm");

            String format = s.format(t);
            return format;
        }
    }
}
