/*
 * Runs a series of Android runtime permission requests, taken from the "permissions" string-array
 * extra, one permission at a time, and reports the outcome as the activity result. onCreate
 * normalizes the names in collectPermissions. requestPermissionAt then walks permissionList by
 * permissionIndex, skipping permissions that are already granted and asking for the rest.
 * onRequestPermissionsResult records each answer in permissionResults, sometimes after a rationale
 * dialog, and moves the index forward. When the list runs out, evaluateResults finishes with
 * RESULT_CANCELED on any denial, checks device location settings when location was granted, and
 * otherwise finishes with RESULT_OK. Every finish path sends the results map as text in the
 * "permissions" extra.
 */
package com.torvenor.torvenor_permissions;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PermissionsActivity extends AppCompatActivity {

    /**
     * Starting position in permissionList.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Maps each normalized permission name to whether it was granted. A repeated name overwrites
     * its earlier entry.
     */
    private HashMap<String, Boolean> permissionResults = new HashMap<>();
    private String[] requestedPermissions;
    /**
     * Position in permissionList of the permission currently being handled. It moves forward only
     * after that permission's result has been recorded.
     */
    private int permissionIndex = DEFAULT_INDEX;
    /**
     * Identifies this activity's own permission requests when results come back in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 101;

    /**
     * Normalized permission names in request order. Duplicates are kept.
     */
    private ArrayList<String> permissionList = new ArrayList<>();

    /**
     * Any entry containing the video-capture resource string becomes CAMERA, one containing audio
     * capture becomes RECORD_AUDIO, and the rest pass through unchanged. For example, the input
     * [android.webkit.resource.VIDEO_CAPTURE, android.permission.ACCESS_FINE_LOCATION] becomes
     * [CAMERA, ACCESS_FINE_LOCATION]. A null array leaves the list empty.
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
        // A missing intent or missing extras leave the list empty. requestPermissionAt then goes
        // straight to evaluateResults, which finishes with RESULT_OK and the text "{}".
        this.requestedPermissions = extras != null ? extras.getStringArray("permissions") : null;
        collectPermissions();
        requestPermissionAt(permissionIndex);
    }

    /**
     * An already granted permission is recorded as true and skipped by recursing on the next
     * index, so each consecutive granted entry adds one level of recursion. The first permission
     * not yet granted triggers a system request, whose answer arrives in
     * onRequestPermissionsResult. Once the index passes the end, the results are evaluated.
     */
    private void requestPermissionAt(int index) {
        if (permissionList != null) {
            if (index < permissionList.size()) {
                if (ContextCompat.checkSelfPermission(this, permissionList.get(index)) == PackageManager.PERMISSION_GRANTED) {
                    permissionIndex++;
                    permissionResults.put(permissionList.get(index), true);
                    requestPermissionAt(permissionIndex);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permissionList.get(index)}, permissionRequestCode);
                }
            } else {
                evaluateResults();
            }
        }
    }

    /**
     * Location counts as requested when either location permission appears among the recorded
     * keys, whether granted or not.
     */
    private void evaluateResults() {
        boolean isLocationPermissionRequested = false;
        if (permissionResults.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionResults.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
            isLocationPermissionRequested = true;
        }
        List<String> deniedPermissions = new ArrayList<>();
        for (Map.Entry<String, Boolean> result : permissionResults.entrySet()) {
            if (!result.getValue()) {
                deniedPermissions.add(result.getKey());
            }
        }
        // Only one toast is shown, chosen in the order location, camera, then microphone. For
        // example, with CAMERA and RECORD_AUDIO both denied, the toast asks for camera. Other
        // denied permissions show no toast but still finish denied.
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
            finishWithDenied(new LinkedHashMap<>(permissionResults));
        } else if (isLocationPermissionRequested) {
            checkLocationSettings();
        } else {
            finishWithGranted(new LinkedHashMap<>(permissionResults));
        }
    }

    /**
     * Asks the settings client whether the device settings satisfy a low-power request with a
     * 60000 ms interval. Success finishes granted with an extra "LocationSettings" entry set to
     * true. A resolvable failure launches the system resolution through settingsLauncher. Any
     * other failure finishes denied with "LocationSettings" set to false.
     */
    private void checkLocationSettings() {
        SettingsClient client = LocationServices.getSettingsClient(this);
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, 60000L).setWaitForAccurateLocation(false).build();
        // settingsRequestBuilder is a field, so each call adds its request to the same builder.
        settingsRequestBuilder.addLocationRequest(locationRequest);

        /* Get task object with locations settings and set callbacks for different states */
        Task<LocationSettingsResponse> task = client.checkLocationSettings(settingsRequestBuilder.build());

        /* Correct Location Settings Configuration, finishing with granted */
        task.addOnSuccessListener(locationSettingsResponse -> {
            Map<String, Boolean> map = new LinkedHashMap<>(permissionResults);
            map.put("LocationSettings", true);
            finishWithGranted(map);
        });

        /* This triggers the settings alert dialog.
        * If response success it finishes activity with Granted
        * otherwise finish with denied */
        task.addOnFailureListener(exception -> {
            // The resolution is shown only when the exception is resolvable and supplies both a
            // PendingIntent and its IntentSender. Otherwise the result is a denial.
            if (exception instanceof ResolvableApiException) {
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
                    this.settingsLauncher.launch(intentSenderRequest);
                } else {
                    Map<String, Boolean> map = new LinkedHashMap<>(this.permissionResults);
                    map.put("LocationSettings", false);
                    finishWithDenied(map);
                }
            } else {
                Map<String, Boolean> map = new LinkedHashMap<>(this.permissionResults);
                map.put("LocationSettings", false);
                finishWithDenied(map);
            }
        });
    }


    /**
     * This builder is shared with checkLocationSettings and reused across its calls.
     */
    private final LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder();

    /**
     * Registered during field initialization, which is before the activity starts, as the activity
     * result API requires. RESULT_OK finishes granted with "LocationSettings" set to true. Any
     * other code, including the user backing out, finishes denied.
     */
    private final ActivityResultLauncher<IntentSenderRequest> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), (result) -> {

                /* On this callback the settings response is returned, result Ok means the user
                * accepted updating the location settings */
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Map<String, Boolean> map = new LinkedHashMap<>(permissionResults);
                    map.put("LocationSettings", true);
                    finishWithGranted(map);
                } else {
                    Map<String, Boolean> map = new LinkedHashMap<>(permissionResults);
                    map.put("LocationSettings", false);
                    finishWithDenied(map);
                }
            });

    /**
     * The map is sent as its toString text, not as structured data.
     */
    private void finishWithDenied(Map<String, Boolean> permissionMap) {
        // The extra holds the map's toString text, for example
        // "{android.permission.CAMERA=false}", under the same "permissions" key used by
        // finishWithGranted.
        Intent intent = new Intent();
        intent.putExtra("permissions", permissionMap.toString());
        this.setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * Differs from finishWithDenied only in sending RESULT_OK.
     */
    private void finishWithGranted(Map<String, Boolean> permissionMap) {
        Intent intent = new Intent();
        intent.putExtra("permissions", permissionMap.toString());
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request from this activity carries a single permission, and the returned entries
        // are handled in array order.
        if (requestCode == this.permissionRequestCode) {
            int index = 0;
            int count = permissions.length;

            while (index < count) {
                String permission = permissions[index];
                int grantResult = grantResults[index];
                // When the system says a rationale should be shown, nothing is recorded yet and
                // the dialog decides. Allow re-requests the same permission with the same code, so
                // this method runs again for it. Deny records false and moves on to the next
                // permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showRationaleDialog(permission, (isGranted) -> {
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
                    });
                } else {
                    // Without a rationale, the system answer is taken as final. It is recorded,
                    // and the next permission is requested.
                    permissionResults.put(permission, grantResult == PackageManager.PERMISSION_GRANTED);
                    permissionIndex++;
                    requestPermissionAt(permissionIndex);
                }
                ++index;
            }
        }
    }

    /**
     * Inflates the rationale layout and puts the raw permission string into the message, for
     * example "This app needs android.permission.CAMERA permission…". Both buttons dismiss the
     * dialog before reporting, and the callback receives true for Allow and false for Deny or
     * cancel.
     */
    private void showRationaleDialog(String permissionName, Consumer<Boolean> onRationaleResponse) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.permission_rationale_dialog, null);
        TextView messageText = dialogView.findViewById(R.id.rationale_message);
        messageText.setText("This app needs " + permissionName + " permission to perform some features. Allow?");
        Button allowButton = dialogView.findViewById(R.id.allow_button);
        Button denyButton = dialogView.findViewById(R.id.deny_button);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Back or an outside tap cancels the dialog, which counts as Deny.
        builder.setOnCancelListener((dialog) -> onRationaleDeclined(onRationaleResponse, dialogView));
        AlertDialog rationaleDialog = builder.setTitle("Permissions request").create();
        allowButton.setOnClickListener((v) -> { rationaleDialog.dismiss(); onRationaleAccepted(onRationaleResponse, v); });
        denyButton.setOnClickListener((v) -> { rationaleDialog.dismiss(); onRationaleDeclined(onRationaleResponse, v); });
        rationaleDialog.show();
    }

    /**
     * Forwards Allow as true. The view argument is not read.
     */
    private static void onRationaleAccepted(Consumer<Boolean> onRationaleResponse, View view) {
        onRationaleResponse.accept(true);
    }

    /**
     * Forwards false, both for the Deny button and for cancellation through the cancel listener.
     */
    private static void onRationaleDeclined(Consumer<Boolean> onRationaleResponse, View view) {
        onRationaleResponse.accept(false);
    }
}
