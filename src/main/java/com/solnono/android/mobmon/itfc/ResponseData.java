/*
 * Base type for reply data. Subclasses are created by reflection and filled from the attributes
 * object of a reply.
 */
package com.solnono.android.mobmon.itfc;

import android.content.Context;

import com.solnono.android.mobmon.util.PersistenceUtil;

public class ResponseData {
    public static final int RESULT_CODE_SESSION_TIMEOUT = 1;
    
    /**
     * Hands this object to PersistenceUtil, using spname as the preferences file name.
     */
    public static class Persitentable {
        public void save(Context context, String spname) {
            PersistenceUtil.saveObject(context, spname, this);
        }

        public void load(Context context, String spname) {
            PersistenceUtil.loadObject(context, spname, this);
        }
    }
}
