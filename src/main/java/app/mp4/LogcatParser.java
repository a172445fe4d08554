/*
 * Turns text log lines from a LogSource into a JSON array of objects with timeLine, level, tag and
 * message fields. It reads line by line until end of input. The reader is closed and the source
 * released even when reading throws.
 */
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
    JSONArray entries = new JSONArray();
    BufferedReader reader = this.source.openReader();
    try {
      while (true) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        // Splitting into at most five fields lets the last one keep the rest of the line, spaces
        // included. Fields 1 and 2 are not used.
        String[] fields = line.trim().split("\\s+", 5);
        JSONObject entry;
        try {
          // For example, "12.345" with startMillis 12000 gives 12345 - 12000 = 345 ms, so the time
          // is 0.345.
          float time = (float) ((Math.round(Double.parseDouble(fields[0]) * 1000.0d) - startMillis) / 1000.0d);
          if (!(time < 0.0f)) {
            entry = new JSONObject();
            entry.put("timeLine", time);
            entry.put("level", fields[3].toLowerCase(Locale.ENGLISH));
            // The line is split at the first colon only, so a message keeps its leading space. A
            // line with no colon makes index 1 throw and is dropped.
            String[] tagAndMessage = fields[4].split(":", 2);
            entry.put("tag", tagAndMessage[0]);
            entry.put("message", tagAndMessage[1]);
          } else {
            entry = null;
          }
        } catch (Exception e) {
          entry = null;
        }
        if (entry != null) {
          entries.put(entry);
        }
      }
    } finally {
      reader.close();
      this.source.release();
    }
    entries.length();
    return entries;
  }
}
