package sms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the OTP out of an SMS text.
 */
public final class SmsParser {
  private static final Pattern OTP = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

  private SmsParser() {
  }

  /**
   * The first run of 4 to 8 digits, or "" when there is none. A message from the SMS Retriever
   * (not consentMode) ends with the app's 11-character hash, which is left out of the search.
   */
  public static String extractOtp(String message, boolean consentMode) {
    if (message == null) {
      return "";
    }
    String text = message.trim();
    if (!consentMode && text.length() > 11) {
      text = text.substring(0, text.length() - 11);
    }
    Matcher matcher = OTP.matcher(text);
    return matcher.find() ? matcher.group() : "";
  }
}
