package delegate;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;

/**
 * The activity delegate of React Native's defaults, which knows whether Fabric renders.
 */
public class FabricActivityDelegate extends ReactActivityDelegate {

  private final boolean fabricEnabled;

  public FabricActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
    this.fabricEnabled = fabricEnabled;
  }

  protected boolean isFabricEnabled() {
    return fabricEnabled;
  }
}
