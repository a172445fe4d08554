package com.torvenor.torvenor_permissions;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Asks for the permissions in the "permissions" extra one at a time and returns the outcome as the
 * text of a permission-to-boolean map under the same extra name.
 */
public final class PermissionsActivity extends AppCompatActivity {

    public static final int DEFAULT_INDEX = 0;

    private HashMap permissionResults = new HashMap();
    private String[] requestedPermissions;
    private int permissionIndex = DEFAULT_INDEX;
    private final int permissionRequestCode = 101;

    private ArrayList permissionList = new ArrayList();

    /**
     * Matching uses contains, so any string holding a WebView capture resource name becomes the
     * matching Android permission; other strings pass through unchanged. A null array leaves the
     * list empty.
     */
    private void collectPermissions() {
        if (this.requestedPermissions != null) {
            for (String requestedPermission : requestedPermissions) {
                if (requestedPermission.contains("android.webkit.resource.VIDEO_CAPTURE")) {
                    permissionList.add(Manifest.permission.CAMERA);
                } else if (requestedPermission.contains("android.webkit.resource.AUDIO_CAPTURE")) {
                    permissionList.add(Manifest.permission.RECORD_AUDIO);
                } else {
                    permissionList.add(requestedPermission);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        this.requestedPermissions = extras != null ? extras.getStringArray("permissions") : null;
        collectPermissions();
        // With an empty list this goes straight to evaluateResults and finishes granted with an
        // empty map.
        requestPermissionAt(permissionIndex);
    }

    /**
     * Permissions already granted are recorded as true and skipped without a prompt. Otherwise one
     * request is made and the walk resumes from onRequestPermissionsResult. Once index passes the
     * last entry, results are evaluated.
     */
    private void requestPermissionAt(int index) {
        if (permissionList != null) {
            // getLastIndex is size minus one, so it is -1 for an empty list.
            if (CollectionsKt.getLastIndex(permissionList) >= index) {
                if (ContextCompat.checkSelfPermission(this, (String) permissionList.get(index)) == PackageManager.PERMISSION_GRANTED) {
                    permissionIndex++;
                    // Results are keyed by permission name, so a duplicate entry overwrites the
                    // earlier result.
                    permissionResults.put(permissionList.get(index), true);
                    requestPermissionAt(permissionIndex);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{(String) permissionList.get(index)}, permissionRequestCode);
                }
            } else {
                evaluateResults();
            }
        }
    }

    /**
     * Location counts as requested if either location key is present, whether granted or not. Any
     * denial wins over the location settings check, and the location message wins over camera and
     * microphone; other denials finish without a toast.
     */
    private void evaluateResults() {
        boolean isLocationPermissionRequested = false;
        if (permissionResults.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionResults.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
            isLocationPermissionRequested = true;
        }
        var deniedPermissions = new ArrayList();
        for (Map.Entry result : (Set<Map.Entry>) permissionResults.entrySet()) {
            if (!(boolean) result.getValue()) {
                deniedPermissions.add(result.getKey());
            }
        }
        if (deniedPermissions.size() > 0) {
            String message = "";
            if (isLocationPermissionRequested) {
                message = "Please allow coarse and fine location permission";
            } else {
                if (deniedPermissions.contains(Manifest.permission.CAMERA)) {
                    message = "Please allow camera permission";
                } else if (deniedPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
                    message = "Please allow microphone permission";
                }
            }
            if (message.length() > 0) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            finishWithDenied(MapsKt.toMutableMap(permissionResults));
        } else if (isLocationPermissionRequested) {
            checkLocationSettings2();
        } else {
            finishWithGranted(MapsKt.toMutableMap(permissionResults));
        }
    }

    private void checkLocationSettings2() {
        SettingsClient client = LocationServices.getSettingsClient(this);
        Intrinsics.checkNotNullExpressionValue(client, "getSettingsClient(...)");
        // The second argument is the interval in milliseconds: 60000 is one minute.
        LocationRequest locationRequest = new LocationRequest.Builder(104, 60000L).setWaitForAccurateLocation(false).build();
        Intrinsics.checkNotNullExpressionValue(locationRequest, "build(...)");
        // The builder is a field, so each call adds another request to the same builder.
        settingsRequestBuilder.addLocationRequest(locationRequest);

        /* Get task object with locations settings and set callbacks for different states */
        Task task = client.checkLocationSettings(settingsRequestBuilder.build());
        Intrinsics.checkNotNullExpressionValue(task, "checkLocationSettings(...)");

        /* Correct Location Settings Configuration, finishing with granted */
        task.addOnSuccessListener((OnSuccessListener) ((locationSettingsResponse) -> {
            Map map = MapsKt.toMutableMap(PermissionsActivity.this.permissionResults);
            map.put("LocationSettings", true);
            PermissionsActivity.this.finishWithGranted(map);
        }));

        /* This triggers the settings alert dialog.
        * If response success it finishes activity with Granted
        * otherwise finish with denied */
        task.addOnFailureListener((OnFailureListener) (exception -> {
            Intrinsics.checkNotNullParameter(exception, "exception");
            if (exception instanceof ResolvableApiException) {
                try {
                    // Keeps the checked catch below legal; never runs.
                    if (false) {
                        throw new IntentSender.SendIntentException();
                    }
                    /* Launches intent with the settings response */
                    IntentSenderRequest intentSenderRequest = null;
                    PendingIntent resolution = ((ResolvableApiException) exception).getStatus().getResolution();
                    if (resolution != null) {
                        IntentSender intentSender = resolution.getIntentSender();
                        if (intentSender != null) {
                            IntentSenderRequest.Builder builder = new IntentSenderRequest.Builder(intentSender);
                            intentSenderRequest = builder.build();
                        }
                    }
                    if (intentSenderRequest != null) {
                        // The outcome of the settings dialog is delivered to settingsLauncher.
                        this.settingsLauncher.launch(intentSenderRequest);
                    } else {
                        Map map = MapsKt.toMutableMap(this.permissionResults);
                        map.put("LocationSettings", false);
                        PermissionsActivity.this.finishWithDenied(map);
                    }
                } catch (IntentSender.SendIntentException e2) {

                    Map map = MapsKt.toMutableMap(this.permissionResults);
                    map.put("LocationSettings", false);
                    PermissionsActivity.this.finishWithDenied(map);
                }
            } else {
                Map map = MapsKt.toMutableMap(this.permissionResults);
                map.put("LocationSettings", false);
                PermissionsActivity.this.finishWithDenied(map);
            }
        }));
    }


    private final LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder();

    /**
     * Registered during field initialisation, before the activity starts, as the Activity Result
     * API requires.
     */
    private final ActivityResultLauncher settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), (ActivityResultCallback<ActivityResult>) (result) -> {

                /* On this callback the settings response is returned, result Ok means the user
                * accepted updating the location settings */
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Map map = MapsKt.toMutableMap(PermissionsActivity.this.permissionResults);
                    map.put("LocationSettings", true);
                    PermissionsActivity.this.finishWithGranted(map);
                } else {
                    Map map = MapsKt.toMutableMap(PermissionsActivity.this.permissionResults);
                    map.put("LocationSettings", false);
                    PermissionsActivity.this.finishWithDenied(map);
                }
            });

    /**
     * Result code 0 is RESULT_CANCELED; the map is sent as its toString text, not as structured
     * data.
     */
    private final void finishWithDenied(Map permissionMap) {
        Intent intent = new Intent();
        intent.putExtra("permissions", permissionMap.toString());
        this.setResult(0, intent);
        this.finish();
    }

    private final void finishWithGranted(Map permissionMap) {
        Intent intent = new Intent();
        intent.putExtra("permissions", permissionMap.toString());
        // -1 is RESULT_OK.
        this.setResult(-1, intent);
        this.finish();
    }

    /**
     * Only replies to this activity's request code are handled. If a rationale should be shown,
     * the result is not recorded yet: Allow requests the same permission again and its reply
     * arrives here once more, while Deny records false and moves on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.permissionRequestCode) {
            int index = 0;
            int count = permissions.length;

            while (index < count) {
                String permission = permissions[index];
                int grantResult = grantResults[index];
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showRationaleDialog(permission, (Function1<Boolean, Unit>) (isGranted) -> {
                        if (isGranted) {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{permission},
                                    this.permissionRequestCode);
                        } else {
                            this.permissionResults.put(permission, false);

                            /* Proceeds with the next permission. */
                            this.permissionIndex = this.permissionIndex + 1;
                            this.requestPermissionAt(this.permissionIndex);
                        }
                        // Function1 must return Unit.
                        return Unit.INSTANCE;
                    });
                } else {
                    permissionResults.put(permission, grantResult == PackageManager.PERMISSION_GRANTED);
                    permissionIndex++;
                    requestPermissionAt(permissionIndex);
                }
                ++index;
            }
        }
    }

    /**
     * The message shows the permission string exactly as requested. Both buttons pass their answer
     * to onRationaleResponse.
     */
    private void showRationaleDialog(String permissionName, Function1 onRationaleResponse) {
        final View inflate = LayoutInflater.from(this).inflate(R.layout.permission_rationale_dialog, (ViewGroup) null);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        TextView titleTv = inflate.findViewById(R.id.rationale_message);
        titleTv.setText((CharSequence) ("This app needs " + permissionName + " permission to perform some features. Allow?"));
        Button allowTv = (Button) inflate.findViewById(R.id.allow_button);
        Button denyTv = (Button) inflate.findViewById(R.id.deny_button);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflate);
        // Back or an outside tap cancels the dialog, which counts as Deny.
        builder.setOnCancelListener((dialog) -> onRationaleDeclined(onRationaleResponse, inflate));
        AlertDialog rationaleDialog = builder.setTitle("Permissions request").create();
        allowTv.setOnClickListener((v) -> { rationaleDialog.dismiss(); onRationaleAccepted(onRationaleResponse, v); });
        denyTv.setOnClickListener((v) -> { rationaleDialog.dismiss(); onRationaleDeclined(onRationaleResponse, v); });
        rationaleDialog.show();
    }

    private static final void onRationaleAccepted(Function1 onRationaleResponse, View it) {
        Intrinsics.checkNotNullParameter(onRationaleResponse, "$onRationaleResponse");
        onRationaleResponse.invoke(true);
    }

    private static final void onRationaleDeclined(Function1 onRationaleResponse, View it) {
        Intrinsics.checkNotNullParameter(onRationaleResponse, "$onRationaleResponse");
        onRationaleResponse.invoke(false);
    }
}
