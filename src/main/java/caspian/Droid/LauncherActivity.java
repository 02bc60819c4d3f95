/*
 * Shows a launcher that gathers journey packages, lets the user pick one, and starts it either
 * directly or after a download. onCreate logs memory figures and copies assets under "pakfiles"
 * into the parent of the external files directory when they are missing there. It merges those
 * names with the pak files already in that folder into display labels. Tapping a row stores its
 * label in chosenJourney, which the launch button reads: a label carrying the download marker goes
 * to PakFileDownloader, any other to CaspianDroidActivity. An autostart.txt asset hides the list
 * and may launch at once, and a RESULT_OK from the download activity finishes the launcher.
 */
package caspian.Droid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** This class is the main entry point for the Android application.  All it does is
 * list the pak files and allow the user to choose which one they want to load up.
 */
public class LauncherActivity extends Activity
{
	/**
	 * Set in onCreate and used as the context for the toast and the direct launch in the button
	 * handler.
	 */
	public static Activity Instance;
	
	private static String TAG = "[TWJ]";
	/**
	 * Replaces ".paklocation" in list labels to mark journeys that must be downloaded first; the
	 * launch handler finds it with lastIndexOf to recover the base name.
	 */
	private static String DownloadRequiredTag = " *";
	/**
	 * Subfolder of the journey folder that download destinations are built in.
	 */
	public static String DownloadFolder = "DownloadedJourneys";
	
	/**
	 * Label of the selected journey as shown in the list, or as derived from autostart.txt; the
	 * launch handler acts only when this is not the initial empty value.
	 */
	private String chosenJourney = "";
	private boolean stretchToFit = false;
	private CheckBox checkBoxStretch;
	private ImageButton launchButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);

    	Runtime rt = Runtime.getRuntime();
    	
    	long heapRemaining = rt.freeMemory();
    	long heapSize = rt.totalMemory();
    	long nativeUsage = Debug.getNativeHeapAllocatedSize();
    	long nativeHeap = Debug.getNativeHeapSize();
    	long nativeFree = Debug.getNativeHeapFreeSize();
    	long maxMemory = Runtime.getRuntime().maxMemory();
    	
    	Log.e(TAG, "Heap size: " + heapSize);
    	Log.e(TAG, "Heap remaining: " + heapRemaining);
    	Log.e(TAG, "Native heap: " + nativeHeap);
    	Log.e(TAG, "Native usage: " + nativeUsage);
    	Log.e(TAG, "Native free: " + nativeFree);
    	Log.e(TAG, "Max memory: " + maxMemory);
    	
    	
    	// Max heap minus used Java heap (total minus free) minus allocated native heap; e.g. 64 MB
    	// max, 20 MB total, 5 MB free and 10 MB native give 64 - (15 + 10) = 39 MB. These figures
    	// are only logged and steer nothing below.
    	long memoryAvailable = Runtime.getRuntime().maxMemory() - ( ( heapSize - heapRemaining ) + nativeUsage);
       	Log.e(TAG, "Memory available(1): " + memoryAvailable);
    	
    	// Second estimate subtracts the process's total PSS, converted from kilobytes to bytes,
    	// from the max heap.
    	Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(debugInfo);
    	// getTotalPss is in kilobytes
    	memoryAvailable = Runtime.getRuntime().maxMemory() - debugInfo.getTotalPss() * 1024L;
    	Log.e(TAG, "Memory available(2): " + memoryAvailable);

    	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	activityManager.getMemoryInfo(memoryInfo);
    	// availMem is in bytes, so dividing by 2^20 gives whole megabytes, e.g. 157286400 bytes
    	// gives 150.
    	long availableMegs = memoryInfo.availMem / 1048576L;
    	Log.e(TAG, "(AM) Available memory: " + availableMegs);	
    	
    	String lowMemory = String.valueOf(memoryInfo.lowMemory);
    	Log.e(TAG, "Low memory: " + lowMemory);	
    	
    	// Picks one of two layouts by product configuration; the lookups below expect
    	// journeyListView, checkBox1 and launchButton in whichever is used.
    	if(Config.PRODUCT == Config.Product.THINKING_WORLDS)
    	{
    		setContentView(R.layout.tw_main);
    	}
    	else
    	{
    		setContentView(R.layout.main);
    	}
    	
    	Instance = this;
    	
        Log.e(TAG, "Launcher started");
        
		// Matches by suffix only, so any name ending in "pak" or "paklocation" passes, even
		// without a dot before it.
		FilenameFilter filter = new FilenameFilter()
		{
		    public boolean accept(File dir, String name) 
		    {
		        return name.endsWith( "pak" ) || name.endsWith( "paklocation" );
		    }
		};
		
		// Filled with names copied from the assets in this run first, then with names already
		// found on disk.
		List<String> allJourneys = new ArrayList<String>();
		
		AssetManager assetManager = getAssets();
		String[] assetFiles = null;
		try
		{
			// If listing fails, assetFiles stays null and the copy step is skipped.
			assetFiles = assetManager.list("pakfiles");
		}
		catch (IOException e)
		{
		}
		
		String[] pakFiles = null;
		File journeyDir = null;
		byte[] buffer = new byte[1024];
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// When storage is not mounted, journeyDir stays null, and both the scan and the copy
			// are skipped.
			File filesDir = this.getApplicationContext().getExternalFilesDir(null);
			String dirname = filesDir.getParent() + "/";
			journeyDir = new File(dirname);
			// The folder is listed before the copy, so a freshly copied file appears once, added
			// by the copy loop rather than by this scan.
			pakFiles = journeyDir.list(filter);
		}
		
		//copy internal paks to sdcard
		if ((assetFiles != null) && (journeyDir != null))
		{
			for (int i = 0; i < assetFiles.length; i++)
			{
				try
				{
					//only copy paks that dont exist
					File f = new File(journeyDir + "/" + assetFiles[i]);
					// Every asset under "pakfiles" is copied, autostart.txt included, but only
					// when no file of that name exists yet. Names without a pak suffix are dropped
					// later by the label checks.
					if (f.exists() == false)
					{
						FileOutputStream fOut = new FileOutputStream(f);
						
						InputStream myInput = assetManager.open("pakfiles/" + assetFiles[i]);
						
						int readBytes = 0;
						// read returns -1 at end of stream; only positive counts are written, so a
						// zero-length read writes nothing and the loop goes on.
						do
						{
						    readBytes = myInput.read(buffer);
						    if (readBytes > 0)
						    {
						        fOut.write(buffer, 0, readBytes);
						    }
						}
						while(readBytes != -1);
						
						myInput.close();
						fOut.close();
						
						// Reached only after a complete copy; an IOException skips this, so a
						// failed copy is never listed.
						allJourneys.add(assetFiles[i]);
					}
				}
				catch (IOException e)
				{
					// A copy that failed partway is removed, so the next start copies it again
					new File(journeyDir + "/" + assetFiles[i]).delete();
				}			
			}
		}
	
		List<String> journeyListView = new ArrayList<String>();
		
		// Add all found journeys to a collection
		if(pakFiles != null)
		{
			allJourneys.addAll(Arrays.asList(pakFiles));
		}
		
        // Turns file names into labels: "level.pak" becomes "level" and "city.paklocation" becomes
        // "city *". replace removes every occurrence of the text, not only the trailing one, and
        // names with neither dotted suffix get no label.
        for(int i=0;i<allJourneys.size();i++)
        {
        	String journey = allJourneys.get(i);
        	String trimmedJourneyString = journey;
            if(trimmedJourneyString.endsWith(".pak"))
            {
            	trimmedJourneyString = trimmedJourneyString.replace(".pak", "");
            	journeyListView.add(trimmedJourneyString);
            }
            if(trimmedJourneyString.endsWith(".paklocation"))
            {
            	trimmedJourneyString = trimmedJourneyString.replace(".paklocation", DownloadRequiredTag);
            	journeyListView.add(trimmedJourneyString);
            }
        }
        // Cleared when autostart.txt exists, so the list is never filled in that case.
        boolean displayPakList = true;
       
        // Check if autostart.txt exists
        try
        {
        	// The first line of autostart.txt is turned into a label in the same format as the
        	// list, so chosenJourney looks as if the user had tapped that row.
        	if(Arrays.asList(getResources().getAssets().list("pakfiles")).contains("autostart.txt"))
        	{
        		displayPakList = false;
				// Autostart exists
				BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("pakfiles/autostart.txt")));
				String journey = reader.readLine();
				reader.close();
	            if(journey.endsWith(".pak"))
	            {
	            	String trimmedJourneyString = journey.replace(".pak", "");
	            	chosenJourney = trimmedJourneyString;
	            }
	            if(journey.endsWith(".paklocation"))
	            {
	            	String trimmedJourneyString = journey.replace(".paklocation", DownloadRequiredTag);
	            	chosenJourney = trimmedJourneyString;
	            }
        	}        	
		}
		catch (IOException e)
		{
			// Probably just means it doesn't exist
		}
        
        final ListView lv = (ListView) findViewById(R.id.journeyListView);
        // The test is on allJourneys, not on the labels, so the adapter can be set with fewer rows
        // than names found, or even none.
        if((!allJourneys.isEmpty())&&(displayPakList))
        {
	        String[] journeys = journeyListView.toArray(new String[journeyListView.size()]);
	        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, journeys);
	        lv.setAdapter(adapter);
	        adapter.notifyDataSetChanged();
	        lv.invalidateViews();
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) 
	            {
	            	// Maps each adapter position to a visible child index, highlights the clicked
	            	// row and clears the colour of the others, so only one row looks selected;
	            	// rows scrolled off screen are skipped.
	            	for (int i = 0; i < parent.getCount(); i++) 
	            	{
		                int firstPosition = parent.getFirstVisiblePosition() - lv.getHeaderViewsCount(); // This is the same as child #0
		                int wantedChild = i - firstPosition;
		                // Say, first visible position is 8, you want position 10, wantedChild will now be 2
		                // So that means your view is child #2 in the ViewGroup:
		                if (wantedChild >= 0 && wantedChild < lv.getChildCount())
		                {
			                View view = parent.getChildAt(wantedChild);
			                if (view == clickedView)
			                {
			                    clickedView.setBackgroundColor(0xFFDDBB11);
				            	// Stores the label text, including the " *" marker when present,
				            	// which the launch handler tests for.
				            	chosenJourney = (String) parent.getItemAtPosition(position);
				            	Log.e(TAG, "User selected: " + chosenJourney);
			                }
			                else
			                {
			                    view.setBackgroundColor(0);	
			                }
		                }
	            	}
	            }
	        });
        }
	    checkBoxStretch = (CheckBox) findViewById(R.id.checkBox1);
	    // stretchToFit starts false, so the box opens unchecked.
	    checkBoxStretch.setChecked(stretchToFit);
	        
	    launchButton = (ImageButton) findViewById(R.id.launchButton);
	    
	    // Basic capabilities are fetched and texture detection is started with this activity as
	    // the context before any journey can be launched.
	    DeviceCapabilities caps = DeviceCapabilities.GetBasicCapabilities(this);
	    caps.DetectTextureTypes(this);
        
    	launchButton.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				if(chosenJourney != "")
				{
		            // e.g. "city *" gives 4, and substring(0, 4) yields "city", used for both the
		            // .paklocation path and the download target.
		            int starLocation = chosenJourney.lastIndexOf(DownloadRequiredTag);
		            if(starLocation != -1)
		            {
		            	// Requires download - read in paklocation file
		                
		    			File sdcard = getExternalFilesDir(null);
		    			String pakFileLocation = sdcard.getParent() + "/";
		    			
		            	String pakLocationFilename = pakFileLocation;
		            	pakLocationFilename += chosenJourney.substring(0, starLocation);
		            	pakLocationFilename += ".paklocation";
		            	
		            	LocalPakLocationReader pakLocation = new LocalPakLocationReader();
		            	// LoadFile keeps the first line of the .paklocation file as the source
		            	// location; false means the file could not be opened.
		            	if(!pakLocation.LoadFile(pakLocationFilename))
		            	{
		            		Toast.makeText(LauncherActivity.Instance, "Failed to read the local configuration file for this journey", Toast.LENGTH_SHORT).show();
		            	}
            			else
            			{            				
            				// Lets download the damn thing!
            				String destPath = pakFileLocation;
            				// e.g. folder "/x/" and journey "city" give
            				// "/x/DownloadedJourneys/city.pak".
            				destPath += DownloadFolder + "/";
                			destPath += chosenJourney.substring(0, starLocation);
                			destPath += ".pak";
                			            				
                			Intent intent = new Intent(getApplicationContext(), PakFileDownloader.class);
                			intent.putExtra("pakConfigLocation", pakLocation.getPakFileLocation());
                			intent.putExtra("pakDestination", destPath);
                			intent.putExtra("stretchToFit", checkBoxStretch.isChecked());
                			// Request code 0; onActivityResult looks only at resultCode.
                			startActivityForResult(intent, 0);
            			}
		            }
		            else
		            {
		            	// The checkbox is read at click time, and the label plus ".pak" is passed
		            	// as a bare file name.
		            	stretchToFit = checkBoxStretch.isChecked();
		            	String filename = chosenJourney + ".pak";
		    	        Log.e(TAG, "Launching: " + filename);
		    	        CaspianDroidActivity.LaunchPakFile(Instance, filename, stretchToFit);
		            }
				}
			}
    	});
		
        try
        {
        	// This second pass over autostart.txt does the launching; names containing
        	// ".paklocation" are not started here, and chosenJourney, already set above, is left
        	// for the launch button.
        	if((getResources() != null) && (getResources().getAssets() != null))
        	{
	        	List<String> assetList = Arrays.asList(getResources().getAssets().list("pakfiles"));
	        		        	
	        	if(assetList.contains("autostart.txt"))
	        	{
					// Autostart exists
					BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("pakfiles/autostart.txt")));
					String journey = reader.readLine();
					reader.close();
		        	Log.e(TAG, "Autostart: " + journey);
		            if(!journey.contains(".paklocation"))
		            {
		            	// Passes the line exactly as read, suffix included, with stretching off.
		            	CaspianDroidActivity.LaunchPakFile(this, journey, false);	
		            }
	        	}
        	}
        }
        catch (IOException e)
        {
        	Log.e(TAG, e.getMessage());
        	Toast.makeText(this, "Unable to auto start", Toast.LENGTH_SHORT).show();
        }
        
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result, such as a cancelled download, keeps the launcher open for another
		// choice.
		if(resultCode == Activity.RESULT_OK)
		{
			finish();
		}
	}
	
}
