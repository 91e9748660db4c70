/*
 * Fills the screen with copies of one texture laid out in a grid that can be scrolled and rotated.
 * Each mode 0 frame computes the tile step, enough rows and columns to span the screen diagonal,
 * and a start corner outside the screen. It then walks the grid row by row, rewriting the shared
 * vertex buffer and drawing one quad per tile. The sprite offset scrolls the grid within one tile
 * step, while the constructor offsets move the grid's centre.
 */
package app.basic.args;

import app.game.sprite.GameEngine;
import app.game.sprite.Tileset;
import app.game.sprite.TilesetVertices;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class RingSprite extends Sprite {
	public Tileset texture;
	public TilesetVertices textureRegion;

	public float spacingX;
	public float spacingY;
	public float baseRotation;
	public float cachedPivotX;
	public float cachedPivotY;
	public double ringRadius;
	public double baseAngle;
	public double currentAngle;
	public int rows;
	public int columns;
	public float screenWidth;
	public float screenHeight;
	public float screenDiagonal;
	public float cursorX;
	public float cursorY;
	public float cornerX;
	public float cornerY;
    public float gridOffsetX = 0.0f;
    public float gridOffsetY = 0.0f;
    public float paddingX = 0.0f;
    public float paddingY = 0.0f;

    // Vertices are rebuilt per tile while drawing
    public void updateVertices() {

    }

    public int getType() {
        return 4;
    }

	public float getContentWidth() {
        return (this.texture == null) ? 0f : this.texture.width;
    }

    public float getContentHeight()
    {
        return (this.texture == null) ? 0f : this.texture.height;
    }

	/**
	 * Screen size is read only here, so later changes to sceneWidth or sceneHeight are not
	 * picked up. Example: 800×600 gives diagonal 1000. offsetX and offsetY are stored in gridOffsetX
	 * and gridOffsetY, not in the sprite offset.
	 */
	public RingSprite(Tileset texture, float offsetX, float offsetY, float paddingX, float paddingY) {
		this.texture = texture;
		this.textureRegion = new TilesetVertices(this.texture);
		this.screenWidth = (float)GameEngine.getInstance().sceneWidth;
		this.screenHeight = (float)GameEngine.getInstance().sceneHeight;
		this.screenDiagonal = (float)Math.sqrt(this.screenHeight * this.screenHeight + this.screenWidth * this.screenWidth);
		// Scale is still 1 from the Sprite constructor here, so the pivot is half the texture
		// size.
		this.pivotX = this.getScaledWidth() * 0.5f;
		this.pivotY = this.getScaledHeight() * 0.5f;
        this.gridOffsetX = offsetX;
        this.gridOffsetY = offsetY;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
	}

    @Override
    public void update(GL10 gl10, float deltaTime, int mode) {
		super.update(gl10, deltaTime, mode);
        if (mode != 0 || !this.visible || this.texture == null) return;

		this.baseRotation = this.rotation;
		// The step is one unit less than the scaled tile plus padding, so with padding 0
		// neighbouring tiles overlap by one unit. Example: a 64-wide texture at scale 1 steps 63.
		this.spacingX = this.getScaledWidth() + this.paddingX - 1f;
		this.spacingY = this.getScaledHeight() + this.paddingY - 1f;
		this.cachedPivotX = this.getScaledPivotX();
		this.cachedPivotY = this.getScaledPivotY();
		// Covering the diagonal plus two extra lines keeps the screen filled at any rotation.
		// Example: diagonal 1000 and step 63 give ceil(15.87 + 2) = 18.
		this.rows = (int)Math.ceil(this.screenDiagonal / this.spacingY + 2.0f);
		this.columns = (int)Math.ceil(this.screenDiagonal / this.spacingX + 2.0f);
		this.cursorX = GameEngine.floatMod(this.offsetX, this.spacingX);
		this.cursorY = GameEngine.floatMod(this.offsetY, this.spacingY);
		// The reduced offset is held as a length and an angle, and baseAngle is added to the
		// angle. The scroll therefore follows the rotated grid axes in the row loop.
		this.ringRadius = (float)Math.sqrt(this.cursorX * this.cursorX + this.cursorY * this.cursorY);
		this.baseAngle = Math.toRadians(this.baseRotation);
		this.currentAngle = this.baseAngle + GameEngine.angleBetween(0.0f, 0.0f, this.cursorX, this.cursorY);
		
		// Start from a corner beyond the screen so the rotated grid covers it
		this.cornerX = ((float)GameEngine.getInstance().sceneWidth * 0.5f) - this.cachedPivotX + this.gridOffsetX;
		this.cornerY = ((float)GameEngine.getInstance().sceneHeight * 0.5f) - this.cachedPivotY + this.gridOffsetY;
		// The corner moves back ceil(columns/2) steps against the column direction (baseAngle − π)
		// and ceil(rows/2) steps against the row direction (baseAngle − π/2), which centres the
		// grid. Example: at rotation 0, 18 columns of step 63 move it 567 toward negative x. The
		// centre uses the current sceneWidth and sceneHeight, but the counts use the diagonal
		// stored at construction.
		this.cornerX = (float)(this.cornerX + this.spacingX * Math.ceil(this.columns * 0.5f) * (float)Math.cos(this.baseAngle - Math.PI));
		this.cornerY = (float)(this.cornerY + this.spacingX * Math.ceil(this.columns * 0.5f) * (float)Math.sin(this.baseAngle - Math.PI));
		this.cornerX = (float)(this.cornerX + this.spacingY * Math.ceil(this.rows * 0.5f) * (float)Math.cos(this.baseAngle - Math.PI / 2));
		this.cornerY = (float)(this.cornerY + this.spacingY * Math.ceil(this.rows * 0.5f) * (float)Math.sin(this.baseAngle - Math.PI / 2));
		// Every tile shares the texture, colour and texture coordinates, so these are set once per
		// frame. Only the vertex positions change per tile.
		this.texture.atlas.bindTexture(gl10);
		gl10.glColor4f(this.red, this.green, this.blue, this.alpha);
		gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureRegion.buffer);

        int row = 0;
		while (row < this.rows) {
			this.cursorX = this.cornerX + (float)(Math.cos(this.currentAngle) * this.ringRadius);
			this.cursorY = this.cornerY + (float)(Math.sin(this.currentAngle) * this.ringRadius);
			// Each row starts at the corner plus the turned offset, then moves spacingY per row
			// along baseAngle + π/2.
			this.cursorX = this.cursorX + (float)(Math.cos(this.baseAngle + Math.PI / 2) * this.spacingY * row);
			this.cursorY = this.cursorY + (float)(Math.sin(this.baseAngle + Math.PI / 2) * this.spacingY * row);

            int col = 0;
            while (col < this.columns) {
				float posX0 = this.cursorX;
				float posY0 = this.cursorY;

				((Buffer) this.vertexBuffer).position(0);
				this.vertexBuffer.putFloat(posX0);
				this.vertexBuffer.putFloat(posY0);
				this.vertexBuffer.putFloat(posX0 + this.getScaledWidth());
				this.vertexBuffer.putFloat(posY0);
				this.vertexBuffer.putFloat(posX0);
				this.vertexBuffer.putFloat(posY0 + this.getScaledHeight());
				this.vertexBuffer.putFloat(posX0 + this.getScaledWidth());
				this.vertexBuffer.putFloat(posY0 + this.getScaledHeight());
				((Buffer) this.vertexBuffer).position(0);
				gl10.glLoadIdentity();
				gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexBuffer);

				// Each tile turns by baseRotation about its own pivot. glRotatef takes degrees,
				// while baseAngle holds the same rotation in radians for the grid layout.
				if (this.baseRotation != 0.0f) {
					gl10.glTranslatef(this.cursorX + this.cachedPivotX, this.cursorY + this.cachedPivotY, 0.0f);
					gl10.glRotatef(this.baseRotation, 0.0f, 0.0f, 1.0f);
					gl10.glTranslatef((-1.0f) * (this.cursorX + this.cachedPivotX), (-1.0f) * (this.cursorY + this.cachedPivotY), 0.0f);
				}

				gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				this.cursorX = (float)Math.cos(this.baseAngle) * this.spacingX + this.cursorX;
				this.cursorY = (float)Math.sin(this.baseAngle) * this.spacingX + this.cursorY;
                col++;
            }
            row++;
        }
    }
}
