/*
 * Target for an alarm-list XML payload: GCMMessageParser collects each repeated alarm element into
 * mList as an Alarm, whose public String fields take the text of the hyphenated child tags and
 * whose alarm time is built as a DateTime from its text.
 */
package com.solnono.android.mobmon.model;

import com.solnono.android.mobmon.util.DateTime;
import com.solnono.android.mobmon.util.Key;

import java.util.List;

public class GCMAlarmList extends GCMMessage {
    @Key("alarm")
    public List<Alarm> mList;
    
    public static class Alarm {
        @Key("alarm-id")
        public String mAlarmId;
        
        @Key("alarm-type")
        public String mAlarmType;
        
        @Key("product")
        public String mProduct;
        
        @Key("source")
        public String mSource;
        
        @Key("instance")
        public String mInstance;
        
        @Key("description")
        public String mDescription;
        
        @Key("severity")
        public String mSeverity;
        
        @Key("alarm-time")
        public DateTime mAlarmTime;
        
        @Key("alarm-time-zone")
        public String mTimeZone;
        
        @Key("ip")
        public String mIp;
        
        @Key("action")
        public String mAction;                
        
        /**
         * Shows only product and description, e.g. "GCMAlarm: product=X, description=Y"; fields
         * still null print as null.
         */
        @Override
        public String toString() {
            return String.format("GCMAlarm: product=%s, description=%s", mProduct, mDescription);
        }
    } // class Alarm
}
