/*
 * EditText that reads its Roboto type and text style from XML but applies them only after
 * inflation, in onFinishInflate, not in the constructor. Both values live in fields so
 * applyTypeface can reapply them, and setRobotoTypeFace replaces them before applying.
 */
package com.solnono.android.mobmon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solnono.android.mobmon.R;
import com.solnono.android.mobmon.util.TypeFace;

/**
 * Class responsible for Roboto Edit Text
 * </p>
 */

public class RobotoEditText extends EditText {

  /**
   * Get the current Context
   */
  private Context mContext;

  /**
   * Style of Font to set
   */
  private int mTextStyle;

  /**
   * Type of Roboto Font
   */
  private int mRobotoType;

  public RobotoEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      mContext = context;
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Roboto, 0, 0);
      try {
        mTextStyle = typedArray.getInt(R.styleable.Roboto_android_textStyle, Typeface.NORMAL);
        // A missing robotoType gives 0, which TypeFace.getTypeFace maps to Roboto Regular.
        mRobotoType = typedArray.getInt(R.styleable.Roboto_robotoType, 0);
      } finally {
        typedArray.recycle();
      }
    }
  }

  public void setRobotoTypeFace(int type) {
    setRobotoTypeFace(type, Typeface.NORMAL);
  }

  public void setRobotoTypeFace(int type, int textStyle) {
    mRobotoType = type;
    mTextStyle = textStyle;
    applyTypeface();
  }

  public void applyTypeface() {
    Typeface typeface = TypeFace.getTypeFace(mContext, mRobotoType);
    setTypeface(typeface, mTextStyle);
    setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // onFinishInflate runs after the constructor when the view comes from XML, so the values read
    // there take effect at this point.
    applyTypeface();
  }

}
