/*
 * Contract for a session that holds a name, a float offset, data and event JSON arrays, and lists
 * of timeline entries and of user and system events. Each collection has an add method and a reset
 * or clear method. System events have no getter.
 */
package app.mp4;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TimelineSession {

      String getName();

      void setName(String name);

      float getOffset();

      void setOffset(float offset);

      JSONArray getDataJson();

      void addDataJson(JSONObject json);

      void resetDataJson();

      JSONArray getEventJson();

      void addEventJson(JSONObject json);

      void resetEventJson();

      ArrayList getTimelineData();

      void addTimelineData(TimelineEntry timelineEntry);

      void clearTimelineData();

      ArrayList getUserEvents();

      void addUserEvent(TimelineEvent timelineEvent);

      void clearUserEvents();

      void addSystemEvent(TimelineEvent timelineEvent);

      void clearSystemEvents();

      String getLastName();
  }
