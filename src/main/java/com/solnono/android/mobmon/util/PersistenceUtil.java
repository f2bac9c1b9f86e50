package com.solnono.android.mobmon.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

/**
 * Preferences persistence util, 
 * it can load and store object with anonimation.
 *
 */
public class PersistenceUtil {

	/**
	 * save persitence fields in object to preference
	 * @param context current context
	 * @param spname shared preference name
	 * @param obj object to save
	 * @see Key
	 */
	static public void saveObject(Context context, String spname, Object obj) {
		SharedPreferences sp = context.getSharedPreferences(spname, 0);
		SharedPreferences.Editor editor = sp.edit();
		Class<?> dataClass = obj.getClass();
        // getFields returns only public fields, inherited ones included. Non-public @Key fields
        // are ignored.
        Field[] fields = dataClass.getFields();
        int cnt = fields.length;
        Field field;
        Key key;
        String keyname;
        Class<?> type;
        for (int i = 0; i < cnt; i++) {
            field = fields[i];
            if (field.isAnnotationPresent(Key.class)) {
            	key = field.getAnnotation(Key.class);
            	keyname = key.value();
            	// A Key without a value uses the field name as the preference key.
            	if (keyname.equals(Key.DEFAULT)) keyname = field.getName();
                type = field.getType();
            	try {
	                // Only boxed types match, so primitive fields such as int are skipped without
	                // error. A null field removes its key, so it loads as the default.
	                if (field.get(obj) == null) {
	                	editor.remove(keyname);
	                } else if (type.equals(Integer.class)) {
	                	editor.putInt(keyname, ((Integer) field.get(obj)).intValue());
	                } else if (type.equals(String.class)) {
	                	editor.putString(keyname, (String) field.get(obj));
	                } else if (type.equals(Long.class)) {
	                	editor.putLong(keyname, ((Long) field.get(obj)).longValue());
	                } else if (type.equals(Boolean.class)) {
	                	editor.putBoolean(keyname, ((Boolean) field.get(obj)).booleanValue());
	                } else if (type.equals(Double.class)) {
	                	// Doubles are stored as float, so 0.1 reads back as 0.10000000149011612.
	                	editor.putFloat(keyname, ((Double) field.get(obj)).floatValue());
	                } else if (type.equals(Float.class)) {
	                	editor.putFloat(keyname, ((Float) field.get(obj)).floatValue());
	                } else if (type.equals(DateTime.class)) {
	                	editor.putLong(keyname, ((DateTime) field.get(obj)).value);
	                }
            	} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
        	}
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	/**
	 * load persitence fields in object from preference
	 * @param context current context
	 * @param spname shared preference name
	 * @param obj object to load
	 * @see Key
	 */
	static public void loadObject(Context context, String spname, Object obj) {
		// Missing keys load as 0, "", false or 0.0. A DateTime loads as DateTime(0), which prints
		// as empty.
		SharedPreferences sp = context.getSharedPreferences(spname, 0);
		Class<?> dataClass = obj.getClass();
		Field[] fields = dataClass.getFields();
		int cnt = fields.length;
		Field field;
		Key key;
		String keyname;
		Class<?> type;
        
		for (int i = 0; i < cnt; i++) {
			field = fields[i];
			
			if (field.isAnnotationPresent(Key.class)) {
					key = field.getAnnotation(Key.class);
					keyname = key.value();
					if (keyname.equals(Key.DEFAULT)) keyname = field.getName();
					type = field.getType();
					try {
						if (type.equals(Integer.class)) {
							field.set(obj, Integer.valueOf(sp.getInt(keyname, 0)));
						} else if (type.equals(String.class)) {
							field.set(obj, sp.getString(keyname, ""));
						} else if (type.equals(Long.class)) {
							field.set(obj, Long.valueOf(sp.getLong(keyname, 0)));
						} else if (type.equals(Boolean.class)) {
							field.set(obj, Boolean.valueOf(sp.getBoolean(keyname, false)));
						} else if (type.equals(Double.class)) {
							// Read back as float, matching how saveObject stored it.
							field.set(obj, Double.valueOf(sp.getFloat(keyname, 0.0f)));
						} else if (type.equals(Float.class)) {
							field.set(obj, Float.valueOf(sp.getFloat(keyname, 0.0f)));
						} else if (type.equals(DateTime.class)) {
							field.set(obj, new DateTime(sp.getLong(keyname, 0)));
						}
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
			}
		}
	}
	
}
