/*
 * Shows a web page in a WebView with a top bar and progress indicator, configured by intent extras
 * read in onCreate. When loading reaches 100, the loading layout is hidden, the WebView is shown,
 * and an optional anchor is set as the location hash through an escaped script literal. With link
 * overriding on, a "firsthand" page opens each navigated link in a new WebViewer marked
 * "firsthanddetail", whose shareOnClick sends the share link as plain text.
 */
package hk.obvotix.richland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class WebViewer extends ABActivity {

	private WebView myWebView;
	String url;
	String title;
	private String anchor;
	Boolean zoomSupport;
	Boolean noBackgroundColor;
	Boolean overrideUrlLoading;String sharelink;
	/**
	 * Starts empty so the equals checks in the link handler and shareOnClick have a value even
	 * without extras.
	 */
	String urlpage = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webviewer);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,Window.PROGRESS_VISIBILITY_ON);
		final Activity activity = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			title = extras.getString("title");
			url = extras.getString("link");
			anchor = extras.getString("anchor", "");
			sharelink = extras.getString("sharelink");
			urlpage = extras.getString("urlpage", "");
			zoomSupport = extras.getBoolean("zoomSupport", true);
			noBackgroundColor = extras.getBoolean("noBackgroundColor", false);
			overrideUrlLoading = extras.getBoolean("overrideUrlLoading", false);
		}
		TopBar.add(this,"WebViewer", title);

		myWebView = (WebView) findViewById(R.id.webview);
		if (noBackgroundColor) {
			myWebView.setBackgroundColor(0x00000000);
		}
		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		if (zoomSupport) {
			myWebView.getSettings().setSupportZoom(true);
			myWebView.getSettings().setBuiltInZoomControls(true);
		}
		myWebView.getSettings().setLoadWithOverviewMode(true);	
		myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different
				// scales.
				activity.setProgress(progress * 100);
				if (progress == 100){
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					if (anchor.length()>0){
					myWebView.loadUrl( "javascript:window.location.hash="+ toScriptString(anchor) );
					}
					myWebView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		if (overrideUrlLoading) {
			myWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// On a "firsthand" page the link goes to a new WebViewer instead of loading
					// here; returning true keeps this view from loading it too.
					if(urlpage.equals("firsthand")){
						Intent intent = new Intent(getApplication(),
								WebViewer.class);
						Bundle bundle = new Bundle();
						bundle.putString("title", Language.MyLocalizedString(getApplication(),
								R.string.Firsthand_Detail));
						bundle.putString("link",url);	
						bundle.putString("sharelink",url);	
						bundle.putString("urlpage","firsthanddetail");	
						intent.putExtras(bundle);
						startActivity(intent);
						return true;
					}else{
					// Other pages load the link in the same view; true is still returned because
					// the load is already started manually.
					view.loadUrl(url);
					}
					return true;
				}
			});
		}
		// Request focus on touch so that input fields in the page can receive text
		myWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Focus is requested only on down or up and only when missing; returning false
				// lets the WebView still handle the touch for scrolling and clicks.
				if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
						&& !v.hasFocus()) {
					v.requestFocus();
				}
				return false;
			}
		});
		myWebView.loadUrl(url);
		
	}
	
	
	
	private static String toScriptString(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}
	
	public void shareOnClick(View v) {
		String sharebody ="";
		
		// Only "firsthanddetail" pages get body text; any other page shares an empty text.
		if(urlpage.equals("firsthanddetail")){
			sharebody = "一手新盤\n"+"詳情:"+sharelink;
		}
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sendIntent.putExtra(Intent.EXTRA_TEXT, sharebody);
		startActivity(Intent.createChooser(sendIntent,Language.MyLocalizedString(this, R.string.Share_via)));
	}
}
