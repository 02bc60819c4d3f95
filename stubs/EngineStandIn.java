package stubs;

import caspian.Droid.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native CaspianDroid engine library, in force for every run under Robolectric
 * (robolectric.properties). It answers each native method of Engine that the app calls, prints
 * each call with its arguments on one line and keeps it in calls; it renders nothing and reads no
 * pak. Create, RendererFunction and Notify answer true.
 */
@Implements(Engine.class)
public class EngineStandIn
{
	/** Each call as its method name followed by its arguments. */
	public static final List<Object[]> calls = new ArrayList<>();

	private static boolean call(String name, Object... args)
	{
		Object[] entry = new Object[args.length + 1];
		entry[0] = name;
		System.arraycopy(args, 0, entry, 1, args.length);
		calls.add(entry);
		System.out.println("Engine." + name + Arrays.toString(args).replace('[', '(').replace(']', ')'));
		return true;
	}

	@Resetter
	public static void reset()
	{
		calls.clear();
	}

	@Implementation
	protected boolean Create(String journey)
	{
		return call("Create", journey);
	}

	@Implementation
	protected boolean RendererFunction()
	{
		return call("RendererFunction");
	}

	@Implementation
	protected void SetHardwareCapabilities(int touchesSupported, int screenWidth, int screenHeight, int displayWidth, int displayHeight,
			int flags, String deviceModel, long availableMemory, long availableMemoryMB, String networkName,
			String applicationLocation, String fileSeparator, int version)
	{
		call("SetHardwareCapabilities", touchesSupported, screenWidth, screenHeight, displayWidth, displayHeight, flags, deviceModel,
				availableMemory, availableMemoryMB, networkName, applicationLocation, fileSeparator, version);
	}

	@Implementation
	protected void SetTouchBegan(int touch, float x, float y)
	{
		call("SetTouchBegan", touch, x, y);
	}

	@Implementation
	protected void SetTouchMoved(int touch, float x, float y)
	{
		call("SetTouchMoved", touch, x, y);
	}

	@Implementation
	protected void SetTouchEnd(int touch, float x, float y)
	{
		call("SetTouchEnd", touch, x, y);
	}

	@Implementation
	protected void SetTouchCancelled(int touch, float x, float y)
	{
		call("SetTouchCancelled", touch, x, y);
	}

	@Implementation
	protected void SetTurnSpeed(float turnSpeed)
	{
		call("SetTurnSpeed", turnSpeed);
	}

	@Implementation
	protected void SetForwardsControl(boolean pressed)
	{
		call("SetForwardsControl", pressed);
	}

	@Implementation
	protected void SetBackwardsControl(boolean pressed)
	{
		call("SetBackwardsControl", pressed);
	}

	@Implementation
	protected void SetLeftControl(boolean pressed)
	{
		call("SetLeftControl", pressed);
	}

	@Implementation
	protected void SetRightControl(boolean pressed)
	{
		call("SetRightControl", pressed);
	}

	@Implementation
	protected void SetRunControl(boolean pressed)
	{
		call("SetRunControl", pressed);
	}

	@Implementation
	protected boolean Notify(int eventId)
	{
		return call("Notify", eventId);
	}
}
