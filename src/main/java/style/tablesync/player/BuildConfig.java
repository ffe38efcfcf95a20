package style.tablesync.player;

/**
 * {@link #DEBUG}/{@link #BUILD_TYPE} と {@link #WEBVIEW_DEBUG} を分離する。
 *
 * - {@link #DEBUG}: ログ/検証系の切替用
 * - {@link #WEBVIEW_DEBUG}: 接続画面（WebView）の検証用
 */
public final class BuildConfig {
  /** ログ/検証系の切替用 */
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "style.tablesync.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "srd";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "1.6.2";

  public static final boolean WEBVIEW_DEBUG = false;
}
