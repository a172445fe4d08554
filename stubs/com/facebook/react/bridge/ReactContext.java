/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the modules' context. With no JS engine, what native code
 * emits to JS is recorded in {@link #getEmittedEvents()}. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
  private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final List<Map.Entry<String, Object>> mEmittedEvents = new CopyOnWriteArrayList<>();
  private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity.get();
  }

  public boolean hasActiveCatalystInstance() {
    // Always true in this stub, unlike React Native, where it is true only while a Catalyst
    // instance exists and has not been destroyed.
    return true;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.remove(listener);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Only the device event emitter is served; React Native gives a proxy for any JS module
    // interface, but here any other class throws.
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (eventName, data) -> mEmittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    return (T) emitter;
  }

  /** The events emitted to JS, in order, as (name, data). */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return Collections.unmodifiableList(new ArrayList<>(mEmittedEvents));
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostDestroy();
    }
    mCurrentActivity = new WeakReference<>(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onNewIntent(intent);
    }
  }
}
