/*
 * Shows the account cabinet page in a WebView built in code, with the Vault key in the page path
 * and a checked section in the fragment. onCreate builds the bar, progress strip and WebView, then
 * locks down the WebView settings before loading. The WebViewClient loads cabinet-host pages in
 * the app and hands top-level https and tg links to other apps. All other navigations are dropped.
 * The title text doubles as the status line for certificate, connection and finished-load events.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CabinetActivity extends Activity {
  private WebView web;
  private ProgressBar progress;
  private TextView title;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a stored key there is no cabinet URL to build, so the activity closes before
    // creating any views.
    String key = Vault.load(this);
    if (key.isEmpty()) { finish(); return; }
    getWindow().setStatusBarColor(Color.rgb(9,10,16));
    getWindow().setNavigationBarColor(Color.rgb(9,10,16));
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(9,10,16));
    LinearLayout bar = new LinearLayout(this); bar.setPadding(12,6,12,6); bar.setGravity(Gravity.CENTER_VERTICAL);
    Button back = new Button(this); back.setText("‹ Назад"); back.setTextColor(Color.rgb(226,221,241)); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish()); bar.addView(back);
    title = new TextView(this); title.setText("Личный кабинет"); title.setTextSize(16); title.setTextColor(Color.WHITE); bar.addView(title, new LinearLayout.LayoutParams(0,52,1));
    Button reload = new Button(this); reload.setText("↻"); reload.setContentDescription("Обновить кабинет"); reload.setTextColor(Color.WHITE); reload.setBackgroundColor(Color.TRANSPARENT); reload.setOnClickListener(v -> web.reload()); bar.addView(reload, new LinearLayout.LayoutParams(64,52));
    root.addView(bar);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); root.addView(progress, new LinearLayout.LayoutParams(-1,3));
    web = new WebView(this); web.setBackgroundColor(Color.rgb(9,10,16)); root.addView(web, new LinearLayout.LayoutParams(-1,0,1));
    setContentView(root);
    WebSettings s = web.getSettings();
    // File and content access are off and mixed content is refused, so pages load only over https.
    // Caching is off, so each load fetches fresh account data.
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
    web.setWebChromeClient(new WebChromeClient() {
      // Camera, microphone and any other web permission requests are always refused.
      @Override public void onPermissionRequest(PermissionRequest request){ request.deny(); }
      @Override public void onProgressChanged(WebView view, int value){ progress.setProgress(value); progress.setVisibility(value == 100 ? ProgressBar.GONE : ProgressBar.VISIBLE); }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        // Returning false lets the WebView load cabinet pages itself. Every other URL returns true
        // and is consumed. Only main-frame https or tg links reach another app, so subframe and
        // other-scheme navigations go nowhere.
        if (internal(u)) return false;
        if (request.isForMainFrame() && ("https".equals(u.getScheme()) || "tg".equals(u.getScheme()))) external(u);
        return true;
      }
      // Cancelling never continues past a bad certificate. The title explains why the page stays
      // blank.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); title.setText("Не удалось проверить сертификат"); }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) title.setText("Нет соединения · нажми ↻"); }
      @Override public void onPageFinished(WebView view, String url) { if (internal(Uri.parse(url))) title.setText("Личный кабинет WR VPN"); }
    });
    String section = getIntent().getStringExtra("section");
    // A missing or unknown section extra falls back to overview, so only listed fragments reach
    // the URL.
    if (!Arrays.asList("overview","renew","referral","partner","devices","support","history").contains(section)) section = "overview";
    Map<String,String> headers = new HashMap<>(); headers.put("X-WR-Client", "android");
    web.loadUrl("https://cabinet.portal.example/p/" + key + "#" + section, headers);
  }
  /**
   * Needs https, the exact cabinet host, no user info, and the default port or 443. A URL carrying
   * user info or port 8443 therefore counts as external.
   */
  static boolean internal(Uri u){ return "https".equals(u.getScheme()) && "cabinet.portal.example".equals(u.getHost()) && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443); }
  /**
   * If no app can open the link, or the start fails for another reason, a toast is shown instead
   * of a crash.
   */
  private void external(Uri u){ try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch(Exception ignored){ Toast.makeText(this, "Не найдено приложение для открытия ссылки", Toast.LENGTH_LONG).show(); } }
  @Override public void onBackPressed(){ if(web.canGoBack()) web.goBack(); else finish(); }
  /**
   * web is null when onCreate returned early for a missing key, hence the check.
   */
  @Override protected void onDestroy(){ if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
