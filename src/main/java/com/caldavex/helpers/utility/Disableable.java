package com.caldavex.helpers.utility;

/**
 * A class that provides a boolean flag that can be disabled or enabled
 */
public class Disableable {
	/**
	 * Starts enabled, since a boolean field defaults to false.
	 */
	private boolean mDisabled;

	/**
	 * Set disabled to true
	 */
	public void disable() {
		mDisabled = true;
	}

	/**
	 * Set disabled to false
	 */
	public void enable() {
		mDisabled = false;
	}

	/**
	 * Get the disabled state
	 * 
	 * @return boolean: is disabled or not
	 */
	public boolean isDisabled() {
		return mDisabled;
	}
}
