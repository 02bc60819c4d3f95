package caspian.Droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CaspianDroidActivity extends Activity
{
	/**
	 * These extra keys must match the ones read in onCreate and onSurfaceCreated; the request code
	 * is 0.
	 */
	public static void LaunchPakFile(Activity activityFrom, String fileFrom, boolean stretchToFit)
	{
		Intent myIntent = new Intent(activityFrom.getApplicationContext(), CaspianDroidActivity.class);
		myIntent.putExtra("Chosen Journey", fileFrom);
		myIntent.putExtra("Stretch to fit", stretchToFit);
		activityFrom.startActivityForResult(myIntent, 0);
	}

	private static String TAG = "[TWJ]";
	private static String EVENT_TAG = "[TWE]";

	/**
	 * Static, so this flag and the engine outlive a recreated activity. It is set in onPause, read in
	 * onCreate and onSurfaceCreated, and cleared in onCreate once a leftover engine is shut down.
	 */
	private static boolean inPauseState = false;
	private static DeviceCapabilities devCaps;
	private static Engine engine;
	private static CaspianDroidActivity Instance;
	private SensorManager mSensorManager;
	private ExtendedGLSurfaceView mGLView;
	private double screenInches;

	class CaspianRenderer implements GLSurfaceView.Renderer
	{
		private DeviceCapabilities devCaps;

		public CaspianRenderer(DeviceCapabilities devCaps)
		{
			this.devCaps = devCaps;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);

			devCaps.setEtc1TexturesSupported(extensions.contains("OES_compressed_ETC1_RGB8_texture"));
			devCaps.setPvrTexturesSupported(extensions.contains("GL_IMG_texture_compression_pvrtc"));
			devCaps.setAtcTexturesSupported(extensions.contains("GL_AMD_compressed_ATC_texture") || extensions.contains("GL_ATI_texture_compression_atitc"));
			devCaps.setDxtTexturesSupported(extensions.contains("GL_EXT_texture_compression_dxt1") || extensions.contains("GL_EXT_texture_compression_dxt3") || extensions.contains("GL_EXT_texture_compression_dxt5"));

			devCaps.setDynamicBufferSupported(extensions.contains("GL_OES_mapbuffer"));
			devCaps.setFBOSupported(extensions.contains("GL_OES_framebuffer_object"));

			Log.i(EVENT_TAG, "CaspianRenderer::onSurfaceCreated");
			
			/* Retrieve the physical screen size in inches */
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			
			Log.e(TAG, "Display Metrics :" + displaymetrics.widthPixels + "," + displaymetrics.heightPixels);
			
			// Diagonal in inches from pixels over dpi. Example 1280x800 at 160 dpi: 8 and 5
			// inches, sqrt(64 + 25) is about 9.43.
			double x = Math.pow(displaymetrics.widthPixels/displaymetrics.xdpi,2);
			double y = Math.pow(displaymetrics.heightPixels/displaymetrics.ydpi,2);
			screenInches = Math.sqrt(x+y);
			
			// Rounds to one decimal, so 9.43 becomes 9.4. The yaw threshold and turn speed both
			// depend on this value.
			screenInches = Math.round(screenInches * 10) * 0.1 ;
			
			Log.e(TAG, "Screen size :" + screenInches + "\"");
			
			/*
			 * getExternalFilesDir() returns the application's files
			 * directory on external storage.
			 */
			File externStorage = CaspianDroidActivity.this
					.getExternalFilesDir(null);
			
			// Extract the path of external storage of the application
			String externalSDDIR = externStorage.getParent() + "/";

			File path = null;

			File externalFilesDir = null; // Application files directory on external storage
			String currentpath = null; // String to hold path

			// Check if external storage is available
			String state = Environment.getExternalStorageState();
			
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				externalFilesDir = CaspianDroidActivity.this.getApplicationContext().getExternalFilesDir(null);
				// Get the parent path, i.e. the application's external storage directory
				currentpath = externalFilesDir.getParent() + "/";

				path = new File(currentpath);

			}
			
			// A new Engine is built on a fresh start or when none exists. A surface recreated
			// after a pause keeps the existing engine and its loaded journey.
			if(inPauseState == false || engine == null)
			{
				engine = new Engine();
				engine.SetHardwareCapabilities(devCaps.getTouchesSupported(), devCaps.getScreenWidth(), devCaps.getScreenHeight(), devCaps.getDisplayWidth(),
						devCaps.getDisplayHeight(), devCaps.GetFlags(), devCaps.getDeviceName(), devCaps.getAvailableMemory(),
						devCaps.getAvailableMemoryMB(), devCaps.getNetworkName(), externalSDDIR,
						devCaps.getApplicationLocation(), devCaps.getAndroidVersion());

				String chosenJourney = "AndroidJourney";

				Bundle extras = getIntent().getExtras();
				if (extras != null)
				{
					chosenJourney = extras.getString("Chosen Journey");
				}
				else
				{
					// No journey was passed in; use one bundled in the assets

				AssetManager assetManager = Instance.getAssets();
				try
				{

					String bundleName;
					String[] assetFiles = assetManager.list("pakfiles");

					/* Code to copy embedded files to external storage starts */
					if(assetFiles.length > 0 && assetFiles != null && path != null)
					{
						byte[] buffer = new byte[1024];
						for (int i = 0; i < assetFiles.length; i++) {
							bundleName = assetFiles[i];

							try 
							{
								if (bundleName.contains(".pak")) 
								{
									File outFile = new File(path + "/" + bundleName);
									if (!outFile.exists()) 
									{
										int numBytesRead;
										FileOutputStream out = new FileOutputStream(outFile);
										InputStream in = assetManager.open("pakfiles/" + bundleName);
										// read returns -1 at end of stream, and zero-byte reads
										// write nothing.
										do 
										{
											numBytesRead = in.read(buffer);
											if (numBytesRead > 0)
											{
												out.write(buffer, 0, numBytesRead);
											}
										} while (numBytesRead != -1);
										
										in.close();
										out.close();
									}
									// Each pak found replaces the previous choice, so the last one
									// in listing order becomes the journey, whether it was copied
									// now or earlier.
									chosenJourney = bundleName;
									Log.i(EVENT_TAG, "chosen.." + chosenJourney);
								}
							} 
							catch (IOException e) 
							{
								// An asset that fails to open or copy is skipped, and
								// chosenJourney keeps the earlier pick. Its partial copy is
								// removed, so the next start copies it again.
								new File(path + "/" + bundleName).delete();
								continue;
							}

						}
					}
					/* Code to copy embedded files to external storage ends */


				} catch (IOException e)
				{
				}

				}

				engine.Create(chosenJourney);

			}

			// Registered on every surface creation and unregistered in onStop.
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		public void onSurfaceChanged(GL10 gl, int w, int h)
		{
			Log.i(EVENT_TAG, "CaspianRenderer::onSurfaceChanged w:" + w + " h: " + h);

			engine.RendererFunction();
		}

		public void onDrawFrame(GL10 gl)
		{
			engine.RendererFunction();
		}
	}

	class ExtendedGLSurfaceView extends GLSurfaceView
	{
		GLSurfaceView.Renderer mRenderer;

		public ExtendedGLSurfaceView(Context context, DeviceCapabilities devCaps)
		{
			super(context);

			Log.i(EVENT_TAG, "ExtendedGLSurfaceView::ExtendedGLSurfaceView");

			// Request an OpenGL ES 2.0 context
			setEGLContextClientVersion(2);

			// Set framebuffer
			setEGLConfigChooser(true /* useDepthBuffer */);

			// Keep the screen on while this view is shown
			setKeepScreenOn(true);

			// Set the surface size (allows it to be less than the full screen
			// size)
			getHolder().setFixedSize(devCaps.getDisplayWidth(), devCaps.getDisplayHeight());

			// create the caspian renderer
			mRenderer = new CaspianRenderer(devCaps);
		}

		/**
		 * setRenderer starts the GL thread and may be called only once per view, after the EGL
		 * setup done in the constructor.
		 */
		public void Init()
		{
			Log.i(EVENT_TAG, "ExtendedGLSurfaceView::Init()");

			setRenderer(mRenderer);
		}
	}

	private View.OnTouchListener mTouchListener = new View.OnTouchListener()
	{
		private float adjustXInputCoord(float inputXRatio, float paddingWidth, float x)
		{
			// Shifts past the padding, then scales to the 1024-wide input space. With padding 107
			// and display width 1066, x = 640 maps to (640 - 107) * 0.9606, about 512.
			return ((x - paddingWidth) * inputXRatio);
		}

		private float adjustYInputCoord(float inputYRatio, float paddingHeight, float y)
		{
			return ((y - paddingHeight) * inputYRatio);
		}

		public boolean onTouch(View view, MotionEvent ev)
		{
			// Scale screen coordinates to the engine's 1024x768 input space
			int actionType = ev.getAction();
			int pointerCount = ev.getPointerCount();
			int historyCount = ev.getHistorySize();

			// These ratios map the drawn area, not the whole screen, onto 1024x768, so the display
			// sizes must be non-zero.
			float inputXRatio = 1024.0f / devCaps.getDisplayWidth();
			float inputYRatio = 768.0f / devCaps.getDisplayHeight();

			float xPad = devCaps.getPaddingWidth();
			float yPad = devCaps.getPaddingHeight();

			switch (actionType)
			{
				case MotionEvent.ACTION_UP:
				{
					int pointerId = ev.getPointerId(0);
					float x = ev.getX();
					float y = ev.getY();
					x = adjustXInputCoord(inputXRatio, xPad, x);
					y = adjustYInputCoord(inputYRatio, yPad, y);
					engine.SetTouchEnd(pointerId, x, y);
				}
				break;

				case MotionEvent.ACTION_DOWN:
				{
					int pointerId = ev.getPointerId(0);
					float x = ev.getX();
					float y = ev.getY();
					x = adjustXInputCoord(inputXRatio, xPad, x);
					y = adjustYInputCoord(inputYRatio, yPad, y);
					engine.SetTouchBegan(pointerId, x, y);
				}
				break;

				case MotionEvent.ACTION_POINTER_DOWN:
				// getAction() carries the pointer index in bits 8 to 15, so these two are
				// pointer-down for index 1 and for index 2.
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_3_DOWN:
				{
					// Another finger just went down on the screen; the others are already down

					int i = ev.getActionIndex();
					int pointerId = ev.getPointerId(i);
					float x = ev.getX(i);
					float y = ev.getY(i);
					x = adjustXInputCoord(inputXRatio, xPad, x);
					y = adjustYInputCoord(inputYRatio, yPad, y);
					engine.SetTouchBegan(pointerId, x, y);
				}
				break;

				// The action is not masked, so this case matches only when the lifted pointer has
				// index 0.
				case MotionEvent.ACTION_POINTER_UP:
				{
					int pointerId = ev.getPointerId(0);
					float x = ev.getX(0);
					float y = ev.getY(0);
					x = adjustXInputCoord(inputXRatio, xPad, x);
					y = adjustYInputCoord(inputYRatio, yPad, y);
					engine.SetTouchEnd(pointerId, x, y);
				}
				break;

				// Pointer-up for index 1, hence getPointerId(1); the next case is the same for
				// index 2.
				case MotionEvent.ACTION_POINTER_2_UP:
				{
					// A finger just went up from the screen

					int pointerId = ev.getPointerId(1);
					float x = ev.getX(1);
					float y = ev.getY(1);
					x = adjustXInputCoord(inputXRatio, xPad, x);
					y = adjustYInputCoord(inputYRatio, yPad, y);
					engine.SetTouchEnd(pointerId, x, y);
				}
				break;

				case MotionEvent.ACTION_POINTER_3_UP:
				{
					int pointerId = ev.getPointerId(2);
					float x = ev.getX(2);
					float y = ev.getY(2);
					x = adjustXInputCoord(inputXRatio, xPad, x);
					y = adjustYInputCoord(inputYRatio, yPad, y);
					engine.SetTouchEnd(pointerId, x, y);
				}
				break;

				case MotionEvent.ACTION_CANCEL:
				{
					int pointerId = ev.getPointerId(0);
					float x = ev.getX();
					float y = ev.getY();
					x = adjustXInputCoord(inputXRatio, xPad, x);
					y = adjustYInputCoord(inputYRatio, yPad, y);
					engine.SetTouchCancelled(pointerId, x, y);
				}
				break;

				case MotionEvent.ACTION_MOVE:
					// Multiple movements may have occurred in history. Process
					// in order.
				{
					for (int history = 0; history < historyCount; ++history)
					{
						for (int i = 0; i < pointerCount; ++i)
						{
							int pointerId = ev.getPointerId(i);
							float x = ev.getHistoricalX(i, history);
							float y = ev.getHistoricalY(i, history);
							x = adjustXInputCoord(inputXRatio, xPad, x);
							y = adjustYInputCoord(inputYRatio, yPad, y);
							engine.SetTouchMoved(pointerId, x, y);
						}
					}

					for (int i = 0; i < pointerCount; ++i)
					{
						int pointerId = ev.getPointerId(i);
						float x = ev.getX(i);
						float y = ev.getY(i);
						x = adjustXInputCoord(inputXRatio, xPad, x);
						y = adjustYInputCoord(inputYRatio, yPad, y);
						engine.SetTouchMoved(pointerId, x, y);
					}
				}
				break;

				default:
					// Unexpected event type.
					;
			}

			return true;
		}
	};


	private SensorEventListener mSensorListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			Log.i(EVENT_TAG, "onAccuracyChanged");
		}

		public void onSensorChanged(SensorEvent e)
		{
			// The sensor reports are raw, but we can convert them
			// into a more useful form with a few lines

			if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{

				double x = e.values[0];
				double y = e.values[1];
				double z = e.values[2];

				// Calculate the pitch and yaw angles in degrees
				double pitch, yaw;

				// The axes are interpreted differently when the display is rotated by 90 degrees
				if (getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_90)
				{
					// atan and atan2 return radians; multiplying by 180 / PI gives the degrees the
					// thresholds use.
					pitch = (Math.atan(z) * 180) / Math.PI;
					yaw = ((Math.atan2(y, -x) * 180) / Math.PI) - 90;
				}
				else
				{
					pitch = (Math.atan2(z, x) * 180) / Math.PI;
					yaw = (Math.atan(-y) * 180) / Math.PI;
				}

				usePitchToDeterminePlayerMovement(pitch);

				useYawToDeterminePlayerMovement(yaw);

			}
		}

		private void usePitchToDeterminePlayerMovement(double pitch)
		{
			boolean forwards = false;
			boolean running = false;
			boolean backwards = false;

			float walk_thresh = 40.0f;
			float run_thresh = 50.0f;

			// Bands are above 40 and below 50 to walk, above 50 and below 90 to run, and below -8
			// to back up. Exactly 40, exactly 50, or 90 and above leave every flag false.
			if (pitch > walk_thresh && pitch < run_thresh)
			{
				forwards = true;
			}
			else if (pitch > run_thresh && pitch < 90)
			{
				forwards = true;
				running = true;
			}
			else if (pitch < -8)
			{
				backwards = true;
			}

			// All three flags are sent on every sample, so leaving a band stops that movement.
			engine.SetForwardsControl(forwards);
			engine.SetRunControl(running);
			engine.SetBackwardsControl(backwards);
		}

		private void useYawToDeterminePlayerMovement(double yaw)
		{
			boolean leftTurn = false, rightTurn = false;
			float turnSpeed = 0;

			// The dead zone shrinks with screen size. 9.4 inches gives 2 * (11 - 9.4) = 3.2
			// degrees, 7 inches gives 8, and 9.5 inches or more hit the 3-degree floor.
			float yaw_thresh  = Math.max(2.0f*(11f-(float)screenInches), 3.0f);
			
			// Example: 9.4 / 200 = 0.047, so a yaw of 20 degrees turns at 0.94. Speed is never
			// negative; the left or right flag gives the direction.
			float turnSpeedMultiplier = (float)screenInches / 200.0f;
			
			//Do not turn the player if the device is close to vertical.
			if (yaw > yaw_thresh)
			{
				leftTurn = true;
				turnSpeed = (float)yaw * turnSpeedMultiplier;
			}
			else if (yaw < -yaw_thresh)
			{
				rightTurn = true;
				turnSpeed = (float)yaw * -turnSpeedMultiplier;
			}

			engine.SetLeftControl(leftTurn);
			engine.SetRightControl(rightTurn);
			engine.SetTurnSpeed(turnSpeed);
		}
	};


	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(EVENT_TAG, "onCreate");

		// Shut down an engine left over from a paused session
		if (inPauseState && engine != null)
		{
			engine.Notify(EventID.ExitApp);
		}
		inPauseState = false;

		// Save the instance of the activity for later use
		Instance = this;

		devCaps = DeviceCapabilities.GetBasicCapabilities();
		if (devCaps == null)
		{
			devCaps = DeviceCapabilities.GetBasicCapabilities(this);
		}

		FrameLayout layout = new FrameLayout(this);

		boolean bStretchToFit = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			bStretchToFit = extras.getBoolean("Stretch to fit");
		}

		// Letterboxes to 4:3 unless stretching. Example 1280x800: aspect 1.6, extra 0.1333,
		// padding ceil(800 * 0.1333) = 107 per side, display width 1280 - 214 = 1066. A narrower
		// screen, 1280x1024, gets (1024 - 1280 / 1.3333) / 2 = 32 above and below, display 1280x960.
		float requiredAspectRatio = 1024.0f / 768.0f;
		float aspectRatio = devCaps.getScreenWidth() / (float)devCaps.getScreenHeight();
		if (aspectRatio > requiredAspectRatio)
		{
			int targetWidth = devCaps.getScreenWidth();

			int paddingWidth = 0;
			if (!bStretchToFit)
			{
				float extraWidth = (aspectRatio - requiredAspectRatio) / 2;
				paddingWidth = (int)Math.ceil(devCaps.getScreenHeight()*extraWidth);
				layout.setPadding(paddingWidth, 0, paddingWidth, 0);
			}

			devCaps.setDisplayWidth(targetWidth - (paddingWidth * 2));
			devCaps.setDisplayHeight(devCaps.getScreenHeight());
			devCaps.setPaddingWidth(paddingWidth);
			devCaps.setPaddingHeight(0);
		}
		else
		{
			int targetHeight = devCaps.getScreenHeight();

			int paddingHeight = 0;
			if (!bStretchToFit)
			{
				float extraHeight = (devCaps.getScreenHeight() - devCaps.getScreenWidth() / requiredAspectRatio) / 2;
				paddingHeight = (int)Math.ceil(extraHeight);
				layout.setPadding(0, paddingHeight, 0, paddingHeight);
			}

			devCaps.setDisplayWidth(devCaps.getScreenWidth());
			devCaps.setDisplayHeight(targetHeight - (paddingHeight * 2));
			devCaps.setPaddingWidth(0);
			devCaps.setPaddingHeight(paddingHeight);
		}

		// The view reads the display width and height in its constructor, so the padding and
		// display sizes above must be set first.
		mGLView = new ExtendedGLSurfaceView(this, devCaps);
		layout.addView(mGLView);

		mGLView.Init();

		// The listener sits on the padded layout, so touch coordinates include the padding, which
		// the adjust helpers subtract.
		layout.setOnTouchListener(mTouchListener);
		setContentView(layout);

		// Get the sensor manager; the accelerometer listener is registered
		// once the surface has been created
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	}

	@Override protected void onPause()
	{
		Log.i(EVENT_TAG, "onPause");

		if (engine != null)
		{
			engine.Notify(EventID.SuspendApp);
		}

		inPauseState = true;

		super.onPause();
	}

	@Override protected void onResume()
	{
		Log.i(EVENT_TAG, "onResume");
		
		if(engine != null)
		{
			engine.Notify(EventID.ResumeApp);
		}

		super.onResume();
	}

	@Override protected void onStop()
	{
		super.onStop();

		Log.i(EVENT_TAG, "onStop");

		mSensorManager.unregisterListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	@Override public void onBackPressed()
	{
		if (engine != null)
		{
			engine.Notify(EventID.ExitApp);
		}
		// Returned to the launching activity
		setResult(RESULT_OK);
		finish();

	}

}
