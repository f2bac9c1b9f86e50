/*
 * Walks an XML stream as a sequence of selected elements. beginNode moves to the next start tag
 * and, if the tag's local name is in the given set, pushes that set. nextElement then returns each
 * following start tag whose name is in the top set and pops the set at the first mismatch. A start
 * tag that was read but not matched is cached in mCachedType, so the next call looks at it again
 * instead of skipping it. Reaching the document end or hitting a parse error sets bEnd, and most
 * calls then return null.
 */
package com.solnono.android.mobmon.util;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class SimpleXmlParser {
	private boolean bOk;
	private XmlPullParser mParser;
	private boolean bEnd;
	private ArrayList<String[]> mStack;
	/**
	 * -1 means nothing is cached. Any other value means the parser is still positioned on an event
	 * that was read but not taken.
	 */
	private int mCachedType;
	private static final String LOG_TAG = "SimpleXmlParser";

	public SimpleXmlParser(Reader str) {
		bOk = true;
		BufferedReader reader = new java.io.BufferedReader(str);
		
		mParser = Xml.newPullParser();
		try {
			mParser.setInput(reader);
			bEnd = false;
			mStack  = new ArrayList<String[]>();
			mCachedType = -1;
			bOk = true;
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
			bOk = false;
		}
	}

	public boolean isOk() {
		return bOk;
	}

	public boolean beginNode(String key) {
		String[] tag = new String[] { key };
		return beginNode(tag) != null;
	}

	private boolean inArray(String key, String arr[]) {
		for (int i = 0, cnt = arr.length; i < cnt; i++) {
			if (key.compareTo(arr[i]) == 0) return true;
		}
		return false;
	}

	/**
	 * Returns the matched local name without its prefix: "ns:item" with keys {"item"} returns
	 * "item". Returns null when the tag does not match, and leaves that tag cached.
	 */
	public String beginNode(String[] keys) {
		String name;
		int type;
		int index;
		if (bEnd || !bOk) {
			return null;
		}
		if (mCachedType != -1) {
			type = mCachedType;
			if (type == XmlPullParser.END_DOCUMENT) return null;
			name = mParser.getName();
			// The text before ':' is dropped, so names are matched without their namespace prefix.
			index = name.indexOf(":");
			if (index >= 0) {
				name = name.substring(index + 1);
			}
			if (inArray(name, keys)) {
				// Pushes the name set. nextElement matches against the top set and pops it when a
				// non-matching tag ends the run. The cached tag is taken, so it is not read again.
				mCachedType = -1;
				mStack.add(keys);
				return name;
			}
		}
		mCachedType = -1;
		try {
			while (true) {
				type = mParser.next();
				if (type == XmlPullParser.START_TAG) break;
				if (type == XmlPullParser.END_DOCUMENT) break;
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "beginNode:" + ex.toString());
			bEnd = true;
			return null;
		}
		if (type == XmlPullParser.END_DOCUMENT) {
			bEnd = true;
			return null;
		}
		if (type != XmlPullParser.START_TAG) {
			mCachedType = type;
			return null;
		}
			
		name = mParser.getName();
		index = name.indexOf(":");
		if (index >= 0) {
			name = name.substring(index + 1);
		}
		if (!inArray(name, keys)) {
			mCachedType = type;
			return null;
		}
		mStack.add(keys);
		return name;
	}

	public String nextElement() {
		String name;
		int type;
		int index;
		if (bEnd || !bOk) {
			return null;
		}
		// Needs a set pushed earlier by beginNode. With an empty stack, get(-1) throws.
		String[] currentKey = mStack.get(mStack.size() - 1);
		if (mCachedType != -1) {
			type = mCachedType;
			if (type == XmlPullParser.END_DOCUMENT) return null;
			name = mParser.getName();
			if (name == null) return null;
			index = name.indexOf(":");
			if (index >= 0) {
				name = name.substring(index + 1);
			}
			if (inArray(name, currentKey)) {
				mCachedType = -1;
			} else {
				mStack.remove(mStack.size() - 1);
				return null;
			}
		} else {
			mCachedType = -1;
			try {
				while (true) {
					type = mParser.next();
					if (type == XmlPullParser.START_TAG) break;
					if (type == XmlPullParser.END_DOCUMENT) break;
				}
			} catch (Exception ex) {
				bEnd = true;
				return null;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				bEnd = true;
				return null;
			}
			name = mParser.getName();
			index = name.indexOf(":");
			if (index >= 0) {
				name = name.substring(index + 1);
			}
			// A mismatch ends the current run. The set is popped and the tag cached so that an
			// outer beginNode or nextElement can match it.
			if (!inArray(name, currentKey)) {
				mStack.remove(mStack.size() - 1);
				mCachedType = type;
				return null;
			}
		}
		return name;
	}

	/**
	 * Reads attributes of the tag the parser is currently on. Names are compared exactly, prefix
	 * included.
	 */
	public String getAttributeValue(String key) {
		for (int i = 0, cnt = mParser.getAttributeCount(); i < cnt; i++) {
			if (key.equals(mParser.getAttributeName(i)))
				return mParser.getAttributeValue(i);
		}
		return null;
	}

	
	/**
	 * Skips end tags and other events until it finds text, a start tag or the document end. It
	 * returns the text trimmed. If a start tag comes first, that tag is cached for the next
	 * beginNode or nextElement and null is returned.
	 */
	public String getText() {
		String p1;
		int type;
		while (true) {
			try {
				type = mParser.next();
				if (type == XmlPullParser.START_TAG) break;
				if (type == XmlPullParser.END_DOCUMENT) break;
				if (type == XmlPullParser.TEXT) break;
			} catch (Exception ex) {
				bEnd = true;
				return null;
			}
		}
		if (type == XmlPullParser.END_DOCUMENT) {
			bEnd = true;
			return null;
		}
		if (type == XmlPullParser.TEXT) {
			p1 = mParser.getText();
			return (p1 == null) ? "" : p1.trim();
		}
		mCachedType = type;
		return null;
	}
}
