package to.typing.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A WebView for HTML5 pages with video. It lives inside its own layout (getLayout), which callers
 * add to their view tree; when a page asks for full screen the video's view replaces the page in
 * that layout until the page leaves full screen.
 */
public class HTML5WebView extends WebView {
	private final FrameLayout mLayout;
	private final FrameLayout mContentView;
	private final FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private boolean mHasLoadedUrlIntoWebView = false;

	@SuppressLint("SetJavaScriptEnabled")
	public HTML5WebView(Context context) {
		super(context);

		mLayout = new FrameLayout(context);
		mContentView = new FrameLayout(context);
		mCustomViewContainer = new FrameLayout(context);
		mCustomViewContainer.setVisibility(View.GONE);
		mLayout.addView(mContentView, matchParent());
		mLayout.addView(mCustomViewContainer, matchParent());
		mContentView.addView(this, matchParent());

		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setMediaPlaybackRequiresUserGesture(false);

		setWebViewClient(new WebViewClient());
		setWebChromeClient(new FullscreenChromeClient());
	}

	private static FrameLayout.LayoutParams matchParent() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void loadUrl(String url) {
		mHasLoadedUrlIntoWebView = true;
		super.loadUrl(url);
	}

	/**
	 * True once any URL has been given to loadUrl.
	 */
	public boolean getHasLoadedUrlIntoWebView() {
		return mHasLoadedUrlIntoWebView;
	}

	/**
	 * The view to add to the screen; it holds this web view and the full-screen video container.
	 */
	public View getLayout() {
		return mLayout;
	}

	private class FullscreenChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.addView(view, matchParent());
			mCustomViewContainer.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView == null) {
				return;
			}
			mCustomViewContainer.removeView(mCustomView);
			mCustomViewContainer.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
		}
	}
}
