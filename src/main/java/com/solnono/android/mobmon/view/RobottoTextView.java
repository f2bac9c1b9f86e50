/*
 * TextView that resolves a Roboto face through TypeFace from its robotoType attribute. It applies
 * that face with android:textStyle in the constructor and adds subpixel text rendering.
 */
package com.solnono.android.mobmon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solnono.android.mobmon.R;
import com.solnono.android.mobmon.util.TypeFace;

public class RobottoTextView extends TextView {

    private static final Context defaultcontext = null;

    public RobottoTextView() {
        super(defaultcontext);
    }

    public RobottoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {


            // The face is looked up inside the try because the type code has to be read before the
            // array is recycled.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Roboto, 0, 0);

            int robotoTextStyle = 0;
            Typeface robotoTypeface = Typeface.DEFAULT;
            try {
                robotoTextStyle = typedArray.getInt(R.styleable.Roboto_android_textStyle, Typeface.NORMAL);
                // A missing robotoType gives code 0, which TypeFace maps to Roboto Regular.
                robotoTypeface = TypeFace.getTypeFace(context, typedArray.getInt(R.styleable.Roboto_robotoType, 0));
            } finally {
                typedArray.recycle();
            }
            // This runs after recycle, so only the two locals carry the attribute values past the
            // finally block.
            setTypeface(robotoTypeface, robotoTextStyle);
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

}
