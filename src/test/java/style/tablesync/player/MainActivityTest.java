/*
 * Robolectric tests drive MainActivity and inspect the shadow of its bridge's WebView to check the
 * start page and background, back handling, the flags injected after each page load, inset
 * padding, and how deep links reach the page. Each test first calls start, which registers a
 * WebView package and builds the activity. The two shadows patch ServiceWorkerController and
 * WebView so the activity can be set up without a real WebView provider.
 */
package style.tablesync.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.*;

import androidx.core.graphics.Insets;
import androidx.core.view.*;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Sw.class, MainActivityTest.Loaded.class})
public class MainActivityTest {
  /** The device's WebView provider, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class Sw {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new controller whose settings are null and whose client setter does
      // nothing.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** A WebView whose page has finished loading. */
  @Implements(WebView.class)
  public static class Loaded extends ShadowWebView {
    /**
     * A fixed progress of 100 tells any caller that the page has finished loading.
     */
    @Implementation
    protected int getProgress() { return 100; }
  }

  // The slashes and the apostrophe test quoting: JSONObject.quote escapes each slash as \/ but
  // leaves the apostrophe as it is, as the last test expects.
  private static final String LINK = "style.tablesync.player://table/42?n=it's";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowWebView web;

  // The WebView package is registered before the activity is built; setup() then takes the
  // activity through creation to resume.
  private void start(Intent intent) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(info);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = shadowOf(activity.getBridge().getWebView());
  }

  private static Intent view(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  @Test
  public void startLoadsTheAppPageOnTheDarkBackground() {
    start(null);
    assertTrue(web.getLastLoadedUrl().startsWith("https://localhost"));
    View root = activity.findViewById(android.R.id.content);
    assertEquals(0xFF131617, ((ColorDrawable) root.getBackground()).getColor());
  }

  /** Presses back; the page gives the reply, or none within 400 ms if it is null. */
  private void back(String reply) {
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(web.getLastEvaluatedJavascript().contains("window.__tfBack"));
    // The reply goes to the callback of the last evaluated script, as if the page had answered;
    // with null, the main looper advances 400 ms without an answer.
    if (reply != null) web.getLastEvaluatedJavascriptCallback().onReceiveValue(reply);
    else ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
  }

  // Trace: "true" means the page handled back, so no history step; "null" and a silent timeout
  // each go back in history, giving 2; with no history left, "false" finishes the activity.
  @Test
  public void backAsksThePageThenHistoryThenTheSystem() {
    start(null);
    web.setCanGoBack(true);
    back("true");
    assertEquals(0, web.getGoBackInvocations());
    back("null");
    back(null);
    assertEquals(2, web.getGoBackInvocations());
    web.setCanGoBack(false);
    assertFalse(activity.isFinishing());
    back("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void eachPageLoadSetsTheFlagsAndOtherHostsGetTheConnectUrl() {
    start(null);
    WebView webView = activity.getBridge().getWebView();
    // The local page gets the native-back flag, while any other host is told the local origin to
    // connect to.
    web.getWebViewClient().onPageFinished(webView, "https://localhost/");
    assertEquals("window.TF_NATIVE_BACK = true;", web.getLastEvaluatedJavascript());
    webView.loadUrl("https://table.example/");
    web.getWebViewClient().onPageFinished(webView, "https://table.example/");
    assertEquals("window.TF_CONNECT_URL = 'https://localhost';", web.getLastEvaluatedJavascript());
  }

  @Test
  public void systemBarAndCutoutInsetsPadTheContentRoot() {
    start(null);
    View root = activity.findViewById(android.R.id.content);
    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 9, 0, 0)).build());
    // The top padding of 9 comes from the cutout, which is larger than the system bars' 2; the
    // other sides come from the system bars because the cutout is 0 there.
    assertEquals(List.of(1, 9, 3, 4), List.of(root.getPaddingLeft(), root.getPaddingTop(),
        root.getPaddingRight(), root.getPaddingBottom()));
  }

  @Test
  public void aStartLinkIsTakenOnceAndOtherSchemesAreIgnored() {
    start(view(LINK));
    controller.newIntent(view("other://table/7"));
    TableSyncBridge bridge = (TableSyncBridge) web.getJavascriptInterface("TableSyncBridge");
    assertEquals(LINK, bridge.takeLink());
    // takeLink clears the link as it reads it, so a second call returns null.
    assertNull(bridge.takeLink());
  }

  @Test
  public void aLaterLinkReachesThePageHookQuoted() {
    start(null);
    controller.newIntent(view(LINK));
    assertTrue(web.getLastEvaluatedJavascript()
        .contains("window.__tfLink(\"style.tablesync.player:\\/\\/table\\/42?n=it's\")"));
  }
}
