/*
 * Holds a product's id, name, description, type and uri, fixed at construction, together with a
 * server list. addServerInfo replaces that list wholesale rather than appending to it, and
 * getServerInfo returns null until it has been called.
 */
package com.solnono.android.mobmon.db;

import java.util.ArrayList;

public class Product {
    private String mId;
    private String mName;
    private String mDescription;
    private String mType;
    private String mUri;
    private ArrayList<ServerInfo> server_info;
    
    public Product(String id, String name, String description, String type, String uri) {
    	mId = id;
    	mName = name;
    	mDescription = description;
    	mType = type;
    	mUri = uri;
    }
    
    public String getUri() {
    	return mUri;
    }
    
    /**
     * Stores the caller's list object itself, so later changes the caller makes to that list show
     * through getServerInfo.
     */
    public void addServerInfo(ArrayList<ServerInfo> server) {
    	server_info = server;
    }
    
    public String getId() {
    	return mId;
    }
    public String getName() {
    	return mName;
    }
    
    public String getDescription() {
    	return mDescription;
    }
    
    public String getType() {
    	return mType;
    }
    
    public ArrayList<ServerInfo> getServerInfo() {
    	return server_info;
    }

}
