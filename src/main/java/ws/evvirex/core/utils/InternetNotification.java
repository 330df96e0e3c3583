package ws.evvirex.core.utils;

/**
 * The Interface InternetNotification.
 */
public interface InternetNotification {
	
	/**
	 * Mandatory method implementation to inform the network connection state
	 *
	 * @param connected the connected
	 */
	public abstract void stateChanged(boolean connected);
	
}
