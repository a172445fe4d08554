/*
 * Shows the status layout by passing its LayoutIds id to the Fragment constructor.
 */
package com.torvenor.digioupi.ui.upiscreen;

import androidx.fragment.app.Fragment;

import resources.LayoutIds;

public final class StatusFragment extends Fragment {

  public StatusFragment() {
    super(LayoutIds.TORVENOR_STATUS_LAYOUT);
  }
}
