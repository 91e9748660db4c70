/*
 * Base sprite holding position, scale, pivot, rotation and colour, plus timed animations that
 * update advances on each mode 0 frame. Position is an offset from a base point that subclasses
 * supply. setOffset, moveTo and setScale all end in updateVertices, which writes the quad that
 * subclasses draw after calling super.update. Finished animations are reported to the engine's
 * update handler with codes: 1 and 2 for the per-axis move timers, 3 colour, 8 move, 4 scale, 5
 * each spin turn, 6 spin end and 7 rotate-to end. While spinning runs, any rotation to a target
 * waits.
 */
package app.basic.args;

import app.game.sprite.GameEngine;
import app.runtime.NumberItem;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
	public float moveStartX;
	public float moveStartY;
    public float scaleStartX;
    public float scaleStartY;
	/**
	 * Degrees per unit of deltaTime, set by rotateTo.
	 */
	public float rotationSpeed;
	public float rotation;
	public float pivotX;
	public float pivotY;
	public float tweenFactor;

	public float savedX;
	public float savedY;
	
	/**
	 * Read by subclass draw code. When true the quad turns about its on-screen pivot; when false
	 * it turns about the raw pivotX and pivotY.
	 */
	public boolean rotateAroundPivot = true;
	
    public int getType() {
        return 0;
    }

	public void rotateBy(float degrees) {
		this.rotation = GameEngine.floatMod(this.rotation + degrees, 360f);
	}

	public void setOffset(float x, float y) {
		this.offsetX = x;
		this.offsetY = y;
		this.updateVertices();
	}

	public void setRotation(float degrees) {
		this.rotation = GameEngine.floatMod(degrees, 360f);
	}

    public float getScaledPivotX() {
        return this.pivotX * this.scaleX;
    }

    public float getScaledPivotY() {
        return this.pivotY * this.scaleY;
    }

    public float getBaseX() {
        return 0f;
    }

    public float getBaseY() {
        return 0f;
    }

    public float getContentWidth() {
        return 0f;
    }
    
    public float getContentHeight() {
        return 0f;
    }

    /**
     * The position is the pivot point on screen, relative to the base. moveTo is its inverse, so
     * moveTo(getPositionX(), getPositionY()) leaves the offset unchanged.
     */
    public float getPositionX() {
        return this.offsetX + this.getScaledPivotX();
    }

    public float getPositionY() {
        return this.offsetY + this.getScaledPivotY();
    }

    public float getScaledHeight() {
        return this.getContentHeight() * this.scaleY;
    }

	public float getScaledWidth() {
        return this.getContentWidth() * this.scaleX;
    }
    
    public void moveTo(float x, float y) {
        this.setOffset(
            x - this.getScaledPivotX(),
            y - this.getScaledPivotY()
		);
	}

	/**
	 * Scaling keeps the pivot fixed on screen. Example: offset 100, pivot 32 and scale 1 give
	 * position 132; switching to scale 2 sets the offset to 132 − 64 = 68. moveTo also rebuilds
	 * the vertices for the new size.
	 */
	public void setScale(float scaleX, float scaleY) {
        this.savedX = this.getPositionX();
        this.savedY = this.getPositionY();
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.moveTo(this.savedX, this.savedY); 
    }

	public boolean moving;
	public float moveTargetX;
	public float moveTargetY;
	public boolean scaling;
	public float scaleTargetX;
	public float scaleTargetY;
	public boolean spinning;
	public float spinSpeed;
	public float spinAngle;
	/**
	 * Turns left to spin. At 0 or below the spin has no end, because update counts down only while
	 * the value is above 0.
	 */
	public int spinRepeats;
	public boolean rotatingToTarget;
	public float targetRotation;
	public float offsetX;
	public float offsetY;
	public float red;
	public float green;
	public float blue;
	public float alpha;
    public float scaleX;
    public float scaleY;
    public NumberItem tag;
    /**
     * The per-axis move timers only raise events 1 and 2 when they expire. Nothing in this class
     * moves the sprite with them.
     */
    public long moveXEndTime;
    public long moveXDuration;
    public long moveYEndTime;
    public long moveYDuration;
    public long colorEndTime;
    public long colorDuration;
    public boolean colorAnimating;
    public float startRed;
    public float endRed;
    public float startGreen;
    public float endGreen;
    public float startBlue;
    public float endBlue;
    public float startAlpha;
    public float endAlpha;
    public long moveEndTime;
    public long moveDuration;
    public long scaleEndTime;
    public long scaleDuration;
    public boolean visible;
    public ByteBuffer vertexBuffer;

    public boolean isMoveXExpired() {
        return GameEngine.getStartTime() > this.moveXEndTime;
    }

    public boolean isMoveYExpired() {
        return GameEngine.getStartTime() > this.moveYEndTime;
    }

    /**
     * Fraction of the timer still left: 1 at the start, falling to 0 at the end. It is 0 once
     * expired or when there is no duration. Example: duration 1000 with 250 left gives 0.25.
     */
    public float getMoveXProgress() {
        return (this.isMoveXExpired() || this.moveXDuration == 0L) ? 0f : (float) (
            (double) (this.moveXEndTime - GameEngine.getStartTime()) / 
            (double) this.moveXDuration
        );
    }

    public float getMoveYProgress() {
        return (this.isMoveYExpired() || this.moveYDuration == 0L) ? 0.0f : (float) (
            (double) (this.moveYEndTime - GameEngine.getStartTime()) / 
            (double) this.moveYDuration
        );
    }

    public void rotateTo(float value, float duration) {
        // A zero duration sets the angle at once and clears any pending turn instead of dividing
        // by zero.
        if(duration == 0f) {
            this.rotatingToTarget = false;
            this.targetRotation = 0f;
            this.rotationSpeed = 0f;
            this.setRotation(value);
            return;
        }
        this.rotatingToTarget = true;
        this.targetRotation = value;
        // The angleDiff from current to target is spread over duration. Steps of rotationSpeed ×
        // deltaTime in update then reach the target after duration units of deltaTime. Example: a
        // difference of 90 over 2 gives 45 per unit.
        this.rotationSpeed = GameEngine.angleDiff(this.rotation, this.targetRotation) / duration;
    }

    public void stopColorAnimation() {
        this.colorAnimating = false;
        this.startRed = this.endRed = this.startGreen = this.endGreen = this.startBlue = this.endBlue = this.startAlpha = this.endAlpha = 0.0f;
    }

    public void stopMoveAnimation() {
        this.moving = false;
        this.moveTargetX = 0.0f;
        this.moveTargetY = 0.0f;
        this.moveStartY = 0.0f;
        this.moveStartX = 0.0f;
    }

    public void stopScaleAnimation() {
        this.scaling = false;
        this.scaleTargetX = 0.0f;
        this.scaleTargetY = 0.0f;
        this.scaleStartY = 0.0f;
        this.scaleStartX = 0.0f;
    }

    public void updateVertices()
    {
        // Corners are written as (x0, y0), (x1, y0), (x0, y1), (x1, y1), the order a
        // GL_TRIANGLE_STRIP needs for two triangles covering the rectangle. Rewinding to 0
        // afterwards lets glVertexPointer read from the start.
        float posX0 = this.getBaseX() + this.offsetX;
        float posY0 = this.getBaseY() + this.offsetY;
        float posX1 = this.getScaledWidth() + posX0;
        float posY1 = this.getScaledHeight() + posY0;

        ((Buffer) this.vertexBuffer).position(0);
        this.vertexBuffer.putFloat(posX0);
        this.vertexBuffer.putFloat(posY0);
        this.vertexBuffer.putFloat(posX1);
        this.vertexBuffer.putFloat(posY0);
        this.vertexBuffer.putFloat(posX0);
        this.vertexBuffer.putFloat(posY1);
        this.vertexBuffer.putFloat(posX1);
        this.vertexBuffer.putFloat(posY1);
        ((Buffer) this.vertexBuffer).position(0);
    }

	/**
	 * Defaults are white, opaque, unit scale, visible and no animation. The pivot is 0 until a
	 * subclass sets it.
	 */
	public Sprite() {
		this.moveXEndTime = 0L;
		this.moveXDuration = 0L;
		this.moveYEndTime = 0L;
		this.moveYDuration = 0L;
        this.colorEndTime = 0L;
        this.colorDuration = 0L;
        this.colorAnimating = false;
        this.startRed = 0.0f;
        this.endRed = 0.0f;
        this.startGreen = 0.0f;
        this.endGreen = 0.0f;
        this.startBlue = 0.0f;
        this.endBlue = 0.0f;
        this.startAlpha = 0.0f;
        this.endAlpha = 0.0f;
        this.moveEndTime = 0L;
        this.moveDuration = 0L;
        this.scaleEndTime = 0L;
        this.scaleDuration = 0L;

		this.moving = false;
		this.moveTargetX = 0.0f;
		this.moveTargetY = 0.0f;
		this.scaling = false;
		this.scaleTargetX = 0.0f;
		this.scaleTargetY = 0.0f;
		this.spinning = false;
		this.spinSpeed = 0.0f;
		this.spinAngle = 0.0f;
		this.spinRepeats = 0;
		this.rotatingToTarget = false;
		this.targetRotation = 0.0f;
		this.offsetX = 0.0f;
		this.offsetY = 0.0f;
        this.red = 1.0f;
        this.green = 1.0f;
		this.blue = 1.0f;
		this.alpha = 1.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;

        this.tag = null;
		this.rotation = 0.0f;	
		this.pivotX = 0.0f;
		this.pivotY = 0.0f;
        this.visible = true;
        

		// 4 vertices × 2 floats × 4 bytes = 32, in a direct native-order buffer that GL can read
		// vertex data from.
		vertexBuffer = ByteBuffer.allocateDirect(4 * 4 * 2);
		vertexBuffer.order(ByteOrder.nativeOrder());
 	}

	public void update(GL10 gl10, float deltaTime, int mode) {
        // Animations advance only in mode 0, the same mode in which subclasses draw.
        if(mode != 0) return;
        
        // The update handler is told which animation finished by an event code
        if (this.moveXDuration != 0L && this.isMoveXExpired()) {
            this.moveXDuration = 0L;
            this.moveXEndTime = 0L;
            if (GameEngine.getInstance().updateHandler != null) {
                GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 1);
            }
        }

        if (this.moveYDuration != 0L && this.isMoveYExpired()) {
            this.moveYDuration = 0L;
            this.moveYEndTime = 0L;
            if (GameEngine.getInstance().updateHandler != null) {
                GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 2);
            }
        }

        if (this.colorAnimating) {
            if (GameEngine.getStartTime() > this.colorEndTime) {
                // The end values are copied before stopColorAnimation zeroes all the start and end
                // fields.
                this.red = this.endRed;
                this.green = this.endGreen;
                this.blue = this.endBlue;
                this.alpha = this.endAlpha;
                this.stopColorAnimation();
                if (GameEngine.getInstance().updateHandler != null) {
                    GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 3);
                }
            } else {
                // tweenFactor grows from 0 to 1 as time passes. Example: duration 1000 with 250
                // left gives 0.75, so red going from 0 to 1 becomes 0.75.
                this.tweenFactor = (GameEngine.getStartTime() > this.colorEndTime) ? 1f : (1f - (float)(((double)(this.colorEndTime - GameEngine.getStartTime())) / (double)(this.colorDuration)));
                this.red = (this.endRed - this.startRed) * this.tweenFactor + this.startRed;
                this.green = (this.endGreen - this.startGreen) * this.tweenFactor + this.startGreen;
                this.blue = (this.endBlue - this.startBlue) * this.tweenFactor + this.startBlue;
                this.alpha = (this.endAlpha - this.startAlpha) * this.tweenFactor + this.startAlpha;
            }
        }

        if(this.moving) {
            if (GameEngine.getStartTime() > this.moveEndTime) {
                // On expiry the offset snaps to the exact target, so the move ends there even
                // though frame steps fall between times.
                this.setOffset(this.moveTargetX, this.moveTargetY);
                this.stopMoveAnimation();
                if (GameEngine.getInstance().updateHandler != null) {
                    GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 8);
                }
            } else {
                this.tweenFactor = (GameEngine.getStartTime() > this.moveEndTime) ? 1f : (1f - (float)(((double)(this.moveEndTime - GameEngine.getStartTime())) / (double)(this.moveDuration)));
                this.setOffset(
                    (this.moveTargetX - this.moveStartX) * this.tweenFactor + this.moveStartX, 
                    (this.moveTargetY - this.moveStartY) * this.tweenFactor + this.moveStartY
                );
            }
        }

        if (this.scaling) {
            if (GameEngine.getStartTime() > this.scaleEndTime) {
                // Scale also snaps to its target. Each setScale during the tween keeps the pivot
                // in place.
                this.setScale(this.scaleTargetX, this.scaleTargetY);
                this.stopScaleAnimation();
                if (GameEngine.getInstance().updateHandler != null) {
                    GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 4);
                }
            } else {
                this.tweenFactor = (GameEngine.getStartTime() > this.scaleEndTime) ? 1f : (1f - (float)(((double)(this.scaleEndTime - GameEngine.getStartTime())) / (double)(this.scaleDuration)));
                this.setScale(
                    (this.scaleTargetX - this.scaleStartX) * this.tweenFactor + this.scaleStartX, 
                    (this.scaleTargetY - this.scaleStartY) * this.tweenFactor + this.scaleStartY
                );
            }
        }

        if (this.spinning) {
            this.tweenFactor = this.spinSpeed * deltaTime;

            // Adding the absolute step counts turns in either spin direction.
            this.spinAngle = Math.abs(this.tweenFactor) + this.spinAngle;

            if (this.spinAngle >= 360f) {
                this.spinAngle = this.spinAngle - 360f;
                // Example: with spinRepeats 2, the first turn drops it to 1 and raises 5. The
                // second turn reaches 0, stops the spin and raises 6 instead of 5. This frame's
                // step is still applied by rotateBy below.
                if (this.spinRepeats > 0 && --this.spinRepeats < 1) {
                    this.spinning = false;
                    this.spinSpeed = 0.0f;
                    this.spinRepeats = 0;
                    this.spinAngle = 0.0f;
                    if (GameEngine.getInstance().updateHandler != null) {
                        GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 6);
                    }
                }
                if (this.spinning && GameEngine.getInstance().updateHandler != null) {
                    GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 5);
                }
            }

            this.rotateBy(this.tweenFactor);
        }
        else if (this.rotatingToTarget) 
        {
            this.tweenFactor = this.rotationSpeed * deltaTime;

            // Snaps when the remaining angle is no larger than one step, so the rotation never
            // overshoots and oscillates, and a turn to the current angle ends at once. Both sides
            // use abs because the speed's sign sets the direction.
            if (Math.abs(GameEngine.angleDiff(this.targetRotation, this.rotation)) <= Math.abs(this.tweenFactor)) {
                this.rotatingToTarget = false;
                this.setRotation(this.targetRotation);
                if (GameEngine.getInstance().updateHandler != null) {
                    GameEngine.getInstance().updateHandler.onSpriteEvent(this, this.tag, 7);
                }
            } else {
               this.rotateBy(this.tweenFactor);
            }
        }
    }
}
