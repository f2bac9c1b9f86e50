/*
 * Fragment title bar that inflates its own layout into itself and binds the title, subtitle and
 * up-navigation icon with Butter Knife. Callers set the title text and the up icon's click
 * listener. In the layout editor nothing is inflated, so the fields stay null.
 */
package com.solnono.android.mobmon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.solnono.android.mobmon.R;

/**
 * Custom class for meeting fragment title bar which is seen in all fragments in in the meeting
 * </p>
 */
public class FragmentTitleView extends LinearLayout {

  @Bind(R.id.title_text)
  TextView mTitleTextView;
  @Bind(R.id.sub_title_text)
  TextView mSubTitleView;
  @Bind(R.id.up_navig_icon)
  ImageView mUpNavigIcon;

  public FragmentTitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.view_feature_title, this, true);
      ButterKnife.bind(this, view);
    }
  }

  public void setUpNavigListener(View.OnClickListener upNavigListener) {
    mUpNavigIcon.setOnClickListener(upNavigListener);
  }

  public void setTitle(String title){
    mTitleTextView.setText(title);
  }

  /**
   * Zero means "leave unchanged" for both arguments. The size is in dp, so 18 becomes 18dp, and
   * the color applies to the title and the subtitle alike.
   */
  private void setTitleSpec(int textSizeDp, int color) {
    if (textSizeDp != 0)
      mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);

    if (color != 0) {
      mTitleTextView.setTextColor(color);
      mSubTitleView.setTextColor(color);
    }
  }

}
