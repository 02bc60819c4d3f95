/*
 * Checks the launcher's journey list and Launch button against files written into storage. A .pak
 * shows under its bare name and starts the game. A .paklocation shows as its name plus " *" and
 * starts PakFileDownloader with the URL on its first line. Nothing starts when no row is chosen or
 * when the location file can't be read.
 */
package caspian.Droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends AppTest
{
	@Test
	public void listsStoredAndDownloadableJourneys() throws Exception
	{
		ListView empty = launcher().findViewById(R.id.journeyListView);
		// With no journeys in storage the list has no adapter at all.
		assertNull(empty.getAdapter());

		write("Forest.pak", "pak");
		write("Desert.paklocation", "http://localhost/Desert.xml\n");
		ListAdapter rows = ((ListView)launcher().findViewById(R.id.journeyListView)).getAdapter();
		// A TreeSet sorts the rows, so the check doesn't depend on the order the launcher lists
		// them in.
		Set<Object> shown = new TreeSet<>();
		for (int i = 0; i < rows.getCount(); i++)
		{
			shown.add(rows.getItem(i));
		}
		assertEquals("[Desert *, Forest]", shown.toString());
	}

	@Test
	public void launchStartsTheChosenJourneyOrItsDownload() throws Exception
	{
		write("Forest.pak", "pak");
		// Only the first line is passed on as the config URL, and the second line is not.
		File location = write("Desert.paklocation", "http://localhost/Desert.xml\nignored\n");
		LauncherActivity launcher = launcher();

		// "none" matches no row, so nothing is chosen and Launch starts nothing.
		launch(launcher, "none");
		assertNull(next(launcher));

		((CheckBox)launcher.findViewById(R.id.checkBox1)).setChecked(true);
		launch(launcher, "Forest");
		Intent game = next(launcher);
		assertEquals(CaspianDroidActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("Forest.pak", game.getStringExtra("Chosen Journey"));
		// The checked box reaches the game as the "Stretch to fit" extra.
		assertTrue(game.getBooleanExtra("Stretch to fit", false));

		launch(launcher, "Desert *");
		Intent download = next(launcher);
		assertEquals(PakFileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals("http://localhost/Desert.xml", download.getStringExtra("pakConfigLocation"));
		// The pak is placed under DownloadedJourneys in storage and named after the .paklocation
		// file.
		assertEquals(storage + "/DownloadedJourneys/Desert.pak", download.getStringExtra("pakDestination"));

		// The row stays chosen, but its file is gone, so pressing Launch again can't read the
		// location.
		location.delete();
		launcher.findViewById(R.id.launchButton).performClick();
		assertNull(next(launcher));
		assertEquals("Failed to read the local configuration file for this journey", ShadowToast.getTextOfLatestToast());
	}
}
