/*
 * Turns an XML push payload into a GCMAlarmList or GCMMessageList by reflection. The public
 * parseAs reads the root tag to choose the class, maps its Key-annotated public fields by tag name
 * and loops over matching child elements. Nested objects and non-simple list elements go to the
 * private recursive parseAs, which fills any object the same way. Both share one SimpleXmlParser,
 * so elements are consumed in document order. A per-call cache of tag-to-field maps keyed by class
 * name lets each class be scanned once, and isSimpleType with getSimpleTypeObject handle list
 * elements that are plain values.
 */
package com.solnono.android.mobmon.model;

import android.util.Log;

import com.solnono.android.mobmon.util.DateTime;
import com.solnono.android.mobmon.util.Key;
import com.solnono.android.mobmon.util.SimpleXmlParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GCMMessageParser {

    private static final String TAG = "Response"; 
    /**
     * Returns null when neither root tag is found or the chosen class cannot be instantiated;
     * reflection failures on nested types are thrown to the caller.
     */
    public static GCMMessage parseAs(String xml) throws IllegalAccessException, InstantiationException {  
        SimpleXmlParser parser = new SimpleXmlParser(new StringReader(xml));
        String l1tag = parser.beginNode(new String[] {"alarm-list", "message-list"});
        
        if (l1tag == null){
            return null;
        }
        else {
            Log.d(TAG, l1tag);
        }
        
        Class<? extends GCMMessage> dataClass;
        // The root tag alone decides the result type: alarm-list gives GCMAlarmList and
        // message-list gives GCMMessageList.
        if (l1tag.equals("alarm-list")){
            dataClass = GCMAlarmList.class;
        }
        else if (l1tag.equals("message-list")){
            dataClass = GCMMessageList.class;
        }
        else return null;
        
        // Both caches live only for this call and are passed down the recursion; because the field
        // cache is keyed by class name, a class such as Alarm is reflected once even when its
        // element repeats many times.
        HashMap<String, HashMap<String, Field>> mapOfFieldmap = new HashMap<String, HashMap<String, Field>>();
        HashMap<String, HashMap<String, Field>> mapOfAttrmap  = new HashMap<String, HashMap<String, Field>>();
        
        ArrayList<String> level1tag = new ArrayList<String>();
        HashMap<String, Field> fieldmap = new HashMap<String, Field>();
        
        // Annotation values are taken as tag names verbatim here; only the nested parseAs swaps in
        // the field name for the sentinel value.
        Field[] fields = dataClass.getFields();
        int cnt = fields.length;
        int i;
        for (i=0; i<cnt; i++) {
            Field field = fields[i];
            if (field.isAnnotationPresent(Key.class)) {
                Key key = field.getAnnotation(Key.class);
                String keyname = key.value();
                level1tag.add(keyname);
                fieldmap.put(keyname, field);
            }
        }
	    
	    GCMMessage data = null;

	    
        try {
            data = dataClass.newInstance();
        } 
        catch (Exception e) { // invalid class
            return data;
        }
        
        // One child element is handled per pass: beginNode is offered exactly the annotated tag
        // names, nextElement advances, and a null from either ends the loop.
        String l1 = parser.beginNode(level1tag.toArray(new String[level1tag.size()]));
        while (l1 != null) {
            // A name missing from fieldmap would give a null field here, so the lookup relies on
            // the parser returning only the names offered.
            Field field = fieldmap.get(l1);
            Class<?> type = field.getType();
            
            // Scalar fields take the element text; text that does not parse as the number type,
            // such as "abc", sets the field to null instead of aborting the whole payload.
            if        (type.equals(Integer.class)) {
                try {
                    field.set(data, Integer.valueOf(parser.getText()));		
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }	
            } 
            else if (type.equals(String.class))  {
                field.set(data, parser.getText());				
            } 
            else if (type.equals(Long.class))  {
                try {
                    field.set(data, Long.valueOf(parser.getText()));	
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }
            } 
            else if (type.equals(Boolean.class))  {
                try {
                    field.set(data, Boolean.valueOf(parser.getText()));		
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }	
            } 
            else if (type.equals(Double.class))  {
                try {
                    field.set(data, Double.valueOf(parser.getText()));				
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }		
            } 
            else if (type.equals(Float.class)) {
                try {
                    field.set(data, Float.valueOf(parser.getText()));				
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }	
            } 
            else if (type.equals(DateTime.class)) {
                field.set(data, new DateTime(parser.getText()));
            } 
            else if (type.equals(List.class)) {
                ParameterizedType pt = (ParameterizedType) field.getGenericType();
                Type[] types = pt.getActualTypeArguments();
                if (types.length == 0)
                    continue;
                
                Class<?> membertype = (Class<?>)types[0];
                // The list is created on the first matching element and reused afterwards, so
                // three repeated alarm elements append three entries to one list.
                List<Object> member = (List<Object>)field.get(data);
                if (field.get(data) == null) {
                    member = new ArrayList<Object>();
                    field.set(data, member);
                }
                // Plain-value elements are converted straight from the text; unlike the scalar
                // fields above, a bad number here throws NumberFormatException out of parseAs.
                if (isSimpleType(membertype)) {
                    member.add(getSimpleTypeObject(parser, membertype));
                }	
                else {
                    Object o = membertype.newInstance();
                    // An element is kept only when the recursive parse found at least one known
                    // child tag.
                    if (parseAs(
                            parser, o, 
                            mapOfFieldmap, 
                            mapOfAttrmap)) {
                        member.add(o);
                    }
                }
            } 
            else {
                // Any other field type is instantiated and filled from the child elements of this
                // tag.
                Object member = type.newInstance();
                field.set(data, member);
                parseAs(
                        parser, member, 
                        mapOfFieldmap, mapOfAttrmap);
            }
            l1 = parser.nextElement();
        }	
	    
	    return data;
	}
	
    /**
     * Fills data from the child elements at the shared parser's current position, then returns
     * false when none of its annotated tags appear, so list callers can drop empty elements. The
     * caches are shared with the whole call tree.
     */
    private static boolean parseAs(
            SimpleXmlParser parser, 
            Object data, 
            HashMap<String, HashMap<String, Field>> mapOfFieldMap, 
            HashMap<String, HashMap<String, Field>> mapOfAttrMap) throws IllegalAccessException, InstantiationException {
        
        Class<? extends Object> dataClass = data.getClass();
        String className = dataClass.getName();
        
        HashMap<String, Field> fieldmap = mapOfFieldMap.get(className);
        // The first time a class is seen, its public Key fields are scanned and the map is stored
        // under its class name; later objects of the same class reuse it.
        if (fieldmap == null) {
            fieldmap = new HashMap<String, Field>();
            mapOfFieldMap.put(className, fieldmap);
           
    	    Field[] fields = dataClass.getFields();
    	    int cnt = fields.length;
    	    int i;
    	    for (i=0; i<cnt; i++) {
    	        Field field = fields[i];
    	        if (field.isAnnotationPresent(Key.class)) {
    	            Key key = field.getAnnotation(Key.class);
    	            String keyname = key.value();
    	            // A sentinel annotation value falls back to the Java field name as the tag.
    	            if (keyname.equals("[##DEFAULT]")) {
    	                keyname = field.getName();
    	            }
    	            fieldmap.put(keyname, field);
    	        }
    	    }
    	}
	    
        String[] l1tagarray = new String[fieldmap.size()];
        String l1 = parser.beginNode(fieldmap.keySet().toArray(l1tagarray));
        
        // No recognised child tag means nothing was filled, and false tells the caller to skip
        // this object.
        if (l1 == null)
            return false;
        
        while (l1 != null) {
            Field field = fieldmap.get(l1);
            Class<?> type = field.getType();
            
            if (type.equals(Integer.class)) {
                try {
                    field.set(data, Integer.valueOf(parser.getText()));				
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }	
            }             
            else if (type.equals(String.class))  {
                field.set(data, parser.getText());				
            } 
            else if (type.equals(Long.class))  {
                try {
                    field.set(data, Long.valueOf(parser.getText()));	
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }
            } 
            else if (type.equals(Boolean.class))  {
                // Boolean.valueOf never throws: any text other than true, ignoring case, gives
                // false.
                field.set(data, Boolean.valueOf(parser.getText()));				
            } 
            else if (type.equals(Double.class))  {
                try {
                    field.set(data, Double.valueOf(parser.getText()));
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }
            } 
            else if (type.equals(Float.class))  {
                try {
                    field.set(data, Float.valueOf(parser.getText()));					
                }
                catch (NumberFormatException e) {
                    field.set(data, null);
                }
            } 
            else if (type.equals(DateTime.class)) {
                field.set(data, new DateTime(parser.getText()));
            } 
            else if (type.equals(List.class)) {
                ParameterizedType pt = (ParameterizedType) field.getGenericType();
                Type[] types = pt.getActualTypeArguments();
                if (types.length == 0)
                    continue;
                
                Class<?> membertype = (Class<?>)types[0];
                // Same lazy list creation as the top-level loop, so repeated tags inside a nested
                // object also accumulate in one list.
                List<Object> member = (List<Object>)field.get(data);
                if (field.get(data) == null) {
                    member = new ArrayList<Object>();
                    field.set(data, member);
                }
                if (isSimpleType(membertype)) {
                    member.add(getSimpleTypeObject(parser, membertype));
                }	
                else {
                    Object o = membertype.newInstance();
                    if (parseAs(
                            parser, o, 
                            mapOfFieldMap, 
                            mapOfAttrMap))
                        member.add(o);
                }
            } 
            else {
                Object member = type.newInstance();
                field.set(data, member);
                parseAs(
                        parser, member, 
                        mapOfFieldMap, mapOfAttrMap);
            }
            l1 = parser.nextElement();
        }
        
        // True once at least one known child was handled, even if every value ended up null after
        // a parse failure.
        return true;
    }

    /**
     * Converts the current element text to the requested simple type, e.g. "12" to Integer 12 or
     * Long 12; number parsing errors are not caught here, and a type outside the simple set gives
     * null.
     */
    private static Object getSimpleTypeObject(SimpleXmlParser parser, Class<?> dataClass) {
        if        (dataClass.equals(Integer.class))  {
            return Integer.valueOf(parser.getText());
    
        } else if (dataClass.equals(String.class))  {
            return parser.getText();
        } else if (dataClass.equals(Long.class))  {
            return Long.valueOf(parser.getText());
    
        } else if (dataClass.equals(Boolean.class))  {
            return Boolean.valueOf(parser.getText());
    
        } else if (dataClass.equals(Double.class))  {
            return Double.valueOf(parser.getText());
            
        } else if (dataClass.equals(Float.class))   {
            return Float.valueOf(parser.getText());    
    
        } else if (dataClass.equals(DateTime.class)) {
            return new DateTime(parser.getText());
            
        } else {
            return null;
        }                
    }

    /**
     * Covers the same seven types that getSimpleTypeObject converts; any other list element type
     * is parsed as a nested object instead.
     */
    private static boolean isSimpleType(Class<?> dataClass){
        if        (dataClass.equals(Integer.class))
            return true;
        
        else if (dataClass.equals(String.class))
            return true;
        
        else if (dataClass.equals(Long.class)) 
            return true;
    
        else if (dataClass.equals(Boolean.class))
            return true;
    
        else if (dataClass.equals(Double.class))
            return true;
            
        else if (dataClass.equals(Float.class))
            return true;    
    
        else if (dataClass.equals(DateTime.class))
            return true;
            
        else 
            return false;
    }
}
