/*
 * Shows a GIF in a WebView that is scaled to fit the screen. The GIF's path arrives as a string
 * extra under KEY_GIF_VIEW. The back handler only forwards to the normal back navigation.
 */
package tr.com.elrelix.etkinlik.gif;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.zalviro.R;

public class GifViewerActivity extends AlchemyBaseActivity {

	public static final String URI_SCHEME_LOCAL_FILE = "file:";
	public static String KEY_GIF_VIEW = "GIF";
	WebView webViewForGifPreview;
	ImageView buttonBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gif_screen);

		webViewForGifPreview = (WebView) findViewById(R.id.gifview);
		String gifPath = getIntent().getStringExtra(KEY_GIF_VIEW);

		webViewForGifPreview.getSettings().setLoadWithOverviewMode(true);
		webViewForGifPreview.getSettings().setUseWideViewPort(true);
		// A path without the "file:" prefix gets it prepended, so "/sdcard/a.gif" loads as
		// "file:/sdcard/a.gif". A path that already has the prefix passes through unchanged.
		webViewForGifPreview.loadUrl(
				String.format("%s", gifPath.startsWith(URI_SCHEME_LOCAL_FILE) ? gifPath : URI_SCHEME_LOCAL_FILE + gifPath));
	}

	/**
	 * Takes a View so it can serve as a click handler; the view itself is ignored.
	 */
	public void onBack(View view) {

		onBackPressed();
	}
}
