package com.solnono.android.mobmon;

import java.util.List;
import java.util.TreeMap;

import com.solnono.android.mobmon.db.AlarmItem;

/**
 * Background load result: the alarms loaded and the unread alarm count for each severity name.
 */
class UnreadCount {
    final AlarmsFragmentNoti.AllAlarmAdapter allAlarmAdapter;
    TreeMap<String,Integer> cnt;
    List<AlarmItem> list;

    UnreadCount(AlarmsFragmentNoti.AllAlarmAdapter allAlarmAdapter) {
        this.allAlarmAdapter=allAlarmAdapter;
        cnt=new TreeMap<String,Integer>();
    }
}
