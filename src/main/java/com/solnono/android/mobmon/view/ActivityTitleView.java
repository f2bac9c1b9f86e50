/*
 * Title bar view that inflates its own layout into itself, binds the children with Butter Knife,
 * and reads icons, background and a config flag from the MeetingTitle XML attributes. Callers then
 * set the title text, the chat count and click listeners for the title area, settings icon and
 * chat icon. All setup is skipped in the layout editor, where the bound fields stay null.
 */
package com.solnono.android.mobmon.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.solnono.android.mobmon.R;
import com.solnono.android.mobmon.util.DrawableUtil;

/**
 * Custom class for meeting title bar which is seen in all most every activity in the meeting
 * </p>
 */
public class ActivityTitleView extends LinearLayout {

  private final String TAG = ActivityTitleView.class.getSimpleName();
  @Bind(R.id.title_text)
  TextView mTitleTextView;
  @Bind(R.id.sub_title_text)
  TextView mSubTitleView;
  @Bind(R.id.chat_count)
  TextView mChatCountView;
  @Bind(R.id.settings_icon)
  ImageView mSettingsIconView;
  @Bind(R.id.chat_icon)
  ImageView mChatIconView;
  @Bind(R.id.title_lyt)
  View mTitleView;
  @Bind(R.id.chat_icon_lyt)
  View mChatView;
  private Context mContext;
  private boolean mConfig;

  public ActivityTitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      this.mContext = context;
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // attachToRoot true puts the layout under this LinearLayout. ButterKnife.bind has to follow
      // so the fields exist before the attribute code below uses them.
      View view = inflater.inflate(R.layout.view_in_meeting_title, this, true);
      ButterKnife.bind(this, view);

      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MeetingTitle, 0, 0);
      try {
        mChatIconView.setImageDrawable(DrawableUtil.getDrawable(mContext, typedArray.getResourceId(R.styleable.MeetingTitle_chatIcon, 0)));
        mSettingsIconView.setImageDrawable(DrawableUtil.getDrawable(mContext, typedArray.getResourceId(R.styleable.MeetingTitle_settingIcon, 0)));
        mConfig = typedArray.getBoolean(R.styleable.MeetingTitle_config, false);
        setBackgroundResource(typedArray.getResourceId(R.styleable.MeetingTitle_android_background, 0));
      } finally {
        // Recycling in finally releases the array even if a lookup throws. It must not be read
        // afterwards.
        typedArray.recycle();
      }
    }
  }

  public void setTitle(String title) {
    mTitleTextView.setText(title);
  }

  public void setLeftPanelEnable(boolean enable) {
    // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
    mSettingsIconView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
  }

  public void setChatCount(int chatCount) {
    if (!mChatCountView.isShown()) {
      mChatCountView.setVisibility(VISIBLE);
    }

    // Counts above 99 show "..." instead of digits: 150 displays "...", while 42 displays "42".
    // Zero and negative values are shown as plain numbers.
    if (chatCount > 99) {
      mChatCountView.setText("...");
    } else {
      mChatCountView.setText(chatCount + "");
    }
  }

  public void setSettingsClickListener(OnClickListener onClickListener) {
    // Setting a listener also makes the icon visible, undoing an earlier
    // setLeftPanelEnable(false).
    mSettingsIconView.setVisibility(View.VISIBLE);
    mSettingsIconView.setOnClickListener(onClickListener);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mConfig) {
    }
  }

  public void setTitleClickListener(OnClickListener titleClickListener) {
    mTitleView.setOnClickListener(titleClickListener);
  }

  public void setChatClickListener(OnClickListener chatClickListener) {
    // The listener goes on the icon itself, not on the chat_icon_lyt container held in mChatView.
    mChatIconView.setOnClickListener(chatClickListener);
  }

}
