/*
 * Takes one photo without user input, driven by intent extras and the surface lifecycle. onCreate
 * reads the file name, flash mode, quality and delay, then only registers this activity as the
 * surface callback. surfaceCreated opens and configures the camera, and surfaceChanged starts the
 * preview once and posts takePhotoTask after the delay. That task calls takePicture, whose
 * callback re-encodes the image to the file, releases the camera and finishes with RESULT_OK.
 * Every failure path releases the camera and finishes with RESULT_CANCELED, and surfaceDestroyed
 * drops any pending photo.
 */
package com.velritix.basiccore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import app.runtime.ErrorCode;
import app.runtime.LayoutIds;
import app.runtime.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class AutomaticCamera extends Activity implements SurfaceHolder.Callback
{
	public Context context;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public Camera camera;
    /**
     * Ensures surfaceChanged starts the preview and schedules the photo only once per surface
     * lifetime.
     */
    public boolean previewStarted = false;
    public String filename = null;
    public String flashMode = null;    
    /**
     * Milliseconds between the preview starting and takePicture being called; it is replaced by
     * the PhotoDelay extra.
     */
    public int photoDelay = 2000;
    /**
     * Compression quality handed to Bitmap.compress; the Quality extra replaces it.
     */
    public int quality = 100;
    public Resources resources = null;

	//-------------------------------------------------------------------------
	// Imposta il risultato come annullato

	public final void cancelAndFinish()
	{
		// Only sets the cancelled result with the launching intent; every caller calls finish
		// itself afterwards.
		setResult(RESULT_CANCELED, this.getIntent());
	}

	//-------------------------------------------------------------------------
	
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // filename is non-null here, because onCreate finishes the activity before any surface
            // callback when the extra is missing.
            File pictureFile = new File(filename);

            try
            {
                // The camera's JPEG bytes are decoded and re-encoded, so the quality field, not
                // the camera's own jpeg-quality, decides the saved file.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                FileOutputStream fos = new FileOutputStream(pictureFile);
                // Chooses JPEG or PNG from the extension, ignoring case; for example "Shot.JPG" is
                // saved as JPEG.
                if(filename.toLowerCase(Locale.US).endsWith(".jpg") ||
                   filename.toLowerCase(Locale.US).endsWith(".jpeg"))
                    	bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                else if(filename.toLowerCase(Locale.US).endsWith(".png"))
                    	bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
                fos.close();
        		Toast.makeText(context, resources.getString(ErrorCode.photo_saved), Toast.LENGTH_LONG).show();
            }
            catch(Exception e)
            {
        		Toast.makeText(context,
        			resources.getString(ErrorCode.error_saving_photo)+
        			" - "+e.getMessage(),
        			Toast.LENGTH_LONG).show();
            }

            // The camera is released whether or not saving worked. The field is cleared so
            // surfaceDestroyed does not stop or release it again.
            camera.stopPreview();
            camera.release();
            AutomaticCamera.this.camera = null;

            setResult(RESULT_OK, AutomaticCamera.this.getIntent());
            finish();
        }
    };
    
	/**
	 * Created with the activity on the main thread, so takePhotoTask runs on that thread.
	 */
	public Handler handler = new Handler();

	//-------------------------------------------------------------------------
	
	public Runnable takePhotoTask = new Runnable()
	{
		@Override
		public void run()
		{
            // Shutter, raw and postview callbacks are null; only pictureCallback receives the
            // compressed image.
            camera.takePicture(null, null, null, pictureCallback);
    		Toast.makeText(context, resources.getString(ErrorCode.taking_photo), Toast.LENGTH_LONG).show();
		}
	};
    
    //-------------------------------------------------------------------------
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// make it full screen
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout must contain the surface_camera view looked up below.
		setContentView(LayoutIds.autocamera);
		
		context = this;
				
		// Ottieni le risorse dell'applicazione.
		resources = getResources();
		
		// Read the parameters passed in the intent
		Intent intent = this.getIntent();

        filename = intent.getStringExtra("com.velritix.basic.AutoCamera.Filename");
        if(filename != null)
        {
            flashMode = intent.getStringExtra("com.velritix.basic.AutoCamera.FlashMode");
            // Defaults to AUTO; uppercasing lets "on" or "Off" match the comparisons in
            // surfaceCreated.
            if(flashMode == null)
            	flashMode = "AUTO";
            else
            	flashMode = flashMode.toUpperCase(Locale.US);
            
            String s_quality = intent.getStringExtra("com.velritix.basic.AutoCamera.Quality");
            if(s_quality != null)
            {
                // A non-numeric Quality or PhotoDelay throws NumberFormatException out of
                // onCreate, because neither parse is caught here.
                quality = Integer.parseInt(s_quality);
                String s_photo_delay = intent.getStringExtra(
                				"com.velritix.basic.AutoCamera.PhotoDelay");
                if(s_photo_delay != null)
                {
                	photoDelay = Integer.parseInt(s_photo_delay);

                	previewStarted = false;
                	camera = null;
                	// No camera is opened yet; all camera work waits for the surface callbacks
                	// registered here.
                	surfaceView = (SurfaceView)findViewById(ViewIds.surface_camera);
                	surfaceHolder = surfaceView.getHolder();
                	surfaceHolder.addCallback(this);
                	// Reached only when Filename, Quality and PhotoDelay are all present, and it
                	// skips the cancel path below.
                	return;
                }
            }
        }

        // A required parameter is missing
        cancelAndFinish();
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        try
        {
            // Any failure to open ends the activity cancelled, with a toast that carries the
            // exception message.
            camera = Camera.open();
        }
        catch(Exception e)
        {
    		Toast.makeText(context, 
    			resources.getString(ErrorCode.could_not_open_camera)+
    			" - "+e.getMessage(), Toast.LENGTH_LONG).show();
    		camera = null;
    		cancelAndFinish();
	        finish();
	        return;
        }
        
        try
        {
            Camera.Parameters parameters = camera.getParameters();
            // A flash value other than ON, OFF or AUTO leaves the camera's flash mode as it was.
            if(flashMode.equals("ON"))
            	parameters.setFlashMode("on");
			else if(flashMode.equals("OFF"))
            	parameters.setFlashMode("off");
			else if(flashMode.equals("AUTO"))
            	parameters.setFlashMode("auto");
            // Focus is fixed at infinity, so the delayed photo does not wait for autofocus.
            parameters.set("focus-mode", "infinity");
            parameters.set("jpeg-quality", "100");
            camera.setParameters(parameters);

        	camera.setPreviewDisplay(surfaceHolder);
        }
        catch(Exception e)
        {
			Log.e("AutomaticCamera", "surfaceCreated - "+e.toString());
			
    		Toast.makeText(context,
    			resources.getString(ErrorCode.bad_camera_parameters)+
    			" - "+e.getMessage(), Toast.LENGTH_LONG).show();
    		camera.release();
    		camera = null;
    		cancelAndFinish();
	        finish();
	        return;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Later size changes are ignored until surfaceDestroyed resets previewStarted. The camera
        // check skips this when surfaceCreated failed.
        if(!previewStarted && (camera != null))
        {
            try
            {
                Camera.Parameters parameters = camera.getParameters();
                // Uses the first supported preview size in the order the camera reports it, not
                // one matched to the surface size.
                Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
            catch(Exception e)
            {
    			Log.e("AutomaticCamera", "surfaceChanged - "+e.toString());

        		Toast.makeText(context,
        			resources.getString(ErrorCode.error_camera_preview)+
        			" - "+e.getMessage(), Toast.LENGTH_LONG).show();
        		camera.release();
        		camera = null;
        		cancelAndFinish();
		        finish();
		        return;
            }

            // Toglie eventuali esecuzioni in sospeso di takePhotoTask prima
            //  di programmarne una nuova.
            handler.removeCallbacks(takePhotoTask);
            
            // The delay counts from the start of the preview.
            handler.postDelayed(takePhotoTask, photoDelay);
            
            previewStarted = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        // Leaving before the photo cancels it and releases the camera; when the surface comes
        // back, surfaceCreated opens the camera again and surfaceChanged schedules a new photo.
        handler.removeCallbacks(takePhotoTask);
        // Resetting the flag lets the next surfaceChanged restart the preview and reschedule the
        // photo.
        previewStarted = false;
        if(camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
