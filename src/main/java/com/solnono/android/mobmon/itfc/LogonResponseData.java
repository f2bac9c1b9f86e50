/*
 * Reply data for a login, plus the nested record types it is built from. Every keyed field is
 * bound by name to a key of the attributes object in the reply. SystemInfo nests a list of
 * ServerInfo, and ServerInfo nests a list of SoftwareInfo, so one reply can hold a tree of
 * systems, servers and software. The nested types extend Persitentable, so each record can be
 * saved to and loaded from a named preferences file.
 */
package com.solnono.android.mobmon.itfc;

import com.solnono.android.mobmon.util.Key;

import java.util.List;

/**
 * The login response data.
 * Notice, the <code>public</code> modifiers are needed since fields are accessed by reflection.
 */
public class LogonResponseData extends ResponseData {
    public static class SevInfo extends Persitentable {
        /**
         * Has no Key annotation, unlike its neighbours, so it is not tied to any reply key and
         * starts at 0.
         */
        public int mUnderMonitorFlag = 0;
        @Key("name")
        public String name;
        @Key("value")
        public String value;

        @Override
        public String toString() {
            return "name=" + name + " value=" + value;
        }
    }

    public static class SoftwareInfo extends Persitentable {
        @Key("name")
        public String name;
        @Key("version")
        public String version;

        @Override
        public String toString() {
            return "name=" + name + " version=" + version;
        }
    }

    public static class ServerInfo extends Persitentable {
        @Key("name")
        public String name;
        @Key("ip_address")
        public String ip_address;
        @Key("os_version")
        public String os_version;
        @Key("kernel_version")
        public String kernel_version;
        @Key("software")
        public List<SoftwareInfo> software_info;

        /**
         * Leaves out software_info, so the nested software list never shows in this text.
         */
        @Override
        public String toString() {
            return "name=" + name + " ip_address=" + ip_address + " os_version=" + os_version
                    + " kernel_version=" + kernel_version;
        }
    }

    public static class SystemInfo extends Persitentable {
        @Key("id")
        public String mId;
        @Key("name")
        public String mName;
        @Key("description")
        public String mDescription;
        @Key("type")
        public String mType;
        @Key("uri")
        public String mUri;
        @Key("server_info")
        public List<ServerInfo> server_info;
        /**
         * Has no Key annotation, like SevInfo's flag, and starts at 0.
         */
        public int mUnderMonitorFlag = 0;

        /**
         * Leaves out mUri and server_info.
         */
        @Override
        public String toString() {
            return "id=" + mId + ",mName=" + mName + ",description=" + mDescription + ",type="
                    + mType;
        }
    }

    @Key("login_id")
    public String login_id;
    @Key("role")
    public String mRole;

    @Key("severities")
    public List<SevInfo> mSevList;

    @Key("software")
    public List<SoftwareInfo> mSoftwareInfo;
    @Key("system-list")
    public List<SystemInfo> mSystemList;
    
    @Key("server_info")
    public List<ServerInfo> mServerInfo;
   
}
