/*
 * Runs the renderer's GL callbacks against a recording GL stub and checks frame handling. It
 * covers queued atlas uploads and deletions, stepping and drawing the layers with a listener call
 * per layer, and the projection. It also covers stalls, frozen time, pause, FPS counting,
 * letterbox bars and a debug title image. setUp resets the static clocks and the bound-texture
 * cache, and sets a 480 by 320 scene on a 960 by 640 screen. It places one moving 32 by 32 sprite,
 * from a single-tileset atlas, on layer 3.
 */
package app.game.sprite;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import app.stubs.RecordingGL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneRendererTest {
    RecordingGL rec = new RecordingGL();
    SceneRenderer renderer = new SceneRenderer();
    GameEngine engine;
    TilesetAtlas atlas;
    GameSprite sprite;

    @Before
    public void setUp() {
        GameEngine.clockBase = GameEngine.pausedTotal = GameEngine.pauseStart = GameEngine.previousFrameTime = 0L;
        // The cached bound name is static; resetting it keeps a bind from being skipped because of
        // an earlier test.
        TilesetAtlasManager.boundTextureId = -1;
        engine = new GameEngine(null);
        engine.isPlaying = true;
        GameEngine.sceneWidth = 480;
        GameEngine.sceneHeight = 320;
        GameEngine.screenWidth = 960;
        GameEngine.screenHeight = 640;
        renderer.onSurfaceCreated(rec.gl, null);
        renderer.onSurfaceChanged(rec.gl, 960, 640);
        atlas = new TilesetAtlas(256, 256);
        Tileset tiles = new Tileset(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        tiles.atlas = atlas;
        atlas.tilesets[0] = tiles;
        sprite = new GameSprite(100, 100, 32, 32, tiles);
        sprite.moveX = 50;
        engine.addSprite(sprite, 3);
    }

    int lastDrawTexture() {
        return rec.draws.get(rec.draws.size() - 1).texture;
    }

    @Test
    public void framesUploadQueuedAtlasesThenStepAndDrawTheLayers() {
        List<String> layerCalls = new ArrayList<>();
        // The listener gets each layer number with the frame's delta in seconds; 16 layers give 16
        // calls on the first frame.
        engine.layerListener = (gl, delta, layer) -> layerCalls.add(layer + ":" + delta);
        TilesetAtlasManager.queueLoad(atlas);
        renderer.onDrawFrame(rec.gl);
        assertTrue(atlas.uploaded);
        assertSame(atlas, TilesetAtlasManager.atlases[0]);
        assertEquals(100f, sprite.posX, 0f); // the first frame only records the time
        assertEquals(atlas.textureId, lastDrawTexture());
        assertEquals(16, layerCalls.size());

        // Moving the previous frame time back makes the next frame see at least 50 ms.
        GameEngine.previousFrameTime -= 50;
        renderer.onDrawFrame(rec.gl);
        assertTrue(engine.frameDelta >= 50 && engine.frameDelta < 330);
        assertEquals(100f + 50f * engine.frameDeltaSeconds, sprite.posX, 1e-3f);
        // Entry 31 is the second frame's last call, 16 + 15, for layer 15.
        assertEquals("15:" + engine.frameDeltaSeconds, layerCalls.get(31));
        assertEquals(GameEngine.previousFrameTime, GameEngine.getStartTime()); // the sprites' "now"
        // The second recorded glOrthof maps x 0 to 480 and y 320 down to 0 in scene units, with
        // depth -1 to 1.
        assertEquals("[0.0, 480.0, 320.0, 0.0, -1.0, 1.0]", Arrays.toString(rec.named("glOrthof").get(1).args));
    }

    @Test
    public void atlasesAreUploadedAgainOnANewSurfaceAndDeletedWhenQueued() {
        // Without a sprite draw, each glBindTexture recorded here comes from the upload.
        sprite.visible = false; // no draw binds the atlas here
        TilesetAtlasManager.queueLoad(atlas);
        TilesetAtlasManager.queueLoad(atlas); // queued once only
        renderer.onDrawFrame(rec.gl);
        int name = atlas.textureId;
        // One glTexEnvf per upload shows the doubly queued atlas was loaded once.
        assertEquals(1, rec.named("glTexEnvf").size());

        // A new surface marks the atlas as not uploaded, and the next frame uploads it again with
        // the name it had.
        renderer.onSurfaceCreated(rec.gl, null); // the GL context was made anew
        assertFalse(atlas.uploaded);
        rec.calls.clear();
        renderer.onDrawFrame(rec.gl);
        assertTrue(atlas.uploaded);
        assertEquals(name, rec.named("glBindTexture").get(0).args[1]);
        assertEquals(1, rec.named("glTexEnvf").size());

        // Deleting releases the name, sets textureId to -1, clears the uploaded flag and empties
        // the atlas's slot.
        TilesetAtlasManager.queueDelete(atlas);
        renderer.onDrawFrame(rec.gl);
        assertEquals(name, ((int[]) rec.named("glDeleteTextures").get(0).args[1])[0]);
        assertEquals(-1, atlas.textureId);
        assertFalse(atlas.uploaded);
        assertNull(TilesetAtlasManager.atlases[0]);
        TilesetAtlas next = new TilesetAtlas(64, 64);
        next.textureId = name; // GL hands the deleted name out again
        assertFalse(next.bindTexture(rec.gl)); // and it is bound for real

        // a load and a delete in the same pass leave the atlas deleted
        TilesetAtlasManager.queueLoad(atlas);
        TilesetAtlasManager.queueDelete(atlas);
        renderer.onDrawFrame(rec.gl);
        assertEquals(-1, atlas.textureId);
        assertEquals(2, rec.named("glDeleteTextures").size());
        // Ten queued atlases fill the load queue, so the eleventh is not kept.
        for (int i = 0; i < 10; i++) TilesetAtlasManager.queueLoad(new TilesetAtlas(64, 64));
        TilesetAtlasManager.queueLoad(atlas); // a full queue drops it
        assertFalse(Arrays.asList(TilesetAtlasManager.loadQueue).contains(atlas));
    }

    @Test
    public void frameRulesStallsPauseFpsAndLetterbox() {
        renderer.onDrawFrame(rec.gl);
        // A gap of a second or more is measured but not stepped, so the sprite stays at 100.
        GameEngine.previousFrameTime -= 1000; // a long stall is not stepped
        renderer.onDrawFrame(rec.gl);
        assertTrue(engine.frameDeltaSeconds >= 1f);
        assertEquals(100f, sprite.posX, 0f);

        // Frozen time gives a zero delta.
        engine.timeFrozen = true;
        renderer.onDrawFrame(rec.gl);
        assertEquals(0f, engine.frameDeltaSeconds, 0f);
        engine.timeFrozen = false;

        // A paused frame draws nothing.
        engine.paused = true;
        int draws = rec.draws.size();
        renderer.onDrawFrame(rec.gl);
        assertEquals(draws, rec.draws.size());
        engine.paused = false;
        // The three frames before the pause were counted and the paused one was not.
        assertEquals(3, engine.framesThisSecond);

        engine.letterbox = true;
        engine.firstBar = new QuadBuffer(0, 0, 480, 20);
        engine.secondBar = new QuadBuffer(0, 300, 480, 320);
        // A past nextFpsTime rolls the count over: framesPerSecond takes 3 and this frame starts
        // the new count at 1.
        engine.nextFpsTime = 0;
        renderer.onDrawFrame(rec.gl);
        assertEquals(3, engine.framesPerSecond);
        assertEquals(1, engine.framesThisSecond);
        // The last draw is the second bar, y 300 to 320, in opaque black.
        RecordingGL.Draw bar = rec.draws.get(rec.draws.size() - 1);
        assertEquals("[0.0, 300.0, 480.0, 300.0, 0.0, 320.0, 480.0, 320.0]", Arrays.toString(bar.vertices));
        List<RecordingGL.Call> colors = rec.named("glColor4f");
        assertEquals("[0.0, 0.0, 0.0, 1.0]", Arrays.toString(colors.get(colors.size() - 1).args));
    }

    @Test
    public void debugModeShowsTheTitleImageThenLayersGetTheirTexturesBack() throws Exception {
        File png = File.createTempFile("title", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The image is 300 by 200.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TilesetAtlasManager.queueLoad(atlas);
        renderer.onDrawFrame(rec.gl);
        engine.debugEnabled = true;
        engine.title = png.getPath();
        renderer.onDrawFrame(rec.gl);
        RecordingGL.Draw image = rec.draws.get(rec.draws.size() - 1);
        // padded to 512 x 256; the coordinates stop at the image's edge
        assertEquals(Arrays.toString(new float[] {0, 0, 300 / 512f, 0, 0, 200 / 256f, 300 / 512f, 200 / 256f}),
                Arrays.toString(image.texCoords));
        assertEquals("[0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 1.0, 1.0]", Arrays.toString(image.vertices));
        // The unit quad is scaled to the 480 by 320 scene.
        assertEquals("[480.0, 320.0, 0.0]", Arrays.toString(rec.named("glScalef").get(0).args));
        renderer.onDrawFrame(rec.gl); // drawn again without loading
        // One texture for the atlas and one for the image; the third frame reuses the image.
        assertEquals(2, rec.named("glGenTextures").size());
        assertEquals(image.texture, lastDrawTexture());

        engine.debugEnabled = false;
        renderer.onDrawFrame(rec.gl);
        assertEquals(atlas.textureId, lastDrawTexture());
        engine.debugEnabled = true;
        // Leaving debug mode and coming back loads the image again, and so does a new surface.
        renderer.onDrawFrame(rec.gl); // leaving debug mode made the image load again
        assertEquals(3, rec.named("glGenTextures").size());
        // A portrait screen swaps the texture coordinates so the image lies rotated in the view.
        GameEngine.screenWidth = 640; // portrait
        GameEngine.screenHeight = 960;
        renderer.onSurfaceCreated(rec.gl, null); // and so does a new GL context
        renderer.onDrawFrame(rec.gl);
        assertEquals(4, rec.named("glGenTextures").size());
        // the image's width runs down the view
        assertEquals(Arrays.toString(new float[] {0, 0, 0, 200 / 256f, 300 / 512f, 0, 300 / 512f, 200 / 256f}),
                Arrays.toString(rec.draws.get(rec.draws.size() - 1).texCoords));
    }
}
