/*
 * A GL renderer used only to probe the driver: on surface creation it reads the extension string,
 * sets each compressed-texture, mapped-buffer and framebuffer-object flag on the object returned
 * by DeviceCapabilities.GetBasicCapabilities by substring match, then finishes its activity. The
 * draw and resize callbacks do nothing.
 */
package caspian.Droid;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class OGLRender implements GLSurfaceView.Renderer
{     
	Activity activity;
	
	public OGLRender(Context context)
	{
		// The context must be an Activity, or the cast throws ClassCastException.
		activity = (Activity)context;
	}
	
    public void onDrawFrame(GL10 gl)
    {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	// A single space-separated string, so contains also matches a name that is only part of a
    	// longer extension name.
    	String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
    	
    	DeviceCapabilities devCaps = DeviceCapabilities.GetBasicCapabilities();
    	
    	//do a rough detection for ETC1
    	boolean ETC1_RGB8 = 	extensions.contains("OES_compressed_ETC1_RGB8_texture"); 
    	devCaps.setEtc1TexturesSupported(ETC1_RGB8);
    	
    	//do a rough detection for PVRTC
    	boolean PVR = 			extensions.contains("GL_IMG_texture_compression_pvrtc");
    	devCaps.setPvrTexturesSupported(PVR);

    	//do a rough detection for ATC
    	boolean ATC = 			extensions.contains("GL_AMD_compressed_ATC_texture") || extensions.contains("GL_ATI_texture_compression_atitc");
    	devCaps.setAtcTexturesSupported(ATC);
    	
    	//do a rough detection for DXT
    	boolean DXT = 			extensions.contains("GL_EXT_texture_compression_dxt1") || extensions.contains("GL_EXT_texture_compression_dxt3") || extensions.contains("GL_EXT_texture_compression_dxt5");
    	devCaps.setDxtTexturesSupported(DXT);
    	
    	boolean DynamicBuffers = extensions.contains("GL_OES_mapbuffer");
    	devCaps.setDynamicBufferSupported(DynamicBuffers);
    	
    	boolean FBO = extensions.contains("GL_OES_framebuffer_object");
    	devCaps.setFBOSupported(FBO);
    	
    	//free a reference to the activity for GC
    	activity.finish();
    	// Finishing the host activity ends the probe once every flag is set, and dropping the
    	// reference lets the activity be collected.
    	activity = null;
    }
 }
