package caspian.Droid;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Started by DeviceCapabilities.DetectTextureTypes. Its GL surface exists only so that OGLRender
 * can record the GL's extensions into the shared DeviceCapabilities; the renderer then finishes
 * this activity.
 */
public class CapsActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		GLSurfaceView view = new GLSurfaceView(this);
		// Request an OpenGL ES 2.0 context, as the game's view does
		view.setEGLContextClientVersion(2);
		view.setRenderer(new OGLRender(this));
		setContentView(view);
	}
}
