/*
 * Exercises text labels and bitmap fonts under native graphics mode, so glyphs are drawn and
 * measured from real pixels. setUp resets the static clock, the texture cache and the maximum
 * texture size, and logs only each handler call's code. It builds a 256 by 256 atlas with a font
 * of "ab " and derives the advances from measured widths, so the layout expectations follow the
 * font. The tests cover fading damage labels, wrapping and alignment, timed changes and their
 * events, effect slots, and font atlas sizes.
 */
package app.game.sprite;

import static org.junit.Assert.*;

import app.game.sprite.background.Background;
import app.game.sprite.effect.Effect;
import app.game.sprite.effect.FadeOutEffect;
import app.stubs.RecordingGL;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLabelTest {
    RecordingGL rec = new RecordingGL();
    List<Integer> events = new ArrayList<>();
    GameEngine engine;
    TilesetAtlas atlas;
    BitmapFont font;
    // Advances (measured width + 1) of 'a', 'b' and ' ', and the width of "ab ab"
    float a, b, space, twoWords;

    @Before
    public void setUp() {
        GameEngine.clockBase = GameEngine.pausedTotal = GameEngine.pauseStart = 0L;
        engine = new GameEngine(null);
        GameEngine.sceneWidth = 480;
        GameEngine.sceneHeight = 320;
        GameEngine.startTime = 1000L;
        TilesetAtlasManager.boundTextureId = -1;
        SceneRenderer.maxTextureSize = 2048;
        engine.updateHandler = (Background) Proxy.newProxyInstance(Background.class.getClassLoader(),
                new Class<?>[] {Background.class}, (p, m, a) -> events.add((Integer) a[2]));
        atlas = new TilesetAtlas(256, 256);
        font = inAtlas(new BitmapFont(null, 16, 1, 2, "ab "));
        a = font.widthOf("a") + 1;
        b = font.widthOf("b") + 1;
        space = font.widthOf(" ") + 1;
        // "ab ab" is a, b, space, a, b.
        twoWords = 2 * a + 2 * b + space;
    }

    @After
    public void tearDown() {
        // The default font is static, so it is cleared after each test.
        GameEngine.defaultFont = null;
    }

    <T extends Tileset> T inAtlas(T t) {
        // Each call puts its tileset in slot 0 of the shared atlas, replacing the one before.
        t.atlas = atlas;
        atlas.tilesets[0] = t;
        return t;
    }

    static float[] xs(TextLabel l) {
        float[] x = new float[l.glyphs.length];
        for (int i = 0; i < x.length; i++) x[i] = l.glyphs[i].posX;
        return x;
    }

    @Test
    public void spriteTimeChangeFloatsAFadingLabelInItsLayer() {
        GameEngine.defaultFont = inAtlas(new AutoSizeFont(null, 16, 1, 8, BitmapFont.charsetFor(1 | 8 | 16)));
        GameSprite s = new GameSprite(100, 100, 20, 20, null);
        s.showText = true;
        s.maxTime = 100;
        s.timeLeft = 50;
        engine.addSprite(s, 2);
        // With showText on, the change of -20 floats a label "-20" in slot 0 of layer 2's effects.
        s.advanceTimeLeft(-20);

        TextLabel label = engine.layers[2].effects[0];
        assertEquals("-20", label.text);
        engine.layers[2].render(rec.gl, 0.016f);
        int glyphDraws = 0;
        for (RecordingGL.Draw d : rec.draws) if (d.texture == atlas.textureId) glyphDraws++;
        // The label's three glyphs are drawn from the atlas.
        assertEquals(3, glyphDraws);
        assertEquals("[1.0, 0.0, 0.188, 0.8]", Arrays.toString(rec.named("glColor4f").get(1).args));
        float y = label.originY;

        // The label floats for 3000 ms from 1000. At 2500 it has risen half the sprite's 20
        // height, 10, and its 0.8 alpha is halved to 0.4.
        GameEngine.startTime = 2500L; // half of the 3000 ms: half the sprite's height up, alpha halved
        engine.layers[2].render(rec.gl, 0.016f);
        assertEquals(y - 10f, label.originY, 1e-4f);
        assertEquals(0.4f, label.glyphs[0].tintAlpha, 1e-6f);

        GameEngine.startTime = 4001L;
        engine.layers[2].render(rec.gl, 0.016f);
        // Past its end the label is marked ready, and the next render removes it.
        assertTrue(label.ready);
        engine.layers[2].render(rec.gl, 0.016f);
        assertNull(engine.layers[2].effects[0]);
    }

    @Test
    public void wrapsAtMaxWidthAndAlignsEachLine() {
        // "ab ab" just fits the line and "ab ab ab" doesn't: the text takes two lines.
        TextLabel left = new TextLabel("ab ab ab", font, 100, 50, twoWords, -1);
        assertEquals("[ab ab, ab]", Arrays.toString(left.lines));
        // "ab ab ab" has 8 characters, and the space at the break gets no glyph, leaving 7.
        assertEquals(7, left.charCount);
        float x = 100 + a + b + space;
        assertArrayEquals(new float[] {100, 100 + a, 100 + a + b, x, x + a, 100, 100 + a}, xs(left), 0f);
        // The first line sits 17 above the second, whose y is the given 50.
        assertEquals(33f, left.glyphs[0].posY, 0f);
        assertEquals(50f, left.glyphs[5].posY, 0f);
        // ' ' is the third glyph of a two-column atlas: frame 3 is column 1 of row 2
        assertEquals(1, left.glyphs[2].cellX);
        assertEquals(2, left.glyphs[2].cellY);
        assertEquals(2, left.glyphs[1].cellX);

        TextLabel centre = new TextLabel("ab ab ab", font, 100, 50, twoWords, 0);
        // Each line is centred on x 100 by its own width.
        float first = 100 - twoWords / 2, second = 100 - (a + b) / 2;
        assertArrayEquals(new float[] {first, first + a, first + a + b, first + x - 100, first + x - 100 + a,
                second, second + a}, xs(centre), 1e-4f);
        // right alignment fills each line's slots from its last character backwards
        TextLabel right = new TextLabel("ab ab ab", font, 100, 50, twoWords, 1);
        x = 100 - b - a - space;
        assertArrayEquals(new float[] {100 - b, 100 - b - a, x, x - b, x - b - a, 100 - b, 100 - b - a}, xs(right), 0f);

        // a word wider than the line keeps a line of its own; empty text has no glyphs
        assertEquals("[ab, ab]", Arrays.toString(new TextLabel("ab ab", font, 0, 0, a, -1).lines));
        TextLabel empty = new TextLabel("", font, 0, 0, 40, -1);
        assertNull(empty.glyphs);
        // Empty text has no glyphs until setText builds them.
        empty.setText("ba");
        assertEquals(2, empty.charCount);
        TextLabel none = new TextLabel(null, font, 0, 0, 40, -1);
        // A colour set before any text is applied to glyphs made later.
        none.setColor(1f, 0f, 0f, 1f);
        none.setText("ba");
        assertEquals(0f, none.glyphs[1].tintGreen, 0f);
    }

    @Test
    public void timedChangesRunToTheirTargetsAndSendTheirEvents() {
        TextLabel l = new TextLabel("ab ab ab", font, 100, 50, twoWords, -1);
        l.scaling = true;
        l.targetScale = 2f;
        l.scaleSpeed = 1f;
        l.updateAndDraw(rec.gl, 0.5f);
        l.updateAndDraw(rec.gl, 0.5f);
        // at scale 2 only one word fits a line; glyph quads grow with it
        assertEquals(3, l.lines.length);
        // At scale 2 the measured width doubles but the 1 gap does not: 100 + 2(a - 1) + 1 = 100 +
        // 2a - 1. The 16-pixel quad becomes 32.
        assertEquals(100 + 2 * a - 1, l.glyphs[1].posX, 0f);
        assertEquals(32f, l.glyphs[0].getScaledWidth(), 0f);

        l.spinning = true;
        l.spinSpeed = -360f;
        l.spinCount = 2;
        l.updateAndDraw(rec.gl, 0.5f);
        // Half a second at -360 degrees per second gives -180, the same as 180.
        assertEquals(180f, l.glyphs[0].rotation, 0f);
        l.updateAndDraw(rec.gl, 0.5f);
        l.updateAndDraw(rec.gl, 1f);
        // Two laps end after 0.5 + 0.5 + 1 = 2 s.
        assertFalse(l.spinning);

        // From 0 the short way to 270 is -90, so after 1.5 of 2 s the rotation is -67.5, that is
        // 292.5.
        l.rotateTo(270f, 2f); // the shorter way: back through 292.5
        l.updateAndDraw(rec.gl, 1.5f);
        assertEquals(292.5f, l.rotation, 1e-4f);
        l.updateAndDraw(rec.gl, 1.5f);
        assertEquals(270f, l.glyphs[0].rotation, 0f);

        // the tints move at their own speeds; landing exactly on a target ends that channel
        l.moving = true;
        l.targetOffsetX = 0.5f;
        l.moveSpeedX = 0.5f;
        l.targetScaleY = 0.25f;
        l.scaleSpeedY = 1.5f;
        l.updateAndDraw(rec.gl, 0.5f);
        // Driven by these fields, red falls at 0.5 a second from 1 to 0.75. Alpha falls at 1.5 a
        // second and lands exactly on 0.25, which ends that channel.
        assertEquals(0.75f, l.glyphs[0].tintRed, 0f);
        assertEquals(0.25f, l.glyphs[0].tintAlpha, 0f);
        l.updateAndDraw(rec.gl, 0.5f);
        assertFalse(l.moving);

        l.pulseEndTime = 1500L;
        l.pulseDuration = 500L;
        l.flashEndTime = 1200L;
        l.flashDuration = 400L;
        GameEngine.startTime = 1375L;
        // The pulse ends at 1500 after 500 ms, so at 1375 a quarter is left; the flash has already
        // ended and reads 0.
        assertEquals(0.25f, l.pulseProgress(), 1e-6f);
        assertEquals(0f, l.flashProgress(), 0f);
        l.updateAndDraw(rec.gl, 0f);
        GameEngine.startTime = 1501L;
        l.updateAndDraw(rec.gl, 0f);
        // Seven codes, in the order the changes above finished.
        assertEquals(Arrays.asList(4, 5, 6, 7, 3, 2, 1), events);

        // A zero duration sets the rotation at once without an event.
        l.rotateTo(10f, 0f); // no time: set at once, no event
        assertEquals(10f, l.glyphs[3].rotation, 0f);
        assertEquals(7, events.size());
        // A target already reached still finishes on the next frame and sends one event.
        l.rotateTo(10f, 1f); // already there: ends on the next frame
        l.updateAndDraw(rec.gl, 0.5f);
        assertEquals(8, events.size());
    }

    @Test
    public void effectSlotsTakeEachEffectOnceAndFinishAllWhenFull() {
        TextLabel l = new TextLabel("ab", font, 100, 50, 40, -1);
        GameSprite s = new GameSprite(0, 0, 16, 16, null);
        Effect first = new FadeOutEffect(s, 270f, 1000L);
        l.addEffect(first);
        // An effect already in a slot is not added again.
        l.addEffect(first);
        assertNull(l.effects[1]);
        for (int i = 1; i < 10; i++) l.addEffect(new FadeOutEffect(s, 0f, 1000L));
        Effect extra = new FadeOutEffect(s, 0f, 1000L);
        // With all ten slots taken, adding one more finishes every effect, the new one included.
        l.addEffect(extra);
        assertTrue(extra.finished && first.finished && l.effects[9].finished);
        // The next frame clears the finished slots.
        l.updateAndDraw(rec.gl, 0.016f);
        assertNull(l.effects[0]);
        assertNull(l.effects[9]);
    }

    @Test
    public void fontsLayTheirGlyphsOutInAnAtlasOfCells() {
        assertEquals("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ ", BitmapFont.charsetFor(11));
        assertEquals(",.;:?!@#$%^&*()-+=<>{}[]\\\"'`~|", BitmapFont.charsetFor(48));

        BitmapFont f = new BitmapFont(null, 16, 2, 4, "abcde fgWI");
        // "abcde fgWI" is 10 characters at 4 a row, so 3 rows of 16-pixel cells make 64 by 48.
        assertEquals(64, f.width);
        assertEquals(48, f.height);
        assertEquals(4, f.tileWidth);
        assertEquals(3, f.tileHeight);
        assertEquals(4f, f.widthOf(" "), 0f);
        // A character outside the font measures 0.
        assertEquals(0f, f.widthOf("z"), 0f);
        // glyphs are measured from their ink
        assertTrue(f.widthOf("W") > f.widthOf("I") && f.widthOf("I") > 0);

        AutoSizeFont autoSize = new AutoSizeFont(null, 30, 1, 4, "ab cd");
        // "ab cd" at 4 a row takes 2 rows of 30-pixel cells: 120 by 60.
        assertEquals(120, autoSize.width);
        assertEquals(60, autoSize.height);
        assertEquals(2, autoSize.tileHeight);
        assertEquals(7f, autoSize.widthOf(" "), 0f);
        assertTrue(autoSize.widthOf("a") > 0);
    }
}
