/*
 * Steps layer 0 directly with a fixed delta and checks a sprite's per-step behaviour together with
 * the codes it reports to the handler. It covers slide acceleration under a speed cap, timers,
 * spins, turns and heading, pool attraction, tint and scale easing, and timed moves with a child.
 * It also covers its own and grid bounds, and frame animation. The engine comes from
 * GameEngineTest.engine, so the clock reads 1000 and the log holds name, tag and code. Teardown
 * resets the static grid because one test builds it.
 */
package app.game.sprite;

import static org.junit.Assert.*;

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
public class PhysicsWorldTest {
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

    /** A 10 by 10 sprite on layer 0 whose top-left corner is at (x, y). */
    GameSprite sprite(float x, float y) {
        GameSprite s = new GameSprite(x, y, 10, 10, null);
        // Tag 5 is the "#5" that onSpriteEvent entries carry.
        s.tagOut = new NumberItem(5);
        engine.addSprite(s, 0);
        return s;
    }

    void step(float seconds, int times) {
        // Calling the layer's step skips the renderer's clock, so every step gets exactly the
        // given delta.
        for (int i = 0; i < times; i++) engine.layers[0].step(seconds);
    }

    @Test
    public void slideAcceleratesMoveAndTheSpeedCapAbortsOncePerExcess() {
        GameSprite s = sprite(0, 0);
        s.hitTag = new NumberItem(3);
        s.moveX = 10;
        s.slideX = 4;
        step(0.5f, 1);
        // The slide adds slideX times the delta first: 10 + 4 x 0.5 = 12.
        assertEquals(12f, s.moveX, 0f);
        // The move then uses the new speed: 12 x 0.5 = 6.
        assertEquals(6f, s.posX, 0f);

        s.setVelocity(13);
        // The first step gives 12 + 2 = 14, which is held at 13 and reports onAbort; the second
        // gives 15, held again with no second report.
        step(0.5f, 2); // 14 then 15: held at 13, one abort
        assertEquals(13f, s.moveX, 1e-4);
        assertEquals(0f, s.moveY, 1e-4);
        assertEquals(Arrays.asList("onAbort #3"), log);
        s.slideX = -8;
        // 13 - 4 = 9 lies under 0.99 x 13 = 12.87, which clears the latch, so the next push over
        // the cap (9 + 10) reports again.
        step(0.5f, 1); // 9 is under 99% of the cap: the latch clears
        s.slideX = 20;
        step(0.5f, 1);
        assertEquals(13f, s.moveX, 1e-4);
        assertEquals(Arrays.asList("onAbort #3", "onAbort #3"), log);
    }

    @Test
    public void timersSpinsTurnsAndHeadingReportToTheHandler() {
        GameSprite s = sprite(0, 0);
        // Timer A starts at 1100 and timer B at 1300, both before the step times 1200 and 1400.
        s.startTimeA = 1100;
        s.durationA = 500;
        s.startTimeB = 1300;
        GameEngine.startTime = 1200;
        step(0.1f, 1);
        GameEngine.startTime = 1400;
        step(0.1f, 1);
        // The test expects the A start, its duration and the B start to sum to zero after the two
        // steps, which report codes 1 and 2.
        assertEquals(0L, s.startTimeA + s.durationA + s.startTimeB);

        s.isSpinning = true;
        s.rotationSpeed = 400;
        s.spinCount = 2;
        // Each 0.5 s step turns 200 degrees; laps close at 400 and 800. After spinCount 2 the spin
        // stops at 800 - 720 = 80.
        step(0.5f, 4); // laps end at 400 and 800 degrees
        assertFalse(s.isSpinning);
        assertEquals(80f, s.rotation, 1e-3);

        // Going from 80 to 350 takes -90 degrees rather than +270, i.e. 45 per 0.5 s step, so two
        // steps reach 350.
        s.setMoveTarget(350, 1); // -90 degrees in one second: the shorter way
        step(0.5f, 2);
        assertEquals(350f, s.rotation, 1e-3);
        step(0.5f, 1);
        assertFalse(s.isTurning);
        // A target equal to the rotation still needs a step to finish, and it reports code 7
        // again.
        s.setMoveTarget(350, 1); // already there: ends on the next step
        step(0.5f, 1);
        assertEquals(Arrays.asList("onSpriteEvent #5 1", "onSpriteEvent #5 2", "onSpriteEvent #5 5",
                "onSpriteEvent #5 6", "onSpriteEvent #5 7", "onSpriteEvent #5 7"), log);

        s.autoRotate = true; // heads toward its motion, down the screen (90)
        s.rotationSpeed = 90;
        s.moveY = 10;
        // Heading down means 90 degrees. From 350 the short way is +100, and at 90 per second one
        // step gives 350 + 45 = 35.
        step(0.5f, 1);
        assertEquals(35f, s.rotation, 1e-3);
        step(0.5f, 2);
        // The next steps give 80, then the heading is capped at 90.
        assertEquals(90f, s.rotation, 1e-3);
    }

    @Test
    public void poolSpritesPullTowardTheNearestOne() {
        GameSprite s = sprite(100, 100);
        GameSprite near = sprite(120, 100);
        GameSprite far = sprite(-100, 100);
        near.mass = far.mass = 100;
        // spritePool is static, so it is cleared in finally to keep it out of later tests.
        GameSprite.spritePool[0] = far;
        GameSprite.spritePool[1] = near;
        try {
            step(0.5f, 1);
        } finally {
            GameSprite.spritePool[0] = GameSprite.spritePool[1] = null;
        }
        // Equal masses, with near 20 to the right and far 200 to the left: the pull toward the
        // nearer one makes moveX positive.
        assertTrue(s.moveX > 0);
    }

    @Test
    public void tintAndScaleEaseToTheirTargetsThenReport() {
        GameSprite s = sprite(0, 0);
        s.isTinting = true;
        s.tintTargetRed = 0.5f; // red to 0.5 at 1.6 a second: overshoots and is clamped
        s.tintRateRed = 1.6f;
        s.tintTargetAlpha = 0f; // alpha to 0 at 2 a second: lands on it exactly
        s.tintRateAlpha = 2f;
        s.isScaling = true;
        s.scaleTargetX = 2f;
        s.scaleRateX = 3f;
        s.scaleTargetY = 0.5f;
        s.scaleRateY = 1f;
        // After 0.25 s, red falls 1 - 0.4 = 0.6, alpha 1 - 0.5 = 0.5, scale x rises 1 + 0.75 =
        // 1.75, and scale y falls to 0.75.
        step(0.25f, 1);
        assertEquals(0.6f, s.tintRed, 1e-5);
        assertEquals(0.5f, s.tintAlpha, 1e-5);
        assertEquals(1.75f, s.scaleX, 1e-5);
        assertTrue(log.isEmpty());
        step(0.25f, 1);
        // The next step would take red to 0.2, so it is clamped at the target 0.5, and scale x is
        // likewise clamped at 2.
        assertEquals(0.5f, s.tintRed, 0f);
        assertEquals(0f, s.tintAlpha, 0f);
        assertFalse(s.isTinting);
        assertEquals(2f, s.scaleX, 0f);
        assertEquals(0.5f, s.scaleY, 0f);
        // The pivot of this 10 by 10 sprite stays at 5 because scaling happens about the pivot.
        assertEquals(5f, s.getPivotX(), 1e-5); // scaled about the pivot
        assertFalse(s.isScaling);
        // Tinting and scaling finish in the same step, reporting codes 3 and 4.
        assertEquals(Arrays.asList("onSpriteEvent #5 3", "onSpriteEvent #5 4"), log);
    }

    @Test
    public void timedMoveLandsOnItsTargetAndChildrenFollowTheirParent() {
        GameSprite s = sprite(0, 0);
        GameSprite child = sprite(200, 200);
        s.setRotation(30);
        child.setParent(s, true);
        child.moveX = 99;
        // The move starts at 1000 and lasts 2 s, so at 2000 the pivot lies halfway from (5, 5) to
        // (105, 55), at (55, 30).
        s.moveTo(105, 55, 2);
        GameEngine.startTime = 2000;
        step(1f, 1);
        assertEquals(55f, s.getPivotX(), 1e-4);
        assertEquals(30f, s.getPivotY(), 1e-4);
        // The child sits on the parent's pivot and its own moveX of 99 does not move it.
        assertEquals(55f, child.getPivotX(), 1e-4);
        assertEquals(30f, child.getPivotY(), 1e-4);
        assertTrue(log.isEmpty());

        // Past the 3000 end, the move lands exactly on its target, clears the offsets and reports
        // code 8; the child takes the parent's rotation too.
        GameEngine.startTime = 3001;
        s.setRotation(60);
        step(1f, 1);
        assertEquals(105f, s.getPivotX(), 1e-4);
        assertEquals(55f, s.getPivotY(), 1e-4);
        assertTrue(s.hasNoOffset());
        assertEquals(105f, child.getPivotX(), 1e-4);
        assertEquals(60f, child.rotation, 0f);
        assertEquals(Arrays.asList("onSpriteEvent #5 8"), log);
    }

    @Test
    public void ownBoundsReportWrapBounceAndStop() {
        GameSprite s = sprite(-10, 20); // centre (-5, 25), left of x 0..100
        s.boundaryTag = new NumberItem(9);
        s.hasBounds = true;
        s.boundsMaxX = 100;
        s.boundsMaxY = 100;
        // Outside on the left, the sprite reports code 4 once; the second step adds nothing.
        step(0.5f, 2); // report once
        s.setPosX(50);
        step(0.5f, 1);
        // The centre y of 125 is below 100, which reports code 7; mode 1 then reports on each
        // step.
        s.setPosY(120);
        step(0.5f, 1);
        s.boundsMode = 1; // report every step
        step(0.5f, 2);
        assertEquals(Arrays.asList("onBoundaryEvent #9 4", "onBoundaryEvent #9 7", "onBoundaryEvent #9 7",
                "onBoundaryEvent #9 7"), log);

        log.clear();
        s.boundsMode = 2; // wrap both axes in one step
        s.setPosX(-5);
        // Wrapping moves x from the low edge to 100 and y from 125 to 0 in one step, reporting 4
        // and 7.
        step(0.5f, 1);
        assertEquals(100f, s.getCenterX(), 1e-4);
        assertEquals(0f, s.getCenterY(), 1e-4);
        s.boundsMode = 3; // bounce
        s.moveX = 20;
        // From centre 100, moving 10 right goes past the bound; the bounce puts the centre back at
        // 100 and flips moveX, reporting code 6.
        step(0.5f, 1);
        assertEquals(100f, s.getCenterX(), 1e-4);
        assertEquals(-20f, s.moveX, 0f);
        s.boundsMode = 4; // stop
        s.moveY = -20;
        s.setPosY(5);
        // From centre y 10, moving -10 would leave the bounds; the stop holds it at 0, clears its
        // offsets and reports code 5.
        step(0.5f, 1);
        assertEquals(0f, s.getCenterY(), 1e-4);
        assertTrue(s.hasNoOffset());
        assertEquals(Arrays.asList("onBoundaryEvent #9 4", "onBoundaryEvent #9 7", "onBoundaryEvent #9 6",
                "onBoundaryEvent #9 5"), log);
    }

    @Test
    public void gridBoundsReportOnceBounceAndWrap() {
        // The 400 by 300 area is centred in the 480 by 320 scene: x from (480 - 400) / 2 = 40, y
        // from (320 - 300) / 2 = 10.
        GameSprite.initCellGrid(480, 320, 400, 300, 50, 0); // x 40..440, y 10..310
        GameSprite s = sprite(25, 100); // centre x 30
        s.boundaryTag = new NumberItem(9);
        // Centre x 30 lies left of 40 and reports code 0 once over both steps.
        step(0.5f, 2);
        s.setPosX(100);
        step(0.5f, 1); // back inside: the latch clears
        GameSprite.gridLayer = 3;
        s.moveY = 20;
        s.setPosY(305);
        // Centre y 310 + 10 passes 310, so grid layer 3 bounces it back to 310 with moveY flipped,
        // reporting code 3.
        step(0.5f, 1);
        assertEquals(310f, s.getCenterY(), 1e-4);
        assertEquals(-20f, s.moveY, 0f);
        GameSprite.gridLayer = 2;
        s.resetOffsets();
        s.setPosX(450);
        // Centre x 455 passes 440, so grid layer 2 wraps it to 40, reporting code 2.
        step(0.5f, 1);
        assertEquals(40f, s.getCenterX(), 1e-4);
        assertEquals(Arrays.asList("onBoundaryEvent #9 0", "onBoundaryEvent #9 3", "onBoundaryEvent #9 2"), log);
    }

    @Test
    public void frameAnimationLoopsThenEndsOnItsLastFrame() {
        Tileset sheet = new Tileset();
        sheet.width = 64;
        sheet.height = 16;
        sheet.tileWidth = 4;
        sheet.tileHeight = 1;
        GameSprite s = new GameSprite(0, 0, 0, 0, sheet);
        engine.addSprite(s, 0);
        s.frameStart = 1;
        s.frameEnd = 3;
        s.loopsLeft = 2;
        s.frameAfterLoops = 4;
        s.speedScale = 100;
        s.lockTime = 1000;
        s.hasSpeedTarget = true;
        s.loopTag = new NumberItem(1);
        s.endTag = new NumberItem(2);
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 14; i++) {
            GameEngine.startTime += 50;
            step(0.05f, 1);
            frames.append(s.getCellIndex());
        }
        // Frames 1 to 3 run twice, with a loop report carrying count 1, then settle on
        // frameAfterLoops 4 with onAnimationEnd.
        assertEquals("12233112233444", frames.toString());
        assertEquals(Arrays.asList("onAnimationLoop #1 1", "onAnimationEnd #2"), log);

        s.loopsLeft = -1; // forever
        s.hasSpeedTarget = true;
        s.setFrame(3);
        GameEngine.startTime += 100;
        step(0.05f, 1);
        // With loopsLeft -1, the step after frame 3 returns to frame 1 and reports -1.
        assertEquals(1, s.getCellIndex());
        assertEquals("onAnimationLoop #1 -1", log.get(2));
    }
}
