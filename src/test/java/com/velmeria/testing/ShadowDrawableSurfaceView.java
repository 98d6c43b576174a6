/*
 * Robolectric shadow of SurfaceView whose holder hands out a surface that draws into a 4x4 ARGB
 * bitmap, which tests read through the public screen field. Locking the surface twice without
 * unlocking throws, so code under test must pair lockCanvas with unlockCanvasAndPost.
 */
package com.velmeria.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Robolectric's SurfaceView, with a surface whose canvas draws into a bitmap that a test can read. */
@Implements(SurfaceView.class)
public class ShadowDrawableSurfaceView extends ShadowSurfaceView {

    public final Bitmap screen = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    private final Surface mSurface = new Surface() {
        private boolean mLocked;

        @Override
        public Canvas lockCanvas(Rect inOutDirty) {
            // A second lock before unlockCanvasAndPost throws; unlocking only clears the flag, and
            // the drawn pixels stay in screen.
            if (mLocked) {
                throw new IllegalArgumentException("Surface was already locked");
            }
            mLocked = true;
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mLocked = false;
        }
    };

    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return mSurface;
        }
    };

    /**
     * Every call returns the same holder and so the same surface.
     */
    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }
}
