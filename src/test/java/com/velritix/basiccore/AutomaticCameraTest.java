/*
 * Robolectric tests for the AutomaticCamera activity, which is launched with intent extras naming
 * an output file, a quality, a photo delay and a flash mode. start builds the activity and, when
 * it has a surface view, drives the fake surface callbacks so the camera preview begins. shoot
 * feeds a small JPEG to the activity's picture callback and reads back the file it wrote. The
 * tests advance the main looper to check the delay, then check the saved format, the camera
 * release, the result code and that the activity finishes.
 */
package com.velritix.basiccore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutomaticCameraTest {
    /**
     * Prefix of every extra key: the full keys are X followed by Filename, Quality, PhotoDelay and
     * FlashMode.
     */
    private static final String X = "com.velritix.basic.AutoCamera.";

    /** A camera that is busy: open fails as on a device where another app holds it. */
    @Implements(Camera.class)
    public static class BusyCamera {
        /**
         * Because open throws, the activity's open path fails, and the toast it shows carries the
         * exception text, which the busy-camera test expects as "busy".
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("busy");
        }
    }

    /**
     * All arguments are strings, and a null argument stores a null extra, which the cancel tests
     * use to leave one out.
     */
    private static AutomaticCamera start(String file, String quality, String delay, String flash) {
        Intent i = new Intent().putExtra(X + "Filename", file).putExtra(X + "Quality", quality)
                .putExtra(X + "PhotoDelay", delay).putExtra(X + "FlashMode", flash);
        AutomaticCamera a = Robolectric.buildActivity(AutomaticCamera.class, i).setup().get();
        // The guard lets this helper also serve launches that end with no surface view.
        if (a.surfaceView != null) {
            ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(a.surfaceView).getFakeSurfaceHolder();
            // The fake holder does not report the surface on its own, so each registered callback
            // is called by hand, then a 640 by 480 size change is emitted.
            for (SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceCreated(h);
            h.emitSurfaceChanged(0, 640, 480);
        }
        return a;
    }

    private static byte[] shoot(AutomaticCamera a, File f) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 6 bitmap compressed as JPEG at quality 90 stands in for the bytes a real camera
        // would deliver.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        a.pictureCallback.onPictureTaken(jpeg.toByteArray(), a.camera);
        // Returns the bytes the activity saved, so callers can check which format it chose.
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void takesPictureAfterDelayAndSavesIt() throws Exception {
        // The .png extension selects PNG output, and bytes 1 and 2 of a PNG file are 'P' and 'N'.
        File f = File.createTempFile("shot", ".png");
        AutomaticCamera a = start(f.getPath(), "80", "500", null);
        assertTrue(shadowOf(a.camera).isPreviewing());
        // With no flash extra, the camera is set to "auto".
        assertEquals("auto", a.camera.getParameters().getFlashMode());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The delay extra is in milliseconds: at 499 ms no toast has appeared, and one more
        // millisecond triggers the shot.
        main.idleFor(Duration.ofMillis(499));
        assertNull(ShadowToast.getTextOfLatestToast());
        main.idleFor(Duration.ofMillis(1));
        assertEquals("Taking a photo", ShadowToast.getTextOfLatestToast());

        // The camera is kept first, so the release check below looks at the object that took the
        // picture.
        Camera camera = a.camera;
        byte[] png = shoot(a, f);
        assertEquals('P', png[1]);
        assertEquals('N', png[2]);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingBeforeThePhotoReleasesTheCameraAndComingBackShootsAgain() throws Exception {
        AutomaticCamera a = start(File.createTempFile("shot", ".png").getPath(), "80", "500", null);
        Camera camera = a.camera;
        // Destroying the surface releases the camera and drops the pending shot, so 500 ms later
        // no toast has appeared.
        a.surfaceDestroyed(a.surfaceHolder);
        assertTrue(shadowOf(camera).isReleased());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(500));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A new surface opens a camera again and restarts the full 500 ms delay.
        a.surfaceCreated(a.surfaceHolder);
        a.surfaceChanged(a.surfaceHolder, 0, 640, 480);
        assertTrue(shadowOf(a.camera).isPreviewing());
        main.idleFor(Duration.ofMillis(500));
        assertEquals("Taking a photo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jpegByExtensionAndFlashModeAnyCase() throws Exception {
        // The upper-case .JPG extension still selects JPEG, whose data starts with the bytes FF
        // D8.
        File f = File.createTempFile("shot", ".JPG");
        AutomaticCamera a = start(f.getPath(), "80", "10", "on");
        assertEquals("on", a.camera.getParameters().getFlashMode());
        byte[] jpg = shoot(a, f);
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
    }

    @Test
    public void missingExtraCancels() {
        // Each row leaves out one of the file name, quality and delay. Any missing one means no
        // camera is opened, and the activity cancels and finishes.
        String[][] cases = {{null, "80", "10"}, {"/x.png", null, "10"}, {"/x.png", "80", null}};
        for (String[] c : cases) {
            AutomaticCamera a = start(c[0], c[1], c[2], null);
            assertNull(a.camera);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatCannotOpenShowsToastAndCancels() {
        AutomaticCamera a = start("/x.png", "80", "10", null);
        assertEquals("Could not open the camera: - busy", ShadowToast.getTextOfLatestToast());
        assertNull(a.camera);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
