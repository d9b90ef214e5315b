package drarania.util;

/**
 * Called when a watched state changes, such as the machine waking up.
 */
public interface StateListener {
	void handleEvent();
}
