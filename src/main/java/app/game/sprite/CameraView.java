/*
 * Shows the device camera's live preview on a SurfaceView, driven entirely by the surface
 * callbacks the constructor registers. The camera is opened when the surface is created. It is
 * given a preview size and orientation and started when the surface changes, and it is stopped and
 * released when the surface is destroyed. The camera field is the shared state: it stays null when
 * opening fails, and surfaceChanged then does nothing. Orientation follows GameEngine's screen
 * size.
 */
package app.game.sprite;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Iterator;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
   public Camera camera;

   public CameraView(Context context) {
      super(context);
      this.getHolder().addCallback(this);
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      try {
         // Camera.open() returns null on a device without a back-facing camera, so camera id 0 is
         // tried next; any exception leaves camera null.
         this.camera = Camera.open();
         if(this.camera == null) {
            this.camera = Camera.open(0);
         }

      } catch (Exception e) {
         this.camera = null;
      }
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      if(this.camera != null) {
         this.camera.stopPreview();
         this.camera.release();
         this.camera = null;
      }

   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      if(this.camera != null) {
         Camera.Parameters parameters = this.camera.getParameters();
         List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
         // targetRatio is the surface's width over its height; a 1920 by 1080 surface gives about
         // 1.78.
         double targetRatio = (double)width;
         double surfaceHeight = (double)height;
         targetRatio /= surfaceHeight;
         Camera.Size best = null;
         double minDiff;
         Camera.Size candidate;
         if(sizes != null) {
            minDiff = Double.MAX_VALUE;
            Iterator<Camera.Size> iterator = sizes.iterator();

            // prefer a size with a similar aspect ratio and the closest height
            while(true) {
               candidate = best;
               if(!iterator.hasNext()) {
                  break;
               }

               Camera.Size size = iterator.next();
               Log.d("GeCameraView", "Checking size " + size.width + "w " + size.height + "h");
               double sizeWidth = (double)size.width;
               double sizeHeight = (double)size.height;
               double sizeRatio = sizeWidth / sizeHeight;
               // Skips sizes whose ratio differs by more than 0.2, and among the rest the smallest
               // height difference wins. For that 1920 by 1080 surface, 1280 by 720 passes with a
               // difference of 360, while 640 by 480, ratio 1.33, is skipped.
               if(!(Math.abs(sizeRatio - targetRatio) > 0.2D)) {
                  double diff = Math.abs((double)size.height - (double)height);
                  if(diff < minDiff) {
                     minDiff = diff;
                     candidate = size;
                  }
               }

               best = candidate;
            }
         } else {
            candidate = null;
            minDiff = Double.MAX_VALUE;
         }

         Camera.Size chosen = candidate;
         // Reached only when no size was within the ratio range, so minDiff is still
         // Double.MAX_VALUE and the first size becomes the starting candidate.
         if(candidate == null) {
            chosen = candidate;
            if(sizes != null) {
               Iterator<Camera.Size> fallback = sizes.iterator();

               // no matching aspect ratio: fall back to the closest height
               while(true) {
                  chosen = candidate;
                  if(!fallback.hasNext()) {
                     break;
                  }

                  Camera.Size size = fallback.next();
                  if((double)Math.abs(size.height - height) < minDiff) {
                     minDiff = (double)Math.abs(size.height - height);
                     candidate = size;
                  }

                  chosen = candidate;
               }
            }
         }

         if(chosen != null) {
            try {
               parameters.setPreviewSize(chosen.width, chosen.height);
               // rotation is 90 in both branches; only the display orientation differs, 0 in
               // landscape and 90 in portrait. If applying the parameters fails, the error is
               // ignored and the camera keeps its current ones.
               if(GameEngine.isLandscape()) {
                  parameters.set("orientation", "landscape");
                  parameters.set("rotation", 90);
                  this.camera.setDisplayOrientation(0);
               } else {
                  parameters.set("orientation", "portrait");
                  parameters.set("rotation", 90);
                  this.camera.setDisplayOrientation(90);
               }

               this.camera.setParameters(parameters);
            } catch (Exception e) {
               ;
            }
         }

         try {
            // The holder is attached and the preview started even when no preview size was chosen.
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
         } catch (Exception e) {
            ;
         }

      }
   }
}
