/*
 * Wraps one campaign JSON object as an inbox record, read through its inApp object. Records are
 * kept in two stores keyed by notification id: a static in-memory map that each update replaces,
 * and a JSON array in the SDK preferences that accumulates. updateInboxes writes both stores, and
 * getInboxes reads either or both and can clear them. Both methods are synchronized on the class,
 * so read-modify-write updates of the queue do not interleave.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.minevel.aiqua.sdk.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An inbox record: a type-4 in-app campaign. The records of the latest fetch are kept in memory,
 * and every fetch's records are also queued in the SDK's preferences until they are removed.
 */
public class AiqInbox {
    private static final String KEY_QUEUED = "aiqInboxes";

    /**
     * The most inbox records one fetch keeps.
     */
    public static int recordLimit = 20;

    /**
     * Insertion-ordered, so getInboxes returns these records in the order of the last update.
     */
    private static final Map<String, AiqInbox> inMemory = new LinkedHashMap<>();

    private final JSONObject campaign;

    private AiqInbox(JSONObject campaign) {
        this.campaign = campaign;
    }

    public interface FetchCallback {
        void onFetched(AiqInbox[] inboxes);
    }

    public static AiqInbox getAiqInbox(JSONObject campaign) {
        return new AiqInbox(campaign);
    }

    private JSONObject inApp() {
        JSONObject inApp = campaign.optJSONObject("inApp");
        // A missing inApp reads as an empty object, so the getters return "" and 0 instead of
        // throwing.
        return inApp != null ? inApp : new JSONObject();
    }

    public long getNotificationId() {
        return inApp().optLong("notificationId");
    }

    public String getTitle() {
        return inApp().optString("title");
    }

    public String getMessage() {
        return inApp().optString("message");
    }

    public String getDeepLink() {
        return inApp().optString("deepLink");
    }

    public String getImageUrl() {
        return inApp().optString("imageUrl");
    }

    /** Seconds since the epoch. */
    public long getStartTime() {
        return inApp().optLong("startTime");
    }

    /** Seconds since the epoch. */
    public long getEndTime() {
        return inApp().optLong("endTime");
    }

    public JSONObject toJSON() {
        // Returns the held object itself, so changes to it reach this record and whatever a later
        // writeQueued stores.
        return campaign;
    }

    /**
     * The records of a fetch replace those in memory and join those queued.
     */
    public static synchronized void updateInboxes(Context context, Map<String, AiqInbox> records) {
        inMemory.clear();
        inMemory.putAll(records);
        Map<String, AiqInbox> queued = readQueued(context);
        // A record whose id is already queued replaces the stored campaign but keeps its place in
        // the queue's order.
        queued.putAll(records);
        writeQueued(context, queued);
    }

    /**
     * The records in memory and, or, those queued, once each by notification id; [remove] takes
     * them out of the places read.
     */
    public static synchronized AiqInbox[] getInboxes(Context context, boolean remove, boolean queued, boolean inMem) {
        Map<String, AiqInbox> result = new LinkedHashMap<>();
        if (inMem) {
            result.putAll(inMemory);
        }
        if (queued) {
            for (Map.Entry<String, AiqInbox> entry : readQueued(context).entrySet()) {
                // On a shared id the in-memory record wins; the queued copy is added only when the
                // id is absent.
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Removal clears only the stores that were read. For example, remove with queued set to
        // false leaves the queue untouched.
        if (remove) {
            if (inMem) {
                inMemory.clear();
            }
            if (queued) {
                writeQueued(context, new LinkedHashMap<String, AiqInbox>());
            }
        }
        return result.values().toArray(new AiqInbox[0]);
    }

    private static Map<String, AiqInbox> readQueued(Context context) {
        Map<String, AiqInbox> records = new LinkedHashMap<>();
        // A queue that was never saved reads as an empty array.
        String text = Logger.sharedPreferences(context).getString(KEY_QUEUED, "[]");
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                AiqInbox inbox = new AiqInbox(array.getJSONObject(i));
                // Records are keyed again by notification id. Two queued campaigns with the same
                // id, or two without one (both key "0"), collapse into one record, and the later
                // one wins.
                records.put(String.valueOf(inbox.getNotificationId()), inbox);
            }
        } catch (JSONException e) {
            // An unreadable entry ends the loop, but the records read before it are still
            // returned.
            Logger.log(e, "AiqInbox", "Unreadable inbox queue");
        }
        return records;
    }

    private static void writeQueued(Context context, Map<String, AiqInbox> records) {
        List<JSONObject> campaigns = new ArrayList<>();
        for (AiqInbox inbox : records.values()) {
            campaigns.add(inbox.campaign);
        }
        SharedPreferences.Editor editor = Logger.sharedPreferences(context).edit();
        editor.putString(KEY_QUEUED, new JSONArray(campaigns).toString());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
