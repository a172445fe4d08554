/*
 * Holds the result of a UPI flow as a mutable value object: a nach id, message, status code,
 * status text and crash report, each set and read on its own. Every field starts null, so readers
 * must handle absent values. toString prints all five fields and shows an unset one as "null".
 */
package com.torvenor.digioupi.callback;

import androidx.annotation.Keep;

@Keep
public final class TorvenorUpiResponse {

  private String nachId;

  private String message;

  /**
   * Boxed, so an unset code stays null instead of defaulting to 0.
   */
  private Integer statusCode;

  private String status;

  private String crashReport;

  public final String getCrashReport() {
    return this.crashReport;
  }

  public final String getMessage() {
    return this.message;
  }

  public final String getNachId() {
    return nachId;
  }

  public final String getStatus() {
    return this.status;
  }

  public final Integer getStatusCode() {
    return this.statusCode;
  }

  public final void setCrashReport(String crashReport) {
    this.crashReport = crashReport;
  }

  public final void setMessage(String message) {
    this.message = message;
  }

  public final void setNachId(String nachId) {
    this.nachId = nachId;
  }

  public final void setStatus(String status) {
    this.status = status;
  }

  public final void setStatusCode(Integer statusCode) {
    this.statusCode = statusCode;
  }

  @Override
  public String toString() {
    return "TorvenorUpiResponse(nachId= " + nachId + ", message= " + this.message + ", statusCode= " + this.statusCode + ", status= " + this.status + ", crash_report= " + this.crashReport + " )";
  }
}
