/*
 * Draws a TileMap with OpenGL ES 1.x as one textured quad per non-empty cell, centred on the scene
 * and shifted by offsetX and offsetY. loadMap parses a map file through a SAX TileMapHandler, then
 * resets scale and rotation and puts the pivot at the map's middle; update draws nothing while map
 * is null. Each pass-0 update first culls outer rows and columns whose rotated edges lie beyond a
 * radius around the scene centre. It then walks every layer, resolving each gid to a tileset and
 * to a cell of that tileset's atlas region. Per-frame values live in public fields that update
 * sets before isSegmentOutside reads them.
 */
package app.basic.args;

import android.util.Log;

import app.game.sprite.GameEngine;
import app.game.sprite.TilesetAtlas;
import app.game.sprite.Tileset;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TileMapView
        extends Sprite {
    /**
     * Holds the texture coordinates of one quad: 4 vertices times 2 floats times 4 bytes is 32
     * bytes, in native byte order.
     */
    public ByteBuffer texCoordBuffer;
    /**
     * After update runs, this refers to the inherited vertexBuffer, and the corners of each quad
     * are written into it.
     */
    public ByteBuffer vertexBuffer2;

    public TileMap map = null;
    public TileMap.Tileset currentTileset = null;
    /**
     * The gid whose coordinates are now in texCoordBuffer. It is reset to -1 at the start of each
     * layer, so the first drawn tile of a layer always rebuilds them.
     */
    public int cachedGid = 0;

    public TileMapView() {
        this.texCoordBuffer = ByteBuffer.allocateDirect(32);
        this.texCoordBuffer.order(ByteOrder.nativeOrder());
    }

    @Override
    public void update(GL10 gl, float time, int pass) {
        super.update(gl, time, pass);
        // The inherited update runs for every pass, but only pass 0 draws the map.
        if (pass != 0) {
            return;
        }
        if (!this.visible) {
            return;
        }
        if (this.map == null) {
            return;
        }
        // pointX and pointY become half of sceneWidth and sceneHeight, and hitRadius becomes
        // 0.6 of the diagonal. With 800 and 600 the point is (400, 300) and the radius is 600.
        this.hitRadius = GameEngine.distance(0.0f, 0.0f, this.pointX = GameEngine.sceneWidth, this.pointY = GameEngine.sceneHeight) * 0.6f;
        this.pointX *= 0.5f;
        this.pointY *= 0.5f;
        // Rotation and scale are copied once so that culling and drawing use the same values for
        // the whole frame.
        this.frameRotation = this.rotation;
        this.frameScaleX = this.scaleX;
        this.frameScaleY = this.scaleY;
        // Cell size on screen: with tileWidth 32 and scaleX 2, each column is 64 pixels wide.
        this.cellWidth = (float) this.map.tileWidth * this.frameScaleX;
        this.cellHeight = (float) this.map.tileHeight * this.frameScaleY;
        this.centerX = this.pointX + this.offsetX;
        this.centerY = this.pointY + this.offsetY;
        this.startX = this.centerX - this.getScaledPivotX();
        this.startY = this.centerY - this.getScaledPivotY();
        // Rows run up to map.height - 1 and columns up to map.width - 1, matching how Layer.data
        // is indexed.
        this.minRow = 0;
        this.maxRow = this.map.height - 1;
        this.minCol = 0;
        this.lastColumn = this.map.width - 1;
        // endX and endY are the left and top edges of the last column and row, not their far
        // edges.
        this.endX = this.startX + (float) this.lastColumn * this.cellWidth;
        this.endY = this.startY + (float) this.maxRow * this.cellHeight;
        // Skip outer rows and columns whose edge lies outside the visible radius
        while (this.minRow < this.map.height) {
            // Tests the horizontal line one cell below startY. If it lies outside the radius, the
            // first row is dropped and startY moves down one cell. If every line is outside,
            // minRow reaches map.height, which is above maxRow, so no rows are drawn.
            float top = this.startY + this.cellHeight;
            if (!this.isSegmentOutside(this.startX, top, this.endX, top)) break;
            ++this.minRow;
            this.startY += this.cellHeight;
        }
        // The condition keeps at least one row. After each drop, endY is recomputed from the new
        // startY and the remaining row count.
        while (this.maxRow > this.minRow) {
            float bottom = this.endY - this.cellHeight;
            if (!this.isSegmentOutside(this.startX, bottom, this.endX, bottom)) break;
            --this.maxRow;
            this.endY = this.startY + (float) (this.maxRow - this.minRow) * this.cellHeight;
        }
        // Columns are culled after rows, so their vertical test lines span only the rows that were
        // kept.
        while (this.minCol < this.map.width) {
            float left = this.startX + this.cellWidth;
            if (!this.isSegmentOutside(left, this.startY, left, this.endY)) break;
            ++this.minCol;
            this.startX += this.cellWidth;
        }
        while (this.lastColumn > this.minCol) {
            float right = this.endX - this.cellWidth;
            if (!this.isSegmentOutside(right, this.startY, right, this.endY)) break;
            --this.lastColumn;
            this.endX = this.startX + (float) (this.lastColumn - this.minCol) * this.cellWidth;
        }
        // One colour is set once for all tiles of all layers.
        gl.glColor4f(this.red, this.green, this.blue, this.alpha);
        this.layerIndex = 0;
        while (this.layerIndex < this.map.layers.size()) {
            this.cachedGid = -1;
            // rowCounter and columnCounter count from 0 at the first kept row and column, so draw
            // positions start at the culled startX and startY.
            this.rowCounter = 0.0f;
            this.rowIndex = this.minRow;
            while (this.rowIndex <= this.maxRow) {
                this.drawY = this.startY + this.rowCounter * this.cellHeight;
                this.rowCounter += 1.0f;
                this.columnCounter = 0.0f;
                this.colIndex = this.minCol;
                while (this.colIndex <= this.lastColumn) {
                    this.drawX = this.startX + this.columnCounter * this.cellWidth;
                    this.columnCounter += 1.0f;
                    // 0x3FFFFFFF clears the top two bits of the stored value and leaves the gid;
                    // for example, 0x40000005 gives gid 5.
                    this.tileGid = this.map.layers.get(this.layerIndex).data[this.colIndex][this.rowIndex] & 0x3FFFFFFF;
                    if (this.tileGid != 0) {
                        // Last tileset whose first gid does not exceed the tile's gid
                        int index = this.map.tilesets.size() - 1;
                        while (index >= 0 && this.map.tilesets.get(index).firstGid > this.tileGid) {
                            index--;
                        }
                        this.tilesetIndex = index;
                        // Repeats the same backward search to get the gid's offset inside that
                        // tileset. With firstGids 1 and 65 and gid 70, tilesetIndex is 1 and
                        // localIndex is 5.
                        int localIndex = -1;
                        for (int search = this.map.tilesets.size() - 1; search >= 0; search--) {
                            int firstGid = this.map.tilesets.get(search).firstGid;
                            if (firstGid <= this.tileGid) {
                                localIndex = this.tileGid - firstGid;
                                break;
                            }
                        }
                        this.tileIndex = localIndex;
                        // A gid below every firstGid leaves both indexes at -1, and the tile is
                        // skipped.
                        if (this.tilesetIndex >= 0 && this.tilesetIndex < this.map.tilesets.size() && this.tileIndex >= 0) {
                            this.currentTileset = this.map.tilesets.get(this.tilesetIndex);
                            if (this.currentTileset != null) {
                                this.currentImage = this.currentTileset.image;
                                if (this.currentImage != null) {
                                    // frame is one-based; frameIndex below turns it back into a
                                    // zero-based index.
                                    int frame = this.tileIndex + 1;
                                    TilesetAtlas atlas = this.currentImage.atlas;
                                    // bindTexture is called for every drawn tile. Coordinates are
                                    // rebuilt only when it returns false or the gid differs from
                                    // the previous tile's (tilesets sharing an atlas repeat frames).
                                    if (atlas != null && frame >= 1 && (!atlas.bindTexture(gl) || this.cachedGid != this.tileGid)) {
                                        int frameIndex = frame - 1;
                                        this.cachedGid = this.tileGid;
                                        Tileset image = this.currentImage;
                                        // image.tileWidth and image.tileHeight act as the column
                                        // and row counts of the grid inside the image region. With
                                        // 8 columns, frameIndex 10 gives tileColumn 3 and tileRow
                                        // 2, both one-based.
                                        int columns = image.tileWidth;
                                        this.tileColumn = frameIndex % columns + 1;
                                        this.tileRow = (frameIndex - (this.tileColumn - 1)) / columns + 1;
                                        // The image occupies atlasX to atlasX + width and atlasY
                                        // to atlasY + height inside the atlas. Each step is the
                                        // pixel size of one cell in that region.
                                        this.tileLeft = image.atlasX;
                                        this.tileTop = image.atlasY;
                                        this.tileRight = image.width + image.atlasX;
                                        this.tileBottom = image.height + image.atlasY;
                                        this.tileStepX = (this.tileRight - this.tileLeft) / columns;
                                        this.tileStepY = (this.tileBottom - this.tileTop) / image.tileHeight;
                                        this.tileLeft = (float) (this.tileColumn - 1) * this.tileStepX + this.tileLeft;
                                        this.tileRight = this.tileLeft + this.tileStepX;
                                        this.tileTop = (float) (this.tileRow - 1) * this.tileStepY + this.tileTop;
                                        this.tileBottom = this.tileTop + this.tileStepY;
                                        // Dividing by the atlas size turns pixels into 0 to 1
                                        // texture coordinates: pixel 64 of a 256-wide atlas
                                        // becomes 0.25.
                                        this.texLeft = this.tileLeft / atlas.width;
                                        this.texRight = this.tileRight / atlas.width;
                                        this.texTop = this.tileTop / atlas.height;
                                        this.texBottom = this.tileBottom / atlas.height;
                                        ((Buffer) this.texCoordBuffer).position(0);
                                        // Both branches write the corners in the same vertex
                                        // order, but when image.loaded is true, top and bottom are
                                        // swapped, which flips the tile vertically.
                                        if (!image.loaded) {
                                            this.texCoordBuffer.putFloat(this.texLeft);
                                            this.texCoordBuffer.putFloat(this.texTop);
                                            this.texCoordBuffer.putFloat(this.texRight);
                                            this.texCoordBuffer.putFloat(this.texTop);
                                            this.texCoordBuffer.putFloat(this.texLeft);
                                            this.texCoordBuffer.putFloat(this.texBottom);
                                            this.texCoordBuffer.putFloat(this.texRight);
                                            this.texCoordBuffer.putFloat(this.texBottom);
                                        } else {
                                            this.texCoordBuffer.putFloat(this.texLeft);
                                            this.texCoordBuffer.putFloat(this.texBottom);
                                            this.texCoordBuffer.putFloat(this.texRight);
                                            this.texCoordBuffer.putFloat(this.texBottom);
                                            this.texCoordBuffer.putFloat(this.texLeft);
                                            this.texCoordBuffer.putFloat(this.texTop);
                                            this.texCoordBuffer.putFloat(this.texRight);
                                            this.texCoordBuffer.putFloat(this.texTop);
                                        }
                                        ((Buffer) this.texCoordBuffer).position(0);
                                        // Each vertex has two floats, tightly
                                        // packed.
                                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
                                    }
                                    float x = this.drawX;
                                    float y = this.drawY;
                                    // The identity matrix is reloaded for each tile, so the
                                    // rotation below does not build up across tiles.
                                    gl.glLoadIdentity();
                                    // Corners go in the order (x, y), (x + w, y), (x, y + h), (x +
                                    // w, y + h), which matches the order of the texture
                                    // coordinates above.
                                    this.vertexBuffer2 = this.vertexBuffer;
                                    ((Buffer) this.vertexBuffer2).position(0);
                                    this.vertexBuffer2.putFloat(x);
                                    this.vertexBuffer2.putFloat(y);
                                    this.vertexBuffer2.putFloat(this.map.tileWidth * this.frameScaleX + x);
                                    this.vertexBuffer2.putFloat(y);
                                    this.vertexBuffer2.putFloat(x);
                                    this.vertexBuffer2.putFloat(this.map.tileHeight * this.frameScaleY + y);
                                    this.vertexBuffer2.putFloat(this.map.tileWidth * this.frameScaleX + x);
                                    this.vertexBuffer2.putFloat(this.map.tileHeight * this.frameScaleY + y);
                                    ((Buffer) this.vertexBuffer2).position(0);
                                    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexBuffer2);
                                    // Rotation is about the view centre rather than each tile's
                                    // centre, so all tiles turn together as one map.
                                    if (this.frameRotation != 0.0f) {
                                        gl.glTranslatef(this.centerX, this.centerY, 0.0f);
                                        gl.glRotatef(this.frameRotation, 0.0f, 0.0f, 1.0f);
                                        gl.glTranslatef(-this.centerX, -this.centerY, 0.0f);
                                    }
                                    // GL_TRIANGLE_STRIP makes the four vertices form two
                                    // triangles.
                                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                                }
                            }
                        }
                    }
                    ++this.colIndex;
                }
                ++this.rowIndex;
            }
            ++this.layerIndex;
        }
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void moveTo(float x, float y) {
        // Offsets are stored relative to the screen point, so getPositionX and getPositionY return
        // the x and y given here. With sceneWidth 800 and x 500, offsetX is 100.
        this.setOffset(x - GameEngine.sceneWidth * 0.5f, y - GameEngine.sceneHeight * 0.5f);
    }

    @Override
    public float getPositionX() {
        return this.offsetX + GameEngine.sceneWidth * 0.5f;
    }

    @Override
    public float getPositionY() {
        return this.offsetY + GameEngine.sceneHeight * 0.5f;
    }

    /**
     * Left empty because update writes each tile's vertices itself.
     */
    @Override
    public void updateVertices() {
    }

    @Override
    public float getContentWidth() {
        TileMap tileMap = this.map;
        if (tileMap == null) {
            return 0.0f;
        }
        // Columns span map.width cells, so the width is tileWidth times width.
        return tileMap.tileWidth * tileMap.width;
    }

    @Override
    public float getContentHeight() {
        TileMap tileMap = this.map;
        if (tileMap == null) {
            return 0.0f;
        }
        // Rows span map.height cells, so the height is tileHeight times height.
        return tileMap.tileHeight * tileMap.height;
    }

    /**
     * Returns false and sets map to null when parsing fails, which also drops any map loaded
     * before. On success, a map of 20 by 15 tiles of 32 pixels gets pivot (320, 240), with scale 1
     * and rotation 0.
     */
    public boolean loadMap(String path) {
        TileMap loaded = null;
        try {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // External entities are never loaded
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            TileMapHandler handler = new TileMapHandler();
            xmlReader.setContentHandler(handler);
            // try-with-resources closes the file stream even when parse throws.
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path))) {
                xmlReader.parse(new InputSource(in));
            }
            loaded = handler.map;
        }
        catch (ParserConfigurationException e) {
            // Each failure is logged, and loaded stays null, so the code below returns false.
            Log.e("SAX XML", "sax parse error", e);
        }
        catch (SAXException e) {
            Log.e("SAX XML", "sax error", e);
        }
        catch (IOException e) {
            Log.e("SAX XML", "sax parse io error", e);
        }
        this.map = loaded;
        if (loaded == null) {
            return false;
        }
        this.setScale(1.0f, 1.0f);
        this.pivotX = this.map.tileWidth * this.map.width * 0.5f;
        this.pivotY = this.map.tileHeight * this.map.height * 0.5f;
        this.setRotation(0.0f);
        return true;
    }

    // True when the rotated segment lies farther than hitRadius from the view centre
    public final boolean isSegmentOutside(float x1, float y1, float x2, float y2) {
        // Both endpoints are rotated by frameRotation about (centerX, centerY), matching where the
        // drawn quads end up.
        this.segmentLength = GameEngine.distance(this.centerX, this.centerY, x1, y1);
        // The angle from the centre, plus frameRotation, is wrapped into 0 to 360 degrees and
        // converted to radians. The point is then rebuilt at the same distance along the new
        // angle.
        this.segmentAngle = Math.toRadians(GameEngine.floatMod(GameEngine.angleDegrees(this.centerX, this.centerY, x1, y1) + this.frameRotation, 360.0f));
        float startPointX = this.centerX + (float) (Math.cos(this.segmentAngle) * this.segmentLength);
        float startPointY = this.centerY + (float) (Math.sin(this.segmentAngle) * this.segmentLength);
        this.segmentLength = GameEngine.distance(this.centerX, this.centerY, x2, y2);
        this.segmentAngle = Math.toRadians(GameEngine.floatMod(GameEngine.angleDegrees(this.centerX, this.centerY, x2, y2) + this.frameRotation, 360.0f));
        float endPointX = this.centerX + (float) (Math.cos(this.segmentAngle) * this.segmentLength);
        float endPointY = this.centerY + (float) (Math.sin(this.segmentAngle) * this.segmentLength);
        // Projects pointX and pointY onto the rotated segment. projection is the fraction along
        // it, clamped to 0 to 1 so the nearest point stays on the segment. A segment from (0,0) to
        // (10,0) with point (4,3) gives projection 0.4 and distance 3.
        this.deltaX = this.pointX - startPointX;
        this.deltaY = this.pointY - startPointY;
        this.segmentDx = endPointX - startPointX;
        this.segmentDy = endPointY - startPointY;
        this.projection = (this.deltaY * this.segmentDy + this.deltaX * this.segmentDx) / (this.segmentDy * this.segmentDy + this.segmentDx * this.segmentDx);
        if (this.projection < 0.0f) {
            this.projection = 0.0f;
        } else if (this.projection > 1.0f) {
            this.projection = 1.0f;
        }
        // Only the nearest point counts, so a segment that is even partly inside the radius is not
        // outside.
        return GameEngine.distance(this.pointX, this.pointY, this.segmentDx * this.projection + startPointX, this.segmentDy * this.projection + startPointY) > this.hitRadius;
    }

    /**
     * Scratch values written during update and isSegmentOutside and read back within the same
     * frame.
     */
    public float frameRotation;
    public double segmentLength;
    public double segmentAngle;
    public float centerX;
    public float centerY;
    public float deltaX;
    public float deltaY;
    public float segmentDx;
    public float segmentDy;
    public float projection;
    public int tileColumn;
    public int tileRow;
    public float tileLeft;
    public float tileTop;
    public float tileRight;
    public float tileBottom;
    public float tileStepX;
    public float tileStepY;
    public float texLeft;
    public float texRight;
    public float texTop;
    public float texBottom;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float drawX;
    public float drawY;
    public int tileGid;
    public int tileIndex;
    public int tilesetIndex;
    public int layerIndex;
    public Tileset currentImage;
    /**
     * The scene centre, which is also the centre of the culling circle.
     */
    public float pointX;
    public float pointY;
    public float cellWidth;
    public float cellHeight;
    public int colIndex;
    public int rowIndex;
    /**
     * minRow to maxRow and minCol to lastColumn are the inclusive ranges of cells drawn this
     * frame.
     */
    public int minCol;
    public int maxRow;
    public int minRow;
    public int lastColumn;
    public float columnCounter;
    public float rowCounter;
    public float hitRadius;
    public float frameScaleX;
    public float frameScaleY;
}
