/*
 * Turns a request object into the JSON text that is posted to the backend, using reflection over
 * its public fields. toString writes an envelope of message type, session id and an attributes
 * object, then walks every public Key-annotated field. Simple values go in as they are, lists
 * become arrays, and any other type becomes a nested object filled by processObject. processObject
 * calls itself for objects inside objects and lists, so the nesting can go to any depth. Strings
 * are URL-encoded with UTF-8 by getSimpleTypeValue wherever they appear, whether top level, nested
 * or in lists.
 */
package com.solnono.android.mobmon.itfc;

import android.util.Log;

import com.solnono.android.mobmon.util.Command;
import com.solnono.android.mobmon.util.DateTime;
import com.solnono.android.mobmon.util.Key;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class of all requests. It provides way of serialization.<br/>
 * The public fields of its subclass objects annotated with {@link Key} <br/>
 * annotation are encoded by {@link #toString()} into the "attributes"<br/>
 * of a JSON message whose type is given by the {@link Command} annotation.
 */
public class Request {
    private static final String TAG = Request.class.getSimpleName();
    /**
     * Goes only into the envelope's session-id and never into the attributes, because it carries
     * no Key annotation.
     */
    public String mSessionId = "";

    public String toString() {
        JSONObject jo = new JSONObject();
        JSONObject dataJsonObject = new JSONObject();
        Class<?> dataClass = getClass();
        Annotation[] anno = dataClass.getDeclaredAnnotations();
        // The envelope is built only when the class has exactly one declared annotation and it is
        // a Command. Otherwise jo stays empty and the result is "{}", even though the fields are
        // still walked into dataJsonObject.
        if (anno.length == 1 && anno[0] instanceof Command) {
            Command command = (Command) anno[0];
            try {
                jo.put("message-type", command.value());
                jo.put("session-id", mSessionId);
                // dataJsonObject is attached here while it is still empty; the field loop below
                // fills that same object, so its keys appear in the output.
                jo.put("attributes", dataJsonObject);
            } catch (JSONException e) {
            }
        }
        // getFields returns public fields only, including inherited ones, so a field without
        // public access is never serialized even if it has a Key annotation.
        Field[] fields = dataClass.getFields();
        int cnt = fields.length;
        for (int i = 0; i < cnt; i++) {
            Field field = fields[i];
            if (field.isAnnotationPresent(Key.class)) {
                Key key = field.getAnnotation(Key.class);
                String keyname = key.value();
                try {
                    Class<?> type = field.getType();
                    // A simple value goes in as it is. With org.json, putting a null value removes
                    // the key, so an unset String or Integer field is left out.
                    if (isSimpleType(type)) {
                        Object value = getSimpleTypeValue(type, field.get(this));
                        dataJsonObject.put(keyname, value);
                    } else if (type.equals(List.class)) {
                        // The element type comes from the field's generic signature. It is cast to
                        // Class, so it must be a plain class such as String or RegInfo.
                        ParameterizedType pt = (ParameterizedType) field.getGenericType();
                        Type[] types = pt.getActualTypeArguments();
                        if (types.length == 0)
                         {
                        	 continue;
                        }
                        JSONArray array = new JSONArray();
                        List<?> list = (List<?>) field.get(this);  
                        // A null list writes no key at all, whereas an empty list writes an empty
                        // array.
                        if (list != null) {
                            int size = list.size();
                            // The element type is taken once from the declared type argument, not
                            // from each element, so every element is handled as that declared
                            // type.
                            Class<?> membertype = (Class<?>) types[0];
                            if (isSimpleType(membertype)) {
                                for (int l = 0; l < size; l++) {
                                    array.put(getSimpleTypeValue(membertype, list.get(l)));
                                }
                            } else {
                                for (int l = 0; l < size; l++) {
                                    JSONObject o = new JSONObject();
                                    // The empty object is added to the array first and filled
                                    // afterwards. This works because the array holds the same
                                    // object that processObject fills.
                                    array.put(o);
                                    processObject(list.get(l), o);
                                }
                            }
                            dataJsonObject.put(keyname, array);
                        }
                    } else {
                        // Any other field type, such as a nested RegInfo, becomes a child object
                        // filled from that object's own keyed public fields.
                        JSONObject o = new JSONObject();
                        dataJsonObject.put(keyname, o);
                        processObject(field.get(this), o);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "toString", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "toString", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "toString", e);
                }
            }
        }
        return jo.toString();
    }

    /**
     * Fills jo from obj's public Key-annotated fields with the same rules as toString. Exceptions
     * are not caught here; they go up to toString, which logs them and skips the rest of that
     * top-level field.
     */
    private void processObject(Object obj, JSONObject jo) throws JSONException,
            IllegalArgumentException, IllegalAccessException {
        Class<?> dataClass = obj.getClass();
        Field[] fields = dataClass.getFields();
        int cnt = fields.length;
        for (int i = 0; i < cnt; i++) {
            Field field = fields[i];
            if (field.isAnnotationPresent(Key.class)) {
                Key key = field.getAnnotation(Key.class);
                String keyname = key.value();
                Class<?> type = field.getType();
                if (isSimpleType(type)) {
                    jo.put(keyname, getSimpleTypeValue(type, field.get(obj)));
                } else if (type.equals(List.class)) {
                    ParameterizedType pt = (ParameterizedType) field.getGenericType();
                    Type[] types = pt.getActualTypeArguments();
                    if (types.length == 0)
                     {
                    	 continue;
                    }
                    JSONArray array = new JSONArray();
                    // The array is added to jo before the list is read, so here the key is written
                    // even before any element is added.
                    jo.put(keyname, array);
                    List<?> list = (List<?>) field.get(obj);
                    int size = list.size();
                    Class<?> membertype = (Class<?>) types[0];
                    if (isSimpleType(membertype)) {
                        for (int l = 0; l < size; l++) {
                            array.put(getSimpleTypeValue(membertype, list.get(l)));
                        }
                    } else {
                        for (int l = 0; l < size; l++) {
                            JSONObject o = new JSONObject();
                            array.put(o);
                            processObject(list.get(l), o);
                        }
                    }
                } else {
                    JSONObject o = new JSONObject();
                    jo.put(keyname, o);
                    processObject(field.get(obj), o);
                }
            }
        }
    }

    /**
     * Wrapper and String types only. A primitive field such as int is not in this set, so it is
     * handled as a nested object instead.
     */
    private boolean isSimpleType(Class<?> dataClass) {
        return dataClass.equals(Integer.class) || dataClass.equals(Float.class)
                || dataClass.equals(Double.class) || dataClass.equals(Long.class)
                || dataClass.equals(Boolean.class) || dataClass.equals(String.class)
                || dataClass.equals(DateTime.class);
    }

    /**
     * Only String values change. For example, "a b&c" becomes "a+b%26c". Numbers, booleans and
     * DateTime values are returned as they are.
     */
    private Object getSimpleTypeValue(Class<?> dataClass, Object obj) {
        if (dataClass.equals(String.class)) {
            String s = (String) obj;
            try {
                obj = URLEncoder.encode(s, "UTF8");
            } catch (UnsupportedEncodingException e) {
                // If the UTF8 charset name is not available, an empty string is sent in place of
                // the value.
                obj = "";
            }
        }
        return obj;
    }
}
