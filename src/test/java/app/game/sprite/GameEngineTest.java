/*
 * Builds a fresh engine whose static clock, scene size and grid are reset and whose handler logs
 * each event. It then checks a sprite's life through rendered frames: the move, a timer event, the
 * draw and its removal once dead. It also checks each layer's slot bookkeeping when sprites are
 * added, moved, removed and overflow a full layer. The sprite and physics tests share the
 * engine(...) helper, so each test calls it first to clear static state left by earlier tests.
 */
package app.game.sprite;

import static org.junit.Assert.*;

import app.game.sprite.background.Background;
import app.runtime.NumberItem;
import app.stubs.RecordingGL;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    /**
     * Clears the static engine and grid state, then makes the engine with a handler that logs each
     * event as its name, the value of its tag (#n) and its code. The frame clock reads 1000.
     */
    static GameEngine engine(List<String> log) {
        // These clock fields are static and outlive a test, so zeroing them keeps one test's frame
        // timing from leaking into the next.
        GameEngine.clockBase = GameEngine.pausedTotal = GameEngine.pauseStart = GameEngine.previousFrameTime = 0L;
        GameEngine.sceneWidth = 480;
        GameEngine.sceneHeight = 320;
        // Switching the grid off and zeroing the cell size means sprites step without the
        // collision grid unless a test builds it again.
        GameSprite.gridReady = false;
        GameSprite.cellSize = 0;
        GameEngine engine = new GameEngine(null);
        // A dynamic proxy over Background routes every handler method into this one lambda, so any
        // event the engine raises lands in the log.
        engine.updateHandler = (Background) Proxy.newProxyInstance(Background.class.getClassLoader(),
                new Class<?>[] {Background.class}, (proxy, method, args) -> {
                    StringBuilder line = new StringBuilder(method.getName());
                    // Proxy passes null args for a method without parameters, hence the empty
                    // array.
                    for (Object arg : args == null ? new Object[0] : args) {
                        // Only NumberItem tags and Integer codes reach the line, and all other
                        // arguments are dropped. "onSpriteEvent #7 1" therefore reads as tag 7 and
                        // code 1.
                        if (arg instanceof NumberItem) line.append(" #").append(((NumberItem) arg).value);
                        if (arg instanceof Integer) line.append(' ').append(arg);
                    }
                    log.add(line.toString());
                    return null;
                });
        // Timers set relative to getTime() in the tests count from this fixed 1000.
        GameEngine.startTime = 1000L;
        return engine;
    }

    @Test
    public void handlerSeesAnAddedSpriteMoveTimeOutDrawAndLeave() {
        List<String> log = new ArrayList<>();
        GameEngine engine = engine(log);
        engine.isPlaying = true;
        GameSprite ship = new GameSprite(100, 50, 20, 10, null);
        ship.moveX = 40;
        ship.tagOut = new NumberItem(7);
        // Timer A falls 50 ms after now, so the 100 ms advance below passes it; that is the single
        // "onSpriteEvent #7 1" entry, tagged by tagOut.
        ship.startTimeA = GameEngine.getTime() + 50;
        assertTrue(engine.addSprite(ship, 3));

        RecordingGL rec = new RecordingGL();
        SceneRenderer renderer = new SceneRenderer();
        renderer.onSurfaceCreated(rec.gl, null);
        renderer.onSurfaceChanged(rec.gl, 480, 320);
        // The first frame only records the frame time, so this frame neither moves the sprite nor
        // fires the timer.
        renderer.onDrawFrame(rec.gl); // the first frame only takes the time
        // Moving the clock base back makes the next frame read at least 100 ms more elapsed time.
        GameEngine.clockBase -= 100L; // 100 ms pass
        renderer.onDrawFrame(rec.gl);
        float dt = engine.frameDeltaSeconds;
        // The lower bound is the forced 100 ms. The upper bound leaves room for real time passing
        // while staying under the stall that the renderer skips.
        assertTrue(dt >= 0.1f && dt < 0.33f);
        // The sprite moves moveX times the delta, e.g. a delta of 0.1 s gives 100 + 4 = 104.
        assertEquals(100 + 40 * dt, ship.posX, 1e-3);
        assertEquals(Arrays.asList("onSpriteEvent #7 1"), log);
        float x = ship.posX;
        // The quad's corners go top-left, top-right, bottom-left, bottom-right, with y growing
        // down from 50 to 60.
        assertArrayEquals(new float[] {x, 50, x + 20, 50, x, 60, x + 20, 60},
                rec.draws.get(rec.draws.size() - 1).vertices, 1e-4f);

        // A dead sprite is neither drawn nor kept: the next frame adds no draw and empties its
        // slot 0 in layer 3.
        ship.dead = true;
        int drawn = rec.draws.size();
        renderer.onDrawFrame(rec.gl);
        assertEquals(drawn, rec.draws.size());
        assertNull(engine.layers[3].bodies[0]);
    }

    @Test
    public void layersPlaceMoveAndDropSpritesInTheirSlots() {
        GameEngine engine = engine(new ArrayList<>());
        GameSprite a = new GameSprite(0, 0, 4, 4, null);
        GameSprite b = new GameSprite(0, 0, 4, 4, null);
        // addSprite takes the first free slot from the front and addSpriteFromEnd the last free
        // one; a layer has 500 slots, so that is 499.
        assertTrue(engine.addSprite(a, 0));
        assertTrue(engine.addSpriteFromEnd(b, 0));
        assertSame(b, engine.layers[0].bodies[499]);
        assertEquals(499, b.cellIndex);

        // Adding a placed sprite to another layer moves it and clears its old slot.
        assertTrue(engine.addSprite(a, 15)); // moving frees the old slot
        assertNull(engine.layers[0].bodies[0]);
        assertSame(a, engine.layers[15].bodies[0]);
        assertEquals(15, a.lastLayer);
        assertEquals(0, a.cellIndex);
        assertTrue(a.isActive());
        engine.removeSprite(a);
        assertNull(engine.layers[15].bodies[0]);
        assertFalse(a.isActive());
        // Layer 16 is refused; the layers run 0 through 15, and the renderer test also sees 16
        // listener calls per frame.
        assertFalse(engine.addSprite(a, 16));

        // With b at 499, these 499 sprites fill slots 0 to 498, so layer 0 is full.
        for (int i = 0; i < 499; i++) assertTrue(engine.addSprite(new GameSprite(0, 0, 1, 1, null), 0));
        assertFalse(engine.addSprite(a, 0));
        // The forward scan ran past the last slot before failing.
        assertEquals(500, engine.layers[0].scanIndex);
        assertFalse(engine.addSpriteFromEnd(a, 0));
        // A failed placement leaves -1 in lastSlot and in the sprite's lastLayer and cellIndex.
        assertEquals(-1, engine.lastSlot);
        assertEquals(-1, a.lastLayer);
        assertEquals(-1, a.cellIndex);
    }
}
