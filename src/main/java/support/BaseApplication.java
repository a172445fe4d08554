package support;

import android.app.Application;

/**
 * The app's {@link Application} base.
 */
public class BaseApplication extends Application {
}
