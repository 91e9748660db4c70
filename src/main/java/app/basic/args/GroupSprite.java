/*
 * Groups up to 16 child sprites in a fixed array and passes transform changes on to them. Rotation
 * steps and absolute rotations pass through unchanged. An offset is passed as the group offset
 * times each child's own factor. Scaling keeps every child's pivot where it was on screen. Drawing
 * shows only one child, the one whose index arrives as mode.
 */
package app.basic.args;

import app.game.sprite.GameEngine;

import javax.microedition.khronos.opengles.GL10;

public class GroupSprite extends Sprite {

	public void rotateBy(float degrees) {
		this.rotation = GameEngine.floatMod(this.rotation + degrees, 360f);

        this.childIndex = 0;
        // childIndex is a field that every method here reuses as its loop counter; null slots are
        // skipped.
        while (this.childIndex < 16) {
            if(this.children[this.childIndex] != null) {
                this.children[this.childIndex].rotateBy(degrees);
            }
            this.childIndex++;
        }
	}

	public void setOffset(float x, float y) {
		this.offsetX = x;
		this.offsetY = y;
		this.updateVertices();

        this.childIndex = 0;
        while (this.childIndex < 16) {
            if(this.children[this.childIndex] != null) {
                // Child offsets are the group offset multiplied per slot, not added to it.
                // Example: childOffsetX[2] = 0.5 and x = 100 give child 2 an offset of 50. Factors
                // start at 0, so a child whose factors were never set goes to offset 0.
                this.children[this.childIndex].setOffset(
                    this.childOffsetX[this.childIndex] * x, 
                    this.childOffsetY[this.childIndex] * y
                );
            }
            this.childIndex++;
        }
	}

	public void setRotation(float degrees) {
		super.setRotation(degrees);

        this.childIndex = 0;
        while (this.childIndex < 16) {
            if(this.children[this.childIndex] != null) {
                this.children[this.childIndex].setRotation(degrees);
            }
            this.childIndex++;
        }
	}

	public void setScale(float scaleX, float scaleY) {
        super.setScale(scaleX, scaleY);
        
        this.childIndex = 0;
        while (this.childIndex < 16) {
            if(this.children[this.childIndex] != null) {
                // The child's pivot position is saved before its scale change and restored after
                // it, so the child stays in place on screen.
                this.savedChildX = this.children[this.childIndex].getPositionX();
                this.savedChildY = this.children[this.childIndex].getPositionY();
                this.children[this.childIndex].setScale(scaleX, scaleY);
                this.children[this.childIndex].moveTo(this.savedChildX, this.savedChildY);
            }
            this.childIndex++;
        }
    }

	public int childIndex;
	public Sprite[] children;
	public float[] childOffsetX;
	public float[] childOffsetY;
	public float savedChildX;
	public float savedChildY;

    public int getType() {
        return 1;
    }

    public GroupSprite() {
		this.children = new Sprite[16];
		this.childOffsetX = new float[16];
		this.childOffsetY = new float[16];
 	}

    @Override
    public void update(GL10 gl10, float deltaTime, int mode) {
		super.update(gl10, deltaTime, mode);
        // mode selects which child is drawn
        if (!this.visible || mode < 0 || mode >= 16 || this.children[mode] == null) return;
        this.children[mode].update(gl10, deltaTime, 0);
    }
}
