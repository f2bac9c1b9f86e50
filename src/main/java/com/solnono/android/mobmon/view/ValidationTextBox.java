/*
 * Inflates an EditText into this layout and copies focusable, text, hint, maxLength and inputType
 * from the XML attributes onto it. Its events then go to one TextBoxActions callback. Each
 * listener checks for a null callback, so events before setTextBoxActionCB are dropped. Every
 * callback receives the outer box, not the inner EditText.
 */
package com.solnono.android.mobmon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnono.android.mobmon.R;

/**
 * A text box of the login screen: an edit field that reports text changes, focus changes, a
 * cleared text and the keyboard's action to its TextBoxActions.
 */
public class ValidationTextBox extends LinearLayout {

	/**
	 * Callbacks of the text box. onKeyBoardAction returns true when it handled the action.
	 */
	public interface TextBoxActions {
		void onTextChanged(View view);

		boolean onKeyBoardAction(View view);

		void onTextClear();

		void onFocusChanged(View view, boolean hasFocus);
	}

	private EditText mEditText;
	private TextBoxActions mActions;
	/**
	 * Holds -1 until setImeActionId is called. Only an editor action whose id equals this value is
	 * forwarded.
	 */
	private int mImeActionId = -1;

	public ValidationTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_validate_edit_text, this, true);
		mEditText = (EditText) findViewById(R.id.validation_box);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ValidationTextBox, 0, 0);
		try {
			mEditText.setFocusable(typedArray.getBoolean(R.styleable.ValidationTextBox_android_focusable, true));
			// The initial text is set before the TextWatcher is attached, so it never fires
			// onTextChanged or onTextClear.
			mEditText.setText(typedArray.getString(R.styleable.ValidationTextBox_android_text));
			mEditText.setHint(typedArray.getString(R.styleable.ValidationTextBox_android_hint));
			int maxLength = typedArray.getInt(R.styleable.ValidationTextBox_android_maxLength, -1);
			// A missing or non-positive maxLength leaves the default filters. A positive one
			// replaces the whole filter array with a single length filter.
			if (maxLength > 0) {
				mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
			}
			mEditText.setInputType(typedArray.getInt(R.styleable.ValidationTextBox_android_inputType, InputType.TYPE_CLASS_TEXT));
		} finally {
			// The TypedArray is recycled even when reading an attribute throws.
			typedArray.recycle();
		}

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mActions == null)
					return;
				// Emptying the box, by deleting or by setInputText(""), calls onTextClear instead
				// of onTextChanged. onTextChanged therefore never sees empty text.
				if (s.length() == 0)
					mActions.onTextClear();
				else
					mActions.onTextChanged(ValidationTextBox.this);
			}
		});
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mActions != null)
					mActions.onFocusChanged(ValidationTextBox.this, hasFocus);
			}
		});
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (mActions != null && actionId == mImeActionId)
					return mActions.onKeyBoardAction(ValidationTextBox.this);
				// Returning false leaves other actions to the EditText's default editor handling.
				return false;
			}
		});
	}

	/**
	 * Sets the keyboard action (an EditorInfo.IME_ACTION_ value) that goes to onKeyBoardAction.
	 */
	public void setImeActionId(int imeActionId) {
		mImeActionId = imeActionId;
		// The same id becomes the keyboard's IME option, so the action the keyboard sends is the
		// one this box forwards.
		mEditText.setImeOptions(imeActionId);
	}

	public void setTextBoxActionCB(TextBoxActions actions) {
		mActions = actions;
	}

	public boolean isEmpty() {
		return mEditText.getText().length() == 0;
	}

	public void setInputText(String text) {
		mEditText.setText(text);
	}

	public String getText() {
		return mEditText.getText().toString();
	}
}
