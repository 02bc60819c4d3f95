/*
 * Checks that starting the launcher asks for CapsActivity first. CapsActivity, once its GL surface
 * has answered the extension string, finishes itself and leaves DeviceCapabilities flags that
 * match that string.
 */
package caspian.Droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapsActivityTest extends AppTest
{
	@After
	public void restoreGL()
	{
		// gl.extensions is a system property and outlives the test, so it is cleared before the
		// next test runs.
		System.clearProperty("gl.extensions");
	}

	@Test
	public void recordsTheTexturesThatTheGLSupports()
	{
		// ETC1 and mapbuffer are listed, and no PVR, ATC or DXT extension is, which the false
		// assertions below rely on.
		System.setProperty("gl.extensions", "GL_OES_depth24 GL_OES_compressed_ETC1_RGB8_texture GL_OES_mapbuffer");
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent caps = next(launcher);
		assertEquals(CapsActivity.class.getName(), caps.getComponent().getClassName());

		assertTrue(Robolectric.buildActivity(CapsActivity.class, caps).setup().get().isFinishing());
		DeviceCapabilities devCaps = DeviceCapabilities.GetBasicCapabilities();
		assertTrue(devCaps.areEtc1TexturesSupported());
		assertTrue(devCaps.areDynamicBufferSupported());
		assertFalse(devCaps.arePvrTexturesSupported());
		assertFalse(devCaps.areAtcTexturesSupported());
		assertFalse(devCaps.areDxtTexturesSupported());
	}
}
