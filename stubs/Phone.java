package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import caspian.Droid.LauncherActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: a stand-in for the phone, which Robolectric is not by itself. It mounts external
 * storage, copies the files of the folder phone.journeys into the app's storage folder, connects
 * Wi-Fi, adds an accelerometer (the GL and engine stand-ins are in force through
 * robolectric.properties), then starts LauncherActivity as the app's icon does and each activity
 * that the app asks for, handing results back as Android does. It then does the steps of
 * phone.steps, separated by ';', on the top screen: a label to tap (a list row, a button's text,
 * Stretch to fit, or a content description such as Launch), back, touch X,Y, or tilt X,Y,Z. After
 * the start and each step it lets queued and background work finish (at most phone.wait seconds,
 * 10 by default) and prints the top screen. Not a test: the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Phone
{
	/** An activity that the phone started, and the request code it was started with. */
	private static class Screen
	{
		final ActivityController<? extends Activity> controller;
		final IntentForResult request;

		Screen(ActivityController<? extends Activity> controller, IntentForResult request)
		{
			this.controller = controller;
			this.request = request;
		}
	}

	private final List<Screen> stack = new ArrayList<>();
	private final List<IntentForResult> pending = new ArrayList<>();
	private final long waitMillis = (long)(Double.parseDouble(System.getProperty("phone.wait", "10")) * 1000);
	private int toastsShown;
	private Sensor accelerometer;

	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = app.getExternalFilesDir(null).getParentFile();
		String journeys = System.getProperty("phone.journeys");
		if (journeys != null)
		{
			for (File f : new File(journeys).listFiles())
			{
				Files.copy(f.toPath(), new File(storage, f.getName()).toPath());
			}
		}
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);

		Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class);
		start(new IntentForResult(icon, -1));
		settle();
		print("start");
		for (String step : System.getProperty("phone.steps", "").split(";"))
		{
			if (step.trim().isEmpty() || stack.isEmpty())
			{
				continue;
			}
			step(step.trim());
			settle();
			print(step.trim());
		}
	}

	private SensorManager sensors()
	{
		return (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private Activity top()
	{
		return stack.get(stack.size() - 1).controller.get();
	}

	private void step(String step)
	{
		String[] words = step.split("\\s+", 2);
		if (step.equals("back"))
		{
			top().onBackPressed();
		}
		else if (words[0].equals("touch") || words[0].equals("tilt"))
		{
			String[] values = words[1].split(",");
			float[] numbers = new float[values.length];
			for (int i = 0; i < values.length; i++)
			{
				numbers[i] = Float.parseFloat(values[i].trim());
			}
			if (words[0].equals("tilt"))
			{
				shadowOf(sensors()).sendSensorEventToListeners(
						SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(numbers).build());
			}
			else
			{
				View screen = ((ViewGroup)top().findViewById(android.R.id.content)).getChildAt(0);
				screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, numbers[0], numbers[1], 0));
				screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, numbers[0], numbers[1], 0));
			}
		}
		else if (!tap(top().getWindow().getDecorView(), step))
		{
			System.out.println("Phone: nothing labelled '" + step + "' on this screen");
		}
	}

	/** Taps the first view under view that shows label. */
	private static boolean tap(View view, String label)
	{
		if (view instanceof ListView)
		{
			ListView list = (ListView)view;
			for (int i = 0; i < list.getChildCount(); i++)
			{
				if (((TextView)list.getChildAt(i)).getText().toString().equals(label))
				{
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					return true;
				}
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				if (tap(((ViewGroup)view).getChildAt(i), label))
				{
					return true;
				}
			}
		}
		else if (label.equals(String.valueOf(view.getContentDescription()))
				|| view instanceof TextView && label.equals(((TextView)view).getText().toString()))
		{
			view.performClick();
			return true;
		}
		return false;
	}

	/** Lets the app's queued and background work finish, starting and finishing activities as asked. */
	private void settle() throws InterruptedException
	{
		long end = System.currentTimeMillis() + waitMillis;
		while (System.currentTimeMillis() < end && !stack.isEmpty())
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<IntentForResult> started = new ArrayList<>();
			for (IntentForResult i; (i = shadowOf(top()).getNextStartedActivityForResult()) != null;)
			{
				// Robolectric hands back the most recent first
				started.add(0, i);
			}
			pending.addAll(started);
			if (top().isFinishing())
			{
				finish();
			}
			else if (!pending.isEmpty())
			{
				start(pending.remove(0));
			}
			else if (!appThreadRunning() && shadowOf(Looper.getMainLooper()).isIdle())
			{
				return;
			}
			else
			{
				Thread.sleep(20);
			}
		}
	}

	public static boolean appThreadRunning()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.isAlive() && thread.getClass().getName().startsWith("caspian.Droid"))
			{
				return true;
			}
		}
		return false;
	}

	private void start(IntentForResult request)
	{
		Application app = RuntimeEnvironment.getApplication();
		if (request.intent.getComponent() == null || !request.intent.getComponent().getPackageName().equals(app.getPackageName()))
		{
			// Another app's screen (the Wi-Fi settings): the user comes straight back from it
			System.out.println("Phone: opened and left " + request.intent.getAction());
			shadowOf(top()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		Class<? extends Activity> screen;
		try
		{
			screen = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		if (!stack.isEmpty())
		{
			stack.get(stack.size() - 1).controller.pause();
		}
		System.out.println("Phone: starting " + screen.getSimpleName());
		Screen started = new Screen(Robolectric.buildActivity(screen, request.intent), request);
		stack.add(started);
		started.controller.setup();
		if (stack.size() > 1)
		{
			stack.get(stack.size() - 2).controller.stop();
		}
	}

	private void finish()
	{
		Screen done = stack.remove(stack.size() - 1);
		Activity activity = done.controller.get();
		done.controller.pause().stop().destroy();
		System.out.println("Phone: " + activity.getClass().getSimpleName() + " finished");
		if (!stack.isEmpty())
		{
			Screen below = stack.get(stack.size() - 1);
			below.controller.restart();
			if (done.request.requestCode >= 0)
			{
				shadowOf(below.controller.get()).receiveResult(done.request.intent, shadowOf(activity).getResultCode(),
						shadowOf(activity).getResultIntent());
			}
			below.controller.resume();
		}
	}

	/** Prints the top activity and what its screen shows. */
	private void print(String after)
	{
		System.out.println("---- after " + after + ": "
				+ (stack.isEmpty() ? "the app has closed" : top().getClass().getSimpleName()));
		if (!stack.isEmpty())
		{
			show(top().getWindow().getDecorView());
		}
		if (ShadowToast.shownToastCount() > toastsShown)
		{
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void show(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof ListView)
		{
			ListView list = (ListView)view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			{
				System.out.println("  row: " + list.getAdapter().getItem(i));
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				show(((ViewGroup)view).getChildAt(i));
			}
		}
		else if (view instanceof CompoundButton)
		{
			CompoundButton box = (CompoundButton)view;
			System.out.println("  " + (box.isChecked() ? "[x] " : "[ ] ") + box.getText());
		}
		else if (view instanceof Button || view.getContentDescription() != null)
		{
			String label = view instanceof Button ? ((Button)view).getText().toString() : view.getContentDescription().toString();
			System.out.println("  button: " + label + (view.isEnabled() ? "" : " (disabled)"));
		}
		else if (view instanceof TextView && ((TextView)view).getText().length() > 0)
		{
			System.out.println("  text: " + ((TextView)view).getText());
		}
	}
}
