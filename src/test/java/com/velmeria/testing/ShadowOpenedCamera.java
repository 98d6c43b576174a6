package com.velmeria.testing;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, keeping the camera opened last so that a test can deliver its preview frames. */
@Implements(Camera.class)
public class ShadowOpenedCamera extends ShadowCamera {

    public static Camera sLastOpened;
    /** Set by a test: the camera is held by another app, so opening it throws. */
    public static boolean sHeldElsewhere;

    @Implementation
    protected static Camera open() {
        // Routing through open(0) makes the no-argument open also honour sHeldElsewhere and set
        // sLastOpened.
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (sHeldElsewhere) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        // Set only when the open succeeds; a refused open leaves the previous camera here.
        sLastOpened = ShadowCamera.open(cameraId);
        return sLastOpened;
    }
}
