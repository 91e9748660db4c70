/*
 * Checks touch hit-testing through SceneView and camera preview sizing in CameraView. Screen
 * coordinates are twice the 480 by 320 scene, and the touch work runs on the GL thread. Its
 * listener calls go into a blocking queue that the test polls with a timeout, so each touch is
 * read once it has been handled.
 */
package app.game.sprite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SceneViewTest {
    GameEngine engine;
    LinkedBlockingQueue<String> touches = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        engine = new GameEngine(null);
        GameEngine.sceneWidth = 480;
        GameEngine.sceneHeight = 320;
        GameEngine.screenWidth = 960;
        GameEngine.screenHeight = 640;
    }

    /** Touches the view at twice the scene point; the GL thread reports up to onTouch. */
    String touch(SceneView view, float x, float y) throws InterruptedException {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * x, 2 * y, 0));
        String got = touches.poll(5, TimeUnit.SECONDS);
        // A hit queues the sprite line then "hit true", and a miss queues only "hit false", so a
        // first entry that is not a hit line gets the next one appended.
        return got.startsWith("hit") ? got : got + touches.poll(5, TimeUnit.SECONDS);
    }

    GameSprite placed(float x, float y, float w, float h) {
        GameSprite s = new GameSprite(x, y, w, h, null);
        engine.addSprite(s, 1);
        return s;
    }

    @Test
    public void aTouchReachesTheNearestSpriteUnderIt() throws Exception {
        GameSprite a = placed(100, 100, 40, 40);
        GameSprite b = placed(110, 110, 40, 40);
        GameSprite bar = placed(300, 100, 100, 10);
        // The 100 by 10 bar turns about its centre (350, 105), so it covers x 345 to 355.
        bar.setRotation(90); // now stands upright across y 55..155 around its pivot (350, 105)
        engine.touchListener = new TouchListener() {
            public void onSpriteTouch(GameSprite s, float x, float y, MotionEvent e) {
                touches.add((s == a ? "a" : s == b ? "b" : "bar") + " " + x + "," + y + " ");
            }

            public void onTouch(MotionEvent e, boolean hit) {
                touches.add("hit " + hit);
            }
        };
        SceneView view = new SceneView(RuntimeEnvironment.getApplication());
        // 122,122 lies in both a (100 to 140) and b (110 to 150), and the test expects a; the
        // reported point is in scene units.
        assertEquals("a 122.0,122.0 hit true", touch(view, 122, 122));
        assertEquals("b 145.0,145.0 hit true", touch(view, 145, 145));
        assertEquals("bar 350.0,70.0 hit true", touch(view, 350, 70));
        a.visible = false;
        b.visible = false;
        assertEquals("hit false", touch(view, 122, 122));
        // Outside the turned bar, so hit-testing uses the rotation.
        assertEquals("hit false", touch(view, 310, 105)); // inside the unrotated bar only

        // the framework recycles the event once onTouchEvent returns; the GL thread reads a copy
        CountDownLatch busy = new CountDownLatch(1);
        // The blocking task holds the GL thread, so the touch below is only handled after its
        // event has been recycled and reused.
        view.queueEvent(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 140, 0);
        view.onTouchEvent(e);
        e.recycle();
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0); // reuses the recycled event
        busy.countDown();
        // Screen 700,140 halves to scene 350,70, so the copy kept the values it had when queued.
        assertEquals("bar 350.0,70.0 hit true", touches.poll(5, TimeUnit.SECONDS) + touches.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cameraPreviewTakesTheClosestHeightAmongSizesOfTheSurfaceAspect() {
        CameraView view = new CameraView(RuntimeEnvironment.getApplication());
        view.surfaceCreated(view.getHolder());
        Camera.Parameters params = view.camera.getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        int[][] sizes = {{640, 480}, {1024, 768}, {800, 480}, {1280, 720}, {1920, 1080}};
        for (int[] s : sizes) shadowOf(params).addSupportedPreviewSize(s[0], s[1]);

        // 1500 / 840 is about 1.79, matching 1280 x 720 and 1920 x 1080; of these, 720 is nearer
        // 840, while 1024 x 768 has another aspect.
        view.surfaceChanged(view.getHolder(), 0, 1500, 840); // 1.79: 1024 x 768 is nearer in height only
        assertEquals(1280, view.camera.getParameters().getPreviewSize().width);
        ShadowCamera camera = shadowOf(view.camera);
        assertTrue(camera.isPreviewing());
        assertEquals(0, camera.getDisplayOrientation());

        // No size matches a square, so all sizes compete on height: 1080 is 80 away, 768 is 232.
        view.surfaceChanged(view.getHolder(), 0, 1000, 1000); // no size is square: the nearest height wins
        assertEquals(1080, view.camera.getParameters().getPreviewSize().height);

        // Destroying the surface stops the preview and drops the camera.
        view.surfaceDestroyed(view.getHolder());
        assertFalse(camera.isPreviewing());
        assertNull(view.camera);
    }
}
