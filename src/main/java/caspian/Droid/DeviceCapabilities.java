/*
 * Collects a snapshot of the device's hardware and software properties into one shared instance,
 * built the first time GetBasicCapabilities is given an Activity and returned unchanged on later
 * calls. That call queries the activity manager, package manager, display, telephony service,
 * storage state and package info, and writes each result through the instance's setters. Texture,
 * dynamic-buffer, FBO, display and padding fields are not filled there and keep their defaults
 * until their setters are called. GetFlags then packs the boolean properties into one int using
 * the FLAG_ bit constants.
 */
package caspian.Droid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

public class DeviceCapabilities 
{
	/**
	 * GetBasicCapabilities stores 0, 1, 2 or 5 here, depending on which touchscreen features the
	 * package manager reports.
	 */
	private int touchesSupported;										/* Number of touches supported */
	/**
	 * GetBasicCapabilities stores the longer display side here and the shorter one in
	 * screenHeight.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * These four are written only through their setters; GetBasicCapabilities leaves them at 0.
	 */
	private int displayWidth;
	private int displayHeight;
	private int paddingWidth;
	private int paddingHeight;
	private boolean hardwareKeyboardSupported;
	private boolean accelerometerSupported;
	private boolean etc1TexturesSupported;								/* Has support for ETC1 compressed textures */
	private boolean pvrTexturesSupported;
	private boolean atcTexturesSupported;								/* Has support for AMD/ATI/Adreno compressed textures */
	private boolean dxtTexturesSupported;								
	private boolean dynamicBufferSupported;								/* Has support for dynamic buffers */
	private int androidVersion;
	private String deviceName;
	/**
	 * Bytes reported free by ActivityManager.MemoryInfo.availMem when the instance was built; not
	 * refreshed afterwards.
	 */
	private long availableMemory;
	private long availableMemoryMB;
	private String networkName;
	private boolean externalStorageAvailable;
	private boolean externalStorageWritable;
	private boolean supportsEs2;
	private boolean fboSupported;
	/**
	 * Path of the installed package file (ApplicationInfo.sourceDir); stays null if the package
	 * lookup fails.
	 */
	private String applicationLocation;
	
	/**
	 * One distinct power of two per boolean property, so GetFlags can OR them together and a
	 * caller can test one with a mask, e.g. flags & FLAG_OPENGL_ES2_SUPPORTED.
	 */
	static final int FLAG_HARDWARE_KEYBOARD_SUPPORTED	= 0x01;
	static final int FLAG_ACCELEROMETER_SUPPORTED		= 0x02;
	static final int FLAG_ETC1_TEXTURES_SUPPORTED		= 0x04;
	static final int FLAG_PVR_TEXTURES_SUPPORTED		= 0x08;
	static final int FLAG_ATC_TEXTURES_SUPPORTED		= 0x10;
	static final int FLAG_DXT_TEXTURES_SUPPORTED		= 0x20;
	static final int FLAG_DYNAMIC_BUFFERS_SUPPORTED		= 0x40;
	static final int FLAG_EXTERNAL_STORAGE_AVAILABLE	= 0x80;
	static final int FLAG_EXTERNAL_STORAGE_WRITABLE		= 0x100;
	static final int FLAG_OPENGL_ES2_SUPPORTED			= 0x200;
	
	
	private static Activity capsActivity;
	/**
	 * Shared instance, null until the Activity overload of GetBasicCapabilities first runs; both
	 * overloads read it.
	 */
	private static DeviceCapabilities devCaps = null;
	
	/**
	 * Never builds the instance, so it yields null until GetBasicCapabilities(Activity) has been
	 * called.
	 */
	public static DeviceCapabilities GetBasicCapabilities()
	{
		if(devCaps != null)
		{
			return devCaps;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Later calls return the cached instance without querying again, so free memory, storage state
	 * and screen size reflect the moment of the first call. Needs a live Activity for system
	 * services, resources, the window manager and the package manager.
	 */
	public static DeviceCapabilities GetBasicCapabilities(Activity activity)
	{
		// Either static being non-null skips every query and returns devCaps as it stands.
		if(devCaps != null || capsActivity != null)
		{
			return devCaps;
		}
		else
		{
			// Assigned to the static before filling, so the setters below write into the shared
			// object.
			devCaps = new DeviceCapabilities();
		}		
		
		ActivityManager activityManager = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		Configuration config = activity.getResources().getConfiguration();
	
	
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0 and e.g.
		// 0x30000 for 3.0 also passes.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		
		PackageManager packageManager = activity.getPackageManager();
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
				
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		
		TelephonyManager phoneManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				
		// Maps touchscreen features to a count: distinct multitouch 5, plain multitouch 2, single
		// touch 1, no touchscreen 0.
		int touches = 0;
		boolean touchScreenSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		if(touchScreenSupported)
		{
			// Tested first so the higher count wins when a device reports both multitouch
			// features.
			if(packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
			{
				touches = 5;
			}
			else if(packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
			{
				touches = 2;
			}
			else
			{
				touches = 1;
			}			
		}
		else
		{
			touches = 0;
		}
		
		// Raw size follows the current orientation; a portrait reading of 480x800 is swapped below
		// to 800x480, so stored values do not depend on how the device is held.
		int absWidth = display.getWidth();
		int absHeight = display.getHeight();
		
		// Fixes height ever being larger than width
		if(absWidth < absHeight)
		{
			int temp = absWidth;
			absWidth = absHeight;
			absHeight = temp;
		}
		
		devCaps.setScreenWidth(absWidth);
		devCaps.setScreenHeight(absHeight);
		devCaps.setTouchesSupported(touches);
		devCaps.setAccelerometerSupported(packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
		devCaps.setEs2Supported(supportsEs2);
		devCaps.setAndroidVersion(Build.VERSION.SDK_INT);
		// The keyboard value is one of the KEYBOARD_ constants, not bits, so it is tested by equality.
		devCaps.setHardwareKeyboardSupported(config.keyboard == Configuration.KEYBOARD_QWERTY);
		// Build.MODEL is the device model string as reported by the system.
		devCaps.setDeviceName(Build.MODEL);
		devCaps.setAvailableMemory(memoryInfo.availMem);
		// availMem is in bytes; 1048576 = 1024 * 1024, so 2097152 bytes stores 2.
		devCaps.setAvailableMemoryMB(memoryInfo.availMem / 1048576L);
		// Operator name from TelephonyManager at capture time.
		devCaps.setNetworkName(phoneManager.getNetworkOperatorName());
		
		// Both start false; the branches below then set them from the storage state string.
		devCaps.setExternalStorageAvailable(false);
		devCaps.setExternalStorageWritable(false);
		String state = Environment.getExternalStorageState();
		// MEDIA_MOUNTED means mounted with read and write access.
		if(Environment.MEDIA_MOUNTED.equals(state)) 
		{
			devCaps.setExternalStorageAvailable(true);
			devCaps.setExternalStorageWritable(true);
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// MEDIA_MOUNTED_READ_ONLY: present but not writable.
			devCaps.setExternalStorageAvailable(true);
			devCaps.setExternalStorageWritable(false);
		}
		else
		{
			devCaps.setExternalStorageAvailable(false);
			devCaps.setExternalStorageWritable(false);
		}
		

		
		// Looks up this app's own package to find where its package file is installed.
		String package_name = activity.getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(package_name, 0);
			String appDir = packageInfo.applicationInfo.sourceDir;
			devCaps.setApplicationLocation(appDir);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure only the stack trace is printed; applicationLocation keeps its previous
			// value and the instance is still returned.
			e.printStackTrace();
		}
		
		return devCaps;
	}
	
	/**
	 * Starts CapsActivity for a result with request code 0 and returns at once; the result arrives
	 * later through the calling activity's onActivityResult, and nothing here writes the texture
	 * fields.
	 */
	public void DetectTextureTypes(Activity currentActivity)
	{
		Intent i = new Intent(currentActivity.getApplicationContext(), CapsActivity.class);
		currentActivity.startActivityForResult(i, 0);
	}
	
	/**
	 * Each true property adds its bit; e.g. a hardware keyboard plus ES2 gives 0x01 | 0x200 =
	 * 0x201 (513), and all false gives 0. fboSupported, touch count, sizes and strings have no
	 * bit.
	 */
	public int GetFlags()
	{
		int flags = 0;
		
		flags |= hardwareKeyboardSupported  ? FLAG_HARDWARE_KEYBOARD_SUPPORTED : 0;
		flags |= accelerometerSupported		? FLAG_ACCELEROMETER_SUPPORTED : 0;
		flags |= etc1TexturesSupported		? FLAG_ETC1_TEXTURES_SUPPORTED : 0;
		flags |= pvrTexturesSupported		? FLAG_PVR_TEXTURES_SUPPORTED : 0;
		flags |= atcTexturesSupported       ? FLAG_ATC_TEXTURES_SUPPORTED : 0;
		flags |= dxtTexturesSupported		? FLAG_DXT_TEXTURES_SUPPORTED : 0;
		flags |= dynamicBufferSupported		? FLAG_DYNAMIC_BUFFERS_SUPPORTED : 0;
		flags |= externalStorageAvailable	? FLAG_EXTERNAL_STORAGE_AVAILABLE : 0;
		flags |= externalStorageWritable	? FLAG_EXTERNAL_STORAGE_WRITABLE : 0;
		flags |= supportsEs2				? FLAG_OPENGL_ES2_SUPPORTED : 0;
		
		return flags;
	}
	
	public boolean isEs2Supported() {
		return supportsEs2;
	}

	public void setEs2Supported(boolean supportsEs2) {
		this.supportsEs2 = supportsEs2;
	}

	public int getTouchesSupported() 
	{
		return touchesSupported;
	}
	
	public void setTouchesSupported(int touches)
	{
		touchesSupported = touches;
	}
	
	public int getScreenWidth() 
	{
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) 
	{
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() 
	{
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) 
	{
		this.screenHeight = screenHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public int getPaddingWidth() {
		return paddingWidth;
	}

	public void setPaddingWidth(int paddingWidth) {
		this.paddingWidth = paddingWidth;
	}

	public int getPaddingHeight() {
		return paddingHeight;
	}

	public void setPaddingHeight(int paddingHeight) {
		this.paddingHeight = paddingHeight;
	}

	public boolean isHardwareKeyboardSupported() {
		return hardwareKeyboardSupported;
	}

	public void setHardwareKeyboardSupported(boolean hardwareKeyboardSupported) {
		this.hardwareKeyboardSupported = hardwareKeyboardSupported;
	}

	public boolean isAccelerometerSupported() {
		return accelerometerSupported;
	}

	public void setAccelerometerSupported(boolean accelerometerSupported) {
		this.accelerometerSupported = accelerometerSupported;
	}

	public int getAndroidVersion() {
		return androidVersion;
	}
	
	public void setAndroidVersion(int version)
	{
		this.androidVersion = version;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public long getAvailableMemory() {
		return availableMemory;
	}

	public void setAvailableMemory(long availableMemory) {
		this.availableMemory = availableMemory;
	}

	public long getAvailableMemoryMB() {
		return availableMemoryMB;
	}

	public void setAvailableMemoryMB(long availableMemoryMB) {
		this.availableMemoryMB = availableMemoryMB;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public void setApplicationLocation(String appDir)
	{
		this.applicationLocation = appDir;
	}
	
	public String getApplicationLocation()
	{
		return applicationLocation;
	}
	
	/**
	 * Defaults to false until setEtc1TexturesSupported is called; the same holds for the other
	 * texture and dynamic-buffer getters below.
	 */
	public boolean areEtc1TexturesSupported() {
		return etc1TexturesSupported;
	}


	public void setEtc1TexturesSupported(boolean etc1TexturesSupported) {
		this.etc1TexturesSupported = etc1TexturesSupported;
	}


	public boolean arePvrTexturesSupported() {
		return pvrTexturesSupported;
	}


	public void setPvrTexturesSupported(boolean pvrTexturesSupported) {
		this.pvrTexturesSupported = pvrTexturesSupported;
	}


	public boolean areAtcTexturesSupported() {
		return atcTexturesSupported;
	}


	public void setAtcTexturesSupported(boolean atcTexturesSupported) {
		this.atcTexturesSupported = atcTexturesSupported;
	}


	public boolean areDxtTexturesSupported() {
		return dxtTexturesSupported;
	}


	public void setDxtTexturesSupported(boolean dxtTexturesSupported) {
		this.dxtTexturesSupported = dxtTexturesSupported;
	}


	public boolean areDynamicBufferSupported() {
		return dynamicBufferSupported;
	}


	public void setDynamicBufferSupported(boolean dynamicBufferSupported) {
		this.dynamicBufferSupported = dynamicBufferSupported;
	}

	public boolean isExternalStorageAvailable() {
		return externalStorageAvailable;
	}
	
	public void setExternalStorageAvailable(boolean available)
	{
		this.externalStorageAvailable = available;
	}
	
	public boolean isExternalStorageWritable() {
		return externalStorageWritable;
	}
	
	public void setExternalStorageWritable(boolean writable)
	{
		this.externalStorageWritable = writable;
	}
	
	/**
	 * Read only through this getter, since GetFlags has no bit for it.
	 */
	public boolean getFBOSupported()
	{
		return fboSupported;
	}
	
	public void setFBOSupported(boolean supported)
	{
		this.fboSupported = supported;
	}
}
