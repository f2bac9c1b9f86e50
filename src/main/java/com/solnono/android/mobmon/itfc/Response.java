/*
 * Sends one request to the backend and turns the reply into a ResponseData subclass, recording how
 * far the exchange got. execute posts the serialized request and checks the status code; only a
 * 200 reply goes on to parseAs. parseAs reads the reply envelope and fills an instance of the
 * given data class from its attributes. The three flags networkOk, httpOk and resultOk mark the
 * network, HTTP and result-code stages, and isOk needs all three. The user type lives in a static
 * field and in shared preferences, so it is shared by all instances.
 */
package com.solnono.android.mobmon.itfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solnono.android.mobmon.GlobalData;
import com.solnono.android.mobmon.R;
import com.solnono.android.mobmon.ServerUtilities;
import com.solnono.android.mobmon.json.JSONParser;
import com.solnono.android.mobmon.util.HttpHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private static final String TAG = "Response";
    private final Context context;
    private final SharedPreferences sharedPrefs;
    /**
     * Static, so the most recent value is seen by every Response. It is set from a login reply and
     * read back from preferences for any other reply.
     */
    public static int userType;
    public boolean networkOk = false;
    public boolean httpOk = false;
    public boolean resultOk = false;

    public int httpResult;
    public int resultCode;

    public String failReason;
    public String sessionId;
    public String msgtype;

    /**
     * Opens the "responsesharedpref" preferences in mode 0, which is Context.MODE_PRIVATE.
     */
    public Response(Context context) {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences("responsesharedpref", 0);
        
    }

    public boolean isOk() {
        return networkOk && httpOk && resultOk;
    }

    /**
     * Sets networkOk and httpOk itself, so a reply read from a local resource counts the same as
     * one received over HTTP. Returns the data object even when resultOk is false, so callers must
     * check isOk. Returns null only when the JSON cannot be parsed or dataClass cannot be
     * instantiated.
     */
    private ResponseData parseAs(String content, Class<? extends ResponseData> dataClass) {
        
        networkOk = true;
        httpOk = true;
        resultOk = false;
        try {
            JSONObject jo = new JSONObject(content);
            // A missing result-code gives -1. The optString defaults of null leave failReason,
            // sessionId and msgtype null when their keys are absent.
            resultCode = jo.optInt("result-code", -1);
            failReason = jo.optString("fail-reason", null);
            sessionId = jo.optString("session-id", null);
            msgtype= jo.optString("message-type", null);
            
            // The user type comes with the login response and is remembered for later responses
            if("login".equals(msgtype)){
            	
            	// optInt with no fallback returns 0 when the login reply has no user-type, and
            	// that 0 is what gets stored.
            	userType=jo.optInt("user-type");
       	        SharedPreferences.Editor editor = sharedPrefs.edit();
    	        editor.putInt("usertype", userType);
    	        editor.commit();              	
            	
            }else{
            	
            	// Gives -1 when no login reply has ever been stored on this device.
            	userType = sharedPrefs.getInt("usertype",-1);
       	
            	
            }
            
            if (resultCode == ServerUtilities.RESULT_CODE_SUCCESS) {
                resultOk = true;
            }

            JSONObject jd = jo.optJSONObject("attributes");
            // newInstance needs a public no-argument constructor on dataClass.
            ResponseData data = dataClass.newInstance();
            JSONParser.parseAs(jd, data);
            return data;
        } catch (JSONException e) {
            Log.e(TAG, "parser", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "parser", e);
        } catch (InstantiationException e) {
            Log.e(TAG, "parser", e);
        }
        return null;
    }

    /**
     * Returns null when posting throws or the status is not 200. In that case the flags show where
     * it stopped: networkOk is set once the post returns a value of zero or more, and httpOk only
     * for status 200.
     */
    public ResponseData execute(Context context, Request request,
            Class<? extends ResponseData> dataClass) {
    	ResponseData data = null;
        HttpHelper http = HttpHelper.instance();
        String entity = request.toString();
        // The login request carries the password, so it is not logged
        if (!(request instanceof LogonRequest)) {
            Log.d(TAG, "<--" + entity);
        }
        int ret;
        try {
            HttpPost post = new HttpPost(GlobalData.BackendUrl(context));
            post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset:UTF-8");
            post.setEntity(new StringEntity(entity));
            // The post has a timeout value of 30000. Any exception while building or sending the
            // post is logged and ends the call with null, before any flag is set.
            ret = http.post(context, post, 30000);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "post", e);
            return data;
        } catch (NullPointerException e) {
        	Log.e(TAG, "post", e);
        	return data;
        } catch (Exception e) {
        	Log.e(TAG, "post", e);
        	return data;
        } 
        
        Log.e(TAG, "post returns " + ret);
        // A negative value from http.post is taken as a network failure, and httpResult is left
        // unchanged.
        if (ret >= 0) {
            networkOk = true;
            httpResult = ret;
            if (ret == HttpStatus.SC_OK) {
                httpOk = true;
                String content = http.getContentUTF8();
                Log.e(TAG, "--> after de: " + content);
                data = parseAs(content, dataClass);
            }
        }
        return data;
    }

    /**
     * Picks a bundled raw message by the request's type and falls back to the common message for
     * any other type. It reads the whole text and parses it with parseAs, as if it were a network
     * reply.
     */
    private ResponseData localExecution(Context context, Request request,
            Class<? extends ResponseData> dataClass) throws IOException {
        int id = R.raw.common_response_test_message;
        if (request instanceof LogonRequest) {
            id = R.raw.login_response_test_message;
        } else if (request instanceof ServerRegisterRequest) {
            id = R.raw.reg_response_test_message;
        } else if (request instanceof SessionRefreshRequest) {
            id = R.raw.sesssion_refresh_response_test_message;
        }
        InputStream is = context.getResources().openRawResource(id);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            // Reads the resource as UTF-8 in chunks of 1024 chars. The finally block closes the
            // underlying stream even if a read fails.
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        String content = writer.toString();
        return parseAs(content, dataClass);
    }
}
