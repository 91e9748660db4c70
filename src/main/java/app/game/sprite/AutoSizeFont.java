/*
 * Builds a grid texture of white glyphs on a transparent background, like BitmapFont does, but
 * picks the text size itself so the glyphs fill a square cell of the given pixel size. buildAtlas
 * runs from the BitmapFont constructor after columns and charset are set. It probes larger and
 * larger sizes with fitBounds, then draws each character of charset into its own clipped cell, row
 * by row. It records each width in glyphWidths and hands the bitmap and grid size to setBitmap and
 * setTileSize.
 */
package app.game.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

public class AutoSizeFont extends BitmapFont {
   public AutoSizeFont(String fontPath, int cellSize, int typeStyle, int columns, String charset) {
      super(fontPath, cellSize, typeStyle, columns, charset);
   }

   @Override
   public void buildAtlas(String fontPath, int cellSize, int typeStyle) {
      this.cellSize = (float)cellSize;
      int defaultStyle = Typeface.BOLD_ITALIC;
      // Maps typeStyle 1 to 4 onto normal, bold, italic and bold italic, and any other value onto
      // normal; the style is used only when no font file is given or the file fails to load.
      switch (typeStyle) {
         case 1:
            defaultStyle = Typeface.NORMAL;
            break;
         case 2:
            defaultStyle = Typeface.BOLD;
            break;
         case 3:
            defaultStyle = Typeface.ITALIC;
            break;
         case 4:
            defaultStyle = Typeface.BOLD_ITALIC;
            break;
         default:
            defaultStyle = Typeface.NORMAL;
      }

      Typeface typeface;
      try {
         if (fontPath != null) {
            typeface = Typeface.createFromFile(fontPath);
         } else {
            typeface = Typeface.defaultFromStyle(defaultStyle);
         }
      } catch (Exception e) {
         typeface = Typeface.defaultFromStyle(defaultStyle);
      }

      Bitmap bitmap;
      // If the bitmap can't be made, including on an OutOfMemoryError, the method returns before
      // the bitmap or glyphWidths are set.
      try {
         bitmap = Bitmap.createBitmap(this.columns * cellSize, this.rowCount() * cellSize, Bitmap.Config.ARGB_8888);
         bitmap.eraseColor(Color.TRANSPARENT);
      } catch (Exception e) {
         return;
      } catch (Error e) {
         return;
      }

      bitmap.setDensity(Bitmap.DENSITY_NONE);
      Canvas tileCanvas = new Canvas(bitmap);
      TextPaint fontPaint = new TextPaint();
      fontPaint.setTypeface(typeface);
      TextPaint textPaint = new TextPaint(fontPaint);
      Rect textBounds = this.fitBounds(textPaint, 1.0F);
      float previousTextSize = 1.0F;
      float nextSize;

      // grow the text size until the glyphs no longer fit into a cell
      for(float size = 1.0F; textBounds.width() < cellSize && textBounds.height() < cellSize && size < 1000.0F; size = nextSize) {
         // Steps by 2 up to a cap of 1000, and previousTextSize keeps the size one step back, so
         // it ends as the last size whose bounds fit: in a 32 px cell, if 29 fits and 31 does not,
         // 29 is used.
         nextSize = Math.min(2.0F + size, 1000.0F);
         textPaint.setTextSize(nextSize);
         textBounds = this.fitBounds(textPaint, nextSize);
         previousTextSize = size;
      }

      fontPaint.setTextSize(previousTextSize);
      fontPaint.setAntiAlias(true);
      fontPaint.setSubpixelText(true);
      fontPaint.setLinearText(true);
      fontPaint.setStrokeWidth(0.0F);
      fontPaint.setStyle(Paint.Style.FILL);
      fontPaint.setARGB(255, 255, 255, 255);
      fontPaint.setTextAlign(Paint.Align.LEFT);
      this.glyphWidths = new float[this.charset.length()];
      // descent is positive, so descenders end at the cell's bottom edge; this is the first row's
      // baseline and it drops a cell per row.
      int baseline = Math.round(this.cellSize - fontPaint.getFontMetrics().descent);
      textBounds = new Rect();
      Rect clip = new Rect(0, 0, cellSize, cellSize);
      int index = 0;
      int x = 0;

      while(true) {
         int length = this.charset.length();
         if(index >= length) {
            tileCanvas.save();
            this.setBitmap(bitmap);
            this.setTileSize(this.columns, this.rowCount());
            return;
         }

         String glyph = this.charset.substring(index, index + 1);
         if(glyph.equals(" ")) {
            // cellSize here is the int parameter, so this is integer division: a 30 px cell gives
            // a space a width of 7, since a space has no ink to measure.
            this.glyphWidths[index] = cellSize / 4;
            textBounds.right = textBounds.bottom = Math.round(this.glyphWidths[index]);
         } else {
            fontPaint.getTextBounds(glyph, 0, 1, textBounds);
            this.glyphWidths[index] = (float)textBounds.right;
         }

         // The clip limits drawing to the current cell, so a glyph that overhangs can't spill into
         // its neighbours (Region.Op.REPLACE throws from API 28 on, hence save and restore).
         tileCanvas.save();
         tileCanvas.clipRect(clip);
         tileCanvas.drawText(glyph, (float)x, (float)baseline, fontPaint);
         tileCanvas.restore();
         x += cellSize;
         clip.offset(cellSize, 0);
         ++index;
         // After every columns glyphs, the pen and clip return to the first cell of the next row.
         if(index % this.columns == 0) {
            baseline += cellSize;
            clip.offset(0, cellSize);
            clip.left = 0;
            clip.right = cellSize;
            x = 0;
         }
      }
   }

   /**
    * Gives W's horizontal ink extent and the height of the whole charset drawn as one line, both
    * at textSize, for comparison against a cell. It works on a copy, so the caller's paint keeps
    * its own size.
    */
   public final Rect fitBounds(TextPaint paint, float textSize) {
      TextPaint sizedPaint = new TextPaint(paint);
      Rect measured = new Rect();
      Rect result = new Rect();
      sizedPaint.setTextSize(textSize);
      sizedPaint.getTextBounds("W", 0, 1, measured);
      result.left = measured.left;
      result.right = measured.right;
      sizedPaint.getTextBounds(this.charset, 0, this.charset.length(), measured);
      result.top = 0;
      result.bottom = measured.height();
      return result;
   }
}
