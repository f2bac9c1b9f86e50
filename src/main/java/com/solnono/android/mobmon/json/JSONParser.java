/*
 * Fills plain objects from JSON text by reflection. The String entry parses the text into a
 * JSONObject and hands it, with a fresh instance, to the object overload. That overload walks the
 * public fields marked with Key and sets each from the JSON key the annotation names. Nested
 * object fields recurse into the same overload, and List fields go through the array overload,
 * which builds elements of the declared type argument. Failures are logged per field, leaving that
 * field unchanged or its list partly filled.
 */
package com.solnono.android.mobmon.json;

import android.util.Log;

import com.solnono.android.mobmon.util.DateTime;
import com.solnono.android.mobmon.util.Key;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	private static final String TAG = "JSONParser"; 
	
	/**
	 * Needs an accessible no-argument constructor on dataClass; without one, or when the text is
	 * not a JSON object (logged), null is returned.
	 */
	public static <T> T parseAs(String json, Class<T> dataClass) {
		T data = null;

		try {
			data = dataClass.newInstance();
		} catch (IllegalAccessException e) { // invalid class
			return null;
		} catch (InstantiationException e) { // invalid class
			return null;
		}
		
    	JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e2) {
			Log.e(TAG, "first jo", e2);
		}
		if (jo == null)
			return null;

		parseAs(jo, data);

		return data;
	}

	public static void parseAs(JSONObject jo, Object data) {
		if (jo == null)
			return;
		
		Class<? extends Object> dataClass = data.getClass();
		
		
    	// getFields returns only public fields, inherited ones included, so private or protected
    	// members are never filled even when annotated.
    	Field[] fields = dataClass.getFields();
    	int cnt = fields.length;
    	for (int i=0; i<cnt; i++) {
    		Field field = fields[i];
    		if (field.isAnnotationPresent(Key.class)) {
    			Key key = field.getAnnotation(Key.class);
    			String keyname = key.value();
    			// When the annotation value is this sentinel, the Java field name is used as the
    			// JSON key instead.
    			if (keyname.equals("[##DEFAULT]")) {
    				keyname = field.getName();
    			}
    			
    			Class<?> type = field.getType();
    			// Matching is on the exact declared class, so a primitive int field falls through
    			// to the nested-object branch and is left alone. The opt getters never throw on a
    			// missing key: they return 0, false, NaN or an empty string, so an absent key
    			// still overwrites the field with that default.
    			try {
					if (type.equals(Integer.class)) {
						field.set(data, jo.optInt(keyname));
					} else if (type.equals(String.class))  {
						try {
							// URLDecoder turns %XX escapes into UTF-8 characters and plus signs
							// into spaces, e.g. "a%20b+c" becomes "a b c".
							field.set(data, URLDecoder.decode(jo.optString(keyname), "UTF8"));
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "parse string", e);
						}				
					} else if (type.equals(Long.class))  {
						field.set(data, jo.optLong(keyname));				
					} else if (type.equals(Boolean.class))  {
						field.set(data, jo.optBoolean(keyname));				
					} else if (type.equals(Double.class))  {
						field.set(data, jo.optDouble(keyname));				
					} else if (type.equals(Float.class))  {
						// optDouble gives NaN for a missing key, and the float cast keeps it NaN.
						field.set(data, (float)jo.optDouble(keyname));				
					} else if (type.equals(DateTime.class)) {
						field.set(data, new DateTime(jo.optString(keyname)));
					} else if (type.equals(List.class)) {
						JSONArray ja = jo.optJSONArray(keyname);
						// A missing or non-array value leaves the field untouched, unlike the
						// scalar branches above.
						if (ja != null) {
							// list
							ParameterizedType pt = (ParameterizedType) field.getGenericType();
							Type[] types = pt.getActualTypeArguments();
							if (types.length == 0)
								continue;
							
							// element type of the list
							Class<?> membertype = (Class<?>)types[0];
							List<Object> member = new ArrayList<Object>();
							// The list is stored before it is filled, so if an element cannot be
							// instantiated the field still holds the elements added so far.
							field.set(data, member);
							
							JSONParser.parseAs(ja, member, membertype);
						}
					} else {
						// Any other declared type is treated as a nested object, instantiated and
						// filled recursively only when the value really is a JSON object.
						JSONObject child = jo.optJSONObject(keyname);
						if (child != null) {
							Object member = type.newInstance();
							field.set(data, member);
							JSONParser.parseAs(child, member);
						}
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "IllegalArgumentException", e);
				} catch (IllegalAccessException e) {
					Log.e(TAG, "IllegalAccessException", e);
				} catch (InstantiationException e) {
					Log.e(TAG, "InstantiationException", e);
				}
    			
    		}
    	}	
	}
	
	/**
	 * The list always gains one entry per array index. For non-simple types each index gets a
	 * fresh instance, which keeps its constructor defaults when that element is not a JSON object.
	 * Instantiation errors propagate to the object overload, which logs them.
	 */
	public static void parseAs(JSONArray ja, List<Object> list, Class<?> type) throws IllegalAccessException, InstantiationException {
		int cnt = ja.length();
		int i;
		// type
		if (type.equals(String.class)) {
			for (i=0; i<cnt; i++) {
				try {
					list.add(URLDecoder.decode(ja.optString(i), "UTF8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UnsupportedEncodingException", e);
				}
			}
		} else if (type.equals(Integer.class)) {
			for (i=0; i<cnt; i++) {
				list.add(ja.optInt(i));
			}
		} else if (type.equals(Long.class)) {
			for (i=0; i<cnt; i++) {
				list.add(ja.optLong(i));
			}
		} else if (type.equals(Boolean.class)) {
			for (i=0; i<cnt; i++) {
				list.add(ja.optBoolean(i));
			}
		} else if (type.equals(Double.class)) {
			for (i=0; i<cnt; i++) {
				list.add(ja.optDouble(i));
			}
		} else if (type.equals(Float.class)) {
			for (i=0; i<cnt; i++) {
				list.add((float)ja.optDouble(i));
			}
		} else if (type.equals(DateTime.class)) {
			for (i=0; i<cnt; i++) {
				list.add(new DateTime(ja.optString(i)));
			}
		} else {
			for (i=0; i<cnt; i++) {
				Object o = type.newInstance();
				list.add(o);
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null) {
					parseAs(jo, o);
				}
			}
		}
	}
	
	/**
	 * Treats null, whitespace-only text and the word null after trimming (e.g. "  null ") as
	 * empty; the comparison is case-sensitive, so "NULL" counts as non-empty.
	 */
	public static boolean isEmptyString(String str) {
		if (str == null) {
			return true;
		}
		
		str = str.trim();
		int len = str.length();
		if (len == 0) {
			return true;
		}
		return (str.equals("null"));
	}	
}
