/*
 * Reads camera settings, accepted types, a capture flag and a theme from the launching intent,
 * stores them in a view model, then shows the ML camera workflow fragment full screen. Fragments
 * that request the view model from this activity share these values. If any setup step throws, the
 * activity returns result code 1002 with the error message and closes.
 */
package com.torvenor.kyc_ml;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.torvenor.kyc_ml.workflow.ui.MlCameraWorkflowFragment;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.model.TorvenorTheme;

import java.io.Serializable;

import kycmlres.ActivityLayouts;
import kycmlres.ViewIds;
import kycmlmodel.CameraConfig;
import viewmodel.MlCameraWorkFlowViewModel;

public final class MlCameraActivity extends AppCompatActivity {

    private MlCameraWorkFlowViewModel viewModel;


    /**
     * Android 11 (API 30) and later hide the bars through the window's insets controller; older
     * versions use system UI flags with sticky immersive mode instead.
     */
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
            }
        } else {

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    // Catch touches inside the Activity
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hiding the bars again on every dispatched touch puts them away after the user swipes
        // them into view.
        hideSystemBars();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityLayouts.mlCameraActivity);

        // The view model is scoped to this activity and outlives configuration changes, and each
        // onCreate overwrites its values from the intent.
        viewModel = new ViewModelProvider(this).get(MlCameraWorkFlowViewModel.class);

        try {
            String cameraObject = null;
           if (getIntent() != null && getIntent().getExtras() != null) {
               cameraObject = getIntent().getExtras().getString("cameraObject");
           }

            String[] acceptTypes = getIntent() != null && getIntent().getExtras() != null
                    ? getIntent().getExtras().getStringArray("acceptType")
                    : null;
            // Bundle.getBoolean returns false for a missing key, so true is the default only when
            // there are no extras at all; extras without "captureEnabled" give false.
            boolean captureEnabled = getIntent() != null && getIntent().getExtras() != null
                    ? getIntent().getExtras().getBoolean("captureEnabled")
                    : true  ;

            TorvenorTheme configTheme;
            // From API 33 the typed overload checks the class; earlier versions read the raw
            // Serializable and keep it only if it is a TorvenorTheme, so a missing or other-typed
            // extra gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                configTheme = getIntent().getSerializableExtra("configTheme", TorvenorTheme.class);
            } else {
                Serializable serializableTheme = getIntent().getSerializableExtra("configTheme");
                configTheme = serializableTheme instanceof TorvenorTheme ? (TorvenorTheme) serializableTheme : null;
            }
            viewModel.setTheme(configTheme);

            viewModel.setCameraConfig(cameraObject != null ? new CameraConfig(cameraObject) : null);
            viewModel.setAcceptTypes(acceptTypes);
            viewModel.setCaptureEnabled(captureEnabled);

            // Replace rather than add means a recreated activity swaps in a fresh workflow
            // fragment instead of stacking a second one in the container.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.fragmentContainer, new MlCameraWorkflowFragment())
                    .commit();
        } catch (Exception e) {
            // Any failure above is printed, and the activity closes with 1002 and its message
            // instead of adding the workflow fragment.
            e.printStackTrace();
            Bundle bundle = new Bundle();
            // String.valueOf turns a null exception message into the text "null", so the bundle
            // always carries a string.
            bundle.putString("message", String.valueOf(e.getMessage()));
            bundle.putInt("error_code", 1002);
            setResult(1002, new Intent().putExtra("module", ModuleType.KYC_ML.toString()).putExtra("bundle", bundle));
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemBars();
    }

}
