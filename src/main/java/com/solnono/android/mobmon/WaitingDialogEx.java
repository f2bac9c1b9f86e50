/*
 * Runs a BaseWaitingAction on a worker thread while a progress dialog, which cannot be cancelled,
 * covers the screen. The dialog is optional. The worker asks the UI thread to show the dialog,
 * then runs actionInBackground. It posts actionInUI back to the UI thread, waits until the dialog
 * exists and dismisses it. It then clears mThread so that show accepts the next action.
 * RequestServerAction fills in both halves: it executes a server Request in the background and
 * turns the Response into an alert or a toast on the UI thread.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.solnono.android.mobmon.itfc.Request;
import com.solnono.android.mobmon.itfc.Response;
import com.solnono.android.mobmon.itfc.ResponseData;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public class WaitingDialogEx
{
	private static final String TAG = "WaitingDialogEx";
	
	private GlobalData mGlobalData;
	private Activity mActivity;
	private String mTitle;
	private String mMessage;
	/**
	 * The action taken by the last accepted show call; the worker reads it through action().
	 */
	private BaseWaitingAction mOp;
	/**
	 * Non-null while a worker runs, and show refuses new actions until the worker clears it at the
	 * end of run().
	 */
	private MyThread mThread;
	/**
	 * When true, no progress dialog is shown and the worker skips the wait and dismiss steps.
	 */
	private boolean mNoDialog;
	/**
	 * Written on the UI thread by ShowDialog and polled on the worker thread, hence volatile.
	 */
	private volatile ProgressDialog mPd;
	
	private class MyThread extends Thread
	{
		@Override
		public void run()
		{
			// Posting returns at once, so the action starts while the dialog is still being
			// created on the UI thread.
			if(!mNoDialog)
				mActivity.runOnUiThread(new ShowDialog());
			
			try
			{
				action();
			}
			catch(MalformedURLException e)
			{
				Log.e(TAG, "action", e);
			}
			catch(UnsupportedEncodingException e)
			{
				Log.e(TAG, "action", e);
			}
			
			if(!mNoDialog)
			{
				// Wait until the progress dialog has been created on the UI thread
				while(mPd == null)
				{
					try
					{
						// Polls in one-second steps; an interrupt is ignored and the loop simply
						// checks again.
						Thread.sleep(1000);
					}
					catch(InterruptedException ex)
					{
						
					}			
				}
				mPd.dismiss();
				// Cleared, so that the next action waits for its own dialog
				mPd = null;
			}
			
			Log.e(TAG, "progress thread terminate, " + Thread.currentThread().getId());
			// Lets show start another action; a show call made before this line returns false.
			mThread = null;
		}
	}
	
	/**
	 * Runs on the UI thread and hands the new dialog to the worker through mPd.
	 */
	private class ShowDialog implements Runnable
	{

		@Override
		public void run()
		{
			mPd = showProgress();
		}
		
	}
	
	/**
	 * Posted by action() so that actionInUI runs on the UI thread, where dialogs and toasts may be
	 * created.
	 */
	private class DoInUI implements Runnable
	{
		public DoInUI()
		{
			
		}
	
		@Override
		public void run()
		{
			mOp.actionInUI();
		}
		
	}
	
	public WaitingDialogEx(Activity activity, boolean noDialog)
	{
		mActivity = activity;
		mGlobalData = GlobalData.instance(mActivity.getApplicationContext());
		mNoDialog = noDialog;
	}
	
	public WaitingDialogEx(Activity activity)
	{
		this(activity, false);
	}
	
	/**
	 * Uses the default title and message chosen in the three-argument show.
	 */
	public boolean show(BaseWaitingAction op)
	{
		return show(null, null, op);
	}
	
	/**
	 * Returns false only while a worker is running. It returns true both when the action starts
	 * and when the not-logged-in alert is shown instead.
	 */
	public boolean show(String title, String msg, BaseWaitingAction op)
	{
		boolean ok = false;
		if(mThread == null)
		{
			ok = true;
			mTitle = title;
			mMessage = msg;
			mOp = op;
			// Every action except the login action needs a stored session id. Without one, the
			// user gets an alert and no thread starts.
			if(!(mOp instanceof LoginActivity.LogonAction) && mGlobalData.loadSessionId(mActivity.getApplicationContext()) == null)
			{
				@SuppressWarnings("deprecation")
				AlertDialog dlg = new AlertDialog.Builder(mActivity).	
						setMessage("Not login yet. Could not do this operation!").
						setPositiveButton("OK", null).
						create();
				dlg.show();
			}
			else{
				// Null title or message falls back to fixed connection texts, which showProgress
				// then displays.
				if(mTitle == null)
					mTitle = "Connecting to the server";
				if(mMessage == null)
					mMessage = "Please wait ...";
				
				mThread = new MyThread();
				mThread.start();
			}
		}
		return ok;
	}
	
	private ProgressDialog showProgress()
	{ 
		ProgressDialog pd = new ProgressDialog(mActivity);
		pd.setProgress(0);
		pd.setTitle(mTitle);
		pd.setMessage(mMessage);
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.show();
		return pd;
	} 
	
	/**
	 * actionInUI is posted only after actionInBackground returns. The UI handler runs posts in
	 * order, so it comes after the earlier ShowDialog post.
	 */
	private void action() throws MalformedURLException, UnsupportedEncodingException
	{
		if(mOp != null)
		{
			mOp.actionInBackground();
			mActivity.runOnUiThread(new DoInUI());
		}
	}
	
	/**
	 * Subclasses split their work: actionInBackground runs on the worker thread and actionInUI on
	 * the UI thread afterwards.
	 */
	public static abstract class BaseWaitingAction
	{
		protected Activity mActivity;
		
		public BaseWaitingAction(Activity activity)
		{
			mActivity = activity;
		}
		
		protected abstract void actionInBackground();
		protected abstract void actionInUI();
	}
	
	/**
	 * Keeps the Response and its parsed data in fields between the background half and the UI
	 * half.
	 */
	public static abstract class RequestServerAction extends BaseWaitingAction
	{
		private Response mResponse;
		private ResponseData mData;
		
		public RequestServerAction(Activity activity)
		{
			super(activity);
		}

		@Override
		protected void actionInBackground()
		{
			mResponse = new Response(mActivity.getApplicationContext());
			mData = mResponse.execute(mActivity.getApplicationContext(), buildRequest(), responseDataType());
			// The boolean result is not used here; an override can react to failures while still
			// on the worker thread.
			handleResponse(mResponse, mData);
                        Log.e("devlog","waitingDialogEx response "+mResponse.toString());
		}

		@Override
		protected void actionInUI()
		{
			handleResponseInUIThread(mResponse, mData);
		}
		
		public abstract Request buildRequest();
		
		public abstract Class<? extends ResponseData> responseDataType();
		
		protected abstract String toastSuccessText();
		
		protected int toastSuccessTextDuration()
		{
			// Passed straight to Toast.makeText as its duration argument (about 2 seconds).
			return Toast.LENGTH_SHORT;
		}
		
        public boolean handleResponse(Response response, ResponseData data)
        {
        	// True means the request failed at the network or HTTP level.
        	return !response.networkOk || !response.httpOk;
        }
        
        /**
         * Returns true on any failure. It checks network first, then HTTP status, then the result
         * code. For example, with network and HTTP fine, resultOk false, failReason "timeout" and
         * resultCode 5, it shows "timeout(Error Code: 5)".
         */
        public boolean handleResponseInUIThread(Response response, ResponseData data)
        {
			boolean err = true;
			AlertDialog dlg;
			if(!response.networkOk)
			{
				dlg = new AlertDialog.Builder(mActivity).
						setTitle("Network Failure").
						setMessage("Make sure the device has Internet acess, and try again.").
						setPositiveButton("OK", null).
						create();
				dlg.show();
			}
			else if(!response.httpOk)
			{
				dlg = new AlertDialog.Builder(mActivity).
						setTitle("Server Failure").
						setMessage("Please retry later. If you continously see this error, report the HTTP error code " + response.httpResult + " to the administrator.").
						setPositiveButton("OK", null).
						create();
				dlg.show();
			}
			else
			{
				String err_msg;
				// The server's not-authenticated reason is shown to the user as an
				// invalid-credentials message.
				if (response.failReason!=null && response.failReason.equals("user not authenticated")) {
					err_msg = "Invalid Credentials";
				}
					else if (response.failReason!=null){
						err_msg = response.failReason  + "(Error Code: " + response.resultCode + ")";
					}
					else
						err_msg = "Please report error code to the adminstrator: " + response.resultCode;
				
				if(!response.resultOk)
				{
					dlg = new AlertDialog.Builder(mActivity).
						setTitle("Failure").
						setMessage(err_msg).
						setPositiveButton("OK", null).
						create();
					dlg.show();
				}
				else
				{
					// A subclass returns null to succeed without a toast.
					String tt = toastSuccessText();
					if(tt != null)
					{
						Toast.makeText(mActivity, tt, toastSuccessTextDuration()).show();
					}
					err = false;
				}
			}
			
			return err;
        }
	}
}
