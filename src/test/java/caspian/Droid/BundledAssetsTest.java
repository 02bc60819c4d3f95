/*
 * Checks the app when its assets carry their own journeys. The launcher goes straight to the
 * journey that autostart.txt names. A game started with no journey copies the bundled pak into
 * storage and hands it to the engine.
 */
package caspian.Droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.EngineStandIn;

/** Runs on bundled.ap_, whose assets/pakfiles hold autostart.txt (naming Forest.pak) and Bundled.pak. */
@RunWith(RobolectricTestRunner.class)
public class BundledAssetsTest extends AppTest
{
	@Test
	public void autostartLaunchesTheNamedJourneyAtOnce()
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher goes straight to the game here, so the journey list never gets an adapter.
		assertNull(((ListView)launcher.findViewById(R.id.journeyListView)).getAdapter());
		// The most recent start, after the one of CapsActivity
		Intent game = next(launcher);
		assertEquals(CaspianDroidActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("Forest.pak", game.getStringExtra("Chosen Journey"));
	}

	@Test
	public void gameWithNoJourneyPlaysTheBundledPak() throws Exception
	{
		Robolectric.buildActivity(CaspianDroidActivity.class).setup();
		assertEquals("bundled journey\n", new String(Files.readAllBytes(new File(storage, "Bundled.pak").toPath())));
		// Entry 1 is the engine's second call, Create, and its first argument is the journey.
		assertEquals("Bundled.pak", EngineStandIn.calls.get(1)[1]);
	}
}
