/*
 * Runs PakFileDownloader against a local HTTP server that serves the entries of served by path and
 * answers 404 for anything else. start writes a Forest .paklocation pointing at the server, sets
 * which texture types the device supports and picks the Forest download row in the launcher.
 * settle waits for the config reader's thread and then runs the main looper. beginAndWait presses
 * Begin and polls until a toast or a started activity appears. The tests cover a full download, a
 * missing pak, and how the config, the textures, Wi-Fi and a stored journey decide what happens.
 */
package caspian.Droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class PakFileDownloaderTest extends AppTest
{
	/**
	 * Response bodies by request path. A path not listed gets 404 with the body "Not found".
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	private HttpServer server;
	private File pak;
	/** While set, the server holds each config until this is counted down (at most 5 seconds). */
	private CountDownLatch hold;

	@Before
	public void startServerAndWifi() throws Exception
	{
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			try
			{
				// Only config requests, ending in .xml, are held. Paks are served at once.
				if (hold != null && exchange.getRequestURI().getPath().endsWith(".xml"))
				{
					hold.await(5, TimeUnit.SECONDS);
				}
			}
			catch (InterruptedException e)
			{
			}
			byte[] body = served.getOrDefault(exchange.getRequestURI().getPath(), "Not found".getBytes());
			// The length is sent before the body and matches it exactly.
			exchange.sendResponseHeaders(served.containsKey(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Wi-Fi counts as connected in every test unless a test turns it off.
		wifi(true);
		pak = new File(storage, "DownloadedJourneys/Forest.pak");
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void wifi(boolean connected)
	{
		ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi entry is set, and its state alone decides whether the phone is connected.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A journey config offering a pak for each texture type given. */
	private String config(String... types)
	{
		// The FileStamp and Quality come back as lines two and three of the .info file that a
		// download leaves.
		StringBuilder xml = new StringBuilder("<Journey><JourneyInfo><FileStamp>stamp-2</FileStamp><Quality>High</Quality></JourneyInfo>");
		for (String type : types)
		{
			// Each pak's URL ends in its type name, so downloadURL shows which type was picked.
			xml.append("<PakFile><Type>" + type + "</Type><URL>" + url("/" + type + ".pak") + "</URL></PakFile>");
		}
		return xml.append("</Journey>").toString();
	}

	/** Picks the download row "Forest *" in the launcher on a device with the given textures. */
	private PakFileDownloader start(String config, String textures) throws Exception
	{
		if (config != null)
		{
			served.put("/Forest.xml", config.getBytes());
		}
		write("Forest.paklocation", url("/Forest.xml"));
		LauncherActivity launcher = launcher();
		DeviceCapabilities devCaps = DeviceCapabilities.GetBasicCapabilities();
		// These are set after launcher(), whose CapsActivity request is passed over and never run,
		// and before the row is chosen, so the downloader sees them.
		devCaps.setDxtTexturesSupported(textures.contains("DDS"));
		devCaps.setPvrTexturesSupported(textures.contains("PVR"));
		devCaps.setAtcTexturesSupported(textures.contains("ATC"));
		devCaps.setEtc1TexturesSupported(textures.contains("ETC"));
		launch(launcher, "Forest *");
		return Robolectric.buildActivity(PakFileDownloader.class, next(launcher)).setup().get();
	}

	/** Lets the config's reader finish and its outcome reach the screen. */
	private static void settle() throws InterruptedException
	{
		// Waits at most 1000 × 10 ms, about 10 seconds, for Phone.appThreadRunning to go false.
		// idle then delivers the messages that are waiting.
		for (int i = 0; i < 1000 && Phone.appThreadRunning(); i++)
		{
			Thread.sleep(10);
		}
		idle();
	}

	private PakFileDownloader open(String config, String textures) throws Exception
	{
		PakFileDownloader downloader = start(config, textures);
		settle();
		return downloader;
	}

	private static void beginAndWait(PakFileDownloader downloader) throws InterruptedException
	{
		downloader.findViewById(R.id.buttonBeginDownload).performClick();
		// Polls for up to about 10 seconds. An error shows as a toast, and success shows as a
		// started activity.
		for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null && shadowOf(downloader).peekNextStartedActivity() == null; i++)
		{
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void downloadsThePakAndLaunchesIt() throws Exception
	{
		// 300000 bytes is 292 kilobytes, which crosses four 64 KB progress steps. The fixed seed
		// gives the same bytes on every run.
		byte[] bytes = new byte[300000];
		new Random(7).nextBytes(bytes);
		served.put("/ETC.pak", bytes);
		hold = new CountDownLatch(1);
		// The device supports only ETC, so of DDS and ETC the ETC pak is the one to download.
		PakFileDownloader downloader = start(config("DDS", "ETC"), "ETC");
		// The screen is up while the server still holds the config
		assertNull(downloader.downloadURL);
		hold.countDown();
		settle();

		beginAndWait(downloader);
		Intent game = next(downloader);
		assertNotNull(game);
		assertEquals(pak.getPath(), game.getStringExtra("Chosen Journey"));
		assertArrayEquals(bytes, Files.readAllBytes(pak.toPath()));
		// The .info holds 1, the FileStamp and the Quality, each ending in CRLF.
		assertEquals("1\r\nstamp-2\r\nHigh\r\n", new String(Files.readAllBytes(new File(storage, "DownloadedJourneys/Forest.info").toPath())));
	}

	@Test
	public void aPakThatTheServerLacksLeavesNoFile() throws Exception
	{
		PakFileDownloader downloader = open(config("ETC"), "ETC");

		beginAndWait(downloader);
		// /ETC.pak isn't in served, so the server answers 404, and the toast carries that status.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		assertFalse(pak.exists());
		// No file of any kind is left in DownloadedJourneys.
		assertEquals(0, pak.getParentFile().list().length);
	}

	@Test
	public void configRules() throws Exception
	{
		// With no config served, the reader reports that the remote file does not exist.
		open(null, "ETC");
		assertEquals("Remote file " + url("/Forest.xml") + " does not exist", ShadowToast.getTextOfLatestToast());

		// These four lines show the order of preference among supported types: DDS, then PVR, then
		// ATC, then ETC, whatever their order in the config.
		assertEquals(url("/DDS.pak"), open(config("ETC", "ATC", "PVR", "DDS"), "ETC ATC PVR DDS").downloadURL);
		assertEquals(url("/PVR.pak"), open(config("ETC", "ATC", "PVR", "DDS"), "ETC ATC PVR").downloadURL);
		assertEquals(url("/ATC.pak"), open(config("ETC", "ATC", "PVR", "DDS"), "ETC ATC").downloadURL);
		assertEquals(url("/ETC.pak"), open(config("ETC", "ATC", "PVR", "DDS"), "ETC").downloadURL);
		assertEquals(url("/DDS.pak"), open(config("DDS", "PVR"), "ETC").downloadURL);
		// A config that offers only PVR to an ETC-only device leaves Begin disabled.
		assertFalse(open(config("PVR"), "ETC").findViewById(R.id.buttonBeginDownload).isEnabled());

		// Without Wi-Fi, Begin is disabled and the Wi-Fi settings button is enabled.
		wifi(false);
		PakFileDownloader noWifi = open(config("ETC"), "ETC");
		assertFalse(noWifi.findViewById(R.id.buttonBeginDownload).isEnabled());
		assertTrue(noWifi.findViewById(R.id.buttonWifiSettings).isEnabled());

		write("DownloadedJourneys/Forest.pak", "pak");
		write("DownloadedJourneys/Forest.info", "1\r\nstamp-2\r\nHigh\r\n");
		// The stored pak's .info carries the same stamp and quality as the config, so the game
		// launches at once with no download.
		assertEquals(pak.getPath(), next(open(config("ETC"), "ETC")).getStringExtra("Chosen Journey"));
		// A stored journey file left empty by a failed save means the pak is downloaded again
		write("DownloadedJourneys/Forest.info", "");
		assertNull(next(open(config("ETC"), "ETC")));

		// A server that can't be reached, and a URL with a space, fail to download the config
		assertEquals(RemotePakConfigReader.Status.FailedToDownloadConfigFile, new RemotePakConfigReader().Connect("http://127.0.0.1:1/Forest.xml"));
		assertEquals(RemotePakConfigReader.Status.FailedToDownloadConfigFile, new RemotePakConfigReader().Connect(url("/My Forest.xml")));
	}
}
