/*
 * Draws one texture stretched over the whole scene, placed by the sprite offset, with optional
 * rotation. The constructor sets the pivot to the scene centre and calls setScale(1, 1), which
 * fills the vertex buffer through moveTo and setOffset. update binds the texture, applies the
 * rotation and draws the quad only in mode 0.
 */
package app.basic.args;

import app.game.sprite.GameEngine;
import app.game.sprite.Tileset;
import app.game.sprite.TilesetVertices;

import javax.microedition.khronos.opengles.GL10;

/**
 * Quad sized sceneWidth × sceneHeight at base 0, so the offset alone positions it.
 */
public class ScreenSprite extends Sprite {
	public TilesetVertices textureRegion;

    public int getType() {
        return 2;
    }

	public ScreenSprite(Tileset texture) {
		this.textureRegion = new TilesetVertices(texture);
		// Example: an 800×600 scene gives pivot (400, 300). setScale then keeps position 400 and
		// leaves offset 0, so the vertices span (0, 0) to (800, 600).
		this.pivotX = this.getScaledWidth() * 0.5f;
		this.pivotY = this.getScaledHeight() * 0.5f;
		this.setScale(1f, 1f);
	}

    @Override
    public void update(GL10 gl10, float deltaTime, int mode) {
		super.update(gl10, deltaTime, mode);
        if (mode != 0 || !this.visible || this.textureRegion.tileset == null) return;
        this.textureRegion.tileset.atlas.bindTexture(gl10);

        gl10.glLoadIdentity();
		gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexBuffer);
        if (this.rotation != 0.0f) {
            if (this.rotateAroundPivot) {
                gl10.glTranslatef(
                    this.offsetX + this.getScaledPivotX(), 
                    this.offsetY + this.getScaledPivotY(), 
                    0.0f
                );
                gl10.glRotatef(this.rotation, 0.0f, 0.0f, 1.0f);
                gl10.glTranslatef(
                    (this.offsetX + this.getScaledPivotX()) * -1.0f, 
                    (this.offsetY + this.getScaledPivotY()) * -1.0f, 
                    0.0f
                );
            } else {
                gl10.glTranslatef(this.pivotX, this.pivotY, 0.0f);
               gl10.glRotatef(this.rotation, 0.0f, 0.0f, 1.0f);
               gl10.glTranslatef(this.pivotX * -1.0f, this.pivotY * -1.0f, 0.0f);
            }
		}

        gl10.glColor4f(this.red, this.green, this.blue, this.alpha);
		gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureRegion.buffer);
		gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
    }

    /**
     * The scene size is read on every call, but the vertices are rebuilt only by setOffset or
     * setScale. A new scene size therefore shows only after the next of those calls.
     */
    public float getContentWidth() {
        return (float)GameEngine.getInstance().sceneWidth;
    }

    public float getContentHeight() {
        return (float)GameEngine.getInstance().sceneHeight;
    }
}
