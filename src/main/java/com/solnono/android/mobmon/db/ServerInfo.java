/*
 * Holds one server's name, address, OS and kernel versions, and a list of installed software that
 * grows as addSoftware stores each name and version pair as a SoftwareServerInfo.
 */
package com.solnono.android.mobmon.db;

import java.util.ArrayList;

public class ServerInfo {
	private String ip_address = "";
	private String name = "";
	private String os_version = "";
	private String kernel_version = "";
	
	private ArrayList<SoftwareServerInfo> software_list;
	
	/**
	 * When the name is empty, ip_address keeps its initial empty value, so getIp returns an empty
	 * string while getName returns the ip. A null name throws on the length check.
	 */
	public ServerInfo(String ip, String n, String os, String kernel) {
		// Without a name the IP is shown as the name
		if(n.length()==0) {
			name = ip;
		} else {
			ip_address = ip;
			name = n;
		}
		os_version = os;
		kernel_version = kernel;
		
		software_list = new ArrayList<SoftwareServerInfo>();
	}
	
	public void addSoftware(String name, String version) {
		software_list.add(new SoftwareServerInfo (name, version));
	}
	
	public String getIp() {
		return ip_address;
	}
	public String getName() {
		return  name;
	}
	
	public String getOsVersion() {
		return os_version;
	}
	
	public String getKernelVersion() {
		return kernel_version;
	}
	
	/**
	 * Returns the live list, so additions made by the caller change this server's own list.
	 */
	public ArrayList<SoftwareServerInfo> getSoftwareList() {
		return software_list;
	}
}
