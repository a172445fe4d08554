package com.torvenor.digioupi.data.model;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Has no PARTIAL value, so TorvenorTransactionStatus.PARTIAL has no counterpart here.
 */
@Keep
public enum TransactionStatus {

  SUCCESS, FAILURE;

  private static final EnumEntries<TransactionStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<TransactionStatus> getEntries() {
    return ENTRIES;
  }
}
