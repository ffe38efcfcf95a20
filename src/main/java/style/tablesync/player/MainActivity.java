/*
 * Sends each back press first to a page-defined JavaScript handler, then to WebView history, and
 * finally to the system. It also pads the content view for system bars and cutouts, and feeds the
 * launch intent and later intents to TableSyncBridge. handleBack and its two completions, a 400 ms
 * timeout and the script callback, share backPending and backSeq. Whichever completion comes first
 * decides the outcome, and the other finds the state already cleared and returns.
 */
package style.tablesync.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * 戻る操作を JS 側へ先に渡し、処理されなければ WebView の履歴またはシステムへ渡す MainActivity。
 */
public class MainActivity extends BridgeActivity {

  private static final long BACK_JS_TIMEOUT_MS = 400;
  /**
   * The script yields true only when window.__tfBack exists and returns a truthy value; if it
   * throws, the result is false, so native handling runs.
   */
  private static final String BACK_JS = "(function(){try{return !!(window.__tfBack&&window.__tfBack());}catch(e){return false;}})()";
  private static final String LOCAL_HOST = "localhost";
  private static final String CONNECT_URL = "https://" + LOCAL_HOST;
  private TableSyncBridge tsBridge;
  private final Handler backTimer = new Handler(Looper.getMainLooper());
  private boolean backPending = false;
  /**
   * Incremented once per accepted press, so a timeout or callback from an earlier press fails the
   * seq check.
   */
  private int backSeq = 0;

  private void installBackHandler() {
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        handleBack(this);
      }
    });
  }

  private void handleBack(OnBackPressedCallback callback) {
    WebView wv = bridge == null ? null : bridge.getWebView();
    if (wv == null) {
      passBackToSystem(callback);
      return;
    }
    // While a press awaits its answer, further presses are dropped, not queued.
    if (backPending) return; // 2重抑止
    backPending = true;
    final int seq = ++backSeq;

    Runnable timeout = () -> {
      if (!backPending || seq != backSeq) return;
      backPending = false;
      historyBackOrSystem(wv, callback);
    };
    backTimer.postDelayed(timeout, BACK_JS_TIMEOUT_MS);

    wv.evaluateJavascript(BACK_JS, (raw) -> {
      if (!backPending || seq != backSeq) return;
      backPending = false;
      backTimer.removeCallbacks(timeout);
      // evaluateJavascript reports the JSON form of the result, so boolean true arrives as the
      // string "true"; null, "false" or anything else falls through.
      if ("true".equals(raw)) return; // JS 側で処理済み
      historyBackOrSystem(wv, callback);
    });
  }

  private void historyBackOrSystem(WebView wv, OnBackPressedCallback callback) {
    if (wv.canGoBack()) {
      wv.goBack();
      return;
    }
    passBackToSystem(callback);
  }

  private void passBackToSystem(OnBackPressedCallback callback) {
    // Disabling this callback keeps the re-dispatch from landing in handleBack again; finally
    // re-enables it even if the next handler throws.
    callback.setEnabled(false);
    try {
      getOnBackPressedDispatcher().onBackPressed();
    } finally {
      callback.setEnabled(true);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so a later getIntent() returns this one, not the launch intent.
    setIntent(intent);
    if (tsBridge != null) {
      tsBridge.receive(intent);
    }
  }

  @Override
  public void onDestroy() {
    // Drops a pending back timeout so it cannot fire after the activity is destroyed.
    backTimer.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // WebView の remote debugging は DEBUG ビルドか WEBVIEW_DEBUG 時のみ有効化する
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG || BuildConfig.WEBVIEW_DEBUG);
    // 背景色を設定
    View root = findViewById(android.R.id.content);
    root.setBackgroundColor(0xFF131617);

    // Handle System Bars (Status/Navigation) and Display Cutouts (Notches)
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      // Reporting the insets as consumed keeps child views from padding for them again.
      return WindowInsetsCompat.CONSUMED;
    });

    installBackHandler();
    tsBridge = new TableSyncBridge(this, bridge.getWebView());
    tsBridge.install();
    // The launch intent is delivered once here; later ones arrive through onNewIntent.
    tsBridge.receive(getIntent());
    bridge.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        webView.evaluateJavascript("window.TF_NATIVE_BACK = true;", null);
        String currentUrl = webView.getUrl();
        String host = currentUrl == null ? null : Uri.parse(currentUrl).getHost();
        // A null URL also counts as not localhost, so the connect URL is injected then too.
        if (!LOCAL_HOST.equals(host)) {
          webView.evaluateJavascript("window.TF_CONNECT_URL = '" + CONNECT_URL + "';", null);
        }
      }
    });
  }
}
