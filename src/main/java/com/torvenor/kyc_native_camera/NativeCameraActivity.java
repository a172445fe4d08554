/*
 * Full-screen host activity for the native camera workflow. onCreate reads the launch extras
 * (camera JSON, accepted types, capture flag and theme) and stores them in
 * NativeCameraWorkflowViewModel. Only after that does it add NativeCameraWorkflowFragment, which
 * reads them from the shared view model. System bars are hidden on resume and again before every
 * touch. If reading or parsing the extras throws, the activity finishes with result code 1002
 * instead of showing the workflow.
 */
package com.torvenor.kyc_native_camera;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.torvenor.kyc_native_camera.model.TorvenorNativeCameraState;
import com.torvenor.kyc_native_camera.ui.NativeCameraWorkflowFragment;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.model.TorvenorTheme;

import java.io.Serializable;

import res.LayoutIds;
import res.ViewIds;
import viewmodel.NativeCameraWorkflowViewModel;

public final class NativeCameraActivity extends AppCompatActivity {
    private NativeCameraWorkflowViewModel viewModel;

    /**
     * Android 11 and later hide the bars through WindowInsetsController. Older releases use the
     * visibility flags, where the sticky immersive flag lets a swipe reveal the bars only briefly.
     */
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
            }
        } else {
            View decorView = getWindow().getDecorView();
            // Immersive sticky: hide navigation and status bars
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before each touch is dispatched, so bars revealed by a swipe are hidden again on
        // the next event.
        hideSystemBars();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.nativeCameraActivity);
        // Obtained before the try block so the view model exists even when parsing fails. The
        // provider returns the same instance after recreation, and the setters below run again
        // with the intent's values.
        this.viewModel = new ViewModelProvider(this).get(NativeCameraWorkflowViewModel.class);
        try {
            Intent intent = getIntent();
            TorvenorNativeCameraState cameraState = null;
            Bundle extras = intent != null ? intent.getExtras() : null;
            String cameraObjectJson = extras == null ? null : extras.getString("cameraObject");
            String[] acceptTypes = extras == null ? null : extras.getStringArray("acceptType");
            // Defaults to true only when there are no extras at all. With extras present but no
            // captureEnabled key, getBoolean gives false.
            boolean captureEnabled = extras == null || extras.getBoolean("captureEnabled");
            TorvenorTheme torvenorTheme;
            // API 33 adds the typed lookup. On older releases the value comes back untyped, and
            // anything that is not a TorvenorTheme becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                torvenorTheme = getIntent().getSerializableExtra("configTheme", TorvenorTheme.class);
            } else {
                Serializable serializableExtra = getIntent().getSerializableExtra("configTheme");
                torvenorTheme = serializableExtra instanceof TorvenorTheme ? (TorvenorTheme) serializableExtra : null;
            }
            viewModel.setTheme(torvenorTheme);
            if (cameraObjectJson != null) {
                cameraState = new TorvenorNativeCameraState(cameraObjectJson);
            }
            viewModel.setCameraState(cameraState);
            viewModel.setAcceptTypes(acceptTypes);
            viewModel.setCaptureEnabled(captureEnabled);
            // The fragment is added last, after every setter has run. A recreated activity gets its
            // fragment back from the fragment manager.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new NativeCameraWorkflowFragment()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Answers the caller as the workflow's own failures do, instead of an empty screen.
            setResult(1002, new Intent().putExtra("module", ModuleType.KYC_NATIVE.toString()));
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemBars();
    }
}
