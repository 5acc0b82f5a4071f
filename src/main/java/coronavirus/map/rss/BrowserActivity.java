/*
 * Reads its three extras once in onCreate and keeps them for sharing. It loads the page in a
 * WebView set up by Version.webviewConfig, and its single menu item shares the page as plain text.
 */
package coronavirus.map.rss;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import coronavirus.map.R;
import coronavirus.map.Version;

// In-app browser for the extras url, title and desc, with a Share action.
public class BrowserActivity extends AppCompatActivity {

    private String url, title, desc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = extra("url");
        title = extra("title");
        desc = extra("desc");
        WebView webView = new WebView(this);
        setContentView(webView);
        Version.webviewConfig(webView);
        // Without a client of its own the WebView would hand links to an outside browser; this
        // default client keeps navigation in the app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // An empty title, including a missing extra, keeps the activity's default label.
        if (!title.isEmpty())
            setTitle(title);
    }

    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        // Missing extras become empty strings, so later uses need no null checks. For example,
        // Version.go2Website passes no desc, so the shared text has an empty middle line.
        return value == null ? "" : value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // the Share item, the only one
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + "\n" + desc + "\n" + url);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
        return true;
    }
}
