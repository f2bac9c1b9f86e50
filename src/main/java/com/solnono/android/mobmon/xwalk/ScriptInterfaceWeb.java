/*
 * Exposes a smaller set of methods to script in a standard Android WebView, using the
 * android.webkit annotation rather than the Crosswalk one. getSipId and getCompanyName derive the
 * same login-based values as ScriptInterface.
 */
package com.solnono.android.mobmon.xwalk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.webkit.JavascriptInterface;

import com.solnono.android.mobmon.SettingsFragment;

public class ScriptInterfaceWeb {
	Activity mContext;
	Fragment myf;

	public ScriptInterfaceWeb(Activity c, Fragment f) {
		mContext = c;
		myf = f;
	}

	public ScriptInterfaceWeb(Activity c) {
		mContext = c;
	}

	@JavascriptInterface
	public void openMainActivity() {

		FragmentManager fragmentManager = mContext.getFragmentManager();
		fragmentManager.beginTransaction();

	}

	@JavascriptInterface
	public String getSipId() {
		
		return SettingsFragment.getUserLogin(mContext).replace('@', '_');
	}

	@JavascriptInterface
	public void openCall() {

	}

	@JavascriptInterface
	public void closeCall() {

	}

	@JavascriptInterface
	public String getCompanyName() {
		
              String login_id=SettingsFragment.getUserLogin(mContext);
              // When the login has no '@', lastIndexOf returns -1 and the full login is returned.
              int lastIndex = login_id.lastIndexOf('@');
              login_id = login_id.substring(lastIndex+1);
              return login_id;
	}
	
	public void openCallFromAlarm() {

	}

}
