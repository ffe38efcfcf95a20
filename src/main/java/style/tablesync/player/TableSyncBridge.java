package style.tablesync.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands links opened with the app's scheme to the page: takeLink() once, and window.__tfLink(link).
 */
public class TableSyncBridge {

  private final Activity activity;
  private final WebView webView;
  // takeLink() runs on the WebView's thread, receive() on the main thread.
  private final AtomicReference<String> link = new AtomicReference<>();

  public TableSyncBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  public void install() {
    webView.addJavascriptInterface(this, "TableSyncBridge");
  }

  @JavascriptInterface
  public String takeLink() {
    return link.getAndSet(null);
  }

  public void receive(Intent intent) {
    Uri data = intent.getData();
    if (data == null || !Intent.ACTION_VIEW.equals(intent.getAction())
        || !activity.getString(R.string.custom_url_scheme).equals(data.getScheme())) return;
    String url = data.toString();
    link.set(url);
    webView.evaluateJavascript("(function(){try{if(window.__tfLink)window.__tfLink("
        + JSONObject.quote(url) + ");}catch(e){}})()", null);
  }
}
