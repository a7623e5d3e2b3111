package de.evmerel.contourtimesyncotg;

/**
 * Implemented by the activity and its fragments so a change in stored data can refresh every
 * visible widget.
 */
public interface FrontendUpdater {
	/**
	 * Update UI elements with data from cache
	 */
	public void updateFrontend();
}
