/*
 * Callbacks CloudAdapter fires when its loading-more flag turns on and off.
 */
package to.typing.ui.cloud;

public interface OnLoadMoreChangeListener {
   public void didStartLoadingMore();
   
   public void didEndLoadingMore();
}
