/*
 * Names two product variants and fixes which one this build selects.
 */
package caspian.Droid;

public class Config
{
	public static enum Product
	{
		VBS_WORLDS,
		THINKING_WORLDS,
	}

	/**
	 * Package-private compile-time constant; selecting the other product means editing this line.
	 */
	static final Product PRODUCT = Product.VBS_WORLDS;
}
