/*
 * Shows the FAQ page from the app's bundled assets in a WebView under a toolbar with a back arrow.
 * It picks the Russian HTML file when the device language is Russian and the default file
 * otherwise.
 */
package selnelix.xsmartalarm;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class FAQActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);

        /* Устанавливаем Toolbar вместо обычного ActionBar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.LTGRAY);
            getSupportActionBar().setTitle("FAQ");
            toolbar.setSubtitle(getResources().getString(R.string.app_name));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        // With a plain WebViewClient attached, links that are clicked open inside this WebView
        // instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        // UTF-8 is used for any page that does not declare its own charset.
        settings.setDefaultTextEncodingName("utf-8");

        // Only an exact "ru" language code selects the Russian page. Every other language,
        // including other Cyrillic-script ones, gets the default file.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            webView.loadUrl("file:///android_asset/FAQ_ru.html");
        } else {
            webView.loadUrl("file:///android_asset/FAQ.html");
        }
    }
}
