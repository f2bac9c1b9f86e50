/*
 * Lets the user pick how many days the expiry setting holds, from five fixed choices, and saves
 * the pick. onCreate reads the stored value and checks the matching row. A tap on a row only
 * updates the checked row, the summary text and the static expiry field. Nothing is stored until
 * Done is pressed, which writes the value through SettingsFragment and into the current login's
 * row of the settings content provider; Back leaves without saving.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbSettings;

public class ExpiredActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, so the last picked value is shared by all instances; onCreate overwrites it from
	 * stored settings before use.
	 */
	private static int expiry = 16;
	/**
	 * Row labels in list order; a row's position indexes this array.
	 */
	public static final String[] values = new String[] { "4", "8", "16", "25",
			"50" };
	ListView listView;
	private Button mButtonDone;
	private TextView mTextSummary;
	int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_expiry);
		overridePendingTransition(R.anim.right_in_short, R.anim.left_out_long);

		listView = (ListView) findViewById(R.id.system_list);
		mButtonDone = (Button) findViewById(R.id.button_done);
		mTextSummary = (TextView) findViewById(R.id.text_summary);
		mButtonDone.setOnClickListener(this);
		CustomListViewAdapter adapter = new CustomListViewAdapter(this);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		expiry = SettingsFragment.getExpiry(getApplicationContext());
		if (expiry == 4) {
			pos = 0;
		} else if (expiry == 8) {
			pos = 1;
		} else if (expiry == 16) {
			pos = 2;
		} else if (expiry == 25) {
			pos = 3;
		} else {
			// Any stored value other than 4, 8, 16 or 25 checks the last row; for example, a
			// stored 30 checks "50" while the summary still reads 30.
			pos = 4;
		}
		listView.setItemChecked(pos, true);

		listView.setOnItemClickListener(adapter);
		updateSummary(expiry);
	}

	private void updateSummary(int count) {
		String value = getApplicationContext().getResources().getString(
				R.string.choose_expired_days);
		String summary = String.format(value, count);
		mTextSummary.setText(summary);
	}

	/**
	 * Copies the list's checked state for this position onto the row's checkbox, so rows drawn or
	 * recycled by getView show the current choice.
	 */
	private void showMointorState(View view, int position) {
		CheckBox chk = (CheckBox) view.findViewById(R.id.chk_flag);
		if (listView.isItemChecked(position)) {
			chk.setChecked(true);
		} else {
			chk.setChecked(false);
		}
		chk.invalidate();
	}

	public class CustomListViewAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		Context context;

		public CustomListViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.system_list_item, null);
				holder = new ViewHolder();
				holder.txtname = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.txtcount = (TextView) convertView
						.findViewById(R.id.text_type);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtname.setText("Days");

			holder.txtcount.setText((String) getItem(position));

			showMointorState(convertView, position);

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			listView.setItemChecked(position, true);
			showMointorState(view, position);
			// Converts the tapped label to a number, so position 3 gives 25; the value is held
			// only in memory until Done.
			int selected = Integer.parseInt(values[position]);
			updateSummary(selected);
			expiry = selected;
		}

		@Override
		public int getCount() {
			return values.length;
		}

		@Override
		public Object getItem(int position) {
			return values[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView txtname;
			TextView txtcount;
		}

	}

	/**
	 * Writes the count into the expiry column of every row whose login_id equals the current user
	 * login; if no row matches, nothing changes.
	 */
	public static void saveExpiry(Context context, int ex) {
		String login_id = SettingsFragment.getUserLogin(context);
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("expiry", ex);
		String[] selectionArgs = { login_id };

		cr.update(DbSettings.LoginId.CONTENT_URI, values,
				"login_id =?", selectionArgs);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_done:
			// Stores the in-memory pick in both places; in this activity, only this path reports
			// RESULT_OK.
			SettingsFragment.saveCountOfExpiry(getApplicationContext(), expiry);
			saveExpiry(getApplicationContext(), expiry);
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Just set result code to 0 to notify caller
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation has to be set right after super.finish() for the platform to apply it
		// to this close.
		overridePendingTransition(R.anim.left_in_short, R.anim.right_out_short);
	}

}
