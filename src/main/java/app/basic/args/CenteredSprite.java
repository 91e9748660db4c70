package app.basic.args;

import app.game.sprite.GameEngine;
import app.game.sprite.Tileset;
import app.game.sprite.TilesetVertices;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one texture quad centered on half of sceneWidth and sceneHeight.
 */
public class CenteredSprite extends Sprite {
	public Tileset texture;
	public TilesetVertices textureRegion;
    
    public int getType() {
        return 3;
    }

	public CenteredSprite(Tileset texture) {
		this.texture = texture;
		this.textureRegion = new TilesetVertices(this.texture);
		// Scale is still 1 from the base constructor, so the pivot is half the texture size, e.g.
		// 32,16 for 64×32. setScale(1,1) then builds the first quad.
		this.pivotX = this.getScaledWidth() * 0.5f;
		this.pivotY = this.getScaledHeight() * 0.5f;
		this.setScale(1f, 1f);
	}

    public float getContentWidth() {
        return (this.texture == null) ? 0f : this.texture.width;
    }

    public float getContentHeight() {
        return (this.texture == null) ? 0f : this.texture.height;
    }

    /**
     * updateVertices adds offsetX to this, cancelling the offset inside getPositionX, so x0 =
     * sceneWidth/2 − scaled pivot. Example: 800 and pivot 32 give 368.
     */
    public float getBaseX() {
        return ((float)GameEngine.getInstance().sceneWidth * 0.5f) - this.getPositionX();
    }

    public float getBaseY() {
        return ((float)GameEngine.getInstance().sceneHeight * 0.5f) - this.getPositionY();
    }

    @Override
    public void update(GL10 gl10, float deltaTime, int mode) {
		super.update(gl10, deltaTime, mode);
        // Animations run even when hidden. Drawing needs mode 0, visibility and a tileset.
        if (mode != 0 || !this.visible || this.textureRegion.tileset == null) return;
        this.textureRegion.tileset.atlas.bindTexture(gl10);

        gl10.glLoadIdentity();
		gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexBuffer);
        // Translate, rotate, translate back turns the quad about the pivot instead of the origin.
        // The quad starts at the base, so the pivot on screen is base + offset + scaled pivot.
        if (this.rotation != 0.0f) {
            if (this.rotateAroundPivot) {
                gl10.glTranslatef(
                    this.getBaseX() + this.offsetX + this.getScaledPivotX(), 
                    this.getBaseY() + this.offsetY + this.getScaledPivotY(), 
                    0.0f
                );
                gl10.glRotatef(this.rotation, 0.0f, 0.0f, 1.0f);
                gl10.glTranslatef(
                    (this.getBaseX() + this.offsetX + this.getScaledPivotX()) * -1.0f, 
                    (this.getBaseY() + this.offsetY + this.getScaledPivotY()) * -1.0f, 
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
}
