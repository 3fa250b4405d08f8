/*
 * Shows a live back-camera preview in a TextureView using Camera2. The camera opens only when the
 * fragment is resumed and the texture's surface exists, so onResume and onSurfaceTextureAvailable
 * each call openCamera when the other condition already holds. openCamera checks the permission,
 * picks the first back-facing camera and opens it asynchronously. The state callback stores the
 * device, and startPreview builds a one-surface capture session with a repeating preview request.
 * onPause closes the session and then the device, and any failure reveals the message view.
 */
package com.video.editor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

/**
 * The camera screen: the first back camera's preview in a TextureView, through Camera2.
 */
public class Camera2BasicFragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * The request code checked in onRequestPermissionsResult, so that answers to other requests
     * are ignored.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Main-looper handler: the camera and session callbacks run on the UI thread, so cameraDevice
     * and captureSession are read and written there without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private View messageView;
    /**
     * The first size the stream map lists for SurfaceTexture output, or null; when it is null,
     * startPreview leaves the texture's default buffer size unchanged.
     */
    private Size previewSize;
    /**
     * Set from the permission answer; while it is true, openCamera shows the message instead of
     * asking again.
     */
    private boolean permissionDenied;
    CameraDevice cameraDevice;
    CameraCaptureSession captureSession;

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera2_basic, container, false);
        textureView = view.findViewById(R.id.texture);
        messageView = view.findViewById(R.id.tv_camera_message);
        textureView.setSurfaceTextureListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the texture is not ready yet, onSurfaceTextureAvailable opens the camera once it is.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // Releases the session and the device on every pause; onResume or the texture callback
        // opens them again.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as a refusal.
        permissionDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
        if (permissionDenied) {
            showMessage();
        } else if (isResumed() && textureView.isAvailable()) {
            openCamera();
        }
    }

    private void openCamera() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked once: a refusal shows the message instead of asking again on each resume.
            if (permissionDenied) {
                showMessage();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Takes the first id whose LENS_FACING is back; a camera that reports no facing is
            // skipped.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
                // sizes[0] is simply the first listed size; it is not matched to the view's size
                // or aspect.
                previewSize = sizes == null || sizes.length == 0 ? null : sizes[0];
                // Asynchronous: the device arrives in stateCallback.onOpened on the main handler.
                // Returning here skips the message below.
                manager.openCamera(id, stateCallback, handler);
                return;
            }
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
        // Reached when no back camera exists or the camera service throws.
        showMessage();
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The open can complete after onPause; the device is then closed at once, so it is not
            // held while nothing shows it.
            if (!isResumed()) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // A disconnect closes the device quietly; the message is shown only on an error.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            showMessage();
        }
    };

    private void startPreview() {
        // Called only from onOpened while the fragment is resumed, and openCamera ran only once
        // the texture was available.
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (previewSize != null) {
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        }
        // The same surface is the request's target and the session's only output; a target that is
        // not among the session's outputs could not be captured.
        Surface surface = new Surface(texture);
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // closeCamera may clear cameraDevice before configuration finishes; the late
                    // session is then not used.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        // A repeating request keeps frames flowing to the surface until the
                        // session closes; no capture callback is needed for a plain preview.
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        showMessage();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    showMessage();
                }
            }, handler);
        } catch (CameraAccessException e) {
            showMessage();
        }
    }

    private void closeCamera() {
        // The session is closed before the device it was created on.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    private void showMessage() {
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (isResumed()) {
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the SurfaceTexture be released along with the view.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
