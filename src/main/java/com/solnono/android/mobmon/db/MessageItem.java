/*
 * Holds one message row and builds it from a push message. fromGCMMessage copies the company, id,
 * text, time and zone, and maps the type text to a DbSettings.Message code. stringMessageType and
 * stringMessageTypeLong turn that code back into short and long labels.
 */
package com.solnono.android.mobmon.db;

import android.content.Context;
import android.util.Log;

import com.solnono.android.mobmon.model.GCMMessageList;

public class MessageItem {

    public int mId;
    public String mCompName;
    public int mMessageId;
    public String mDescription;
    public long mRcvTime;
    public String mTimeZone;
    public int mType;
    public int mUnReadFlag;

    public MessageItem() {
        mUnReadFlag = 0;  // Default: unread
    }

    /**
     * Trims the text and matches it without regard to case. "alert" gives TYPE_MESSAGEALERT, "msg"
     * gives TYPE_MESSAGEDAY, and anything else gives TYPE_OTHER; a null argument throws on trim.
     */
    public void setMessageTypeByString(String strType) {
        final String strTypeTrim = strType.trim();
        if (strTypeTrim.compareToIgnoreCase("alert") == 0) {
            mType = DbSettings.Message.TYPE_MESSAGEALERT;
            return;
        } else if (strTypeTrim.compareToIgnoreCase("msg") == 0) {
            mType = DbSettings.Message.TYPE_MESSAGEDAY;
            return;
        } 
        mType = DbSettings.Message.TYPE_OTHER;
    }

    /**
     * TYPE_OTHER, or any code not listed, gives "Unknown message".
     */
    public String stringMessageType() {
        String strRet = "Unknown message";
        switch (mType){
            case DbSettings.Message.TYPE_MESSAGEDAY: strRet = "Msg Day";
                    break;
            case DbSettings.Message.TYPE_MESSAGEALERT: strRet = "Alert";
                    break;
        }
        return strRet;
    }

    /**
     * Same mapping as stringMessageType, but with full labels for display.
     */
    public String stringMessageTypeLong() {
        String strRet = "Unknown message";
        switch (mType){
            case DbSettings.Message.TYPE_MESSAGEDAY: strRet = "Message of the Day";
                    break;
            case DbSettings.Message.TYPE_MESSAGEALERT: strRet = "Alert Message";
                    break;
        }
        return strRet;
    }
    
    public void setNowAsRcvTime() {
        mRcvTime = System.currentTimeMillis();
    }

    public static MessageItem fromGCMMessage(Context context, GCMMessageList.Message gcmMessage) {
    	
    	MessageItem newMessage = new MessageItem();

        newMessage.mCompName = gcmMessage.mCompany;
        // Integer.valueOf throws NumberFormatException if the message id text is not a whole
        // number, so no item is returned in that case.
        newMessage.mMessageId = Integer.valueOf(gcmMessage.mMessageId);
        newMessage.mDescription = gcmMessage.mDescription;
        // The receive time is taken from the message itself, not from the current clock.
        newMessage.mRcvTime = gcmMessage.mMessageTime;
        newMessage.mTimeZone = gcmMessage.mTimeZone;
        Log.d("MessageItem", newMessage.mTimeZone);
        newMessage.setMessageTypeByString(gcmMessage.mMessageType);
        newMessage.mUnReadFlag = 0;

        return newMessage;
    }
}
