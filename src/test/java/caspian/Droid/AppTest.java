package caspian.Droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The phone that the tests share: storage mounted, and the app's static state as at a fresh start. */
public abstract class AppTest
{
	/** The folder the app keeps journeys in. */
	protected File storage;

	@Before
	public void startPhone()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile();
		ReflectionHelpers.setStaticField(DeviceCapabilities.class, "devCaps", null);
		ReflectionHelpers.setStaticField(CaspianDroidActivity.class, "engine", null);
		ReflectionHelpers.setStaticField(CaspianDroidActivity.class, "inPauseState", false);
	}

	protected File write(String name, String text) throws IOException
	{
		File f = new File(storage, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Starts the launcher as the icon does and passes over its CapsActivity request. */
	protected LauncherActivity launcher()
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		next(launcher);
		return launcher;
	}

	protected static Intent next(Activity activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Taps the journey row showing text, then Launch. */
	protected static void launch(LauncherActivity launcher, String text)
	{
		ListView list = launcher.findViewById(R.id.journeyListView);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (((TextView)list.getChildAt(i)).getText().toString().equals(text))
			{
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		launcher.findViewById(R.id.launchButton).performClick();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
