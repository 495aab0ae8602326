/*
 * Lets share rows switch a share target on or off by type.
 */
package to.typing.ui.ping.share;

public interface SharerStateListener {
	public void enableShare(ShareFragment.SocialType type);
	public void disableShare(ShareFragment.SocialType type);
}
