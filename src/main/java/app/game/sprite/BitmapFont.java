/*
 * Turns a string of characters into a grid texture of white glyphs at a fixed text size equal to
 * the cell size, one square cell per character, and keeps each glyph's width for laying out text
 * from the texture. The constructor stores columns and charset before calling buildAtlas, which
 * reads both; subclasses override buildAtlas and fill the same fields. A character's position in
 * charset is also its cell index, which widthOf and indexOfChar look up.
 */
package app.game.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class BitmapFont extends Tileset {
   public int columns;
   public String charset;
   public float cellSize;
   public float[] glyphWidths;

   public float widthOf(String glyph) {
      int index = this.charset.indexOf(glyph);
      // A glyph not found in charset gives a width of 0.
      return index >= 0 && index < this.charset.length() ? this.glyphWidths[index] : 0.0F;
   }

   public BitmapFont(String fontPath, int size, int typeStyle, int columns, String charset) {
      this.charset = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,.;:?!@#$%^&*()-+=<>{}[]\\\"'`~|";
      this.columns = columns;
      this.charset = charset;
      this.buildAtlas(fontPath, size, typeStyle);
   }

   /**
    * Bit 1 adds digits, 2 upper-case, 4 lower-case, 16 punctuation, 32 brackets and quotes, and 8
    * a space, which always goes last whatever the bit order. Flags 3 give the ten digits then the
    * 26 capitals, and flags 0 give an empty string.
    */
   public static String charsetFor(int flags) {
      String result = (flags & 1) != 0 ? "0123456789" : "";
      if((flags & 2) != 0) {
         result = result + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      }

      if((flags & 4) != 0) {
         result = result + "abcdefghijklmnopqrstuvwxyz";
      }

      if((flags & 16) != 0) {
         result = result + ",.;:?!@#$%^&*()-+=";
      }

      if((flags & 32) != 0) {
         result = result + "<>{}[]\\\"\'`~|";
      }

      if((flags & 8) != 0) {
         result = result + " ";
      }

      return result;
   }

   public int indexOfChar(String glyph) {
      return this.charset.indexOf(glyph);
   }

   public void buildAtlas(String fontPath, int size, int typeStyle) {
      float textSize = (float)size;
      this.cellSize = textSize;
      // Rows round up: 95 characters in 16 columns need 6 rows, the last one partly filled.
      int rows = (int)Math.ceil((double)((float)this.charset.length() / (float)this.columns));
      byte style = Typeface.BOLD_ITALIC;
      switch(typeStyle) {
      case 1:
         style = Typeface.NORMAL;
         break;
      case 2:
         style = Typeface.BOLD;
         break;
      case 3:
         style = Typeface.ITALIC;
         break;
      case 4:
         style = Typeface.BOLD_ITALIC;
         break;
      default:
         style = Typeface.NORMAL;
      }

      Typeface typeface;
      try {
         if(fontPath != null) {
            typeface = Typeface.createFromFile(fontPath);
         } else {
            typeface = Typeface.defaultFromStyle(style);
         }
      } catch (Exception e) {
         typeface = Typeface.defaultFromStyle(style);
      }

      Bitmap bitmap;
      try {
         bitmap = Bitmap.createBitmap((int)this.cellSize * this.columns, (int)this.cellSize * rows, Bitmap.Config.ARGB_8888);
      } catch (Exception e) {
         return;
      } catch (Error e) {
         return;
      }

      bitmap.setDensity(Bitmap.DENSITY_NONE);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setTypeface(typeface);
      paint.setTextSize(textSize);
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setAntiAlias(true);
      paint.setSubpixelText(true);
      paint.setStyle(Paint.Style.FILL);
      paint.setARGB(255, 255, 255, 255);
      this.glyphWidths = new float[this.charset.length()];
      float cell = this.cellSize;
      // Cell and text size are equal, so each row starts at x 0. The baseline sits a quarter cell
      // above the cell's bottom, 24 in a 32 px cell.
      int x = (int)(cell - textSize) / 2;
      int baseline = (int)cell - (int)cell / 4;
      Rect bounds = new Rect();
      int index = 0;
      int maxHeight = 0;
      int column = 0;

      while(true) {
         int length = this.charset.length();
         if(index >= length) {
            canvas.save();
            this.setBitmap(bitmap);
            this.setTileSize(this.columns, rows);
            return;
         }

         String glyph = this.charset.substring(index, index + 1);
         if(glyph.equals(" ")) {
            // A space gets a quarter of a cell, 8 in a 32 px cell, since it has no ink; other
            // glyphs use the right edge of their ink bounds.
            this.glyphWidths[index] = this.cellSize / 4.0F;
         } else {
            paint.getTextBounds(glyph, 0, 1, bounds);
            this.glyphWidths[index] = (float)bounds.right;
         }

         int height = bounds.bottom;
         int top = bounds.top;
         height = height - top;
         if(height > maxHeight) {
            maxHeight = height;
         }

         canvas.drawText(glyph, (float)x, (float)baseline, paint);
         cell = this.cellSize;
         x = (int)((float)x + cell);
         ++column;
         if(column >= this.columns) {
            // next row of the atlas
            x = (int)(cell - textSize) / 2;
            baseline += (int)cell;
            column = 0;
         }

         ++index;
      }
   }

   /**
    * Uses the same rounding as buildAtlas, from the current charset and columns.
    */
   public int rowCount() {
      return (int)Math.ceil((double)((float)this.charset.length() / (float)this.columns));
   }
}
