/*
 * Holds a name and a version given once to the constructor and read back through getters. No
 * setters exist, so the pair never changes after construction.
 */
package com.solnono.android.mobmon.db;

/**
 * A piece of software installed on a server: its name and version.
 */
public class SoftwareServerInfo {
	private String name = "";
	private String version = "";

	public SoftwareServerInfo(String n, String v) {
		name = n;
		version = v;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
