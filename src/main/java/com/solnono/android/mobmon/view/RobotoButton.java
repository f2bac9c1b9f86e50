/*
 * Button whose font comes from the Roboto cache in TypeFace. The constructor reads robotoType and
 * android:textStyle from XML and applies them at once, and setRobotoTypeFace lets code switch the
 * font later.
 */
package com.solnono.android.mobmon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.solnono.android.mobmon.R;
import com.solnono.android.mobmon.util.TypeFace;

public class RobotoButton extends Button {

  /**
   * Get the current Context
   */
  private Context mContext;

  public RobotoButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      mContext = context;
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Roboto, 0, 0);
      int robotoType = 0;
      int robotoTextStyle = 0;
      try {
        // The type code is passed to TypeFace.getTypeFace. Both are read before the array is
        // recycled.
        robotoTextStyle = typedArray.getInt(R.styleable.Roboto_android_textStyle, Typeface.NORMAL);
        robotoType = typedArray.getInt(R.styleable.Roboto_robotoType, 0);
      } finally {
        typedArray.recycle();
      }
      setRobotoTypeFace(robotoType, robotoTextStyle);
    }
  }

  public void setRobotoTypeFace(int type) {
    // The one-argument form resets the style to NORMAL rather than keeping the XML textStyle.
    setRobotoTypeFace(type, Typeface.NORMAL);
  }

  public void setRobotoTypeFace(int type, int style) {
    Typeface typeface = TypeFace.getTypeFace(mContext, type);
    // Passing the style lets the platform fake bold or italic when the chosen face lacks it. The
    // subpixel flag is ORed in, so existing paint flags are kept.
    setTypeface(typeface, style);
    setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

}
