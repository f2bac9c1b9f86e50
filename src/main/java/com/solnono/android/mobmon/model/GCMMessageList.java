/*
 * Target for a message-list XML payload: each repeated message element becomes a Message in mList,
 * filled from its hyphenated child tags.
 */
package com.solnono.android.mobmon.model;

import com.solnono.android.mobmon.util.Key;

import java.util.List;

public class GCMMessageList extends GCMMessage {
    @Key("message")
    public List<Message> mList;
    
    public static class Message {
        @Key("message-id")
        public String mMessageId;
        
        @Key("message-type")
        public String mMessageType;
        
        @Key("company")
        public String mCompany;
        
        @Key("description")
        public String mDescription;
        
        /**
         * A Long rather than a DateTime, so non-numeric text leaves it null after parsing.
         */
        @Key("message-time")
        public Long mMessageTime;     
        
        @Key("message-time-zone")
        public String mTimeZone;
        
        @Key("action")
        public String mAction;
        
        @Override
        public String toString() {
            return String.format("GCMMessage: company=%s, description=%s", mCompany, mDescription);
        }
    }
}
