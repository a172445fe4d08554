package com.torvenor.kyc_native_camera;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding mapper for this module. The lookup is never filled, so no layout id here resolves to a
 * binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

    @Override
    public List collectDependencies() {
        // Hands off to the base adapters mapper so that its bindings are still found.
        ArrayList dependencies = new ArrayList(1);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so with the empty lookup this branch
        // never runs and null is returned.
        if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            if (view.getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // The same rule applies to multi-root layouts: only the first view's tag is checked, and a
        // null or empty array returns null.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    /**
     * No layout tag belongs to this module, so 0 is returned and the lookup is left to the other
     * mappers.
     */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    /**
     * No binding ids are defined here, so null is returned and the name is left to the base
     * adapters mapper.
     */
    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
