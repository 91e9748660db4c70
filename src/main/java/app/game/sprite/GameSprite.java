/*
 * Represents a tinted quad that draws one cell of a Tileset atlas with OpenGL ES. It also carries
 * the state the game runtime updates on each sprite: two clamped time values shown as floating
 * text, move and turn targets, and collision data. setSheet and setFrame pick a 1-based cell,
 * updateTexCoords turns that cell into normalized coordinates in texCoordBuffer, and draw sends
 * that buffer with the Node vertex buffer to a triangle strip. All sprites share the static
 * cellGrid, which initCellGrid must build before updateGridCell runs; updateGridCell keeps the
 * sprite in one slot of its cell and calls tryLinkNeighbor on that cell and on the adjacent cells
 * its radius reaches. tryLinkNeighbor resolves the first overlap it finds with a mass-weighted
 * elastic exchange, charges both sprites through advanceTimes and reports to the engine's
 * updateHandler.
 */
package app.game.sprite;

import android.annotation.SuppressLint;

import app.game.sprite.effect.Animation;
import app.game.sprite.effect.FadeOutEffect;
import app.game.sprite.effect.FrameAnimation;
import app.runtime.CodeItem;
import app.runtime.Handle;
import app.runtime.NumberItem;
import app.runtime.support.BasicOps;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GameSprite extends Node {

    /**
     * Shared spatial index, indexed as [column][row][slot] with ten slots per cell; each gridded
     * sprite records its own slot in gridX, gridY and gridZ so it can free that slot later.
     */
    public static GameSprite[][][] cellGrid;
    public static int gridLayer;
    public static int gridCols;
    public static int gridRows;
    public static boolean gridReady;
    public static int cellSize;
    /**
     * Screen-space rectangle of the grid, centred on the screen by initCellGrid; grid cell
     * positions are measured from gridLeft and gridTop.
     */
    public static float gridLeft, gridRight, gridTop, gridBottom;

    public static float pullDistance;
    public static float pullForce;
    public static float pullX;
    public static float pullY;
    public static GameSprite lastSprite;
    public static final GameSprite[] spritePool = new GameSprite[4];

    /**
     * Cell column, row and slot this sprite occupies in cellGrid; -1 means it holds no slot.
     */
    public int gridX = -1;
    public int gridY = -1;
    public int gridZ = -1;
    /**
     * Cursor for the free-slot search in updateGridCell; it runs from 0 to 10.
     */
    public int scanIndex;
    /**
     * Collision reach: two sprites touch when the distance between their centres is below the sum
     * of their radii, and updateGridCell uses it to decide which adjacent cells to test.
     */
    public float radius = 0.0f;
    /**
     * Edge marker that updateOverlay creates on first need; childPresent records whether the
     * shadow animation has been put on that marker.
     */
    public GameSprite childSprite = null;
    public boolean childPresent = false;
    /**
     * Partner of the last collision, set on both sprites. While the link holds, tryLinkNeighbor
     * skips the pair, and updateGridCell drops the link once the two no longer overlap.
     */
    public GameSprite linkedSprite = null;
    /**
     * getTimerProgress and isStartReached treat startTimeA as an end moment, and durationA as the
     * span it is divided by; the B pair does the same for the cooldown.
     */
    public long startTimeA = 0;
    public long startTimeB = 0;
    public long durationA = 0;
    public long durationB = 0;
    /**
     * Closest active gridded neighbour seen during the current updateGridCell scan; it is reset at
     * each scan.
     */
    public GameSprite nearestSprite = null;
    public GameSprite foundNeighbor = null;
    public int cellIndex;
    public boolean canMove;
    public boolean inGrid;
    public boolean canCollide;
    public boolean canLink;
    public boolean isSolid;
    public int gridCol;
    public int gridRow;
    public int gridPixelX;
    public int gridPixelY;
    public int innerX;
    public int innerY;
    public boolean hasShadow;
    public boolean showText;
    public int boundsMode = 0;
    public int lastLayer;
    public int frame = 0;
    /**
     * Ten fixed slots; updateOverlay and clearAnimations always walk exactly indices 0 to 9.
     */
    public Animation[] animations = new Animation[10];
    public int animIndex;
    public NumberItem boundaryTag = null;
    public NumberItem imageB = null;
    public NumberItem listenerTag = null;
    public NumberItem hitTag = null;
    public NumberItem loopTag = null;
    public NumberItem endTag = null;
    public NumberItem tagIn = null;
    public NumberItem tagOut = null;
    public HashMap<String, CodeItem> properties = null;
    public float baseSize = 16;
    public boolean isPersistent = true;
    public boolean dead;
    public boolean isFrozen = false;
    public float stepAmount = 0;
    public boolean isSpinning = false;
    public float rotationSpeed = 0;
    public float spinAngle = 0;
    public int spinCount = 0;
    public boolean outsideBounds = false;
    public boolean isTurning = false;
    public float targetAngle = 0;
    public float angleSpeed;
    public boolean autoRotate = false;
    public float targetHeading = 0;
    public float headingDelta = 0;
    public boolean isTinting = false;
    public float tintTargetRed = 0;
    public float tintRateRed = 0;
    public float tintTargetGreen = 0;
    public float tintRateGreen = 0;
    public float tintTargetBlue = 0;
    public float tintRateBlue = 0;
    public float tintTargetAlpha = 0;
    public float tintRateAlpha = 0;
    public boolean isScaling = false;
    public float scaleTargetX = 0;
    public float scaleTargetY = 0;
    public float scaleRateX;
    public float scaleRateY;
    public boolean isMoving = false;
    public float moveTargetX = 0;
    public float moveTargetY = 0;
    public long moveEndTime = 0;
    public boolean outsideGrid = false;
    public boolean isLockedB = false;
    /**
     * Primary and secondary amounts, each kept in the range 0 to its maximum by the setters and
     * the advance methods.
     */
    public long timeLeft;
    public long maxTime;
    public long timeLeft2;
    public long maxTime2;
    /**
     * While true, advanceTimes takes damage out of timeLeft2 before timeLeft; advanceSecondaryTime
     * turns it off when timeLeft2 runs out.
     */
    public boolean isTimerOn = false;
    /**
     * When true, advanceTimeLeft and advanceSecondaryTime return at once, so neither amount
     * changes through them.
     */
    public boolean isFixed = false;
    public boolean hasSpeedTarget;
    public int frameStart;
    public int frameEnd;
    public int loopsLeft;
    public float speedScale;
    public int frameAfterLoops;
    public long lockTime;
    public boolean isLocked;
    public int bufferSize;
    public int[] bufferIds;
    public int bufferOffset;
    public float mass;
    /**
     * Scratch values for the collision maths in tryLinkNeighbor, kept as fields rather than
     * locals; updateTexCoords also reuses linkStartX through linkEndY for its own scratch.
     */
    public float linkVelAX = 0;
    public float linkVelAY = 0;
    public float linkVelBX = 0;
    public float linkVelBY = 0;
    public float linkRadiusA = 0;
    public float linkRadiusB = 0;
    public float linkDx = 0;
    public float linkDy = 0;
    public float linkLength = 0;
    public float linkDotA = 0;
    public float linkDotB = 0;
    public float linkOverlap = 0;
    public float linkNormX = 0;
    public float linkNormY = 0;
    public float linkTangentA = 0;
    public float linkTangentB = 0;
    public float linkNormalA = 0;
    public float linkNormalB = 0;
    public float linkWeight = 0;
    public float linkNewA = 0;
    public float linkNewB = 0;
    public float linkForce = 0;
    public float neighborDist = 0;
    /**
     * Colour multiplier passed to glColor4f in draw; initialize sets it to opaque white.
     */
    public float tintRed;
    public float tintGreen;
    public float tintBlue;
    public float tintAlpha;
    public boolean visible;
    public boolean hasBounds = false;
    public float velX = 0;
    public float velY = 0;
    public float boundsMinX = 0;
    public float boundsMaxX = 0;
    public float boundsMinY = 0;
    public float boundsMaxY = 0;
    /**
     * Scratch values for the edge-marker placement in updateOverlay: the line through the screen
     * centre and the sprite centre, the inset screen rectangle, and the clamped point.
     */
    public float slopeK;
    public float interceptB;
    public float clampX;
    public float clampY;
    public float rectLeft;
    public float rectRight;
    public float rectTop;
    public float rectBottom;
    public float linkStartX;
    public float linkStartY;
    public float linkEndX;
    public float linkEndY;
    public float stepX;
    public float stepY;
    /**
     * Normalized atlas coordinates of the current cell, written into texCoordBuffer.
     */
    public float texLeft;
    public float texRight;
    public float texTop;
    public float texBottom;
    /**
     * 1-based column and row of the current cell in the sheet; setSheet resets both to 1.
     */
    public int cellX;
    public int cellY;
    /**
     * Holds eight floats, two per vertex for the four triangle-strip vertices.
     */
    public ByteBuffer texCoordBuffer;
    public Tileset sheet;

    public GameSprite(float x, float y, float w, float h, Tileset sheet) {
        super(x, y, w, h);
        // Eight floats of four bytes each give 32 bytes; the buffer is direct and in native byte
        // order so OpenGL can read it as a float array.
        texCoordBuffer = ByteBuffer.allocateDirect(8 * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());

        // setSheet replaces the passed size with one cell's size and selects cell (1,1), so mass
        // below is computed from the cell size.
        setSheet(sheet);
        // Mass is the scaled area; tryLinkNeighbor uses it for the velocity exchange and for the
        // amount each sprite is charged.
        this.mass = getScaledWidth() * getScaledHeight();
        resetOffsets();
        updateVertices();
    }

    /**
     * Initializes the static cell grid for spatial partitioning.
     *
     * @param screenWidth The width of the screen.
     * @param screenHeight The height of the screen.
     * @param gridWidth The width of the grid.
     * @param gridHeight The height of the grid.
     * @param cellSize The size of each cell in the grid.
     * @param layer The layer of the grid.
     */
    public static void initCellGrid(int screenWidth, int screenHeight, int gridWidth, int gridHeight, int cellSize, int layer) {
        GameSprite.cellSize = cellSize;
        // Integer division drops any remainder: gridWidth 1000 with cellSize 64 gives 15 columns
        // covering 960 pixels. A cellSize of zero throws ArithmeticException here.
        gridCols = gridWidth / cellSize;
        gridRows = gridHeight / cellSize;
        // Replaces the whole grid, so sprites still holding gridX, gridY and gridZ from a previous
        // grid refer to slots that no longer exist.
        cellGrid = new GameSprite[gridCols][gridRows][10];
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                for (int slot = 0; slot < 10; slot++) {
                    GameSprite.cellGrid[x][y][slot] = null;
                }
            }
        }
        int centerY = screenHeight / 2;
        int halfGridHeight = gridHeight / 2;
        int centerX = screenWidth / 2;
        int halfGridWidth = gridWidth / 2;
        gridReady = true;
        // Centres the grid on the screen: screenWidth 800 with gridWidth 1000 gives gridLeft -100
        // and gridRight 900.
        gridLeft = centerX - halfGridWidth;
        gridRight = centerX + halfGridWidth;
        gridTop = centerY - halfGridHeight;
        gridBottom = centerY + halfGridHeight;
        gridLayer = layer;
    }

    /**
     * Returns the progress of the timer.
     * @return The progress of the timer.
     */
    public float getTimerProgress() {
        // Returns the fraction of durationA still to run. With startTimeA at now plus 500 and
        // durationA 2000 it gives 0.25. It returns 0 once the current time has passed startTimeA,
        // and also when durationA is zero, which keeps the division from running.
        if (!isStartReached() && this.durationA != 0) {
            long currentTime = GameEngine.getStartTime();
            return (float) (((double) (startTimeA - currentTime)) / ((double) durationA));
        }
        return 0;
    }

    /**
     * Returns a copy of the current GameSprite object.
     *
     * @return A copy of the current GameSprite object.
     */
    public GameSprite copy() {
        // The constructor already computes mass, the cell and the texture coordinates from the
        // sheet; the assignments below then overwrite them with this sprite's values.
        GameSprite copy = new GameSprite(this.posX, this.posY, this.width, this.height, this.sheet);
        copy.moveX = this.moveX;
        copy.moveY = this.moveY;
        copy.slideX = this.slideX;
        copy.slideY = this.slideY;
        // The half sizes take this sprite's scaled halves before setScale runs on the copy.
        copy.halfWidth = getScaledHalfWidth();
        copy.halfHeight = getScaledHalfHeight();
        copy.setScale(this.scaleX, this.scaleY);
        copy.frame = this.frame;
        // setFrame rebuilds the copy's texture coordinates from this sprite's cell index.
        copy.setFrame(getCellIndex());
        copy.tintRed = this.tintRed;
        copy.tintGreen = this.tintGreen;
        copy.tintBlue = this.tintBlue;
        copy.tintAlpha = this.tintAlpha;
        copy.radius = this.radius;
        copy.inGrid = this.inGrid;
        copy.isPersistent = this.isPersistent;
        copy.canLink = this.canLink;
        copy.canCollide = this.canCollide;
        copy.setRotation(this.rotation);
        copy.isSolid = this.isSolid;
        copy.hasShadow = this.hasShadow;
        copy.baseSize = this.baseSize;
        copy.mass = this.mass;
        // maxTime is assigned before setTimeLeft so the clamp uses the copied maximum; the same
        // order is kept for the secondary pair.
        copy.timeLeft = copy.maxTime = this.maxTime;
        copy.setTimeLeft(this.timeLeft);
        copy.timeLeft2 = copy.maxTime2 = this.maxTime2;
        copy.setTimeLeft2(this.timeLeft2);
        copy.isTimerOn = this.isTimerOn;
        copy.isFixed = this.isFixed;
        copy.hasSpeedTarget = this.hasSpeedTarget;
        copy.frameStart = this.frameStart;
        copy.frameEnd = this.frameEnd;
        copy.loopsLeft = this.loopsLeft;
        copy.speedScale = this.speedScale;
        copy.frameAfterLoops = this.frameAfterLoops;
        copy.lockTime = this.lockTime;
        copy.isLocked = this.isLocked;
        copy.bufferSize = this.bufferSize;
        // The array reference is shared, not duplicated, so both sprites see changes to its
        // elements.
        copy.bufferIds = this.bufferIds;
        copy.bufferOffset = this.bufferOffset;
        copy.startTimeA = this.startTimeA;
        copy.durationA = this.durationA;
        copy.startTimeB = this.startTimeB;
        copy.durationB = this.durationB;
        copy.rotationSpeed = this.rotationSpeed;
        copy.spinAngle = this.spinAngle;
        copy.spinCount = this.spinCount;
        copy.isSpinning = this.isSpinning;
        copy.targetAngle = this.targetAngle;
        copy.angleSpeed = this.angleSpeed;
        copy.outsideBounds = this.outsideBounds;
        copy.autoRotate = this.autoRotate;
        copy.tintTargetRed = this.tintTargetRed;
        copy.tintRateRed = this.tintRateRed;
        copy.tintTargetGreen = this.tintTargetGreen;
        copy.tintRateGreen = this.tintRateGreen;
        copy.tintTargetBlue = this.tintTargetBlue;
        copy.tintRateBlue = this.tintRateBlue;
        copy.tintTargetAlpha = this.tintTargetAlpha;
        copy.tintRateAlpha = this.tintRateAlpha;
        copy.isTinting = this.isTinting;
        copy.scaleTargetX = this.scaleTargetX;
        copy.scaleTargetY = this.scaleTargetY;
        copy.scaleRateY = this.scaleRateY;
        copy.scaleRateX = this.scaleRateX;
        copy.isScaling = this.isScaling;
        copy.moveTargetX = this.moveTargetX;
        copy.moveTargetY = this.moveTargetY;
        copy.moveEndTime = this.moveEndTime;
        copy.isMoving = this.isMoving;
        copy.boundsMode = this.boundsMode;
        copy.velX = this.velX;
        copy.velY = this.velY;
        copy.boundsMinX = this.boundsMinX;
        copy.boundsMaxX = this.boundsMaxX;
        copy.boundsMinY = this.boundsMinY;
        copy.boundsMaxY = this.boundsMaxY;
        copy.hasBounds = this.hasBounds;
        if (this.properties != null) {
            // The property map is duplicated through a Handle copy, while the NumberItem tags
            // below are shared references.
            copy.properties = (HashMap) new Handle(Handle.MAP, this.properties).copy().value;
        }
        copy.boundaryTag = this.boundaryTag;
        copy.imageB = this.imageB;
        copy.listenerTag = this.listenerTag;
        copy.hitTag = this.hitTag;
        copy.loopTag = this.loopTag;
        copy.endTag = this.endTag;
        copy.tagIn = this.tagIn;
        copy.tagOut = this.tagOut;
        // visible is taken from isActive, so copying a dead or hidden sprite gives an invisible
        // copy.
        copy.visible = this.isActive();
        return copy;
    }

    /**
     * Recomputes the texture coordinates for the current cell of the sheet.
     */
    public final synchronized void updateTexCoords() {
        // With no sheet or no atlas the buffer keeps whatever it held before.
        if (this.sheet == null) {
            return;
        }
        if (this.sheet.atlas == null) {
            return;
        }
        // Starts from the sheet's pixel rectangle inside the atlas.
        this.linkStartX = this.sheet.atlasX;
        this.linkStartY = this.sheet.atlasY;
        this.linkEndX = this.sheet.atlasX + this.sheet.width;
        this.linkEndY = this.sheet.atlasY + this.sheet.height;
        // Size of one cell in atlas pixels: a sheet 256 wide with tileWidth 4 gives stepX 64.
        this.stepX = (this.linkEndX - this.linkStartX) / this.sheet.tileWidth;
        this.stepY = (this.linkEndY - this.linkStartY) / this.sheet.tileHeight;
        // Because cellX is 1-based, cellX 3 spans atlasX+128 to atlasX+192 when stepX is 64.
        this.linkStartX = this.sheet.atlasX + (this.cellX - 1) * this.stepX;
        this.linkEndX = this.sheet.atlasX + (this.cellX - 1) * this.stepX + this.stepX;
        this.linkStartY = this.sheet.atlasY + (this.cellY - 1) * this.stepY;
        this.linkEndY = this.sheet.atlasY + (this.cellY - 1) * this.stepY + this.stepY;
        // Dividing by the atlas size normalizes the coordinates: pixels 128 to 192 in a 512-wide
        // atlas give texLeft 0.25 and texRight 0.375.
        this.texLeft = this.linkStartX / this.sheet.atlas.width;
        this.texRight = this.linkEndX / this.sheet.atlas.width;
        this.texTop = this.linkStartY / this.sheet.atlas.height;
        this.texBottom = this.linkEndY / this.sheet.atlas.height;

        try {
            // The loaded flag decides the vertical order: when set, the first two vertices take
            // texBottom; otherwise they take texTop, which flips the image vertically.
            if (this.sheet.loaded) {
                ((Buffer) this.texCoordBuffer).position(0);
                this.texCoordBuffer.putFloat(this.texLeft);
                this.texCoordBuffer.putFloat(this.texBottom);
                this.texCoordBuffer.putFloat(this.texRight);
                this.texCoordBuffer.putFloat(this.texBottom);
                this.texCoordBuffer.putFloat(this.texLeft);
                this.texCoordBuffer.putFloat(this.texTop);
                this.texCoordBuffer.putFloat(this.texRight);
                this.texCoordBuffer.putFloat(this.texTop);
            } else {
                ((Buffer) this.texCoordBuffer).position(0);
                this.texCoordBuffer.putFloat(this.texLeft);
                this.texCoordBuffer.putFloat(this.texTop);
                this.texCoordBuffer.putFloat(this.texRight);
                this.texCoordBuffer.putFloat(this.texTop);
                this.texCoordBuffer.putFloat(this.texLeft);
                this.texCoordBuffer.putFloat(this.texBottom);
                this.texCoordBuffer.putFloat(this.texRight);
                this.texCoordBuffer.putFloat(this.texBottom);
            }
            ((Buffer) this.texCoordBuffer).position(0);
        } catch (Exception exception) {
        }
    }

    /**
     * Set the time left for the sprite, clamped to the range 0..maxTime.
     * @param timeLeft The time left for the sprite.
     */
    public void setTimeLeft(long timeLeft) {
        // Clamps to 0..maxTime: with maxTime 100, a value of 150 stores 100 and -5 stores 0. No
        // text or event is raised.
        this.timeLeft = timeLeft;
        if (timeLeft < 0) {
            this.timeLeft = 0;
        } else if (timeLeft > maxTime) {
            this.timeLeft = maxTime;
        }
    }

    /**
     * Advances the time left of the sprite.
     * @param delta_value The value to advance the time left by.
     */
    public void advanceTimeLeft(long delta_value) {
        // Frozen amounts ignore all changes, and a zero delta is ignored as well, so it never
        // shows a "+0" label.
        if (isFixed) {
            return;
        }
        if (delta_value == 0) {
            return;
        }
        // Handles the step that crosses from positive to zero or below. timeLeft 30 with delta -50
        // shows "-50", stores 0 and reports onDepleted with kind 1. Because timeLeft is then 0,
        // later negative deltas take the next branch and fire no further event.
        if (this.timeLeft > 0 && this.timeLeft + delta_value <= 0) {
            spawnFloatingTextUp(delta_value);
            this.timeLeft = 0;
            if (GameEngine.getInstance().updateHandler != null) {
                GameEngine.getInstance().updateHandler.onDepleted(this, tagIn, 1);
                return;
            }
            return;
        }
        // Further losses while already at zero change nothing and show no text.
        if (this.timeLeft + delta_value < 0) {
            return;
        }
        // Gains past the maximum clamp, and the label shows only the part actually gained:
        // timeLeft 90, maxTime 100 and delta 25 show "+10". At the maximum no label appears.
        if (this.timeLeft + delta_value > maxTime) {
            if (this.timeLeft < maxTime) {
                spawnFloatingTextUp(maxTime - this.timeLeft);
            }
            this.timeLeft = maxTime;
            return;
        }
        spawnFloatingTextUp(delta_value);
        this.timeLeft += delta_value;
    }

    /**
     * Set the secondary time left for the sprite, clamped to the range 0..maxTime2.
     * @param timeLeft2 The secondary time left for the sprite.
     */
    public void setTimeLeft2(long timeLeft2) {
        // Same clamp as setTimeLeft, against maxTime2.
        this.timeLeft2 = timeLeft2;
        if (timeLeft2 < 0) {
            this.timeLeft2 = 0;
        } else if (timeLeft2 > maxTime2) {
            this.timeLeft2 = maxTime2;
        }
    }

    /**
     * Spawns a floating text label showing a change of the time left.
     * @param value The value to display in the text effect.
     */
    public final void spawnFloatingTextUp(long value) {
        // A label is only made when text is turned on for this sprite, the sprite is on screen and
        // the engine has a default font.
        if (!this.showText || !isOnScreen() || GameEngine.defaultFont == null) {
            return;
        }
        float size = GameEngine.defaultFont.cellSize * 20.0f;
        TextLabel label = new TextLabel("", GameEngine.defaultFont, getCenterX(), getCenterY(), size, 0);
        // Negative values appear as is in a red tone; zero and positive values get a "+" prefix
        // and appear in green.
        if (value < 0) {
            label.setText(Long.toString(value));
            label.setColor(1.0f, 0.0f, 0.188f, 0.8f);
        } else {
            label.setText(BasicOps.startBuilder("+").append(Long.toString(value)).toString());
            label.setColor(0.0f, 1.0f, 0.0f, 0.8f);
        }
        // The label goes on the sprite's own layer and fades out over 3000 with a FadeOutEffect
        // tied to this sprite. It differs from spawnFloatingTextSide only in its colours and in
        // the first FadeOutEffect argument.
        GameEngine.getInstance().addEffect(label, lastLayer);
        label.addEffect(new FadeOutEffect(this, 270.0f, 3000L));
    }

    /**
     * Spawns a floating text label showing a change of the secondary time.
     * @param value The value to display in the text effect.
     */
    public final void spawnFloatingTextSide(long value) {
        // Secondary-time version of spawnFloatingTextUp with the same guards; its colours are blue
        // and teal tones.
        if (!this.showText || !isOnScreen() || GameEngine.defaultFont == null) {
            return;
        }
        float size = GameEngine.defaultFont.cellSize * 20.0f;
        TextLabel label = new TextLabel("", GameEngine.defaultFont, getCenterX(), getCenterY(), size, 0);
        if (value < 0) {
            label.setText(Long.toString(value));
            label.setColor(0.0f, 0.87f, 1.0f, 0.8f);
        } else {
            label.setText(BasicOps.startBuilder("+").append(Long.toString(value)).toString());
            label.setColor(0.0f, 1.0f, 0.753f, 0.8f);
        }
        GameEngine.getInstance().addEffect(label, lastLayer);
        label.addEffect(new FadeOutEffect(this, 225.0f, 3000L));
    }

    /**
     * Rotates the sprite towards a target angle over a duration.
     * If duration <= 0, sets the angle at once and stops the rotation.
     * 
     * @param angle The target angle in degrees
     * @param duration The time to reach the target angle
     */
    public void setMoveTarget(float angle, float duration) {
        // An immediate turn also clears targetAngle and rotationSpeed.
        if (duration <= 0) {
            targetAngle = 0;
            rotationSpeed = 0;
            isTurning = false;
            setRotation(angle);
            return;
        }
        targetAngle = angle;
        // Rate is the angle difference reported by GameEngine.angleDiff divided by duration, so
        // applying it once per time unit reaches the target after duration units.
        angleSpeed = GameEngine.angleDiff(rotation, angle) / duration;
        isTurning = true;
    }

    @Override
    public void abort() {
        // With no update handler the abort has no effect.
        if (GameEngine.getInstance().updateHandler != null) {
            GameEngine.getInstance().updateHandler.onAbort(this, hitTag);
        }
    }

    /**
     * Inactive sprites (hidden or dead) never count as on screen, whatever their position.
     */
    public boolean isOnScreen() {
        if (!isActive()) {
            return false;
        }
        // GameEngine.sceneWidth acts as the right bound and sceneHeight as the bottom bound.
        // Sprites partly inside the screen count as on screen.
        return posX + getScaledWidth() >= 0
                && posX <= GameEngine.sceneWidth
                && posY + getScaledHeight() >= 0
                && posY <= GameEngine.sceneHeight;
    }

    /**
     * Both the grid code and the marker code treat a sprite as present only while this holds.
     */
    public boolean isActive() {
        return this.visible && !this.dead;
    }

    /**
     * Inverse of setFrame, giving a 1-based row-major index: cellX 3 and cellY 2 on a sheet with
     * tileWidth 4 give 3 + 4 = 7.
     */
    public int getCellIndex() {
        return cellX + 0 + ((cellY - 1) * this.sheet.tileWidth);
    }

    /**
     * Calculates the cooldown progress of the sprite.
     * @return The remaining fraction of the cooldown, or 0 when it has ended.
     */
    public float getCooldownProgress() {
        // Same calculation as getTimerProgress, using startTimeB and durationB.
        if (!isEndReached() && this.durationB != 0) {
            long currentTime = GameEngine.getStartTime();
            return (float) (((double) (startTimeB - currentTime)) / ((double) durationB));
        }
        return 0.0f;
    }

    public void updateGridCell() {
        if (!isActive() || !this.inGrid) {
            // An inactive or ungridded sprite gives up its slot and its link, so other sprites
            // stop seeing it. A slot that a neighbour swept and another sprite took is left alone.
            if (this.gridX >= 0 && this.gridZ >= 0 && cellGrid[this.gridX][this.gridY][this.gridZ] == this) {
                cellGrid[this.gridX][this.gridY][this.gridZ] = null;
            }
            this.gridX = -1;
            this.gridY = -1;
            this.gridZ = -1;
            this.linkedSprite = null;
            return;
        }
        // A link ends when the partner goes inactive or the two move out of reach, so the pair can
        // collide again.
        if (this.linkedSprite != null && (!this.linkedSprite.isActive() || distanceTo(this.linkedSprite) > this.radius + this.linkedSprite.radius)) {
            this.linkedSprite = null;
        }
        // With cellSize still zero (grid not built) the sprite takes no slot; it then returns
        // below because gridX is -1.
        if (cellSize > 0) {
            // The centre is measured from the grid origin and truncated: gridLeft -100 with centre
            // x 230 gives 330, which is column 5 for cellSize 64.
            this.gridPixelX = (int) (getCenterX() - gridLeft);
            this.gridPixelY = (int) (getCenterY() - gridTop);
            this.gridCol = this.gridPixelX / cellSize;
            this.gridRow = this.gridPixelY / cellSize;
            // Centres outside the grid are clamped into the border cells instead of being dropped.
            if (this.gridCol < 0) {
                this.gridCol = 0;
            } else if (this.gridCol >= gridCols) {
                this.gridCol = gridCols - 1;
            }
            if (this.gridRow < 0) {
                this.gridRow = 0;
            } else if (this.gridRow >= gridRows) {
                this.gridRow = gridRows - 1;
            }
            // A new slot is only sought when the cell changes, and the old slot is freed first.
            if (this.gridCol != this.gridX || this.gridRow != this.gridY) {
                if (this.gridX >= 0 && this.gridZ >= 0) {
                    cellGrid[this.gridX][this.gridY][this.gridZ] = null;
                }
                this.gridX = this.gridCol;
                this.gridY = this.gridRow;
                this.gridZ = -1;
                // Takes the first empty slot of ten. If all ten are taken, gridZ stays -1; because
                // gridX and gridY already match the cell, later calls only search again after the
                // sprite changes cell.
                this.scanIndex = 0;
                while (true) {
                    int i = this.scanIndex;
                    if (i < 10) {
                        if (cellGrid[this.gridX][this.gridY][i] == null) {
                            this.gridZ = i;
                            cellGrid[this.gridX][this.gridY][i] = this;
                            // On the call that moves the sprite into a new cell, no neighbour test
                            // runs.
                            return;
                        } else {
                            this.scanIndex++;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        if (!this.inGrid) {
            return;
        }
        // Reset here so that each tryLinkNeighbor call in this scan can compare against the
        // closest neighbour found so far.
        this.nearestSprite = null;
        // The own cell is tested first, and the first collision found anywhere ends the scan.
        if (this.gridX < 0 || this.gridZ < 0 || tryLinkNeighbor(this.gridX, this.gridY)) {
            return;
        }
        // Position inside the cell decides which neighbouring cells the radius reaches into
        this.innerX = this.gridPixelX % cellSize;
        this.innerY = this.gridPixelY % cellSize;
        // A centre 10 pixels into its cell with radius 16 reaches the column to the left, so that
        // column and, depending on innerY, its upper or lower diagonal are tested.
        if (this.innerX - this.radius < 0.0f) {
            if (tryLinkNeighbor(this.gridX - 1, this.gridY)) {
                return;
            }
            if (this.innerY - this.radius < 0.0f) {
                if (tryLinkNeighbor(this.gridX - 1, this.gridY - 1)) {
                    return;
                }
                if (this.innerY + this.radius > cellSize && tryLinkNeighbor(this.gridX - 1, this.gridY + 1)) {
                    return;
                }
            }
        } else if (this.innerX + this.radius > cellSize) {
            // The same test against the right edge of the cell, followed by the right-hand
            // diagonals.
            if (tryLinkNeighbor(this.gridX + 1, this.gridY)) {
                return;
            }
            if (this.innerY - this.radius < 0.0f) {
                if (tryLinkNeighbor(this.gridX + 1, this.gridY - 1)) {
                    return;
                }
            }
            if (this.innerY + this.radius > cellSize && tryLinkNeighbor(this.gridX + 1, this.gridY + 1)) {
                return;
            }
        }
        // The cell above is tested after the side columns; the upper-right diagonal may be tested
        // a second time here.
        if (this.innerY - this.radius < 0.0f) {
            if (tryLinkNeighbor(this.gridX, this.gridY - 1)) {
                return;
            }
            if (this.innerX + this.radius > cellSize) {
                tryLinkNeighbor(this.gridX + 1, this.gridY - 1);
                return;
            }
            return;
        }
        // Last comes the cell below, then the lower-left diagonal if the radius also crosses the
        // left edge.
        if (this.innerY + this.radius > cellSize && !tryLinkNeighbor(this.gridX, this.gridY + 1) && this.innerX - this.radius < 0.0f) {
            int neighborX = this.gridX - 1;
            int neighborY = this.gridY + 1;
            tryLinkNeighbor(neighborX, neighborY);
        }
    }

    /**
     * While the sprite is off screen, shows a marker sprite at the screen edge
     * on the line between the screen centre and the sprite.
     */
    public void updateOverlay() {
        // All of this branch runs only while the sprite is off screen or inactive.
        if (!isOnScreen()) {
            // The marker is made once from the same sheet and reused afterwards. The constructor
            // gives it one cell's size, so scaling to baseSize / width with baseSize 16 and a
            // 32-pixel cell gives scale 0.5.
            if (this.childSprite == null) {
                Tileset tileset = this.sheet;
                if (tileset == null) {
                    return;
                }
                GameSprite gameSprite = new GameSprite(0.0f, 0.0f, tileset.tilesX, tileset.tilesY, tileset);
                this.childSprite = gameSprite;
                gameSprite.setFrame(getCellIndex());
                Node node = this.childSprite;
                node.setScale(this.baseSize / node.width, this.baseSize / node.height);
                GameEngine.getInstance().addSprite(this.childSprite, this.lastLayer);
            }
            // Turning hasShadow on puts a FrameAnimation on the marker once, and childPresent
            // stops a repeat. The scan writes into the first occupied slot, or into slot 0 when
            // all ten are empty.
            if (this.hasShadow && !this.childPresent) {
                GameSprite sprite = this.childSprite;
                FrameAnimation animation = new FrameAnimation(sprite.scaleX);
                int index = -1;
                int slot = 0;
                while (true) {
                    if (slot >= 10) {
                        if (index < 0) {
                            for (int i = 0; i < 10; i++) {
                                if (sprite.animations[i] == null) {
                                    throw null;
                                }
                            }
                        } else {
                            sprite.animations[index] = animation;
                        }
                        break;
                    }
                    Animation[] slots = sprite.animations;
                    if (slots[slot] == null) {
                        if (index < 0) {
                            index = slot;
                        }
                        slot++;
                        continue;
                    }
                    if (slots[slot] == null) {
                        throw null;
                    }
                    slots[slot] = animation;
                    break;
                }
                this.childPresent = true;
            } else if (!this.hasShadow && this.childPresent) {
                GameSprite sprite = this.childSprite;
                for (int i = 0; i < 10; i++) {
                    Animation[] arr = sprite.animations;
                    if (arr[i] != null) {
                        if (arr[i] == null) {
                            throw null;
                        }
                        arr[i] = null;
                    }
                }
                this.childPresent = false;
            }
            // Line through the screen centre and the sprite centre, written as y = slopeK * x +
            // interceptB; the marker sits where this line meets the inset screen rectangle.
            this.slopeK = (GameEngine.sceneHeight / 2 - getCenterY()) / (GameEngine.sceneWidth / 2 - getCenterX());
            this.interceptB = getCenterY() - (getCenterX() * this.slopeK);
            // The rectangle is inset by half the marker's scaled size so the marker stays fully
            // visible.
            this.rectLeft = this.childSprite.getScaledWidth() / 2.0f;
            this.rectRight = GameEngine.sceneWidth - this.rectLeft;
            this.rectTop = this.childSprite.getScaledHeight() / 2.0f;
            this.rectBottom = GameEngine.sceneHeight - this.rectLeft;
            // For a centre left of the rectangle, the line meets the left side first; if that
            // point is above or below the rectangle, the top or bottom side is used instead. With
            // a scene of 800x480, a marker 16 wide and a sprite at (-100, 240), the slope is 0 and
            // the marker centre lands at (8, 240).
            if (getCenterX() < this.rectLeft) {
                this.clampX = this.rectLeft;
                this.clampY = this.rectLeft * this.slopeK + this.interceptB;
                if (this.clampY < this.rectTop) {
                    this.clampY = this.rectTop;
                    this.clampX = (this.rectTop - this.interceptB) / this.slopeK;
                } else if (this.clampY > this.rectBottom) {
                    this.clampY = this.rectBottom;
                    this.clampX = (this.rectBottom - this.interceptB) / this.slopeK;
                }
            } else if (getCenterX() > this.rectRight) {
                this.clampX = this.rectRight;
                this.clampY = this.rectRight * this.slopeK + this.interceptB;
                if (this.clampY < this.rectTop) {
                    this.clampY = this.rectTop;
                    this.clampX = (this.rectTop - this.interceptB) / this.slopeK;
                } else if (this.clampY > this.rectBottom) {
                    this.clampY = this.rectBottom;
                    this.clampX = (this.rectBottom - this.interceptB) / this.slopeK;
                }
            } else if (getCenterY() < this.rectTop) {
                this.clampY = this.rectTop;
                this.clampX = (this.rectTop - this.interceptB) / this.slopeK;
            } else {
                this.clampY = this.rectBottom;
                this.clampX = (this.rectBottom - this.interceptB) / this.slopeK;
            }
            // The marker copies the sprite's rotation, cell and alpha so that it looks like a
            // small copy of the sprite.
            this.childSprite.setCenter(this.clampX, this.clampY);
            this.childSprite.setRotation(this.rotation);
            this.childSprite.setFrame(getCellIndex());
            this.childSprite.tintAlpha = this.tintAlpha;
            this.childSprite.visible = true;
            return;
        }
        // Back on screen, the marker is hidden but kept for reuse.
        GameSprite sprite = this.childSprite;
        if (sprite != null) {
            sprite.visible = false;
        }
    }

    /**
     * Advances the secondary time of the sprite.
     * @param time_left_delta The value to advance the secondary time.
     */
    public void advanceSecondaryTime(long time_left_delta) {
        if (this.isFixed) {
            return;
        }
        // Unlike advanceTimeLeft, any result at or below zero shows the label and clamps, even
        // when timeLeft2 was already zero. timeLeft2 20 with delta -30 shows "-30", stores 0, and
        // while the timer is on it switches the timer off and reports onDepleted with kind 2.
        if (this.timeLeft2 + time_left_delta <= 0) {
            spawnFloatingTextSide(time_left_delta);
            this.timeLeft2 = 0;
            if (this.isTimerOn) {
                this.isTimerOn = false;
                if (GameEngine.getInstance().updateHandler != null) {
                    GameEngine.getInstance().updateHandler.onDepleted(this, tagIn, 2);
                    return;
                }
                return;
            }
            return;
        }
        // Gains past maxTime2 clamp, and the label shows only the part gained.
        if (this.timeLeft2 + time_left_delta > maxTime2) {
            if (this.timeLeft2 < maxTime2) {
                spawnFloatingTextSide(maxTime2 - this.timeLeft2);
            }
            this.timeLeft2 = maxTime2;
            return;
        }
        // In-range changes are applied before the label is made; a zero delta reaches here and
        // shows "+0".
        this.timeLeft2 += time_left_delta;
        spawnFloatingTextSide(time_left_delta);
    }

    public void setSheet(Tileset sheet) {
        // A null sheet is ignored and the current sheet stays.
        if (sheet != null) {
            // Sprite size becomes one cell's size: a sheet 256 wide with tileWidth 4 gives width
            // 64 and halfWidth 32.
            this.width = sheet.width / sheet.tileWidth;
            this.initialWidth = this.width;
            this.halfWidth = this.width / 2;
            this.height = sheet.height / sheet.tileHeight;
            this.initialHeight = this.height;
            this.halfHeight = this.height / 2;
            this.sheet = sheet;
            this.cellX = 1;
            this.cellY = 1;
            updateTexCoords();
        }
    }

    @SuppressLint({"WrongCall"})
    public void draw(GL10 gl, float delta) {
        // Drawing is skipped only when the sprite is off screen and the engine's isLoaded flag is
        // false.
        if (!(isOnScreen() || GameEngine.getInstance().isLoaded)) {
            return;
        }
        Tileset tileset = this.sheet;
        // Without a sheet, texturing is turned off for this quad and turned back on after the
        // draw, so the next sprite finds the texture state as before.
        if (tileset == null) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        } else {
            // A sheet without an atlas reaches this call, so a sheet set on a drawn sprite needs
            // its atlas.
            tileset.atlas.bindTexture(gl);
        }
        // The matrix is reset so that only this sprite's rotation applies.
        gl.glLoadIdentity();
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexBuffer);
        // Animations add no drawing work here; only the index is advanced
        this.animIndex = 0;
        while (this.animIndex < 10) {
            this.animIndex++;
        }
        // Rotation is about the quad's centre: translate to the centre, rotate about z, translate
        // back. When Node's enabled flag is off, the pivot is (halfWidth, halfHeight) instead.
        if (this.rotation != 0) {
            if (enabled) {
                gl.glTranslatef(posX + getScaledHalfWidth(), posY + getScaledHalfHeight(), 0.0f);
                gl.glRotatef(this.rotation, 0.0f, 0.0f, 1.0f);
                gl.glTranslatef(-(posX + getScaledHalfWidth()), -(posY + getScaledHalfHeight()), 0.0f);
            } else {
                gl.glTranslatef(this.halfWidth, this.halfHeight, 0.0f);
                gl.glRotatef(this.rotation, 0.0f, 0.0f, 1.0f);
                gl.glTranslatef(-this.halfWidth, -this.halfHeight, 0.0f);
            }
        }
        // The tint multiplies the texture colour, and tintAlpha sets the transparency.
        gl.glColor4f(this.tintRed, this.tintGreen, this.tintBlue, this.tintAlpha);
        if (this.sheet != null) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
        }
        // Four vertices as a triangle strip, matching the four coordinate pairs in texCoordBuffer.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        if (this.sheet == null) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }
    }

    /**
     * Subtracts an amount from the sprite; while the timer is on, the secondary
     * time takes the amount first and only the rest reaches the time left.
     * @param delta_value The amount to subtract.
     */
    public void advanceTimes(long delta_value) {
        // With the timer on, timeLeft2 20 and damage 15 take only the secondary amount. Damage 50
        // drains the secondary amount (label "-50", timer off) and passes the remaining 30 to the
        // primary amount.
        if (this.isTimerOn) {
            long secondary = this.timeLeft2;
            if (delta_value <= secondary) {
                advanceSecondaryTime(-delta_value);
                return;
            }
            advanceSecondaryTime(-delta_value);
            delta_value -= secondary;
        }
        // Damage is passed as a negative delta.
        advanceTimeLeft(-delta_value);
    }

    /**
     * Moves the sprite to a specific position over a given duration.
     * @param targetX The target x-coordinate.
     * @param targetY The target y-coordinate.
     * @param duration The time it takes to reach the target position in seconds.
     */
    public void moveTo(float targetX, float targetY, float duration) {
        // A zero or negative duration jumps straight to the target and clears any running move.
        if (duration <= 0) {
            stopMoving();
            setPivotPosition(targetX, targetY);
            return;
        }
        this.moveTargetX = targetX;
        this.moveTargetY = targetY;
        // The end moment is the engine's start time plus the duration in milliseconds.
        this.moveEndTime = GameEngine.getStartTime() + ((long) (duration * 1000));
        // Speed per second: a pivot at (0,0), target (100,50) and duration 2 give moveX 50 and
        // moveY 25.
        this.moveX = (targetX - getPivotX()) / duration;
        this.moveY = (targetY - getPivotY()) / duration;
        this.isMoving = true;
    }

    public void setFrame(int value) {
        if (this.sheet == null) {
            return;
        }
        // Turns a 1-based row-major index into column and row: value 7 with tileWidth 4 gives
        // cellX 3 and cellY 2.
        this.cellX = ((value - 1) % this.sheet.tileWidth) + 1;
        this.cellY = (((value - 1) - (this.cellX - 1)) / this.sheet.tileWidth) + 1;
        updateTexCoords();
    }

    /**
     * Attempts to link this sprite with a neighbor at the given grid coordinates.
     * If a collision is detected, handles the physics of the collision.
     * @param gridX The x-coordinate of the grid to check for neighbors.
     * @param gridY The y-coordinate of the grid to check for neighbors.
     * @return true if a collision was detected and handled, false otherwise.
     */
    public final boolean tryLinkNeighbor(int gridX, int gridY) {
        // Cells outside the grid return false, so callers can pass gridX-1 or gridY+1 without
        // checking bounds.
        if (isActive() && this.inGrid && gridX >= 0 && gridY >= 0 && gridX < gridCols && gridY < gridRows) {
            this.foundNeighbor = null;
            for (int i = 0; i < 10; i++) {
                this.foundNeighbor = cellGrid[gridX][gridY][i];
                if (this.foundNeighbor == null) {
                    continue;
                } else if (this.foundNeighbor.dead) {
                    cellGrid[gridX][gridY][i] = null;
                } else if (this.foundNeighbor == this) {
                    continue;
                } else if (this.foundNeighbor.isActive()) {
                    if (!this.foundNeighbor.inGrid) {
                        continue;
                    } else {
                        this.neighborDist = distanceTo(this.foundNeighbor);
                        // Each active gridded neighbour is compared with the current nearest, even
                        // ones that do not collide.
                        if (this.nearestSprite == null || this.neighborDist < distanceTo(this.nearestSprite)) {
                            this.nearestSprite = this.foundNeighbor;
                        }
                        // Skips pairs that are already linked in either direction, pairs where
                        // neither sprite can collide and the two sit on different layers, and
                        // pairs that are not overlapping.
                        if (this.linkedSprite == this.foundNeighbor || this.foundNeighbor.linkedSprite == this || !(this.canCollide || this.foundNeighbor.canCollide || this.lastLayer == this.foundNeighbor.lastLayer) || this.neighborDist >= this.radius + this.foundNeighbor.radius) {
                            continue;
                        } else {
                            GameSprite neighbor = this.foundNeighbor;
                            // The link is set on both sprites so the pair is not resolved again
                            // from the other side until updateGridCell sees them apart.
                            this.linkedSprite = neighbor;
                            neighbor.linkedSprite = this;
                            this.linkStartX = getCenterX();
                            this.linkStartY = getCenterY();
                            this.linkEndX = neighbor.getCenterX();
                            this.linkEndY = neighbor.getCenterY();
                            this.linkRadiusA = this.radius;
                            this.linkRadiusB = neighbor.radius;
                            this.linkDx = this.linkEndX - this.linkStartX;
                            this.linkDy = this.linkEndY - this.linkStartY;
                            this.linkLength = (float) Math.sqrt((this.linkDy * this.linkDy) + (this.linkDx * this.linkDx));
                            // A zero or NaN distance is replaced by a tiny value so the divisions
                            // below stay finite.
                            if (this.linkLength == 0 || Float.isNaN(this.linkLength)) {
                                this.linkLength = 1.0E-4f;
                            }
                            this.linkVelAX = this.moveX;
                            this.linkVelAY = this.moveY;
                            this.linkVelBX = neighbor.moveX;
                            this.linkVelBY = neighbor.moveY;
                            // Speed of each sprite along the line from this sprite to the
                            // neighbour, found by projecting its velocity on that line.
                            this.linkDotA = ((this.linkVelAY * this.linkDy) + (this.linkVelAX * this.linkDx)) / this.linkLength;
                            this.linkDotB = ((this.linkVelBY * this.linkDy) + (this.linkVelBX * this.linkDx)) / this.linkLength;
                            // With neither sprite moving along the line, the velocity and charge
                            // steps are skipped and only the handler is told.
                            if (this.linkDotA != 0.0f || this.linkDotB != 0.0f) {
                                // Equal speeds are nudged apart so the overlap division below has
                                // a nonzero divisor.
                                if (this.linkDotA == this.linkDotB) {
                                    this.linkDotA += 1.0E-4f;
                                }
                                // Step both sprites back to the moment of contact
                                this.linkOverlap = ((this.linkRadiusA + this.linkRadiusB) - this.linkLength) / (this.linkDotA - this.linkDotB);
                                this.linkStartX -= this.linkVelAX * this.linkOverlap;
                                this.linkStartY -= this.linkVelAY * this.linkOverlap;
                                this.linkEndX -= this.linkVelBX * this.linkOverlap;
                                this.linkEndY -= this.linkVelBY * this.linkOverlap;
                                this.linkDx = this.linkEndX - this.linkStartX;
                                this.linkDy = this.linkEndY - this.linkStartY;
                                this.linkLength = (float) Math.sqrt((this.linkDy * this.linkDy) + (this.linkDx * this.linkDx));
                                if (this.linkLength == 0 || Float.isNaN(this.linkLength)) {
                                    this.linkLength = 1.0E-4f;
                                }
                                // Unit normal between the stepped-back centres.
                                this.linkNormX = this.linkDx / this.linkLength;
                                this.linkNormY = this.linkDy / this.linkLength;
                                // linkTangentA and linkNormalA are the two velocities' parts along
                                // the normal; linkTangentB and linkNormalB are their parts across
                                // it.
                                this.linkTangentA = (this.linkVelAY * this.linkNormY) + (this.linkVelAX * this.linkNormX);
                                this.linkTangentB = (this.linkVelAY * this.linkNormX) + (-this.linkVelAX * this.linkNormY);
                                this.linkNormalA = (this.linkVelBY * this.linkNormY) + (this.linkVelBX * this.linkNormX);
                                this.linkNormalB = (this.linkVelBY * this.linkNormX) + (-this.linkVelBX * this.linkNormY);
                                this.linkWeight = 1.0f;
                                // Elastic exchange along the contact normal, weighted by mass
                                this.linkNewA = (((this.linkNormalA - this.linkTangentA) * 2.0f) / ((this.mass / neighbor.mass) + 1.0f)) + this.linkTangentA;
                                this.linkNewB = (((this.linkTangentA - this.linkNormalA) * 2.0f) / ((neighbor.mass / this.mass) + 1.0f)) + this.linkNormalA;
                                // Rebuilds x and y velocities from the new normal parts and the
                                // unchanged tangential parts.
                                this.linkVelAX = (this.linkNewA * this.linkNormX) - (this.linkTangentB * this.linkNormY);
                                this.linkVelAY = (this.linkTangentB * this.linkNormX) + (this.linkNewA * this.linkNormY);
                                this.linkVelBX = (this.linkNewB * this.linkNormX) - (this.linkNormalB * this.linkNormY);
                                this.linkVelBY = (this.linkNormalB * this.linkNormX) + (this.linkNewB * this.linkNormY);
                                // Velocities are only applied when both sprites can link. A NaN
                                // result for either sprite ends the step, which leaves the charges
                                // and the handler calls below undone.
                                if (this.canLink && neighbor.canLink) {
                                    if (Float.isNaN(this.linkVelAX) || Float.isNaN(this.linkVelAY)) {
                                        return true;
                                    }
                                    stopMoving();
                                    this.moveX = this.linkVelAX;
                                    this.moveY = this.linkVelAY;
                                    if (Float.isNaN(this.linkVelBX) || Float.isNaN(this.linkVelBY)) {
                                        return true;
                                    }
                                    neighbor.stopMoving();
                                    neighbor.moveX = this.linkVelBX;
                                    neighbor.moveY = this.linkVelBY;
                                }
                                // Impact strength is the mean of the absolute closing speeds.
                                this.linkForce = (Math.abs(this.linkDotB) + Math.abs(this.linkDotA)) * 0.5f;
                                if (neighbor.isPersistent) {
                                    // Each sprite is charged only when the other is persistent,
                                    // with mass times force times 1e-4 plus 1, truncated.
                                    // Neighbour mass 1024 with force 5 gives 1.512, which is
                                    // charged as 1.
                                    advanceTimes((long) ((neighbor.mass * this.linkForce * 1.0E-4f) + 1.0f));
                                }
                                if (this.isPersistent) {
                                    neighbor.advanceTimes((long) ((this.mass * this.linkForce * 1.0E-4f) + 1.0f));
                                }
                            }
                            // The handler is called once with each sprite's listener tag, this
                            // sprite's tag first, and this sprite is the first argument in both
                            // calls.
                            if (GameEngine.getInstance().updateHandler != null) {
                                GameEngine.getInstance().updateHandler.onCollision(this, neighbor, this.listenerTag);
                                GameEngine.getInstance().updateHandler.onCollision(this, neighbor, neighbor.listenerTag);
                            }
                            // Stops at the first collision, so later slots in the cell are not
                            // scanned.
                            return true;
                        }
                    }
                } else {
                    continue;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Checks if the start time has been reached.
     * @return true if the start time has been reached, false otherwise.
     */
    public boolean isStartReached() {
        // True only once the current time is strictly past startTimeA.
        long currentTime = GameEngine.getStartTime();
        return currentTime > startTimeA;
    }

    public void moveByAngle(float distance, float angleDegrees, float duration) {
        // The angle is reduced with floatMod by 360 before conversion. Distance 10 at 90 degrees
        // adds about 10 to y and nothing to x.
        float angleRadians = (float) Math.toRadians((double) GameEngine.floatMod(angleDegrees, 360.0f));
        float targetX = getPivotX() + (((float) Math.cos(angleRadians)) * distance);
        float targetY = getPivotY() + (((float) Math.sin(angleRadians)) * distance);
        moveTo(targetX, targetY, duration);
    }

    /**
     * Returns a copy of this sprite.
     * @return A copy of this sprite.
     */
    @Override
    public Object clone() {
        // Delegates to copy, so the result carries copy's rules rather than a field-by-field
        // clone.
        return copy();
    }

    public void kill() {
        // Marks the sprite dead only. Its grid slot is freed at its next updateGridCell call, or
        // when a neighbour's scan sweeps it.
        this.dead = true;
        this.lastLayer = -1;
        this.cellIndex = -1;
    }

    /**
     * Checks if the end time has been reached.
     * @return true if the end time has been reached, false otherwise.
     */
    public boolean isEndReached() {
        long currentTime = GameEngine.getStartTime();
        // Same test as isStartReached, against startTimeB.
        return currentTime > startTimeB;
    }

    public void resetEffects() {
        // Stops the tint change and clears its targets and rates, leaving the current tint colour
        // as it is.
        this.isTinting = false;
        this.tintTargetRed = 0;
        this.tintRateRed = 0;
        this.tintTargetGreen = 0;
        this.tintRateGreen = 0;
        this.tintTargetBlue = 0;
        this.tintRateBlue = 0;
        this.tintTargetAlpha = 0;
        this.tintRateAlpha = 0;
    }

    public void stopMoving() {
        this.isMoving = false;
        this.moveTargetX = 0;
        this.moveTargetY = 0;
        this.moveEndTime = 0;
        // resetOffsets from Node also runs here, and tryLinkNeighbor calls this method before it
        // sets the new velocity.
        resetOffsets();
    }

    /**
     * Clears the animations of the sprite.
     */
    public void clearAnimations() {
        // Empties all ten slots but keeps the array.
        if (this.animations != null) {
            for (int i = 0; i < 10; i++) {
                this.animations[i] = null;
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // After initialize the sprite is dead, so isActive stays false until dead is cleared
        // elsewhere. It starts gridded, able to link, not colliding across layers, opaque white
        // and without text or shadow.
        this.dead = true;
        this.lastLayer = -1;
        this.cellIndex = -1;
        this.tintRed = 1.0f;
        this.tintGreen = 1.0f;
        this.tintBlue = 1.0f;
        this.tintAlpha = 1.0f;
        this.visible = true;
        this.canMove = false;
        this.inGrid = true;
        this.canCollide = false;
        this.canLink = true;
        this.isSolid = false;
        this.childPresent = false;
        this.hasShadow = false;
        this.baseSize = 16;
        this.showText = false;
        clearAnimations();
        this.boundaryTag = null;
        this.imageB = null;
        this.listenerTag = null;
        this.hitTag = null;
        this.loopTag = null;
        this.endTag = null;
        this.tagIn = null;
        this.tagOut = null;
        this.autoRotate = false;
        this.isSpinning = false;
        this.isTinting = false;
        this.isScaling = false;
        this.properties = null;
    }
}
