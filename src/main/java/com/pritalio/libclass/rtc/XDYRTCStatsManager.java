package com.pritalio.libclass.rtc;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers the engine's statistics into one report a user: the own audio, video and channel
 * stats (3001), a remote user's audio and video stats (3002). A report is given once every kind
 * of its side has come in since the last one.
 */
public class XDYRTCStatsManager {
    private static final String[] LOCAL_KINDS = {"audioStats", "videoStats", "channelStats"};
    private static final String[] REMOTE_KINDS = {"audioStats", "videoStats"};
    private static XDYRTCStatsManager instance;

    private final Map<Integer, HashMap<String, Object>> localStats = new HashMap<>();
    private final Map<Integer, HashMap<String, Object>> remoteStats = new HashMap<>();

    public static synchronized XDYRTCStatsManager getInstance() {
        if (instance == null) {
            instance = new XDYRTCStatsManager();
        }
        return instance;
    }

    public synchronized void resetLocalManager() {
        localStats.clear();
    }

    public synchronized void resetRemotelManager() {
        remoteStats.clear();
    }

    public synchronized HashMap<String, Object> setLocalStats(int uid, Object stats, String kind) {
        return put(localStats, LOCAL_KINDS, uid, (Map<?, ?>) JSON.toJSON(stats), kind);
    }

    /** The user is the stats' uid. */
    public synchronized HashMap<String, Object> setRemoteStats(Object stats, String kind) {
        Map<?, ?> values = (Map<?, ?>) JSON.toJSON(stats);
        return put(remoteStats, REMOTE_KINDS, (Integer) values.get("uid"), values, kind);
    }

    private HashMap<String, Object> put(Map<Integer, HashMap<String, Object>> users, String[] kinds,
                                        int uid, Map<?, ?> values, String kind) {
        HashMap<String, Object> report = users.get(uid);
        if (report == null) {
            report = new HashMap<>();
            report.put("uid", uid);
            users.put(uid, report);
        }
        report.put(kind, values);
        for (String each : kinds) {
            if (!report.containsKey(each)) {
                return null;
            }
        }
        users.remove(uid);
        return report;
    }
}
