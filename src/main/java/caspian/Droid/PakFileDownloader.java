/*
 * Decides whether a pak file must be downloaded or can be launched straight away, then drives that
 * download and the launch. onCreate picks a layout and calls Init, which reads the intent extras,
 * sets the buttons from the Wi-Fi state and fetches the remote config with RemotePakConfigReader
 * on a background thread. Back on the UI thread the result either launches the local pak or arms
 * the download button with a URL chosen by texture format. A click starts a DownloadThread, and
 * activityHandler turns messages into progress dialogs, and on completion saves the fetched
 * journey info beside the pak and launches it.
 */
package caspian.Droid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PakFileDownloader extends Activity implements OnClickListener {
	String downloadURL;
	String destinationFile;
	String journeyInfoFile;
	String activeFileStamp;
	boolean launchStretchToFit;
	RemotePakConfigReader.JourneyInfo journeyInfo;
	boolean journeyPresent;
	
	private Thread downloaderThread;
	private ProgressDialog progressDialog;
	private Button downloadButton;
	private Button wifiSettingsButton;
	private TextView downloadInfo;
	private PakFileDownloader thisActivity;
	
	TextView downloadHelpText;

	int requestCode;

	/**
	 * Values of msg.what that activityHandler switches on; the progress dialogs also build
	 * MESSAGE_DOWNLOAD_CANCELED themselves as their cancel message.
	 */
	static public final int MESSAGE_DOWNLOAD_STARTED			= 1000;
	static public final int MESSAGE_DOWNLOAD_COMPLETE			= 1001;
	static public final int MESSAGE_UPDATE_PROGRESS_BAR			= 1002;
	static public final int MESSAGE_DOWNLOAD_CANCELED			= 1003;
	static public final int MESSAGE_CONNECTING_STARTED			= 1004;
	static public final int MESSAGE_ENCOUNTERED_ERROR			= 1005;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		thisActivity = this;
		downloaderThread = null;
		progressDialog = null;
		
		// Depending on the configured product, one of two layouts is used; both must contain the
		// view ids looked up below and in Init.
		if (Config.PRODUCT == Config.Product.THINKING_WORLDS) {
			setContentView(R.layout.tw_download);//thinking worlds
		}
		else{
			setContentView(R.layout.download);
		}
		
		// This is the same view id that Init later stores in downloadInfo.
		downloadHelpText = (TextView) findViewById(R.id.textViewDownloadInfo);
		Init();
	}
	
	private void Init()
	{
		journeyPresent = false;		
		String pakConfigURL = "";
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry pakDestination: without extras destinationFile stays
		// null and the replace below throws a NullPointerException.
		if (extras != null) 
		{
		    pakConfigURL = extras.getString("pakConfigLocation");
		    destinationFile = extras.getString("pakDestination");
		    launchStretchToFit = extras.getBoolean("stretchToFit");
		}

		// The stored journey stamp sits beside the pak, for example "/data/game.pak" gives
		// "/data/game.info"; every ".pak" in the path is replaced.
		journeyInfoFile = destinationFile.replace(".pak", ".info");
		
		downloadButton = (Button) findViewById(R.id.buttonBeginDownload);
		wifiSettingsButton = (Button) findViewById(R.id.buttonWifiSettings);
		wifiSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// requestCode is never assigned, so it is 0; the result comes back through
				// onActivityResult.
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
			}
		});
		downloadInfo = (TextView)findViewById(R.id.textViewDownloadInfo);
		
		// Buttons are set from Wi-Fi before the config is known; the callback below may later
		// disable the download button or leave it without a listener.
		checkWifiAndSetButtonStates();
		
		// The config is read off the UI thread; its outcome is handled back on the UI thread
		final String configURL = pakConfigURL;
		// Connect does network I/O, which Android does not allow on the main thread, so only the
		// UI updates are posted back with runOnUiThread.
		new Thread() {
			public void run() {
				final RemotePakConfigReader reader = new RemotePakConfigReader();
				final RemotePakConfigReader.Status status = reader.Connect(configURL);
				runOnUiThread(new Runnable() {
					public void run() {
						// Without a parsed config the local copy is launched as is, with no stamp
						// check.
						if (status != RemotePakConfigReader.Status.FileLoaded)
						{
							// If we couldn't connect see if we have a local pak file
							File f = new File(destinationFile);
							if (f.exists())
							{
								LaunchPakFile();
							}
							else
							{
								String message = "Remote file " + configURL + " " + getResources().getString(R.string.does_not_exist);
								displayMessage(message);
							}
						}
						else
						{
							// DownloadRequired also stores the remote journeyInfo, which
							// MESSAGE_DOWNLOAD_COMPLETE saves later.
							if (DownloadRequired(destinationFile, reader) == false)
							{
								LaunchPakFile();
							}
							else
							{
								// Work out which format of texture compression we should be using based
								// on what formats are supported as regards the specific graphics hardware 
								downloadURL = RetrievePakFileURL(reader);
								// An empty URL means RetrievePakFileURL has already shown the
								// no-compatible-textures message.
								if (downloadURL != "")
								{
									// The click listener is attached only once a URL exists, so
									// tapping download earlier does nothing.
									downloadButton.setOnClickListener(thisActivity);
								}
								else
								{
									downloadButton.setEnabled(false);
								}
							}
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Download needs Wi-Fi, so exactly one of the two buttons is enabled: download when Wi-Fi is
	 * connected or connecting, Wi-Fi settings otherwise.
	 */
	private void checkWifiAndSetButtonStates() {
		final ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		Boolean isWifiActive = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		
		if (isWifiActive == false) {
			downloadInfo.setText(getResources().getString(R.string.no_wifi_text));
			downloadButton.setEnabled(false);
			wifiSettingsButton.setEnabled(true);
		}
		else {
			downloadInfo.setText(getResources().getString(R.string.download_info_text));
			downloadButton.setEnabled(true);
			wifiSettingsButton.setEnabled(false);
		}
	}
	
	/**
	 * Returns false only when the pak exists locally and the stored .info stamp equals the remote
	 * FileStamp; a missing or unreadable .info forces a download. When the pak is missing, its
	 * parent directories are created so the download has somewhere to write.
	 */
	private boolean DownloadRequired(String destLocation, RemotePakConfigReader reader)
	{
		boolean required = true;

		// Retrieve the remote journey information
		journeyInfo = reader.getJourneyInfo();
		
		// If the file doesn't exist we definitely need to download
		File f = new File(destLocation);
		if (f.exists() == false)
		{
			// Create any required directories
			File parent = f.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
		}
		else
		{
			// Check if the filestamp in the journey file matches the stamp of
			// the specified file - if they match then we have the correct file
			// and we can launch it immediately
			RemotePakConfigReader.JourneyInfo storedInfo = reader.LoadStoredJourneyInfo(journeyInfoFile); 
			if (storedInfo != null)
			{
				if (storedInfo.filestamp.equals(journeyInfo.filestamp))
				{
					required = false;
				}
			}
		}
		
		return required;
	}
	
	/**
	 * Formats are tried in the order DDS, PVR, ATC, ETC, and the first one the device supports is
	 * requested. For example, a device with only ETC support against a config listing only DDS
	 * gets nothing for "ETC" and then the DDS URL. If no format is supported, "" is looked up,
	 * which matches only a PakFile whose Type is empty.
	 */
	private String RetrievePakFileURL(RemotePakConfigReader reader)
	{
		String requiredTextureFormat = "";
		DeviceCapabilities devCaps = DeviceCapabilities.GetBasicCapabilities();
		if (devCaps.areDxtTexturesSupported()) {
			requiredTextureFormat = "DDS";
		} else if (devCaps.arePvrTexturesSupported()) {
			requiredTextureFormat = "PVR";
		} else if (devCaps.areAtcTexturesSupported()) {
			requiredTextureFormat = "ATC";
		} else if (devCaps.areEtc1TexturesSupported()) {
			requiredTextureFormat = "ETC";
		}
		
		String url = reader.getFileURL(requiredTextureFormat);
		if (url == null || url == "")
		{
			// Fall back to DDS if no URL was found for the specified compression format
			url = reader.getFileURL("DDS");
			
			if (url == null || url == "")
			{
				displayMessage(getResources().getString(R.string.no_compatible_textures));
				url = "";
			}
		}
		
		return url;
	}
	
	/**
	 * Back from the Wi-Fi settings screen usually gives RESULT_CANCELED, so the buttons are
	 * re-evaluated; any other result ends this activity as canceled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
        	checkWifiAndSetButtonStates();
        }
        else {
        	setResult(RESULT_CANCELED);
			this.finish();
        }
	}
	
	public void onClick(View view) {

		// Each click starts a new thread, and the field keeps only the latest one, which is the
		// one a cancel interrupts.
		downloaderThread = new DownloadThread(thisActivity, downloadURL, destinationFile);
		downloaderThread.start();
	}
	
	// Begin or continue our initial launch if we have the content
	private void LaunchPakFile()
	{
		File f = new File(destinationFile);
		
		if (f.exists() == false) {
			displayMessage(destinationFile + " " + getResources().getString(R.string.does_not_exist));
			this.finish();
		}
		else
		{
			journeyPresent = true;
			CaspianDroidActivity.LaunchPakFile(this, destinationFile, launchStretchToFit);
		}
	}	
	
	/**
	 * Clearing the field lets the handler's progress case skip updates once no dialog is showing.
	 */
	public void dismissCurrentProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * After any message the download button stays disabled until checkWifiAndSetButtonStates runs
	 * again, for example after returning from Wi-Fi settings.
	 */
	public void displayMessage(String message) {
		if (message != null) {
			Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
			if (downloadInfo != null)
			{
				downloadInfo.setText(message + "\r\n\r\nPlease contact the creator of the application to advise.");
				downloadButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	public Handler activityHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MESSAGE_UPDATE_PROGRESS_BAR:
				if (progressDialog != null) {
					// arg1 is in the same units as the maximum set by MESSAGE_DOWNLOAD_STARTED.
					int currentProgress = msg.arg1;
					progressDialog.setProgress(currentProgress);
				}
				break;
				
			case MESSAGE_DOWNLOAD_STARTED:
				if ((msg.obj != null) &&(msg.obj instanceof String)) {
					// arg1 carries the total used as the bar maximum, and obj carries the file
					// name shown in the message.
					int maxValue = msg.arg1;
					String fileName = (String)msg.obj;
					
					String pdTitle = getResources().getString(R.string.downloading);
					String pdMsg = getResources().getString(R.string.downloading);
					pdMsg = pdMsg + " " + fileName;
					
					// Create and display the progress bar dialog
					dismissCurrentProgressDialog();
					progressDialog = new ProgressDialog(thisActivity);
					progressDialog.setTitle(pdTitle);
					progressDialog.setMessage(pdMsg);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setMax(maxValue);
					
					// Cancelling the dialog sends this message back to this handler, which routes
					// it to the MESSAGE_DOWNLOAD_CANCELED case.
					Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
					progressDialog.setCancelMessage(newMsg);
					progressDialog.setCancelable(true);
					progressDialog.show();
					
				}
				break;
			case MESSAGE_CONNECTING_STARTED:
				if ((msg.obj != null) &&(msg.obj instanceof String)) {
					String connectingServer = (String)msg.obj;
					// Names longer than 16 characters are cut to their first 15 plus "...", so a
					// 20-character host becomes 18 characters, while a name of exactly 16 is left
					// whole.
					if (connectingServer.length() > 16) {
						String tUrl = connectingServer.substring(0, 15);
						tUrl = tUrl + "...";
						connectingServer = tUrl;
					}
					String pdTitle = getResources().getString(R.string.connecting);
					String pdMsg = getResources().getString(R.string.connecting_to);
					pdMsg = pdMsg + " " + connectingServer;
					dismissCurrentProgressDialog();
					
					progressDialog = new ProgressDialog(thisActivity);
					progressDialog.setTitle(pdTitle);
					progressDialog.setMessage(pdMsg);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					
					Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
					progressDialog.setCancelMessage(newMsg);
					progressDialog.show();
				}
				break;
				
			case MESSAGE_DOWNLOAD_COMPLETE:
				dismissCurrentProgressDialog();
				// Saving the remote stamp lets the next DownloadRequired skip the download; a
				// failed save is only reported, and the launch still goes ahead.
				if (journeyInfo != null && journeyInfoFile != null)
				{
					if (journeyInfo.SaveToFile(journeyInfoFile) == false)
					{
						displayMessage(getResources().getString(R.string.config_save_fail));
					}
				}
				LaunchPakFile();
				break;
				
			case MESSAGE_DOWNLOAD_CANCELED:
				if (downloaderThread != null) {
					downloaderThread.interrupt();
				}
				dismissCurrentProgressDialog();
				displayMessage(getResources().getString(R.string.user_cancelled));
				break;
				
			case MESSAGE_ENCOUNTERED_ERROR:
				// Without a String payload no dialog is dismissed, and only the generic error text
				// is shown.
				if ((msg.obj != null) &&(msg.obj instanceof String)) {
					String errorMessage = (String)msg.obj;
					dismissCurrentProgressDialog();
					displayMessage(errorMessage);
				} else {
					displayMessage(getResources().getString(R.string.unexpected_error));
				}
				break;
			}
		}
	};
}
