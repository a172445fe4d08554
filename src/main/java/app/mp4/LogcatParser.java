package app.mp4;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogcatParser {
  public final LogSource source;

  public LogcatParser(LogSource logSource) {
    this.source = logSource;
  }

  // Lines that cannot be parsed or are older than startMillis are skipped; times are in seconds relative to startMillis.
  public final JSONArray parse(long startMillis) throws IOException {
    JSONArray jSONArray = new JSONArray();
    BufferedReader reader = this.source.openReader();
    try {
      while (true) {
        String readLine = reader.readLine();
        if (readLine == null) {
          break;
        }
        // Splits into at most five fields, so the fifth keeps the tag and message with their spaces.
        String[] split = readLine.trim().split("\\s+", 5);
        JSONObject jSONObject;
        try {
          // Field 0 is seconds. For example, 12.3456 becomes 12346 ms; minus startMillis 12000 gives
          // 0.346.
          float round = (float) ((Math.round(Double.parseDouble(split[0]) * 1000.0d) - startMillis) / 1000.0d);
          if (!(round < 0.0f)) {
            jSONObject = new JSONObject();
            jSONObject.put("timeLine", round);
            jSONObject.put("level", split[3].toLowerCase(Locale.ENGLISH));
            // Splits on the first colon only. A line without a colon throws here and is dropped.
            String[] split2 = split[4].split(":", 2);
            jSONObject.put("tag", split2[0]);
            jSONObject.put("message", split2[1]);
          } else {
            jSONObject = null;
          }
        } catch (Exception e) {
          jSONObject = null;
        }
        if (jSONObject != null) {
          jSONArray.put(jSONObject);
        }
      }
    } finally {
      reader.close();
      this.source.release();
    }
    jSONArray.length();
    return jSONArray;
  }
}
