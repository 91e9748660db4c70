/*
 * Exercises the sprite classes of this package against a recording GL stub under Robolectric,
 * checking the quads, texture coordinates and matrix calls they issue and the events they report.
 * Each test builds sprites on the shared 64 x 32 tileset placed at x 64 of a 256 x 256 atlas. It
 * drives time by setting GameEngine.startTime between update calls. Completion reports reach the
 * events list through a proxy handler.
 */
package app.basic.args;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import app.game.sprite.GameEngine;
import app.game.sprite.SceneRenderer;
import app.game.sprite.Tileset;
import app.game.sprite.TilesetAtlas;
import app.game.sprite.TilesetAtlasManager;
import app.game.sprite.background.Background;
import app.stubs.RecordingGL;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
    /**
     * Collects each draw (texture, vertices, texture coordinates) and each named GL call, so tests
     * can read them back in order.
     */
    RecordingGL rec = new RecordingGL();
    /**
     * Holds the third argument of every call made on the proxied update handler, in call order.
     */
    List<Integer> events = new ArrayList<>();
    TilesetAtlas atlas;
    Tileset tiles;

    @Before
    public void setUp() {
        // The statics below are shared by all sprites, so each test resets them before building
        // its own.
        GameEngine.instance = new GameEngine(null);
        GameEngine.sceneWidth = 800;
        GameEngine.sceneHeight = 600;
        SceneRenderer.maxTextureSize = 2048;
        // Every method invoked on this proxy appends its third argument to events, whatever the
        // method is.
        GameEngine.instance.updateHandler = (Background) Proxy.newProxyInstance(Background.class.getClassLoader(),
                new Class<?>[] {Background.class}, (proxy, method, args) -> events.add((Integer) args[2]));
        GameEngine.startTime = 1000L;
        // Resetting to -1 means no atlas counts as bound, so the first draw has to bind the atlas
        // texture.
        TilesetAtlasManager.boundTextureId = -1;
        atlas = new TilesetAtlas(256, 256);
        tiles = new Tileset(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        tiles.atlas = atlas;
        tiles.atlasX = 64;
        atlas.tilesets[0] = tiles;
    }

    /**
     * Compares through Arrays.toString so a failure prints both whole arrays, and float values
     * must match exactly.
     */
    static void assertFloats(float[] expected, float[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void centeredSpriteDrawsWithItsAtlasAndReportsItsTint() {
        CenteredSprite s = new CenteredSprite(tiles);
        s.colorAnimating = true;
        s.startRed = 1f;
        s.endRed = 0f;
        s.endAlpha = 1f;
        s.colorEndTime = 1100L;
        s.colorDuration = 200L;
        // Clock 1000 with end 1100 and duration 200 puts the tint halfway, so red goes from 1 to
        // 0.5.
        s.update(rec.gl, 0.016f, 0);

        RecordingGL.Draw d = rec.draws.get(0);
        assertEquals(atlas.textureId, d.texture);
        assertTrue(atlas.textureId > 0);
        // The 64 x 32 tile is centred on the 800 x 600 scene: 400 - 32 = 368 and 300 - 16 = 284.
        assertFloats(new float[] {368, 284, 432, 284, 368, 316, 432, 316}, d.vertices);
        // U runs from atlasX 64 / 256 = .25 to 128 / 256 = .5, and V runs from 0 to 32 / 256 =
        // .125.
        assertFloats(new float[] {.25f, 0, .5f, 0, .25f, .125f, .5f, .125f}, d.texCoords);
        assertEquals(.5f, (Float) rec.named("glColor4f").get(0).args[0], 1e-6f);

        // Moving the clock past colorEndTime ends the tint, fixes red at endRed and reports 3.
        GameEngine.startTime = 1101L;
        s.update(rec.gl, 0.016f, 0);
        assertEquals(Arrays.asList(3), events);
        assertEquals(0f, s.red, 0f);

        s.setRotation(90); // turns in place about the screen centre
        s.update(rec.gl, 0, 0);
        assertEquals(Arrays.asList(400f, 300f, 0f), Arrays.asList(rec.named("glTranslatef").get(0).args));
    }

    @Test
    public void moveToAndSetScaleKeepThePivotInPlace() {
        Sprite s = new Sprite();
        s.pivotX = 4;
        // The offset is the position less the pivot: 14 - 4 = 10.
        s.moveTo(14, 0);
        assertEquals(10f, s.offsetX, 0f);
        // At scale 2 the pivot lies 4 * 2 = 8 from the offset, so the offset becomes 14 - 8 = 6
        // and the position stays 14.
        s.setScale(2, 2);
        assertEquals(6f, s.offsetX, 0f);
        assertEquals(14f, s.getPositionX(), 0f);

        // A screen sprite covers the screen and scales about its centre.
        ScreenSprite screen = new ScreenSprite(tiles);
        screen.moveTo(500, 300);
        screen.setScale(.5f, .5f);
        screen.rotateTo(90, 0);
        screen.update(rec.gl, 0, 0);
        // The 800 x 600 screen at half scale is 400 x 300, centred on the moved-to point (500,
        // 300).
        assertFloats(new float[] {300, 150, 700, 150, 300, 450, 700, 450}, rec.draws.get(0).vertices);
        List<RecordingGL.Call> moves = rec.named("glTranslatef");
        assertEquals(Arrays.asList(500f, 300f, 0f), Arrays.asList(moves.get(0).args));
        assertEquals(90f, (Float) rec.named("glRotatef").get(0).args[0], 0f);
        // The rotation is wrapped between a translate to the centre and a translate back.
        assertEquals(Arrays.asList(-500f, -300f, 0f), Arrays.asList(moves.get(1).args));
    }

    @Test
    public void timedMoveScaleAndTintRunUntilTheirEndThenReport() {
        Sprite s = new Sprite();
        s.moving = true;
        s.moveTargetX = 100;
        s.moveTargetY = 50;
        s.moveEndTime = 1200L;
        s.moveDuration = 400L;
        s.scaling = true;
        s.scaleStartX = s.scaleStartY = 1;
        s.scaleTargetX = s.scaleTargetY = 3;
        s.scaleEndTime = 1200L;
        s.scaleDuration = 400L;
        s.colorAnimating = true;
        s.startGreen = 1;
        s.colorEndTime = 1200L;
        s.colorDuration = 400L;
        s.moveXEndTime = 1000L; // running at exactly its end time
        s.moveXDuration = 1L;
        s.moveYEndTime = 999L;
        s.moveYDuration = 1L;

        // With a third argument of 1 the update changes no offset and reports nothing.
        s.update(rec.gl, 0, 1);
        assertTrue(events.isEmpty());
        assertEquals(0f, s.offsetX, 0f);

        s.visible = false; // hidden sprites still animate
        // At clock 1000 each 400 ms animation ending at 1200 is halfway: offset (50, 25), scale 1
        // to 2, green 1 to .5.
        s.update(rec.gl, 0, 0);
        assertEquals(Arrays.asList(2), events);
        assertEquals(50f, s.offsetX, 1e-4f);
        assertEquals(25f, s.offsetY, 1e-4f);
        assertEquals(2f, s.scaleX, 1e-4f);
        assertEquals(.5f, s.green, 1e-4f);

        GameEngine.startTime = 1201L;
        s.update(rec.gl, 0, 0);
        // Past the end times each animation snaps to its target and clears its flag, and more
        // reports follow the first.
        assertEquals(Arrays.asList(2, 1, 3, 8, 4), events);
        assertEquals(100f, s.offsetX, 0f);
        assertEquals(3f, s.scaleY, 0f);
        assertEquals(0f, s.green, 0f);
        assertFalse(s.moving || s.scaling || s.colorAnimating);
    }

    @Test
    public void spinsCountLapsAndRotateToTakesTheShortWay() {
        Sprite s = new Sprite();
        s.spinning = true;
        s.spinSpeed = -200;
        s.spinRepeats = 2;
        s.rotateTo(90, 1); // waits while the spin runs
        float[] seen = new float[4];
        // Each one-second update turns by -200 and wraps into 0..360: 360 - 200 = 160, then 160 -
        // 200 = -40, which wraps to 320.
        for (int i = 0; i < 4; i++) {
            s.update(rec.gl, 1, 0);
            seen[i] = s.rotation;
        }
        assertFloats(new float[] {160, 320, 120, 280}, seen);
        assertEquals(Arrays.asList(5, 6), events);
        assertFalse(s.spinning);

        Sprite r = new Sprite();
        r.setRotation(350);
        // From 350 to 20 the short way is +30 degrees over 3 seconds, 10 per second, so one second
        // brings it to 360, held as 0.
        r.rotateTo(20, 3);
        r.update(rec.gl, 1, 0);
        assertEquals(0f, r.rotation, 1e-4f);
        // After 2.5 seconds the angle is 350 + 25 = 375, which wraps to 15.
        r.update(rec.gl, 1.5f, 0);
        assertEquals(15f, r.rotation, 1e-4f);
        assertEquals(Arrays.asList(5, 6), events);
        // The last step would pass 20, so it stops on the target and reports 7.
        r.update(rec.gl, 1, 0);
        assertEquals(20f, r.rotation, 0f);
        assertEquals(Arrays.asList(5, 6, 7), events);
        r.rotateTo(20, 2); // already there: the turn ends on the next update
        r.update(rec.gl, 1, 0);
        assertEquals(Arrays.asList(5, 6, 7, 7), events);
    }

    @Test
    public void groupForwardsToItsSlotsAndDrawsTheChosenOne() {
        GroupSprite g = new GroupSprite();
        CenteredSprite a = new CenteredSprite(tiles);
        CenteredSprite b = new CenteredSprite(tiles);
        g.children[0] = a;
        g.children[15] = b;
        g.childOffsetX[0] = .5f;
        g.childOffsetY[0] = 1;
        a.setRotation(10);
        // Each slot's offset is the group offset times its factors: 100 * .5 = 50 and 40 * 1 = 40.
        // Slot 15 keeps factors 0, so it stays at 0.
        g.setOffset(100, 40);
        assertEquals(50f, a.offsetX, 0f);
        assertEquals(40f, a.offsetY, 0f);
        assertEquals(0f, b.offsetX, 0f);
        // Turns are added to each child's own angle: a goes from 10 to 40, b from 0 to 30.
        g.rotateBy(30);
        assertEquals(40f, a.rotation, 0f);
        assertEquals(30f, b.rotation, 0f);
        float bx = b.getPositionX();
        g.setScale(2, 2);
        assertEquals(2f, b.scaleX, 0f);
        assertEquals(bx, b.getPositionX(), 0f);

        // The third argument picks the slot: 16 matches no child, while 15 draws only b.
        g.update(rec.gl, 0, 16);
        assertTrue(rec.draws.isEmpty());
        g.update(rec.gl, 0, 15);
        assertEquals(1, rec.draws.size());
        assertEquals(30f, (Float) rec.named("glRotatef").get(0).args[0], 0f);
    }

    @Test
    public void ringSpriteTilesTheWholeScreen() {
        // The spacings are one less than the 64 x 32 tile, so neighbouring tiles overlap by a
        // pixel.
        RingSprite ring = new RingSprite(tiles, 0, 0, 0, 0);
        ring.setOffset(10, 0);
        ring.update(rec.gl, 0, 0);
        // Diagonal 1000 over spacings 63 and 31, plus two spare tiles each way.
        assertEquals(18 * 35, rec.draws.size());
        for (RecordingGL.Draw d : rec.draws) assertEquals(atlas.textureId, d.texture);
        for (int x = 0; x <= 800; x += 25) {
            for (int y = 0; y <= 600; y += 25) {
                boolean covered = false;
                for (RecordingGL.Draw d : rec.draws) {
                    // Vertices 0 and 1 are a quad's top-left corner, and vertices 6 and 7 its
                    // bottom-right corner.
                    covered |= d.vertices[0] <= x && x <= d.vertices[6] && d.vertices[1] <= y && y <= d.vertices[7];
                }
                assertTrue(x + "," + y, covered);
            }
        }
        ring.setRotation(30);
        ring.update(rec.gl, 0, 0);
        // Once the ring is rotated, each tile draw issues its own glRotatef.
        assertEquals(18 * 35, rec.named("glRotatef").size());
    }
}
