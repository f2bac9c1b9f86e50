/*
 * Sends HTTP GET and POST requests and downloads files with the Apache HttpClient, keeping a
 * separate session for each calling thread. Each request method builds an HttpGet or HttpPost and
 * hands it to rquestFromUrl, which replaces the thread's client, executes the request and, on
 * status 200, stores the response entity in that session. The caller must then, on the same
 * thread, read the body with one of the getContent methods or getEntity. The getContent methods
 * shut the client down after reading. Request methods return the HTTP status, or -1 when an
 * exception or an unsupported encoding stops the call.
 */
package com.solnono.android.mobmon.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
	private static final String TAG = "HttpHelper";
	
	/**
	 * The constructor is private, so every caller goes through this one object and shares its
	 * per-thread session map.
	 */
	static final HttpHelper INSTANCE = new HttpHelper();
	static public HttpHelper instance() {
		return INSTANCE;
	}
	
	/**
	 * Keyed by thread id. It is touched only inside getSession, which locks it.
	 */
	private HashMap<Long, MySession> mSessionList;
	private HttpHelper() {
		mSessionList = new HashMap<Long, MySession>();
	}
	
	public int get(Context context, HttpGet url) {
		// Uses a 30000 ms connection timeout. The read timeout is set separately in rquestFromUrl.
		return get(context, url, 30000);
	}

	public int get(Context context, HttpGet url, int timeOutMs) {
		return rquestFromUrl(context, url, timeOutMs);
	}

	public int get(Context context, URL url) {
		return get(context, url, 30000);
	}
	
	public int get(Context context, URL url, int timeOutMs) {
		// escape '^', which is not a legal URI character
		String oldfile = url.toString();
		// Uri.encode percent-encodes the caret, so "a^b" becomes "a%5Eb" before HttpGet parses the
		// string as a URI.
		String en = Uri.encode("^");
		String newfile = oldfile.replace("^", en);
		HttpGet get = new HttpGet(newfile);
		return rquestFromUrl(context, get, timeOutMs);
	}

	public int post(Context context, HttpPost url) {
		return post(context, url, 30000);
	}

	public int post(Context context, HttpPost url, int timeOutMs) {
		return rquestFromUrl(context, url, timeOutMs);
	}

	public int post(Context context, URL url, String data, String encoding) {
		return post(context, url, data, 30000, encoding);
	}

	/**
	 * The encoding name goes to StringEntity. An unknown name returns -1 before any connection is
	 * made, the same code a failed request gives.
	 */
	public int post(Context context, URL url, String data, int timeOutMs, String encoding) {
		// escape '^', which is not a legal URI character
		String oldfile = url.toString();
		String en = Uri.encode("^");
		String newfile = oldfile.replace("^", en);
		HttpPost post = new HttpPost(newfile);
		try {
			HttpEntity entity = new StringEntity(data, encoding);
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
		
		return rquestFromUrl(context, post, timeOutMs);
	}

	/**
	 * Lazily creates one session per thread id. A response stored by a request on one thread is
	 * therefore seen only by later calls from that same thread.
	 */
	private MySession getSession() {
		synchronized (mSessionList) {
			Long key = Thread.currentThread().getId();
			MySession session = mSessionList.get(key);
			if (session == null) {
				session = new MySession();
				mSessionList.put(key, session);
			}
			return session;
		}
	}
	
	/**
	 * Holds the thread's current client, the entity from its last status-200 response, and scratch
	 * buffers that are reused across calls.
	 */
	private static class MySession {
		HttpClient mClient;
		/**
		 * Assigned only by rquestFromUrl when the status is 200.
		 */
		HttpEntity mEntity;
        byte[] mBuffer;
        char[] mCharBuffer;
        
		/**
		 * Shuts down the previous client's connection manager before creating the new one, so each
		 * thread holds at most one live client.
		 */
		public HttpClient newClient() {
			closeSession();
			mClient = new DefaultHttpClient();
			return mClient;
		}
		
		public void closeSession() {
			if (mClient != null) {
				mClient.getConnectionManager().shutdown();
				mClient = null;
			}
		}

		/**
		 * getContentLength returns -1 when the length is unknown, so that case also takes the
		 * EntityUtils branch. Larger bodies are read line by line and joined with "\r": "a\nb\n"
		 * becomes "a\rb". Returns null on any read error.
		 */
		public String entityToString() {
			String content;
			if (mEntity == null) return null;
			HttpEntity entity = mEntity;
			if (entity.getContentLength() < 2048) {
		        try {
		    		content = EntityUtils.toString(entity);
		    		return content;
		        } catch (Exception ex) {
		        	Log.e(TAG, "parseEntity1: ", ex);
		        }
			} else {
	            try {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
	                content = "";
	                String line;
	                while ((line = reader.readLine()) != null) {
	                    if (content.length() > 0) {
	                    	content += "\r";
	                    }
	                    content += line;
	                }
	        		return content;
	            } catch (Exception ex) {
	        		Log.e(TAG, "parseEntity2: ", ex);
	            }
			}
			return null;
		}

		/**
		 * Copies the body through the session's 4096-byte buffer until read returns 0 or -1.
		 * Returns null on an I/O or state error.
		 */
		public byte[] entityToBytes() {
	        ByteArrayOutputStream ret;

			if (mEntity == null) return null;
			HttpEntity entity = mEntity;
			ret = new ByteArrayOutputStream();
            try {
            	int numread;
                InputStream is = entity.getContent();
                byte[] buf = getBuffer();
                while ((numread = is.read(buf)) > 0)
                {
                	ret.write(buf, 0, numread);
                }
        		return ret.toByteArray();
            } catch (IllegalStateException e) {
			} catch (IOException e) {
			}
        	return null;
		}
		
		/**
		 * Decodes the body as GB2312 through the 2048-char buffer. The logged total counts
		 * characters, not bytes.
		 */
		public String entityToGB2312() {
			String s;
	        StringBuilder ret;

			if (mEntity == null) return null;
			Log.e(TAG, "enter entityToGB2312");
			HttpEntity entity = mEntity;
			ret = new StringBuilder();
			int total = 0;
            try {
            	s = null;
            	int numread;
                InputStream is = entity.getContent();
				InputStreamReader isr = new InputStreamReader(is, "GB2312");
				BufferedReader br = new BufferedReader(isr);
                char[] buf = getCharBuffer();
                while ((numread = br.read(buf, 0, buf.length)) != -1)
                {
                	ret.append(buf, 0, numread);
                	total += numread;
                }
                Log.e(TAG, "content length is: " + total);
                s = ret.toString();
        		return s;
            } catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return null;
		}
		
		/**
		 * Same as entityToGB2312, but decodes as UTF-8.
		 */
		public String entityToUTF8() {
			String s;
	        StringBuilder ret;

			if (mEntity == null) return null;
			HttpEntity entity = mEntity;
			ret = new StringBuilder();
			int total = 0;
            try {
            	s = null;
            	int numread;
                InputStream is = entity.getContent();
				InputStreamReader isr = new InputStreamReader(is, "UTF8");
				BufferedReader br = new BufferedReader(isr);
                char[] buf = getCharBuffer();
                while ((numread = br.read(buf, 0, buf.length)) != -1)
                {
                	ret.append(buf, 0, numread);
                	total += numread;
                }
				Log.e(TAG, "content length is: " + total);

                s = ret.toString();
        		return s;
            } catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return null;
		}
		
        /**
         * Allocated on first use and then reused by entityToBytes and download on this thread.
         */
        public byte[] getBuffer() {
			if (mBuffer == null) {
	            mBuffer = new byte[4096];				
			}
			return mBuffer;
		}
        
        public char[] getCharBuffer() {
			if (mCharBuffer == null) {
				mCharBuffer = new char[2048];
			}
        	return mCharBuffer;
        }
	}
	
	
	/**
	 * Every call starts a fresh client through newClient, so the entity from a previous request on
	 * this thread can no longer be read.
	 */
	private int rquestFromUrl(Context context, HttpRequestBase url, int timeOutMs) {

		try {
			MySession session = getSession();
			HttpClient client = session.newClient();

			URI uri = url.getURI();
			// A URI without a scheme makes getScheme return null. The NullPointerException is
			// caught below and reported as -1.
			if (uri.getScheme().equals("https"))
			{
				Log.e(TAG, "set https port " + uri.getPort());
				int port = uri.getPort();
				if (port == -1) {
					// no explicit port in the url, use the https default
					port = 443;
				}
				Scheme sch = new Scheme("https", SSLSocketFactory
						.getSocketFactory(), port);
				client.getConnectionManager().getSchemeRegistry().register(sch);
			}
			// The caller controls only the connection timeout. The socket read timeout is fixed at
			// 60 s.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOutMs); // connection timeout
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000); // soket timeout
			client.getParams().setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 2048);
			HttpResponse response = client.execute(url);
			int statusCode = response.getStatusLine().getStatusCode();

			// Only a 200 response stores its entity. Any other status is returned as is, and the
			// client stays open until the next request or closeSession.
			if (statusCode == HttpStatus.SC_OK) {
				session.mEntity = response.getEntity();
				return HttpStatus.SC_OK;
			}
			return statusCode;
		} catch (Exception ex) {
			Log.e(TAG, "Failed to get from url", ex);
		}
		// -1 separates local failures such as exceptions from real HTTP status codes.
		return -1;
	}
	
	public int download(Context context, String url, String localfile) {
		return download(context, url, 30000, localfile);
	}

	public int download(Context context, String url, int timeOutMs, String localfile) {
		// escape '^', which is not a legal URI character
		String oldfile = url.toString();
		String en = Uri.encode("^");
		String newfile = oldfile.replace("^", en);
		HttpGet get = new HttpGet(newfile);
		return download(context, get, timeOutMs, localfile);

	}

	public int download(Context context, HttpGet url, String localfile) {
		return download(context, url, 30000, localfile);
	}

	/**
	 * The file is opened only after a 200 response, and FileOutputStream truncates any file
	 * already there. The body is copied through the session's byte buffer.
	 */
	public int download(Context context, HttpGet url, int timeOutMs, String localfile) {
		try {
			int statusCode = rquestFromUrl(context, url, timeOutMs);
			if (statusCode != HttpStatus.SC_OK) return statusCode;
			MySession session = getSession();
			HttpEntity entity = session.mEntity;
			File f = new File(localfile);
			FileOutputStream fos = new FileOutputStream(f);
		    InputStream is = entity.getContent();
			BufferedInputStream bs = new BufferedInputStream(is);
	        byte[] buf = session.getBuffer();
	        int buflen = buf.length;
        	int numread;
	        while ((numread = bs.read(buf, 0, buflen)) > 0) {
	        	fos.write(buf, 0, numread);
	        }
	        bs.close();
	        fos.flush();
	        fos.close();
	        session.closeSession();
			return HttpStatus.SC_OK;
		} catch (Exception ex) {
			Log.e(TAG, "Failed to get from url", ex);
		}
		return -1;
	}
	
	/**
	 * Must follow a request that returned 200 on this same thread. The client is shut down after
	 * reading. Returns null if no entity was stored.
	 */
	public String getContent() {
		MySession session = getSession();
		String content = session.entityToString();
		session.closeSession();
		return content;
	}

	public byte[] getContentBytes() {
		MySession session = getSession();
		byte[] content = session.entityToBytes();
		session.closeSession();
		return content;
	}

	public String getContentUTF8() {
		MySession session = getSession();
		String content = session.entityToUTF8();
		session.closeSession();
		return content;
	}

	public String getContentGB2312() {
		MySession session = getSession();
		String content = session.entityToGB2312();
		session.closeSession();
		return content;
	}

	/**
	 * Unlike the getContent methods, this leaves the client open, so the caller reads the entity
	 * and then calls closeSession.
	 */
	public HttpEntity getEntity() {
		MySession session = getSession();
		return session.mEntity;
	}

	public void closeSession() {
		MySession session = getSession();
		session.closeSession();
	}
}
