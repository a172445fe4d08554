/*
 * Keeps one timeline session in memory: a name and offset, JSON arrays of data and events, and
 * lists of timeline entries, user events and system events. Callers fill these through the
 * interface methods. getLastName, getTimelineNames and countItems read the entries, and
 * buildEventsJson turns both event lists into JSON through appendEventsJson. The getters return
 * the live collections held in the fields.
 */
package app.mp4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timeline.TimelineItem;

public final class TimelineSessionImpl implements TimelineSession {
    public JSONArray dataJson = new JSONArray();
    public JSONArray eventJson = new JSONArray();
    public String name;
    public float offset;
    /**
     * This list has no getter, so it is read only through buildEventsJson.
     */
    public final ArrayList systemEvents = new ArrayList();
    public final ArrayList userEvents = new ArrayList();
    public final ArrayList timelineData = new ArrayList();

    /**
     * Appends one JSON object per event to target. A null list or a null element throws
     * NullPointerException from the Kotlin checks. A JSONException stops the loop and is only
     * printed, and the objects already put stay in target.
     */
    public static void appendEventsJson(ArrayList events, JSONArray target) {
        try {
            Intrinsics.checkNotNull(events);
            Iterator it = events.iterator();

            while (it.hasNext()) {
                JSONObject json = new JSONObject();
                TimelineEvent timelineEvent = (TimelineEvent) it.next();

                Intrinsics.checkNotNull(timelineEvent);
                json.put("name", timelineEvent.name);
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                Locale locale = Locale.ENGLISH;

                // The value is rounded to three decimals with the English locale, so the decimal
                // separator is a dot that Float.valueOf can read. For example, 1.23456 becomes
                // "1.235" and then 1.235f.
                String formattedTime = String.format(locale, "%.3f", Arrays.copyOf(new Object[]{timelineEvent.time}, 1));
                Intrinsics.checkNotNullExpressionValue(formattedTime, "format(locale, format, *args)");
                json.put("time", Float.valueOf(formattedTime));
                json.put("screen", timelineEvent.screen);
                // For events that are not internal, the key is left out rather than set to false.
                if (timelineEvent.internal) {
                    json.put("internal", true);
                }
                if (timelineEvent.params != null) {
                    json.put("params", new JSONObject(timelineEvent.params));
                }
                target.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final float getOffset() {
        return this.offset;
    }

    @Override
    public final JSONArray getDataJson() {
        return this.dataJson;
    }

    @Override
    public final JSONArray getEventJson() {
        return this.eventJson;
    }

    @Override
    public final ArrayList getTimelineData() {
        return this.timelineData;
    }

    @Override
    public final ArrayList getUserEvents() {
        return this.userEvents;
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final void setOffset(float offset) {
        this.offset = offset;
    }

    @Override
    public final void addDataJson(JSONObject json) {
        this.dataJson.put(json);
    }

    @Override
    public final void resetDataJson() {
        // This assigns a new array instead of clearing, so an array taken earlier from getDataJson
        // keeps its items.
        this.dataJson = new JSONArray();
    }

    @Override
    public final void addEventJson(JSONObject json) {
        this.eventJson.put(json);
    }

    @Override
    public final void resetEventJson() {
        // Like resetDataJson, this swaps in a new array and leaves the earlier one as it was.
        this.eventJson = new JSONArray();
    }

    @Override
    public final void addTimelineData(TimelineEntry timelineEntry) {
        Intrinsics.checkNotNullParameter(timelineEntry, "timelineData");
        this.timelineData.add(timelineEntry);
    }

    @Override
    public final void clearTimelineData() {
        this.timelineData.clear();
    }

    @Override
    public final void addUserEvent(TimelineEvent timelineEvent) {
        this.userEvents.add(timelineEvent);
    }

    @Override
    public final void clearUserEvents() {
        this.userEvents.clear();
    }

    @Override
    public final void addSystemEvent(TimelineEvent timelineEvent) {
        this.systemEvents.add(timelineEvent);
    }

    @Override
    public final void clearSystemEvents() {
        this.systemEvents.clear();
    }

    @Override
    public final String getLastName() {
        // An empty list gives an empty string rather than null.
        if (!this.timelineData.isEmpty()) {
            ArrayList entries = this.timelineData;
            Object lastEntry = entries.get(entries.size() - 1);
            Intrinsics.checkNotNull(lastEntry);
            return ((TimelineEntry) lastEntry).name;
        }
        return "";
    }

    public final HashSet getTimelineNames() {
        HashSet names = new HashSet();
        // One TimelineName is made per entry. Equal names collapse under the set's equality rules,
        // so the set can be smaller than the number of entries.
        for (TimelineEntry timelineEntry : (ArrayList<TimelineEntry>) this.timelineData) {
            Intrinsics.checkNotNull(timelineEntry);
            String entryName = timelineEntry.name;
            names.add(new TimelineName(entryName));
        }
        return names;
    }

    // Counts the items of all entries whose type is not 2, 3, 4, 5 or 10.
    public final int countItems() {
        int count = 0;
        for (TimelineEntry timelineEntry : (ArrayList<TimelineEntry>) this.timelineData) {
            Intrinsics.checkNotNull(timelineEntry);
            for (TimelineItem item : (ArrayList<TimelineItem>) timelineEntry.items) {
                // For example, one entry with items of types 1, 2 and 10 adds 1 to the count.
                if (item.getType() != 10 && item.getType() != 3 && item.getType() != 4 && item.getType() != 5 && item.getType() != 2) {
                    count++;
                }
            }
        }
        return count;
    }

    public final JSONArray buildEventsJson() {
        JSONArray events = new JSONArray();
        // User events come before system events. A new array is built on each call, and the
        // eventJson field is left untouched.
        appendEventsJson(this.userEvents, events);
        appendEventsJson(this.systemEvents, events);
        return events;
    }
}
