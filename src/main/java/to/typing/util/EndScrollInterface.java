package to.typing.util;

/**
 * Used for callback to control the last scroll
 */
public interface EndScrollInterface {
	
	/**
	 * Called when the list has been scrolled to its last position.
	 */
	public void handleLastPositionScroll();
}
