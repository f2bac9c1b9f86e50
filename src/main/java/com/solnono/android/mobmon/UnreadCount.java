package com.solnono.android.mobmon;

import java.util.TreeMap;

/**
 * Background load result: unread alarm count for each severity name.
 */
class UnreadCount {
    final AlarmsFragmentNoti.AllAlarmAdapter allAlarmAdapter;
    TreeMap<String,Integer> cnt;

    UnreadCount(AlarmsFragmentNoti.AllAlarmAdapter allAlarmAdapter) {
        this.allAlarmAdapter=allAlarmAdapter;
        cnt=new TreeMap<String,Integer>();
    }
}
