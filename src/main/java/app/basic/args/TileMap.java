/*
 * Holds a parsed tile map as plain public fields: the grid size in tiles, the tile size in pixels,
 * and lists of tilesets, object groups and layers. TileMapView reads these fields each frame to
 * draw the visible cells.
 */
package app.basic.args;

import java.util.ArrayList;
import java.util.HashMap;

public class TileMap {
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;
    public String orientation;
    public ArrayList<Tileset> tilesets = new ArrayList<>();
    public ArrayList<ObjectGroup> objectGroups = new ArrayList<>();
    public ArrayList<Layer> layers = new ArrayList<>();

    public static class ObjectGroup {
        public String name;
        public int x;
        public int y;
        public int width;
        public int height;
        public String type;

        public ObjectGroup() {
        }
    }

    public static class Layer {
        /**
         * Indexed as data[column][row]. TileMapView masks off the top two bits of each entry to
         * get the gid, and a gid of 0 means the cell is empty.
         */
        public int[][] data;
        public int width;
        public int height;
        public double opacity;
        public HashMap<String, String> properties;

        public Layer() {
        }
    }

    public static class Tileset {
        public String name;
        public int firstGid;
        public int tileWidth;
        public int tileHeight;
        public String imagePath;
        public int imageWidth;
        public int imageHeight;
        public HashMap<String, HashMap<String, String>> tileProperties;
        /**
         * Stays null until something assigns it; while it is null, TileMapView skips this
         * tileset's tiles.
         */
        public app.game.sprite.Tileset image = null;

        public Tileset() {
        }
    }
}
