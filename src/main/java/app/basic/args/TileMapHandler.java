package app.basic.args;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a TMX file into map: map and tile size, tilesets in file order with
 * their first gid and image, layers as data[x][y] from csv or plain <tile gid> data, each object
 * of the object groups, and layer and tile properties. Bad content is reported as a SAXException,
 * so map is only used when the whole file was read.
 */
public class TileMapHandler extends DefaultHandler {
    public TileMap map;
    public TileMap.Tileset tileset;
    public TileMap.Layer layer;
    public String tileId;
    public HashMap<String, String> properties;
    public StringBuilder csv;
    public int cell;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            switch (qName) {
            case "map":
                this.map = new TileMap();
                this.map.orientation = attributes.getValue("orientation");
                this.map.width = number(attributes, "width");
                this.map.height = number(attributes, "height");
                this.map.tileWidth = number(attributes, "tilewidth");
                this.map.tileHeight = number(attributes, "tileheight");
                break;
            case "tileset":
                this.tileset = new TileMap.Tileset();
                this.tileset.name = attributes.getValue("name");
                this.tileset.firstGid = number(attributes, "firstgid");
                this.tileset.tileWidth = number(attributes, "tilewidth");
                this.tileset.tileHeight = number(attributes, "tileheight");
                this.tileset.tileProperties = new HashMap<>();
                this.map.tilesets.add(this.tileset);
                break;
            case "image":
                if (this.tileset != null) {
                    this.tileset.imagePath = attributes.getValue("source");
                    this.tileset.imageWidth = number(attributes, "width");
                    this.tileset.imageHeight = number(attributes, "height");
                }
                break;
            case "layer":
                this.layer = new TileMap.Layer();
                this.layer.width = number(attributes, "width");
                this.layer.height = number(attributes, "height");
                String opacity = attributes.getValue("opacity");
                this.layer.opacity = opacity == null ? 1.0 : Double.parseDouble(opacity);
                this.layer.data = new int[this.layer.width][this.layer.height];
                this.layer.properties = new HashMap<>();
                this.map.layers.add(this.layer);
                this.cell = 0;
                break;
            case "data":
                this.csv = "csv".equals(attributes.getValue("encoding")) ? new StringBuilder() : null;
                break;
            case "tile":
                if (this.layer != null) {
                    // Cells run row by row: the cell index over the width gives x.
                    this.layer.data[this.cell % this.layer.width][this.cell / this.layer.width] = gid(attributes.getValue("gid"));
                    this.cell++;
                } else if (this.tileset != null) {
                    this.tileId = attributes.getValue("id");
                }
                break;
            case "object":
                TileMap.ObjectGroup object = new TileMap.ObjectGroup();
                object.name = attributes.getValue("name");
                object.type = attributes.getValue("type");
                object.x = number(attributes, "x");
                object.y = number(attributes, "y");
                object.width = number(attributes, "width");
                object.height = number(attributes, "height");
                this.map.objectGroups.add(object);
                break;
            case "properties":
                // Properties are kept for layers and tileset tiles, the places TileMap holds them.
                if (this.layer != null) {
                    this.properties = this.layer.properties;
                } else if (this.tileset != null && this.tileId != null) {
                    this.properties = new HashMap<>();
                    this.tileset.tileProperties.put(this.tileId, this.properties);
                }
                break;
            case "property":
                if (this.properties != null) {
                    this.properties.put(attributes.getValue("name"), attributes.getValue("value"));
                }
                break;
            }
        } catch (RuntimeException e) {
            throw new SAXException("bad " + qName + " element", e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (this.csv != null) {
            this.csv.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            switch (qName) {
            case "tileset":
                this.tileset = null;
                break;
            case "tile":
                this.tileId = null;
                break;
            case "layer":
                this.layer = null;
                break;
            case "properties":
                this.properties = null;
                break;
            case "data":
                if (this.csv != null && this.layer != null) {
                    String[] cells = this.csv.toString().trim().split("\\s*,\\s*");
                    for (int i = 0; i < cells.length; i++) {
                        this.layer.data[i % this.layer.width][i / this.layer.width] = gid(cells[i]);
                    }
                }
                this.csv = null;
                break;
            }
        } catch (RuntimeException e) {
            throw new SAXException("bad " + qName + " element", e);
        }
    }

    /** A missing attribute reads as 0; object positions may be written with decimals. */
    public static int number(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        return value == null ? 0 : (int) Double.parseDouble(value);
    }

    /** Gids are unsigned: the flip flags live in the top bits, which TileMapView masks off. */
    public static int gid(String value) {
        return value == null ? 0 : (int) Long.parseLong(value.trim());
    }
}
