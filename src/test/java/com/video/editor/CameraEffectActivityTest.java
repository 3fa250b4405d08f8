/*
 * Starts CameraEffectActivity with Robolectric and checks the one Camera2BasicFragment it hosts.
 * surfaceReady plays the system's part of handing the TextureView a surface, and that is what sets
 * the fragment's camera work going, so each test first sets up cameras and permissions through
 * shadows. The tests cover opening the back camera into a preview session and closing it on pause,
 * the message view shown when there is no camera or the permission is refused, and restoring the
 * fragment on recreation without adding a second one.
 */
package com.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.TextureView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraEffectActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<CameraEffectActivity> controller;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so the fragment exists before
        // any test body runs.
        controller = Robolectric.buildActivity(CameraEffectActivity.class).setup();
    }

    private Camera2BasicFragment fragment() {
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        // Also proves the activity holds exactly one fragment, which the recreation test relies
        // on.
        assertEquals(1, fragments.size());
        return (Camera2BasicFragment) fragments.get(0);
    }

    // What the system does once the TextureView has its surface.
    private Camera2BasicFragment surfaceReady() {
        Camera2BasicFragment fragment = fragment();
        TextureView texture = fragment.getView().findViewById(R.id.texture);
        // The view has no surface of its own in the test, so one is set and the listener is called
        // by hand with a 640 by 480 size.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 640, 480);
        // Runs what the camera callbacks posted to the main looper, so the device and session are
        // in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private boolean messageShown(Camera2BasicFragment fragment) {
        return fragment.getView().findViewById(R.id.tv_camera_message).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensTheBackCameraIntoAPreviewSessionAndClosesItOnPause() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Registers one camera with id 0 whose lens faces back, which the fragment is expected to
        // pick.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // Granted before the surface arrives, so the fragment opens the camera instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Camera2BasicFragment fragment = surfaceReady();
        CameraDevice camera = fragment.cameraDevice;
        assertEquals("0", camera.getId());
        assertNotNull(fragment.captureSession);
        assertFalse(messageShown(fragment));

        controller.pause();
        try {
            // A closed CameraDevice throws IllegalStateException here, which is how the test tells
            // that pause closed it.
            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            fail("camera still open after pause");
        } catch (IllegalStateException closed) {
            // a closed device refuses requests
        }
    }

    @Test
    public void withNoCameraTheMessageShows() {
        // The permission is granted but no camera is registered, so the fragment has nothing to
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(messageShown(surfaceReady()));
    }

    @Test
    public void asksForTheCameraPermissionAndShowsTheMessageWhenRefused() {
        Camera2BasicFragment fragment = surfaceReady();
        // With no permission granted the fragment asks for it; the recorded request supplies the
        // code echoed back in the result below.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The message stays hidden while the request is pending; only the refusal below shows it.
        assertFalse(messageShown(fragment));
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(messageShown(fragment));
    }

    @Test
    public void recreatingRestoresTheFragmentWithoutAddingASecond() {
        Bundle state = new Bundle();
        // The running activity's state is saved, then a new controller is built but not yet set
        // up, so the lifecycle callback can be registered before onCreate restores any fragment.
        controller.saveInstanceState(state);
        controller = Robolectric.buildActivity(CameraEffectActivity.class);
        // A one-element array so the anonymous callback can count into it.
        final int[] created = {0};
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                        created[0]++;
                    }
                }, false);
        controller.setup(state);
        // Exactly one creation means only the restored fragment was made; fragment() then confirms
        // a single fragment is attached.
        assertEquals(1, created[0]);
        fragment();
    }
}
