/*
 * Loads Tiled TMX maps through TileMapView.loadMap and checks both the parsed TileMap and the
 * quads drawn from it. Each test writes the XML to a temporary file, loads it, and then hands
 * tileset images to the parsed tilesets. Only after that does update draw through the recording GL
 * stub. Ground sits at x 0 and items at x 128 of one 256 x 256 atlas, so texture coordinates
 * follow from the frame index. Failed loads must return false and leave no map, and large maps
 * must be culled to the visible area.
 */
package app.basic.args;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import app.game.sprite.GameEngine;
import app.game.sprite.SceneRenderer;
import app.game.sprite.Tileset;
import app.game.sprite.TilesetAtlas;
import app.game.sprite.TilesetAtlasManager;
import app.stubs.RecordingGL;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileMapViewTest {
    /**
     * A 3 x 2 map of 32 x 16 cells with two tilesets (first gids 1 and 33), a tile property, layer
     * opacity and properties, a CSV layer and one object.
     */
    static final String MAP = "<?xml version='1.0'?><map orientation='orthogonal' width='3' height='2'"
            + " tilewidth='32' tileheight='16'><properties><property name='m' value='x'/></properties>"
            + "<tileset firstgid='1' name='ground' tilewidth='32' tileheight='16'>"
            + "<image source='ground.png' width='128' height='64'/>"
            + "<tile id='4'><properties><property name='solid' value='true'/></properties></tile></tileset>"
            + "<tileset firstgid='33' name='items' tilewidth='32' tileheight='16'>"
            + "<image source='items.png' width='64' height='32'/></tileset>"
            + "<layer name='base' width='3' height='2' opacity='0.5'>"
            + "<properties><property name='depth' value='2'/></properties>"
            + "<data encoding='csv'>\n1,0,36,\n2,3,2147483652\n</data></layer>"
            + "<objectgroup name='spawn'><object name='hero' type='player' x='40' y='8.5' width='16' height='16'/>"
            + "</objectgroup></map>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    RecordingGL rec = new RecordingGL();
    TileMapView view = new TileMapView();
    TilesetAtlas atlas;
    Tileset ground;
    Tileset items;

    @Before
    public void setUp() {
        GameEngine.instance = new GameEngine(null);
        GameEngine.sceneWidth = 800;
        GameEngine.sceneHeight = 600;
        SceneRenderer.maxTextureSize = 2048;
        TilesetAtlasManager.boundTextureId = -1;
        atlas = new TilesetAtlas(256, 256);
        // Tile sizes are given as columns and rows: 4 x 4 tiles of 32 x 16, 2 x 2 of 32 x 16.
        ground = tileset(128, 64, 4, 0);
        items = tileset(64, 32, 2, 128);
    }

    /**
     * Builds a tileset from a blank bitmap of the given size, cut into columns by columns tiles,
     * and places it in the shared atlas at atlasX.
     */
    Tileset tileset(int width, int height, int columns, int atlasX) {
        Tileset t = new Tileset(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        t.setTileSize(columns, columns);
        t.atlas = atlas;
        t.atlasX = atlasX;
        return t;
    }

    /**
     * Writes the text as UTF-8 to a new temporary file and returns its path for loadMap.
     */
    String write(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void loadsATmxMapAndDrawsOneQuadPerCell() throws Exception {
        assertTrue(view.loadMap(write(MAP)));
        TileMap m = view.map;
        assertEquals("orthogonal 3x2 32x16", m.orientation + " " + m.width + "x" + m.height + " " + m.tileWidth + "x" + m.tileHeight);
        assertEquals(33, m.tilesets.get(1).firstGid);
        assertEquals("ground.png 128", m.tilesets.get(0).imagePath + " " + m.tilesets.get(0).imageWidth);
        assertEquals("true", m.tilesets.get(0).tileProperties.get("4").get("solid"));
        TileMap.Layer layer = m.layers.get(0);
        // Layer data is indexed by column, then row: column 2 of row 0 holds 36, and column 0 of
        // row 1 holds 2.
        assertEquals(36, layer.data[2][0]);
        assertEquals(2, layer.data[0][1]);
        assertEquals(0.5, layer.opacity, 0);
        assertEquals("2", layer.properties.get("depth"));
        TileMap.ObjectGroup hero = m.objectGroups.get(0);
        // The object's y of 8.5 comes back as 8.
        assertEquals("hero player 40 8", hero.name + " " + hero.type + " " + hero.x + " " + hero.y);

        // Images are attached only after loading; a tileset without one draws nothing.
        m.tilesets.get(0).image = ground;
        m.tilesets.get(1).image = items;
        // The 96 x 32 map is centred on (400, 300), so its top-left cell starts at 400 - 48 = 352
        // and 300 - 16 = 284.
        view.update(rec.gl, 0, 0);
        // Rows are drawn top down and cells left to right as the file lists them; the gid picks the
        // tileset and its frame, and the flip bits of the last cell are dropped. Gid 36 is items'
        // frame 4, gid 4 ground's.
        float[][] expected = {{352, 284, 0, 0}, {416, 284, .625f, .0625f}, {352, 300, .125f, 0},
                {384, 300, .25f, 0}, {416, 300, .375f, 0}};
        assertEquals(expected.length, rec.draws.size());
        for (int i = 0; i < expected.length; i++) {
            RecordingGL.Draw d = rec.draws.get(i);
            assertEquals(atlas.textureId, d.texture);
            assertEquals(Arrays.toString(expected[i]), Arrays.toString(new float[] {d.vertices[0], d.vertices[1], d.texCoords[0], d.texCoords[1]}));
        }
        assertEquals("[416.0, 300.0, 448.0, 300.0, 416.0, 316.0, 448.0, 316.0]", Arrays.toString(rec.draws.get(4).vertices));
        assertEquals("[0.625, 0.0625, 0.75, 0.0625, 0.625, 0.125, 0.75, 0.125]", Arrays.toString(rec.draws.get(1).texCoords));
    }

    @Test
    public void base64LayersPlainOrCompressedLoadLikeCsv() throws Exception {
        view.loadMap(write(MAP));
        String csv = Arrays.deepToString(view.map.layers.get(0).data);
        // Each variant must yield the same grid as the CSV data.
        String[] layers = {"<data encoding='base64'>\n AQAAAAAAAAAkAAAAAgAAAAMAAAAEAACA\n</data>",
                "<data encoding='base64' compression='zlib'>eJxjZIAAFSBmAmJmIGZhYGgAAAMwAK8=</data>",
                "<data encoding='base64' compression='gzip'>H4sIAAAAAAACA2NkgAAVIGYCYmYgZmFgaAAA9hWE4RgAAAA=</data>"};
        for (String layer : layers) {
            // The (?s) flag lets the pattern span the newlines inside the data element, and the
            // greedy match replaces the whole element.
            assertTrue(layer, view.loadMap(write(MAP.replaceAll("(?s)<data.*</data>", layer))));
            assertEquals(layer, csv, Arrays.deepToString(view.map.layers.get(0).data));
        }
        // This zlib payload must make loadMap fail.
        assertFalse(view.loadMap(write(MAP.replaceAll("(?s)<data.*</data>", "<data encoding='base64' compression='zlib'>AQAA</data>"))));
    }

    @Test
    public void skipsCellsWithoutImageAndFlipsLoadedImages() throws Exception {
        view.loadMap(write(MAP));
        ground.loaded = true;
        view.map.tilesets.get(0).image = ground;
        view.update(rec.gl, 0, 0);
        // Items has no image, so the cell with gid 36 is skipped and four of the five cells draw.
        assertEquals(4, rec.draws.size());
        // A loaded image swaps V, so the top edge takes .0625 and the bottom edge 0, the reverse
        // of the unloaded case.
        assertEquals("[0.0, 0.0625, 0.125, 0.0625, 0.0, 0.0, 0.125, 0.0]", Arrays.toString(rec.draws.get(0).texCoords));
    }

    @Test
    public void readsPlainTileDataRowByRow() throws Exception {
        assertTrue(view.loadMap(write("<map width='2' height='2' tilewidth='8' tileheight='8'><layer width='2' height='2'>"
                + "<data><tile gid='1'/><tile/><tile gid='3'/><tile gid='4'/></data></layer></map>")));
        TileMap.Layer layer = view.map.layers.get(0);
        // Tiles fill row by row, and a tile with no gid becomes 0. Column 0 holds rows 1 and 3,
        // column 1 holds 0 and 4.
        assertEquals("[[1, 3], [0, 4]]", Arrays.deepToString(layer.data));
        // A layer without an opacity attribute gets 1.0.
        assertEquals(1.0, layer.opacity, 0);
    }

    @Test
    public void missingOrBrokenFileLeavesNoMap() throws Exception {
        // An absent file, truncated XML and a non-numeric width all fail to load.
        String[] broken = {tmp.getRoot() + "/absent.tmx", write("<map width='2' height='2'><layer"),
                write("<map width='two' height='2' tilewidth='8' tileheight='8'/>")};
        for (String path : broken) {
            // Loading a good map first shows that a failed load also clears the earlier map.
            assertTrue(view.loadMap(write(MAP)));
            assertFalse(path, view.loadMap(path));
            assertNull(view.map);
        }
    }

    @Test
    public void cullsRowsAndColumnsOutsideTheView() throws Exception {
        // A 100 x 100 map of 32-pixel cells, all gid 1, is 3200 pixels on a side.
        String cells = String.join(",", Collections.nCopies(100 * 100, "1"));
        view.loadMap(write("<map width='100' height='100' tilewidth='32' tileheight='32'><tileset firstgid='1'/>"
                + "<layer width='100' height='100'><data encoding='csv'>" + cells + "</data></layer></map>"));
        view.map.tilesets.get(0).image = ground;
        for (int degrees : new int[] {0, 45}) {
            view.setRotation(degrees);
            rec.draws.clear();
            view.update(rec.gl, 0, 0);
            // Culling keeps far fewer than the 10 000 cells at either angle.
            assertTrue(rec.draws.size() < 2000);
            // The map's pivot sits on the screen centre (400, 300), so it starts at (-1200, -1300).
            boolean[][] drawn = new boolean[100][100];
            for (RecordingGL.Draw d : rec.draws) {
                drawn[Math.round((d.vertices[1] + 1300) / 32)][Math.round((d.vertices[0] + 1200) / 32)] = true;
                // Nothing past the view circle's (radius 600) bounding square, grown by one cell.
                assertTrue(d.vertices[2] > -232 && d.vertices[0] < 1032 && d.vertices[5] > -332 && d.vertices[1] < 932);
            }
            double a = Math.toRadians(degrees);
            for (int r = 0; r < 100; r++) {
                for (int c = 0; c < 100; c++) {
                    // A cell's centre is -1200 + 32c + 16 on x; less the screen centre's 400, that
                    // gives 32c - 1584.
                    double x = c * 32 - 1584, y = r * 32 - 1584; // cell centre less the screen centre
                    double sx = 400 + x * Math.cos(a) - y * Math.sin(a), sy = 300 + x * Math.sin(a) + y * Math.cos(a);
                    // Any cell whose rotated centre lands on the screen must have been drawn.
                    if (sx >= 0 && sx <= 800 && sy >= 0 && sy <= 600) {
                        assertTrue(degrees + ": " + r + "," + c, drawn[r][c]);
                    }
                }
            }
        }
    }
}
