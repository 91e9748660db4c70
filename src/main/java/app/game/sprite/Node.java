/*
 * Holds a rectangle's top-left position, size, scale, rotation and motion values, and writes its
 * four corners into a direct float buffer. Positions are stored as the top-left corner in posX and
 * posY. The pivot and center getters add half the scaled size, and the setters that take a center
 * or pivot subtract it before calling setPosition, which rewrites the buffer. Scale setters keep
 * the pivot where it was, or, when a parent is set, snap it onto the parent's pivot and copy the
 * parent's rotation if inheritRotation is true. The move and slide pairs are only stored here and
 * read for heading and distance.
 */
package app.game.sprite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Node {
	public float posX;
	public float posY;
	public float scaleX;
	public float scaleY;
	public float width;
	public float height;
	/**
	 * Unscaled half of width, set only in initialize; getScaledHalfWidth multiplies it by scaleX.
	 */
	public float halfWidth;
	public float halfHeight;
	public float rotation;
	
	/**
	 * headingAngle uses the move pair ahead of this slide pair, and hasNoOffset is true only when
	 * all four are zero.
	 */
	public float slideX;
	public float slideY;
	public float moveX;
	public float moveY;

	public boolean hasVelocity;
	/**
	 * Scratch pivot saved by the scale setters before the scale changes.
	 */
	public float prevX, prevY;
	public float velocity;
	public boolean stopRequested;
	
	/**
	 * Added only when corners are written, so it shifts what is drawn without changing getPivotX,
	 * getPivotY or the distances built on them.
	 */
	public float offsetX;
	public float offsetY;
	/**
	 * Construction values that initialize restores.
	 */
	public float initialX;
	public float initialY;
	public float initialWidth;
	public float initialHeight;
	public Node parent;
	public boolean inheritRotation = true;
	/**
	 * Corners go in the order (left, top), (right, top), (left, bottom), (right, bottom), which is
	 * triangle-strip order, two floats each.
	 */
	public ByteBuffer vertexBuffer;
	public boolean enabled = true;

	/**
	 * The buffer is allocated after initialize, and neither writes corners, so it stays unfilled
	 * until a position or scale setter calls updateVertices.
	 */
	public Node(float x, float y, float width, float height) {
		initialX      = x;
		initialY      = y;
		initialWidth  = width;
		initialHeight = height;
		
		initialize();
		
		/* Four vertices of two floats (4 bytes each). */
		vertexBuffer  = ByteBuffer.allocateDirect(8 * 4);
		vertexBuffer.order(ByteOrder.nativeOrder());
	}
	
	/**
	 * Restores geometry and drops the parent link; rotation, motion fields and the vertex buffer
	 * are left as they are.
	 */
	public void initialize() {
		posX           = this.initialX;
		posY           = this.initialY;
		width          = this.initialWidth;
		height         = this.initialHeight;		
		scaleX         = 1.0f;
		scaleY         = 1.0f;
		offsetX        = 0;
		offsetY        = 0;
        halfWidth      = width * 0.5f;
        halfHeight     = height * 0.5f;
        parent         = null;
        inheritRotation = true;		
	}
	
	/**
	 * With a non-null parent, moves this node so both pivots meet; for a parent pivot of (100, 50)
	 * and a scaled size of 20 by 10, posX becomes 90 and posY 45. With null, only the link is
	 * cleared and the position stays.
	 */
	public void setParent(Node parent, boolean inheritRotation) {
		this.parent = parent;
		this.inheritRotation = inheritRotation;
		if (this.parent != null) {
			if (inheritRotation) {
				this.setRotation(this.parent.rotation);
			}
			this.setPivotPosition(this.parent.getPivotX(), this.parent.getPivotY());
		}
	}
	
	public float getCenterX() {
		return this.posX + this.getScaledWidth()* 0.5f;
	}
	
	public float getCenterY() {
		return this.posY + this.getScaledHeight() * 0.5f;
	}	

	/**
	 * Gives the same value as getCenterX.
	 */
	public float getPivotX() {
		return this.posX + this.getScaledHalfWidth();
	}
	
	public float getPivotY() {
		return this.posY + this.getScaledHalfHeight();
	}	
	
	/**
	 * Set center position of sprite.
	 * @param posX
	 */
	public void setPosX(float posX) {
        // Stores the left edge; with width 40, scaleX 2 and center 100, posX becomes 60.
        this.posX = posX - this.getScaledWidth()* 0.5f;
        updateVertices();
	}
	
	public void setPosY(float posY) {
        this.posY = posY - this.getScaledHeight()* 0.5f;
        updateVertices();
	}

	public void setCenter(float posX, float posY) {
        this.setPosition(
        		posX - this.getScaledWidth()* 0.5f, 
        		posY - this.getScaledHeight() * 0.5f
        		);
	}		
	
	public float getScaledHalfWidth() {
		return this.halfWidth * this.scaleX;
	}
	
	public float getScaledHalfHeight() {
		return this.halfHeight * this.scaleY;
	}

	
	public void setPivotPosition(float posX, float posY) {
		this.setPosition(
				posX - this.getScaledHalfWidth(),
				posY - this.getScaledHalfHeight()
				);
	}
	
	/**
	 * Angle 0 points along +x; rotation 90 with radius 10 gives moveX close to 0 and moveY 10.
	 */
	public void setMovePolar(float rotation, float radius) {
		float rot = GameEngine.floatMod(rotation, 360.0f);
		float radians = (float) Math.toRadians(rot);
		this.moveX = (float) Math.cos(radians) * radius;
		this.moveY = (float) Math.sin(radians) * radius;
	}
	
	/**
	 * Set scale factor.
	 * @param x, horizontal scale.
	 * @param y, vertical scale.
	 */
	public void setScale(float x, float y) {
		// The pivot is saved before scaling so the node grows or shrinks around it.
		this.prevX = this.getPivotX();
		this.prevY = this.getPivotY();
		this.scaleX = x;
		this.scaleY = y;
		if (this.parent != null) {
			// With a parent, the pivot snaps to the parent's pivot, not to the saved one.
			this.setParent(this.parent, inheritRotation);
		} else {
			// These corners use the new scale at the old corner; setPivotPosition then moves the
			// corner back under the saved pivot and writes them again. Going from scale 1 to 2
			// with posX 0 and width 20 keeps the pivot at 10 and sets posX to -10.
			this.updateVertices();
			this.setPivotPosition(prevX, prevY);
		}
	}

	public void setScaleX(float scale) {
		this.prevX  = this.getPivotX();
		this.scaleX = scale;
		if (this.parent != null) {
			this.setParent(this.parent, inheritRotation);
		} else {
			this.updateVertices();
			this.posX = prevX - this.getScaledHalfWidth();
			this.updateVertices();
		}
	}
	
	public void setScaleY(float scale) {
		this.prevY = this.getPivotY();
		this.scaleY = scale;
		if (this.parent != null) {
			this.setParent(this.parent, inheritRotation);
		} else {
			this.updateVertices();
			this.posY = prevY - this.getScaledHalfHeight();
			this.updateVertices();
		}
	}

	public void addRotation(float amount) {		
		this.rotation += amount;
		this.rotation = GameEngine.floatMod(this.rotation, 360.0f);
	}

	/**
	 * Rewinds to 0 after the last float so whatever reads the buffer next starts at the first
	 * corner.
	 */
	public synchronized void updateVertices() {
		try {
			this.vertexBuffer.position(0);
			this.vertexBuffer.putFloat(this.posX + this.offsetX);
			this.vertexBuffer.putFloat(this.posY + this.offsetY);

			this.vertexBuffer.putFloat(this.posX + this.offsetX + (this.width * this.scaleX));
			this.vertexBuffer.putFloat(this.posY + this.offsetY);

			this.vertexBuffer.putFloat(this.posX + this.offsetX);
			this.vertexBuffer.putFloat(this.posY + this.offsetY + (this.height * this.scaleY));

			this.vertexBuffer.putFloat(this.posX + this.offsetX + (this.width * this.scaleX));
			this.vertexBuffer.putFloat(this.posY + this.offsetY + (this.height * this.scaleY));
			this.vertexBuffer.position(0);
		} catch (Exception ex) {
			/* Unhandled. */
		}
	}

	public float getScaledWidth() {
		return this.width * this.scaleX;
	}	
	
	public float getScaledHeight() {
		return this.height * this.scaleY;
	}

	/**
	 * Rotation is only stored; updateVertices ignores it, so it never moves the written corners.
	 */
	public void setRotation(float degrees) {
		this.rotation = GameEngine.floatMod(degrees, 360.0f);
	}

	public void setPosition(float x, float y) {
		this.posX = x;
		this.posY = y;
		this.updateVertices();
	}
	
	public boolean hasNoOffset() {
		return (this.moveX == 0.0f && this.moveY == 0.0f && this.slideX == 0.0f && this.slideY == 0.0f);
	}
	
	/**
	 * Measured from the pivot; offsetX and offsetY are not included.
	 */
	public float distanceFromCenter(float x, float y) {
        return (float) Math.sqrt(
                Math.pow((this.getPivotX() - x), 2) + 
                Math.pow((this.getPivotY() - y), 2)
                );
	}
	
	public void setVelocity(float velocity) {
		this.hasVelocity = true;
		this.stopRequested = false;
		this.velocity = velocity;
	}
	
	public float angleToPoint(float targetX, float targetY) {
		return GameEngine.angleDegrees(this.getPivotX(), this.getPivotY(), targetX, targetY);
	}

	/**
	 * Angle from the pivot toward pivot plus the move pair, else pivot plus the slide pair, else
	 * the stored rotation when both pairs are zero.
	 */
	public float headingAngle() {
		float x,y;
		if (this.moveX != 0.0f || this.moveY != 0.0f) {
			x = this.getPivotX() + this.moveX;
			y = this.getPivotY() + this.moveY;
			return (this.angleToPoint(x,y));			
		} else if (this.slideX != 0.0f || this.slideY != 0.0f) {
			x = this.getPivotX() + this.slideX;
			y = this.getPivotY() + this.slideY;
			return (this.angleToPoint(x,y));			
		} else {
			return rotation;
		}
	}
	
	/**
	 * Length of the move pair alone, ignoring slide; a move of (3, 4) gives 5.
	 */
	public float distanceToOffset() {
		return (this.distanceFromCenter(
				this.getPivotX() + this.moveX, 
				this.getPivotY() + this.moveY
				));
	}
	
	public void abort() {
		throw new NullPointerException();
	}

	public float distanceTo(Node node) {
		return this.distanceFromCenter(node.getPivotX(), node.getPivotY());
	}

	/**
	 * stopRequested and rotation are left as they are.
	 */
	public void resetOffsets() {
		moveX = moveY = slideX = slideY = 0.0f;
		velocity = 0;
		hasVelocity = false;
	}	
}
