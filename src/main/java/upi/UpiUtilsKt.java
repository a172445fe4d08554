package upi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

import com.torvenor.digioupi.callback.TorvenorUpiResponse;
import com.torvenor.digioupi.events.TorvenorUPIEvents;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class UpiUtilsKt {
    /**
     * Copies the message, status code and crash report into a new response as given.
     */
    public static final TorvenorUpiResponse createResponse(String crashReport, String message, int statusCode) {
        Intrinsics.checkNotNullParameter(message, "message");
        TorvenorUpiResponse response = new TorvenorUpiResponse();
        response.setMessage(message);
        response.setStatusCode(statusCode);
        response.setCrashReport(crashReport);
        return response;
    }

    /**
     * Both formats use the default locale, so month names follow the device language. Any parse or
     * format failure returns the input unchanged.
     */
    public static final String formatDate(String inputDate) {
        Intrinsics.checkNotNullParameter(inputDate, "inputDate");

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            Date date = inputFormat.parse(inputDate);
            return outputFormat.format(date);
        } catch (Exception e) {
            return inputDate;
        }
    }

    /**
     * Builds "Bearer " plus the Base64 of clientId:clientSecret in UTF-8. Any failure yields an
     * empty string rather than an exception.
     */
    public static final String createBearerToken(String clientId, String clientSecret) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
        String token;
        try {
            String credentials = clientId + ":" + clientSecret;
            byte[] bytes = credentials.getBytes(Charset.forName("UTF-8"));
            // No line breaks, and '-' and '_' in place of '+' and '/'.
            token = "Bearer " + Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            token = "";
        }

        return token;
    }

    public static final Bitmap getAppIcon(Context context, String packageName) {
        Intrinsics.checkNotNullParameter(context, "context");
        PackageManager packageManager = context.getPackageManager();
        Bitmap icon;
        // From API 26 icons may be adaptive rather than bitmap drawables, so the helper handles
        // both kinds. Older releases use a plain cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intrinsics.checkNotNull(packageManager);
            icon = getAppIconBitmap(packageManager, packageName);
        } else {
            try {
                Intrinsics.checkNotNull(packageName);
                Drawable drawable = packageManager.getApplicationIcon(packageName);
                Intrinsics.checkNotNullExpressionValue(drawable, "getApplicationIcon(...)");
                // A non-bitmap icon makes this cast throw, which the catch turns into null.
                icon = ((BitmapDrawable) drawable).getBitmap();
            } catch (Exception e) {
                e.printStackTrace();
                icon = null;
            }
        }

        return icon;
    }

    public static final Bitmap getAppIconBitmap(PackageManager packageManager, String packageName) {
        Intrinsics.checkNotNullParameter(packageManager, "packageManager");
        try {
            Intrinsics.checkNotNull(packageName);
            Drawable icon = packageManager.getApplicationIcon(packageName);
            Intrinsics.checkNotNullExpressionValue(icon, "getApplicationIcon(...)");
            // Drawables that are neither bitmap nor adaptive fall through and return null.
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }

            if (icon instanceof AdaptiveIconDrawable) {
                // The background goes first so the foreground is drawn over it. The bitmap takes
                // the combined layers' intrinsic size.
                Drawable[] layers = new Drawable[]{((AdaptiveIconDrawable) icon).getBackground(), ((AdaptiveIconDrawable) icon).getForeground()};
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                layerDrawable.draw(canvas);
                return bitmap;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final String getAppLabel(String packageName, Context context) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            PackageManager packageManager = context.getPackageManager();

            ApplicationInfo appInfo;
            // API 33 added the ApplicationInfoFlags overload; older releases take int flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appInfo = packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L));
            } else {
                appInfo = packageManager.getApplicationInfo(packageName, 0);
            }

            return packageManager.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package escapes as the checked NameNotFoundException even though this
            // method declares none.
            throw sneakyThrow(e);
        }
    }

    public static final boolean isPackageInstalled(String packageName, Context context) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(context, "context");

        boolean installed;
        // Any Throwable, not only a missing package, ends up reported as false.
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L));
            } else {
                packageManager.getApplicationInfo(packageName, 0);
            }
            installed = true;
        } catch (Throwable e) {
            installed = false;
        }

        return installed;
    }

    public static final TorvenorUPIEvents createEvent(String name, String data) {
        return new TorvenorUPIEvents(name, data);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
