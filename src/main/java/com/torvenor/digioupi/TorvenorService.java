/*
 * Names the two supported services, MANDATE and REVERSE_PENNY_DROP; getEntries returns a Kotlin
 * EnumEntries list built once from values().
 */
package com.torvenor.digioupi;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Supported Services
 */
@Keep
public enum TorvenorService {

  MANDATE, REVERSE_PENNY_DROP;

  private static final EnumEntries<TorvenorService> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<TorvenorService> getEntries() {
    return ENTRIES;
  }
}
