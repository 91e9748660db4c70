/*
 * Builds the choices for the "storage" list preference from the device's mount tables. It keeps
 * mount points that are both mounted (listed in /proc/mounts) and declared in vold.fstab. Among
 * those, it drops any writable directory whose contents match one already kept. It falls back to
 * the external storage directory when nothing qualifies. The static getters read individual
 * settings from the default shared preferences, each with a fixed default.
 */
package com.velritix.basiccore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.runtime.PreferenceIds;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

public class Settings extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(PreferenceIds.settings);
        
        // The settings resource must define a ListPreference with the key "storage".
        ListPreference storagePreference = (ListPreference)findPreference("storage");
        
        ArrayList<String> candidates = new ArrayList<String>(10);
		ArrayList<String> confirmed = new ArrayList<String>(10);
        
        // Seeded into both lists so it survives the cross-check even when neither file lists it.
        candidates.add("/mnt/sdcard");
        confirmed.add("/mnt/sdcard");
        try
        {
        	File f = new File("/proc/mounts");
        	if(f.exists())
        	{
        		Scanner scanner = new Scanner(f);
        		
        		while(scanner.hasNext())
        		{
        			String line = scanner.nextLine();
        			
        			// Only vold-managed block devices count. The second space-separated field is
        			// the mount point, so "/dev/block/vold/179:1 /mnt/ext vfat" gives "/mnt/ext".
        			if(line.startsWith("/dev/block/vold/"))
        			{
        				String[] lineElements = line.split(" ");
        				// A matching line with no space throws, and the catch below abandons the
        				// rest of the file.
        				String element  = lineElements[1];
            			if(!element.equals("/mnt/sdcard"))
            				candidates.add(element);
        			}
        		}
        		scanner.close();
        	}
        }catch(Exception e){e.printStackTrace();}
        //---------------------------
        try
        {
        	File f = new File("/system/etc/vold.fstab");
        	if(f.exists())
        	{
        		Scanner scanner = new Scanner(f);
        		
        		while(scanner.hasNext())
        		{
        			String line = scanner.nextLine();
        			if(line.startsWith("dev_mount"))
        			{
        				String[] lineElements = line.split("\\s+");
        				// A vold.fstab line reads "dev_mount label mountpoint ...", split at spaces
        				// or tabs. A ":" suffix is dropped, so "/mnt/a:5" becomes "/mnt/a".
        				String element  = lineElements[2];
        				
        				if(element.contains(":"))
        					element = element.substring(0, element.indexOf(":"));
        				
        				if(!element.equals("/mnt/sdcard"))
                			confirmed.add(element);
        			}
        		}
        		scanner.close();
        	}
        }catch(Exception e){e.printStackTrace();}
        //--------------------------------
        for(int i = 0; i < candidates.size(); i++)
        {
        	String candidate = candidates.get(i);
        	// Keeps a candidate only if vold.fstab also declares it, so only mount points present
        	// in both lists remain.
        	if(!confirmed.contains(candidate))
        	{
        		candidates.remove(i);
        		// Stepping back compensates for the shift after removal, so the element that moved
        		// into slot i is not skipped.
        		i--;
        	}
        }
        confirmed.clear();
        
        ArrayList<String> hashes = new ArrayList<String>(10);
        ArrayList<String> real  = new ArrayList<String>(10);
        
        // Writable mount points with the same content are listed only once
        for(String path : candidates)
        {
        	File file = new File(path);
			if(file.exists() && file.isDirectory() && file.canWrite())
			{
				File[] files = file.listFiles();
				
				// The fingerprint lists each child's name hash and length; a single 3-byte file
				// named "a" gives "[97:3, ]". Any empty or unlistable directory gives "[]", so all
				// such mounts collapse into the first one.
				String hash = "[";
				if(files != null)
				{
					for(File child : files)
					{
						hash += child.getName().hashCode()+":"+child.length()+", ";
					}
				}
				
				hash += "]";
				
				// When two mount points show the same fingerprint, only the first one in candidate
				// order is kept.
				if(!hashes.contains(hash))
				{
					hashes.add(hash);
					real.add(file.getAbsolutePath());
				}
			}
        }
        candidates.clear();
        
        if(real.isEmpty())
        {
            // Guarantees the preference always offers at least one entry.
            real.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        
        String[] cand_array = real.toArray(new String[real.size()]);
        String[] cand_names = new String[cand_array.length];
        
        for(int i = 0; i < cand_array.length; i++)
        {
        	String name = StringUtils.segmentAt(cand_array[i],
            				StringUtils.lastIndexOf(cand_array[i],'/')-1,
            				'/');
        	cand_names[i] = name;
        }
        	
        // The shown names come from StringUtils.segmentAt on each path, while the stored values
        // stay full absolute paths.
        storagePreference.setEntries(cand_names);
        storagePreference.setEntryValues(cand_array);
    }
    
    //-------------------------------------------------------------------------
    
    public static boolean isAutoInitVariables(Context context)
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each getter reads the default shared preferences afresh, so changes made on this screen
        // show up on the next call. Auto-init defaults to true and the other flags to false.
        return sharedPrefs.getBoolean("autoinitvariables", true);
    }

    public static String getEditor(Context context)
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "default" until an editor has been chosen.
        return sharedPrefs.getString("editor", "default");
    }

    public static boolean isRootData(Context context)
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("rootdata", false);
    }

    public static boolean isTextToSpeech(Context context)
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("texttospeech", false);
    }

}
