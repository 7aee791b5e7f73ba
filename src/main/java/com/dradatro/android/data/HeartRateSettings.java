/*
 * Carries one on/off flag as a Serializable object; it has no other state and does no checks.
 */
package com.dradatro.android.data;

import java.io.Serializable;

/**
 * Heart rate monitor settings. GlobalSettings stores the flag under "hr_autosearch_enabled": when
 * it is set, the app searches for the monitor on its own. Off by default.
 */
public class HeartRateSettings implements Serializable 
{
	private static final long serialVersionUID = 3127385010469331962L;
	
	/**
	 * The field starts false, so isEnabled returns false until setEnabled(true) is called.
	 */
	private boolean enabled = false;
	
	public HeartRateSettings()
	{
		
	} // end HeartRateSettings()

	
	/**
	 * 
	 * @return whether the heart rate monitor is used
	 */
	public boolean isEnabled()
	{
		return this.enabled;
		
	} // end isEnabled()

	
	/**
	 * 
	 * @param enabled whether the heart rate monitor is used
	 */
	public void setEnabled( final boolean enabled )
	{
		this.enabled = enabled;
		
	} // end setEnabled()

} // end class
