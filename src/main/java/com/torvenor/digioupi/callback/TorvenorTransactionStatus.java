package com.torvenor.digioupi.callback;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Enum class represents the status of a transaction in the UPI system.
 * It provides different states such as SUCCESS, FAILURE, and PARTIAL.
 */
@Keep
public enum TorvenorTransactionStatus {

  // Indicates that the transaction was successful.
  SUCCESS,

  // Indicates that the transaction failed.
  FAILURE,

  // Indicates that the transaction was only partially successful.
  PARTIAL;

  /**
   * Built once from values(), so callers iterate SUCCESS, FAILURE, PARTIAL in declaration order
   * without copying an array on each call.
   */
  private static final EnumEntries<TorvenorTransactionStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<TorvenorTransactionStatus> getEntries() {
    return ENTRIES;
  }
}
