package com.solnono.android.mobmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.solnono.android.mobmon.view.RobotoEditText;

public class SetBackendUrlActivity extends Activity
{
    private Button mBtnDone;
    private RobotoEditText mEdtUrl;
    private TextView backNav;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_backend_url);
        overridePendingTransition(R.anim.right_in_short, R.anim.left_out_long);

        mBtnDone = (Button) findViewById(R.id.button_done);
        mEdtUrl = (RobotoEditText) findViewById(R.id.edit_url);
        backNav=(TextView) findViewById(R.id.text_title);
        backNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //strip protocol prefix; a secure one stays shown, so that saving keeps it
        String url = GlobalData.BackendUrl(getApplicationContext());
        boolean secure = url.startsWith("https://");
        while (url.startsWith("https://"))
        {
            url = url.replace("https://", "");
        }
        while (url.startsWith("http://"))
        {
            url = url.replace("http://", "");
        }
        if (secure)
        {
            url = "https://" + url;
        }


        mEdtUrl.setText(url);
        mEdtUrl.setSelectAllOnFocus(true);

        TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId,KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    done();
                }
                // Returns true for every editor action, so the event is consumed even when it is
                // not IME_ACTION_DONE.
                return true;
            }

        };
        mEdtUrl.setOnEditorActionListener(enterListener);

        mBtnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                done();
            }
        });
    }

    private void warnEmptyUrl()
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warn)
                .setMessage(R.string.must_input_url)
                .setNegativeButton(R.string.ok, null)
                .create();

        dialog.show();
    }

    /**
     * Input is trimmed first, so whitespace-only text counts as empty and triggers the warning
     * instead of saving.
     */
    public void done()
    {
        String url = mEdtUrl.getText().toString().trim();
        if (url.length() == 0)
        {
            warnEmptyUrl();
        }
        else
        {
            SettingsFragment.saveBackendUrl(getApplicationContext(), url);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The reverse slide transition is applied on every exit, whether from the title tap, Done, or
     * back.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.left_in_short, R.anim.right_out_short);
    }
}
