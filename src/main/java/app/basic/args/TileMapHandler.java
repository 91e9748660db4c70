/*
 * Turns SAX callbacks into a TileMap by keeping the open context in fields: startElement sets
 * tileset, layer, tileId and properties as their elements open, and endElement clears them, so
 * nested tile, image and property elements know where they belong. The map element has to come
 * first, since tilesets, layers and objects are added to map as soon as they open. Cells of a
 * layer arrive either one per tile element or all at the data element's end, and both ways go
 * through addCell, which uses the running cell counter.
 */
package app.basic.args;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a TMX file into map: map and tile size, tilesets in file order with
 * their first gid and image, layers as data[x][y] from csv, base64 (plain, zlib or gzip) or plain
 * <tile gid> data, each object of the object groups, and layer and tile properties. Bad content is
 * reported as a SAXException, so map is only used when the whole file was read.
 */
public class TileMapHandler extends DefaultHandler {
    /**
     * Created by the map element; tileset, layer and object elements add to it, so without a map
     * before them they fail and end as a SAXException.
     */
    public TileMap map;
    /**
     * The tileset being read, or null outside one; image and tile elements look at it to learn
     * their context.
     */
    public TileMap.Tileset tileset;
    /**
     * The layer being filled, or null outside one; both addCell and the end of data rely on it.
     */
    public TileMap.Layer layer;
    /**
     * The id of the open tileset tile, so that its properties are filed under that id in
     * tileProperties.
     */
    public String tileId;
    /**
     * Where property elements write, or null when the enclosing properties element belongs to no
     * layer or tileset tile; such properties are dropped.
     */
    public HashMap<String, String> properties;
    /**
     * Collects text only for data with an encoding; plain tile-element data leaves it null, so the
     * whitespace between tile elements is not kept.
     */
    public StringBuilder text;
    public String encoding;
    public String compression;
    /**
     * Index of the next cell in the current layer, reset when each layer opens.
     */
    public int cell;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Any RuntimeException here, such as a NumberFormatException from a bad number or an index
        // past the layer's size, is rethrown as a SAXException that names the element.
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
                // Added when it opens, so tilesets keep file order while their tiles and image are
                // filled in afterwards.
                this.map.tilesets.add(this.tileset);
                break;
            case "image":
                // An image outside a tileset is ignored.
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
                // A layer with no opacity attribute is fully opaque.
                this.layer.opacity = opacity == null ? 1.0 : Double.parseDouble(opacity);
                // Indexed [x][y], so addCell needs width above 0 to divide by.
                this.layer.data = new int[this.layer.width][this.layer.height];
                this.layer.properties = new HashMap<>();
                this.map.layers.add(this.layer);
                // Each layer starts filling at cell 0, its top left.
                this.cell = 0;
                break;
            case "data":
                this.encoding = attributes.getValue("encoding");
                this.compression = attributes.getValue("compression");
                this.text = this.encoding != null ? new StringBuilder() : null;
                break;
            case "tile":
                // Layer is tested first: a tile inside a layer is a cell of plain data, and only
                // outside one does it open a tileset tile.
                if (this.layer != null) {
                    addCell(gid(attributes.getValue("gid")));
                } else if (this.tileset != null) {
                    this.tileId = attributes.getValue("id");
                }
                break;
            case "object":
                // Each object becomes its own entry in map.objectGroups; the groups that hold them
                // are not recorded.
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
                    // Writes into the layer's map made when the layer opened.
                    this.properties = this.layer.properties;
                } else if (this.tileset != null && this.tileId != null) {
                    // Each tile gets a fresh map, added at once, so tiles with no property
                    // elements still appear.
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
        // SAX may split one text run over several calls, so the pieces are appended.
        if (this.text != null) {
            this.text.append(ch, start, length);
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
                // Only encoded data inside a layer is decoded here; plain data was already placed
                // tile by tile.
                if (this.text != null && this.layer != null) {
                    if ("csv".equals(this.encoding)) {
                        // The split takes up whitespace around the commas, so "1, 2,\n3" gives the
                        // cells 1, 2 and 3.
                        for (String value : this.text.toString().trim().split("\\s*,\\s*")) {
                            addCell(gid(value));
                        }
                    } else {
                        // Base64 holds the gids as 32-bit little-endian numbers.
                        byte[] bytes = inflate(Base64.decode(this.text.toString().trim(), Base64.DEFAULT), this.compression);
                        ByteBuffer gids = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                        // Only whole 4-byte groups become cells: 9 bytes give 2 cells, and the
                        // last byte is left over.
                        while (gids.remaining() >= 4) {
                            addCell(gids.getInt());
                        }
                    }
                }
                // Cleared so characters stops collecting after the data element.
                this.text = null;
                break;
            }
        } catch (RuntimeException | IOException e) {
            throw new SAXException("bad " + qName + " element", e);
        }
    }

    /** Cells run row by row in every encoding: the cell index over the width gives x. */
    public void addCell(int gid) {
        // Example: with width 3, cell 4 lands at x 1, y 1.
        this.layer.data[this.cell % this.layer.width][this.cell / this.layer.width] = gid;
        this.cell++;
    }

    /** Tiled leaves base64 layers plain or compresses them with zlib or gzip. */
    public static byte[] inflate(byte[] bytes, String compression) throws IOException {
        // No compression attribute means the bytes are used as they are.
        if (compression == null) {
            return bytes;
        }
        InputStream in = new ByteArrayInputStream(bytes);
        in = "gzip".equals(compression) ? new GZIPInputStream(in) : new InflaterInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** A missing attribute reads as 0; object positions may be written with decimals. */
    public static int number(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        // The cast drops the fraction toward zero, so "12.7" gives 12 and "-0.5" gives 0.
        return value == null ? 0 : (int) Double.parseDouble(value);
    }

    /** Gids are unsigned: the flip flags live in the top bits, which TileMapView masks off. */
    public static int gid(String value) {
        // Parsed as a long so values above the int range keep their bits: "2147483649" becomes
        // -2147483647, with the top bit set.
        return value == null ? 0 : (int) Long.parseLong(value.trim());
    }
}
