/*
 * Connects Java to the CaspianDroid native library: the constructor loads it, and the native
 * methods pass startup, hardware capabilities, touch and movement input, and lifecycle events to
 * it. Notify turns an EventID into its int code before the native call.
 */
package caspian.Droid;

public class Engine
{
	public boolean Notify(EventID notification)
	{
		return Notify(notification.getNative());
	}

	/**
	 * If loading fails the error is only printed, so the object is still created and any later
	 * native call throws UnsatisfiedLinkError.
	 */
	public Engine()
	{	
		try
		{	
			Package thisPackage = this.getClass().getPackage();
			String packageName = thisPackage.getName();
			
			System.out.println("Package:" + packageName);
			
            System.loadLibrary("CaspianDroid");
            
            System.out.println("Loaded CaspianDroid");
            System.out.println("----------------------");
            
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
        }
	}
	
	public native void javaCallJNI();
    public native boolean Create(String journey);
    public native boolean RendererFunction();
    
	public native void SetHardwareCapabilities(int touchesSupported, int screenWidth, int screenHeight, int displayWidth, int displayHeight, int flags,
												String deviceModel, long availableMemory, long availableMemoryMB, 
												String networkName, String applicationLocation, String fileSeparator, int version);
    /**
     * touch identifies which pointer the event belongs to; the four touch methods share this
     * signature.
     */
    public native void SetTouchBegan(int touch, float x, float y);
    public native void SetTouchMoved(int touch, float x, float y);
    public native void SetTouchEnd(int touch, float x, float y);
    public native void SetTouchCancelled(int touch, float x, float y);
    
    public native void SetTurnSpeed(float turnSpeed);
    public native void SetForwardsControl(boolean pressed);
    public native void SetBackwardsControl(boolean pressed);
    public native void SetLeftControl(boolean pressed);
    public native void SetRightControl(boolean pressed);
    public native void SetRunControl(boolean pressed);
    
    /**
     * Private, so callers can only pass the codes defined as EventID constants through
     * Notify(EventID).
     */
    private native boolean Notify(int eventId);
    
    void callFromCPP() 
    {
        System.out.println("Call from CPP");
    }
}
