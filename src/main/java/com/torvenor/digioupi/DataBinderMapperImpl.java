/*
 * Maps layout resource ids to their binding classes for the Android data binding runtime. The
 * static block gives each of the eight layout ids in LayoutIds a local number from 1 to 8.
 * getDataBinder uses that number to pick a case, checks the root view's tag against the tag string
 * that case expects, and builds the matching binding. collectDependencies names one further mapper
 * for the runtime to consult, so layouts not handled here can be resolved there.
 */
package com.torvenor.digioupi;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import resources.LayoutIds;

import databinding.DigioLoaderBinding;
import databinding.DigioPennyDropLayoutBinding;
import databinding.DigioPennyDropStatusBinding;
import databinding.DigioPennydropLoaderBinding;
import databinding.DigioStatusLayoutBinding;
import databinding.DigioUpiLayoutBinding;
import databinding.PennydropItemsBinding;
import databinding.UpiItemsBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are layout resource ids and values are the local case numbers used in getDataBinder's
   * switch; the initial capacity matches the eight entries put in the static block.
   */
  final private static SparseIntArray layoutIds = new SparseIntArray(8);

  static {
    // Numbering starts at 1 because SparseIntArray.get returns 0 for an absent key, so 0 means the
    // id is not one of these layouts.
    layoutIds.put(LayoutIds.TORVENOR_LOADER, 1);
    layoutIds.put(LayoutIds.TORVENOR_PENNY_DROP_LAYOUT, 2);
    layoutIds.put(LayoutIds.TORVENOR_PENNY_DROP_STATUS, 3);
    layoutIds.put(LayoutIds.TORVENOR_PENNYDROP_LOADER, 4);
    layoutIds.put(LayoutIds.TORVENOR_STATUS_LAYOUT, 5);
    layoutIds.put(LayoutIds.TORVENOR_UPI_LAYOUT, 6);
    layoutIds.put(LayoutIds.PENNYDROP_ITEMS, 7);
    layoutIds.put(LayoutIds.UPI_ITEMS, 8);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Lists the base adapters mapper so the data binding runtime also consults it for layouts this
    // mapper does not handle.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // For example, LayoutIds.TORVENOR_UPI_LAYOUT maps to 6. A view tagged
    // "layout/torvenor_upi_layout_0" yields a DigioUpiLayoutBinding, and any other tag throws
    // IllegalArgumentException. An id outside the map reads as 0, skips the switch and returns
    // null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag identifies which layout the view was inflated from, so a view without one fails
      // with RuntimeException before any case runs.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/torvenor_loader_0".equals(tag)) {
            return new DigioLoaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for torvenor_loader is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/torvenor_penny_drop_layout_0".equals(tag)) {
            return new DigioPennyDropLayoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for torvenor_penny_drop_layout is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/torvenor_penny_drop_status_0".equals(tag)) {
            return new DigioPennyDropStatusBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for torvenor_penny_drop_status is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/torvenor_penydrop_loader_0".equals(tag)) {
            return new DigioPennydropLoaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for torvenor_penydrop_loader is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/torvenor_status_layout_0".equals(tag)) {
            return new DigioStatusLayoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for torvenor_status_layout is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/torvenor_upi_layout_0".equals(tag)) {
            return new DigioUpiLayoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for torvenor_upi_layout is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/pennydrop_items_0".equals(tag)) {
            return new PennydropItemsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for pennydrop_items is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/upi_items_0".equals(tag)) {
            return new UpiItemsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for upi_items is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // A null or empty views array returns null without consulting the layout map.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
