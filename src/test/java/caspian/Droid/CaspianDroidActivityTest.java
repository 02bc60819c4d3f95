/*
 * Drives the game activity on a 1280 by 800 landscape screen and reads back from
 * EngineStandIn.calls what it told the engine. That covers the capabilities and journey at start,
 * touches scaled into a 1024 by 768 view, accelerometer tilt turned into movement controls, and
 * pause, resume and back turned into notifications. Each test starts the game through the
 * launcher, as play does. The helpers called and last find calls by method name.
 */
package caspian.Droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.EngineStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CaspianDroidActivityTest extends AppTest
{
	/** Starts the game on Forest.pak as the launcher does. */
	private ActivityController<CaspianDroidActivity> play(boolean stretchToFit)
	{
		LauncherActivity launcher = launcher();
		// LaunchPakFile starts the game from the launcher, and the intent it leaves is the one the
		// activity is then built from.
		CaspianDroidActivity.LaunchPakFile(launcher, "Forest.pak", stretchToFit);
		return Robolectric.buildActivity(CaspianDroidActivity.class, next(launcher)).setup();
	}

	private static List<String> called()
	{
		List<String> names = new ArrayList<>();
		for (Object[] call : EngineStandIn.calls)
		{
			names.add((String)call[0]);
		}
		return names;
	}

	/** The arguments of the last call of that name. */
	private static Object[] last(String name)
	{
		// lastIndexOf over the names finds the newest matching call. With no such call it gives
		// -1, and get throws.
		return EngineStandIn.calls.get(called().lastIndexOf(name));
	}

	@Test
	public void handsTheJourneyToTheEngine()
	{
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 314572800 bytes is 300 MiB (300 × 1048576), which is why argument 9, the memory in
		// megabytes, must read 300.
		memory.availMem = 314572800;
		shadowOf((ActivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		play(false);
		// The list must be exactly these four, so the capabilities reach the engine before Create
		// and nothing else is called at start.
		assertEquals("[SetHardwareCapabilities, Create, RendererFunction, RendererFunction]", called().toString());
		Object[] caps = last("SetHardwareCapabilities");
		assertEquals(DeviceCapabilities.GetBasicCapabilities().GetFlags(), caps[6]);
		assertEquals(300L, caps[9]);
		assertEquals(Build.VERSION.SDK_INT, caps[13]);
		// Argument 6 is the flags, argument 13 the SDK version, and Create's argument 1 the
		// journey.
		assertEquals("Forest.pak", last("Create")[1]);
	}

	private static void assertDisplay(int width, int height, int paddingWidth, int paddingHeight)
	{
		DeviceCapabilities devCaps = DeviceCapabilities.GetBasicCapabilities();
		assertArrayEquals(new int[] {width, height, paddingWidth, paddingHeight}, new int[] {devCaps.getDisplayWidth(),
				devCaps.getDisplayHeight(), devCaps.getPaddingWidth(), devCaps.getPaddingHeight()});
	}

	private static void touch(Activity game, int action, float... xy)
	{
		// xy holds one x,y pair per finger, and finger i gets pointer id i.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		ViewGroup content = game.findViewById(android.R.id.content);
		// The event goes to the first child of the content view, the view the activity sets.
		content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void assertTouch(String name, int id, float x, float y)
	{
		Object[] call = last(name);
		assertEquals(id, call[1]);
		// The scaled coordinates are floats, so half a pixel either way is accepted.
		assertEquals(x, (Float)call[2], 0.5f);
		assertEquals(y, (Float)call[3], 0.5f);
	}

	@Test
	public void letterboxesToFourByThreeAndScalesTouches()
	{
		Activity game = play(false).get();
		// At 800 pixels high, 4:3 gives 800 × 4 / 3 = 1066 wide after truncation. That leaves
		// (1280 − 1066) / 2 = 107 on each side.
		assertDisplay(1066, 800, 107, 0);
		touch(game, MotionEvent.ACTION_DOWN, 640, 400);
		// The centre x, 640 − 107 = 533, times 1024 / 1066 gives 512. y is 400 × 768 / 800 = 384.
		assertTouch("SetTouchBegan", 0, 512, 384);
		// 261 is ACTION_POINTER_DOWN with pointer index 1 in the index bits (0x105). The second
		// finger's y is 200 × 768 / 800 = 192.
		touch(game, 261, 640, 400, 800, 200);
		assertTouch("SetTouchBegan", 1, (800 - 107) * 1024 / 1066f, 192);
		// 262 is ACTION_POINTER_UP for pointer index 1, so only finger 1 ends.
		touch(game, 262, 640, 400, 800, 200);
		assertTouch("SetTouchEnd", 1, (800 - 107) * 1024 / 1066f, 192);
		touch(game, 261, 640, 400, 800, 200);
		// ACTION_POINTER_UP with no index bits means pointer index 0, so it is finger 0 that is
		// lifted.
		touch(game, MotionEvent.ACTION_POINTER_UP, 640, 400, 800, 200);
		assertTouch("SetTouchEnd", 0, 512, 384);
		// Only the finger that went down or up is reported
		List<String> touches = new ArrayList<>(called());
		touches.removeIf(name -> !name.startsWith("SetTouch"));
		assertEquals("[SetTouchBegan, SetTouchBegan, SetTouchEnd, SetTouchBegan, SetTouchEnd]", touches.toString());

		// With stretch to fit the whole screen is used and there is no padding.
		play(true);
		assertDisplay(1280, 800, 0, 0);

		// A 1280 by 1024 screen is taller than 4:3. The width stays 1280 and the height is 1280 ×
		// 3 / 4 = 960, leaving (1024 − 960) / 2 = 32 above and below.
		RuntimeEnvironment.setQualifiers("w1280dp-h1024dp");
		// Running startPhone again clears the static state that the earlier plays left, so the
		// next play measures the new screen.
		startPhone();
		play(false);
		assertDisplay(1280, 960, 0, 32);
	}

	@Test
	public void tiltWalksRunsBacksAndTurns()
	{
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before play, so it is there when the game starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		play(false);

		String[] controls = {"SetForwardsControl", "SetRunControl", "SetBackwardsControl", "SetLeftControl", "SetRightControl"};
		// Held in landscape (rotation 90): pitch is atan2(z, x), yaw atan(-y)
		float[][] readings = {{7, 0, 7}, {5, 0, 8.66f}, {9, 0, -3.3f}, {9.8f, -0.3f, 0}, {9.8f, 0.3f, 0}, {9.8f, 0, 0}};
		String[] expected = {"[true, false, false, false, false]", "[true, true, false, false, false]", "[false, false, true, false, false]",
				"[false, false, false, true, false]", "[false, false, false, false, true]", "[false, false, false, false, false]"};
		float[] turnSpeeds = {0, 0, 0, 0.785f, 0.785f, 0};
		for (int i = 0; i < readings.length; i++)
		{
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(readings[i]).build());
			List<Object> pressed = new ArrayList<>();
			for (String control : controls)
			{
				// [1] is the pressed flag of the newest call to each control.
				pressed.add(last(control)[1]);
			}
			assertEquals(expected[i], pressed.toString());
			// 0.785 is about π/4, checked to within 0.01.
			assertEquals(turnSpeeds[i], (Float)last("SetTurnSpeed")[1], 0.01f);
		}
	}

	@Test
	public void pauseResumeAndBackNotifyTheEngine()
	{
		ActivityController<CaspianDroidActivity> game = play(false);
		game.pause();
		// The engine is notified with the native id of each EventID.
		assertArrayEquals(new Object[] {"Notify", EventID.SuspendApp.getNative()}, last("Notify"));
		game.resume();
		assertArrayEquals(new Object[] {"Notify", EventID.ResumeApp.getNative()}, last("Notify"));
		// The GL context is lost while paused, so the surface is created again: the engine and its journey stay
		int created = Collections.frequency(called(), "Create");
		// Every method of this GL10 answers an empty string.
		GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> "");
		ViewGroup content = game.get().findViewById(android.R.id.content);
		((CaspianDroidActivity.ExtendedGLSurfaceView)((ViewGroup)content.getChildAt(0)).getChildAt(0)).mRenderer.onSurfaceCreated(gl, null);
		// Making the surface again must not call Create again.
		assertEquals(created, Collections.frequency(called(), "Create"));
		game.get().onBackPressed();
		assertArrayEquals(new Object[] {"Notify", EventID.ExitApp.getNative()}, last("Notify"));
		// Back also leaves RESULT_OK as the activity's result.
		assertEquals(Activity.RESULT_OK, shadowOf(game.get()).getResultCode());
	}
}
