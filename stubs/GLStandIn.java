package stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's GL, in force for every run under Robolectric (robolectric.properties).
 * A GLSurfaceView given a renderer gets what a device's GL thread does once the activity has been
 * created: onSurfaceCreated, onSurfaceChanged with the surface's size (its fixed size, else the
 * screen's), then one onDrawFrame, all on the main looper. Its GL10 draws nothing; glGetString
 * (GL_EXTENSIONS) answers the system property gl.extensions, by default DEFAULT_EXTENSIONS.
 */
@Implements(GLSurfaceView.class)
public class GLStandIn extends ShadowGLSurfaceView
{
	public static final String DEFAULT_EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_mapbuffer";

	@RealObject private GLSurfaceView view;
	private int width;
	private int height;

	private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
	{
		@Override
		public void setFixedSize(int w, int h)
		{
			width = w;
			height = h;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getName().equals("glGetString") && (Integer)args[0] == GL10.GL_EXTENSIONS
						? System.getProperty("gl.extensions", DEFAULT_EXTENSIONS)
						: method.getReturnType() == int.class ? 0 : null);
		new Handler(Looper.getMainLooper()).post(() ->
		{
			renderer.onSurfaceCreated(gl, null);
			if (width == 0)
			{
				width = view.getResources().getDisplayMetrics().widthPixels;
				height = view.getResources().getDisplayMetrics().heightPixels;
			}
			renderer.onSurfaceChanged(gl, width, height);
			renderer.onDrawFrame(gl);
		});
	}
}
