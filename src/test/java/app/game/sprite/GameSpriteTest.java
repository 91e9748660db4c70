package app.game.sprite;

import static org.junit.Assert.*;

import app.game.sprite.effect.FrameAnimation;
import app.runtime.NumberItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSpriteTest {
    List<String> log = new ArrayList<>();
    GameEngine engine;

    @Before
    public void setUp() {
        engine = GameEngineTest.engine(log);
    }

    @After
    public void tearDown() {
        GameSprite.gridReady = false; // the grid is static: other tests run without it
        GameSprite.cellSize = 0;
    }

    /** A 10 by 10 ball of radius 10 centred at (x, 100) on layer 0, with 50 of 50 time left. */
    GameSprite ball(float x, float moveX, float mass, int tag) {
        GameSprite s = new GameSprite(x - 5, 95, 10, 10, null);
        s.radius = 10;
        s.moveX = moveX;
        s.mass = mass;
        s.listenerTag = new NumberItem(tag);
        s.maxTime = s.timeLeft = 50;
        engine.addSprite(s, 0);
        return s;
    }

    @Test
    public void gridHitExchangesMomentumDamagesAndLinksThePairUntilItParts() {
        GameSprite.initCellGrid(480, 320, 480, 320, 64, 1);
        GameSprite a = ball(100, 20, 1000, 1);
        GameSprite b = ball(115, -20, 3000, 2);
        b.isPersistent = false;
        engine.layers[0].step(0.1f); // both take their cell
        assertTrue(log.isEmpty());
        engine.layers[0].step(0.1f); // a hits b: centres 9 apart, radii 10 + 10
        assertEquals(-40f, a.moveX, 1e-3);
        assertEquals(0f, b.moveX, 1e-3);
        assertEquals(50, a.timeLeft); // b is not persistent, so it deals no damage
        assertEquals(47, b.timeLeft); // 1000 x 20 x 1e-4 + 1
        assertEquals(Arrays.asList("onCollision #1", "onCollision #2"), log);

        engine.layers[0].step(0.1f);
        engine.layers[0].step(0.1f); // 17 apart: still linked, no second hit
        assertSame(b, a.linkedSprite);
        engine.layers[0].step(0.1f);
        assertNull(a.linkedSprite);
        assertNull(b.linkedSprite);
        assertEquals(2, log.size());

        // a partner in the cell down and to the right is found too
        GameSprite c = ball(252, 0, 1, 3);
        c.setPosY(252);
        c.radius = 20;
        GameSprite d = ball(258, 0, 1, 4);
        d.setPosY(258);
        d.radius = 2;
        engine.layers[0].step(0.1f); // both take their cell
        engine.layers[0].step(0.1f);
        assertSame(d, c.linkedSprite);
    }

    @Test
    public void damageSpendsTheSecondaryTimeFirstAndDepletesOnce() {
        GameSprite s = new GameSprite(0, 0, 10, 10, null);
        s.tagIn = new NumberItem(4);
        s.maxTime = 10;
        s.timeLeft = 4;
        s.advanceTimeLeft(20);
        assertEquals(10, s.timeLeft);
        s.maxTime2 = 5;
        s.timeLeft2 = 3;
        s.isTimerOn = true;
        s.advanceTimes(2);
        assertEquals(1, s.timeLeft2);
        assertEquals(10, s.timeLeft);
        s.advanceTimes(4); // 1 from the secondary time, 3 from the time left
        assertEquals(0, s.timeLeft2);
        assertEquals(7, s.timeLeft);
        assertFalse(s.isTimerOn);
        s.advanceTimes(9);
        s.advanceTimes(5); // already at 0: nothing changes
        assertEquals(0, s.timeLeft);
        s.isFixed = true;
        s.advanceTimeLeft(5);
        assertEquals(0, s.timeLeft);
        assertEquals(Arrays.asList("onDepleted #4 2", "onDepleted #4 1"), log);
        s.initialize();
        assertNull(s.tagIn);
    }

    @Test
    public void offScreenSpriteGetsAPulsingMarkerOnTheScreenEdge() {
        Tileset sheet = new Tileset();
        sheet.width = sheet.height = 32;
        sheet.tileWidth = sheet.tileHeight = 2;
        sheet.tilesX = sheet.tilesY = 2;
        GameSprite s = new GameSprite(-108, 52, 0, 0, sheet); // 16 by 16, centre (-100, 60)
        s.setFrame(3);
        s.isSolid = true;
        s.hasShadow = true;
        s.baseSize = 8;
        engine.addSprite(s, 2);
        engine.layers[2].step(0.1f);
        GameSprite marker = s.childSprite;
        assertSame(marker, engine.layers[2].bodies[1]);
        assertEquals(3, marker.getCellIndex());
        assertEquals(8f, marker.getScaledWidth(), 1e-5);
        // half its width in from the left edge, on the line from the screen centre (240, 160)
        assertEquals(4f, marker.getCenterX(), 1e-3);
        assertEquals(60 + 104 * 100 / 340f, marker.getCenterY(), 1e-3);
        assertTrue(marker.animations[0] instanceof FrameAnimation);

        GameEngine.startTime += 250; // a quarter into the pulse's second
        engine.layers[2].step(0.1f);
        assertEquals(0.25f, marker.tintGreen, 1e-5);
        assertEquals(0.875f, marker.scaleX, 1e-5); // twice its scale down to once

        s.setPosition(100, 100);
        engine.layers[2].step(0.1f);
        assertFalse(marker.visible);
        s.dead = true;
        engine.layers[2].step(0.1f);
        assertTrue(marker.dead);
        assertNull(s.childSprite);
    }
}
