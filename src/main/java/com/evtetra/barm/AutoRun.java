package com.evtetra.barm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import app.runtime.TextFile;

import com.velritix.basiccore.Run;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Launcher that copies the bundled data.zip on first start or after an update, then starts Run
 * with the lines of res/raw/program.
 */
public class AutoRun extends Activity
{
	public boolean needsUpdate = false;
	public static Resources resources = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		boolean success = false;
		boolean started = false;

		// Get resources for dialog messages
		resources = getResources();

		
		// Get the PackageManager for information about BarM
		//  and see if we are running for the first time after an update
		//   or on first start.
		// If that is the case, then extract data.zip to the BarM
		//  folder in the app's files directory.
		int version_code = 0;
		try
		{
			PackageManager pm = getPackageManager();
			// If this lookup fails, version_code stays 0, so no update is flagged.
			PackageInfo pInfo = pm.getPackageInfo("com.evtetra.barm", 0);
			version_code = pInfo.versionCode;
		}
		catch(Exception e){}
		String version_file = getVersionPath();
		int saved_version = 0;
		// Does the version file exist?
		if(TextFile.isFile(version_file))
		{
			// If it does, read the version code there
			String str_saved_version;
			TextFile tf = new TextFile();
			tf.open(version_file, "r");
			str_saved_version = tf.readLine();
			tf.close();
			// A missing or non-numeric line counts as 0, which forces extraction whenever the
			// installed version code is positive.
			try{saved_version = Integer.parseInt(str_saved_version);}catch(Exception e){saved_version= 0;}
		}

		// Compare the version code found in the PackageManager: if it is higher
		//  than what has been saved in version.dat, then we will need to
		//  extract data.zip.
		// If on the other hand version.dat was not found, then saved_version is
		//  still 0 and update is needed.
		if(saved_version < version_code)
		{
			// In this case, there was an update. We save the version code to
			// version.dat, so that the data.zip file will be extracted for users
			// who just updated BarM.
			TextFile tf = new TextFile();
			// The new code is written before extraction runs, so a later start with the same
			// version only extracts again if the BarM folder is missing.
			tf.open(getVersionPath(), "w");
			tf.writeLine(Integer.toString(version_code));
			tf.close();
			
			needsUpdate = true;
		}
		else
			needsUpdate = false;
		
		
		// Prepare parameters to pass on to BarM
		final Bundle b = new Bundle();
		
		// Setting up the base directory name in the app's files directory
		//  and determining if it is the first time that we use it.
		final String baseDir = getFilesDir().getAbsolutePath()+"/"+
			"BarM";
		boolean baseDirExists = false;
		try{baseDirExists = new File(baseDir).isDirectory();}catch(Exception e){}
		// This must be read before ensureDirectory, which creates the folder and would make
		// firstTime false.
		boolean firstTime = !baseDirExists;

		// The base directory is created in the app's files directory.
		// ensureDirectory takes care of reporting the error; the error
		//  dialog closes the app.
		if(ensureDirectory(baseDir))
		{
			// If the directory has been created, then pass it as parameter
			//  to BarM.
			b.putString("base_dir_name", "BarM");
			
			if(firstTime || needsUpdate)
			{
				// The data.zip file is extracted from res/raw/data into
				//  the base directory if it doesn't exist there yet.
				String data_zip_path = baseDir+"/data.zip";
				File fData = new File(data_zip_path);
				// An existing data.zip is never overwritten.
				if(!fData.exists())
				{
					int len;
		            try(InputStream in = resources.openRawResource(R.raw.data);
		            	FileOutputStream out = new FileOutputStream(fData))
		            {
		            	byte[] buf = new byte[1024];
		        		// Copies in 1 KB chunks until read returns -1 at end of stream.
		        		while((len = in.read(buf)) > 0)
		        			out.write(buf, 0, len);
		        		out.flush();
		        		// Forces the copied bytes to storage before the stream is closed.
		        		out.getFD().sync();
		        		out.close();
		        		in.close();
		        		success = true;
		            }catch(Exception e){success = false;}
				}
				else
					success = true;

				if(success)
				{
					// Now passing data.zip file name to BarM
					b.putString("data_zip_name", "data.zip");
				}
			}
			else
				success = true;
		}
		
		String exec[] = null;
		if(success)
		{
			try
			{
				ArrayList<String> lines = new ArrayList<String>();
				InputStream in = getBaseContext().getResources().openRawResource(R.raw.program);
				BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);
				String line;
				while((line = br.readLine()) != null)
					lines.add(line);
				in.close();
				
				// An empty program resource leaves exec null, so Run is not started.
				if(lines.size() >= 1)
				{
					exec = lines.toArray(new String[lines.size()]);
				}
			}
			catch(Exception e){}
		}
		
		// If executable lines have been read from res/raw/program, then start Run
		if(exec != null)
		{
			// Exit option - always false in AutoRun mode
			b.putBoolean("confirm_exit", false);

			// Use Internal storage
			b.putBoolean("use_internal_storage", true);

			// Run the code
			b.putStringArray("icode", exec);
			Run.stopRequested = true;
			
			// Switch to Run activity
			Intent run_intent = new Intent(this, Run.class);
			run_intent.putExtra("com.velritix.basic.EXECUTABLE", b);
			startActivity(run_intent);
			started = true;
		}

		// Only finish once Run has been started; the error dialog's OK button finishes the
		// activity on the directory failure path.
		if(started)
			finish();
	}

	
	//-------------------------------------------------------------------------
	// Estrai il percorso dove salvare il file version.dat

	public final String getVersionPath()
	{
		return getFilesDir().getAbsolutePath()+"/version.dat";
	}
	
	//-------------------------------------------------------------------------
	// Mostra un dialog che informa sulla causa dell'errore, e poi interrompe il
	//  programma.

	public final void showErrorDialog(int err_msg_code)
	{
		// Reads the static resources field, so it can only be called after onCreate has assigned
		// it.
		AlertDialog.Builder dialog;
		dialog = new AlertDialog.Builder(AutoRun.this);
		// Not cancelable, so the back key cannot dismiss it; only OK closes it, and OK also
		// finishes the activity.
		dialog.setCancelable(false);
		dialog.setTitle(resources.getString(R.string.storage_problem));
		dialog.setMessage(resources.getString(err_msg_code));
		dialog.setPositiveButton(
			resources.getString(R.string.ok),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					AutoRun.this.finish();
				}
			});
		dialog.create().show();
	}

	//-------------------------------------------------------------------------
	// Crea una cartella se non esiste, e ritorna true se tutto va bene.

	public final boolean ensureDirectory(String name)
	{
		try
		{
			File f = new File(name);
			boolean ok = f.isDirectory();
			if(!ok)
			{
				// mkdir creates only the last path component, so the parent must already exist.
				ok = f.mkdir();
				if(!ok)
				{
					showErrorDialog(R.string.error_create_directory);
					return false;
				}
			}
		}
		// Esce anche in caso di errore
		catch(Exception e)
		{
			showErrorDialog(R.string.error_create_directory);
			return false;
		}
		
		return true;
	}
	
	//-------------------------------------------------------------------------

}
