/*
 * Lists the two environments, SANDBOX and PRODUCTION; ENTRIES caches values() once as a Kotlin
 * EnumEntries list, which getEntries returns.
 */
package com.torvenor.digioupi;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum TorvenorEnvironment {

  SANDBOX, PRODUCTION;

  private static final EnumEntries<TorvenorEnvironment> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<TorvenorEnvironment> getEntries() {
    return ENTRIES;
  }
}
