/*
 * Hosts a web launcher page in a full-screen WebView and lets that page open apps by tile name
 * through a JavaScript bridge. The page calls Bridge.launch, which hands the name to doLaunch on
 * the UI thread. doLaunch tries the tile's known packages, then a generic system intent, then
 * shows a toast. onCreate configures the WebView, keeps portal and bundled-asset pages inside it,
 * sends other URLs to outside apps, and falls back to a bundled page when the main frame fails to
 * load. A delayed call to maybeHomePrompt offers to make the app the default Home screen, snoozed
 * by a timestamp in shared preferences.
 */
package com.ixbevia.constellationlauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    // Live launcher URL.
  static final String LIVE = "https://portal.example/";

    /**
     * Set in onCreate; the null checks in the back and lifecycle overrides guard calls that arrive
     * before it exists.
     */
    WebView webView;

  // Exposed to JavaScript as "NextGenLaunch"; launches a tile by name.
    public class Bridge {
        /**
         * WebView calls this on a background thread, not the UI thread, so the work is posted with
         * runOnUiThread; the true result only means the request was queued, not that anything
         * launched.
         */
        @JavascriptInterface
        public boolean launch(final String name) {
            runOnUiThread(new Runnable() {
                @Override public void run() { doLaunch(name); }
            });
            return true;
        }
    }

  /**
   * Resolves a tile name in three stages: the first candidate package with a launch intent, then a
   * system intent for the tile's function, then a toast. The map is rebuilt on every call.
   * Example: for "Camera" with none of its packages installed, the loop finds no launch intent and
   * the fallback opens MediaStore.ACTION_IMAGE_CAPTURE.
   */
  void doLaunch(String name) {
        // Candidate packages per tile, in order of preference.
    Map<String, String[]> pkgs = new HashMap<String, String[]>();
        pkgs.put("Phone", new String[]{"com.google.android.dialer","com.android.dialer","com.samsung.android.dialer"});
        pkgs.put("Messages", new String[]{"com.google.android.apps.messaging","com.samsung.android.messaging"});
        pkgs.put("Call", new String[]{"com.ixbevia.voip"});
        pkgs.put("Mail", new String[]{"com.google.android.gm","com.microsoft.office.outlook"});
        pkgs.put("Map", new String[]{"com.ixbevia.map","com.google.android.apps.maps"});
        pkgs.put("Browser", new String[]{"com.android.chrome","com.sec.android.app.sbrowser","org.mozilla.firefox"});
        pkgs.put("Store", new String[]{"com.ixbevia.store","com.android.vending"});
        pkgs.put("Photos", new String[]{"com.google.android.apps.photos","com.sec.android.gallery3d"});
        pkgs.put("Music", new String[]{"com.google.android.apps.youtube.music","com.spotify.music"});
        pkgs.put("Video", new String[]{"com.google.android.youtube"});
        pkgs.put("Camera", new String[]{"com.google.android.GoogleCamera","com.sec.android.app.camera","com.android.camera2"});
        pkgs.put("Scanner", new String[]{"com.ixbevia.scanner"});
        pkgs.put("Crime", new String[]{"com.ixbevia.crimeradar"});
        pkgs.put("Circles", new String[]{"com.ixbevia.circles"});
        pkgs.put("Dispatch", new String[]{"com.ixbevia.dispatch"});
        pkgs.put("Business", new String[]{"com.ixbevia.business"});
        pkgs.put("Manual", new String[]{"com.ixbevia.repairguides"});
        pkgs.put("Vault", new String[]{"com.ixbevia.vault"});
        pkgs.put("Home", new String[]{"com.ixbevia.home"});
        pkgs.put("Calm", new String[]{"com.ixbevia.calm"});
        pkgs.put("Health", new String[]{"com.ixbevia.health","com.google.android.apps.fitness"});
        pkgs.put("Notes", new String[]{"com.google.android.keep","com.samsung.android.app.notes"});
        pkgs.put("Docs", new String[]{"com.google.android.apps.docs"});
        pkgs.put("Sheets", new String[]{"com.google.android.apps.docs.editors.sheets"});
        pkgs.put("Slides", new String[]{"com.google.android.apps.docs.editors.slides"});
        pkgs.put("Calendar", new String[]{"com.google.android.calendar","com.samsung.android.calendar"});
        pkgs.put("Clock", new String[]{"com.google.android.deskclock","com.sec.android.app.clockpackage"});
        pkgs.put("Files", new String[]{"com.google.android.apps.nbu.files","com.sec.android.app.myfiles","com.google.android.documentsui"});
        pkgs.put("Calculator", new String[]{"com.ixbevia.calculator","com.google.android.calculator","com.sec.android.app.popupcalculator"});
        pkgs.put("Translate", new String[]{"com.google.android.apps.translate"});

        // Unknown names give null and go straight to the fallback; "Settings", "Weather", "Shop"
        // and "Help" are handled only there.
        String[] candidates = pkgs.get(name);
        if (candidates != null) {
      for (String p : candidates) {
                Intent i = getPackageManager().getLaunchIntentForPackage(p);
                // Returning at the first package that yields a launch intent makes array order the
                // preference order.
                if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; }
            }
        }
        // Fallback: fire a system intent for the tile's function
    try {
            // startActivity throws when no app handles the intent, for example no dialer for
            // ACTION_DIAL; the catch lets that case reach the toast.
            Intent i = null;
            if (name.equals("Settings")) i = new Intent(Settings.ACTION_SETTINGS);
            else if (name.equals("Phone")) i = new Intent(Intent.ACTION_DIAL);
            else if (name.equals("Messages")) i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            else if (name.equals("Mail")) i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            else if (name.equals("Browser")) i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
            else if (name.equals("Camera")) i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            else if (name.equals("Calendar")) i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time"));
            else if (name.equals("Clock")) i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            else if (name.equals("Weather")) i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=weather"));
            else if (name.equals("Shop")) i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=shop"));
            else if (name.equals("Help")) i = new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + "get/"));
            // Reached with a non-null intent only for the names listed above; mapped tiles without
            // a fallback, such as "Video", fall through to the toast.
            if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; }
        } catch (Exception ignored) {}
        // Also shown when a fallback intent failed to start, since the catch swallows that error.
        Toast.makeText(this, name + " is not installed yet", Toast.LENGTH_SHORT).show();
    }

    /**
     * Settings and the bridge are applied before the first loadUrl so the initial page already
     * runs with JavaScript and sees NextGenLaunch.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets page audio and video start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); // always fetch the latest launcher

        // Pages loaded in this WebView reach the bridge as window.NextGenLaunch.launch(name).
        webView.addJavascriptInterface(new Bridge(), "NextGenLaunch");
        webView.setWebViewClient(new WebViewClient() {
      // Only main-frame failures switch pages; a failed image or script inside a loaded page
      // leaves that page in place.
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (r.isForMainFrame()) v.loadUrl("file:///android_asset/app.html"); // offline backup launcher
            }
      // Returning false keeps portal and bundled-asset pages in the WebView; any other URL goes to
      // an outside app via ACTION_VIEW and returning true cancels it here, so if no app accepts it
      // nothing happens.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                if (isPortal(r.getUrl()) || u.startsWith("file:///android_asset/")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignored) {}
                return true;
            }
        });

       // Load the portal link this app was opened with, unless it is a /get link; otherwise load the launcher root.
    String url = LIVE;
        Intent launchIntent = getIntent();
        // Example: a launch URI on the portal host such as /news/ is loaded directly, while one
        // containing "/get" anywhere, or any non-https or other-host URI, keeps the root URL.
        if (launchIntent != null && launchIntent.getData() != null) { Uri du = launchIntent.getData(); String d = du.toString(); if (isPortal(du) && !d.contains("/get")) url = d; } // drop /get links
        webView.loadUrl(url);

    // After the launcher loads, offer to make this the default Home app.
        webView.postDelayed(new Runnable() { @Override public void run() {
            // The 2500 ms delay lets the first page show before the dialog; posting to the WebView
            // runs this on the UI thread.
            maybeHomePrompt();
        }}, 2500);
    }

    // True when the URI is an https link on the launcher portal's host.
    private boolean isPortal(Uri u) {
        // A null URI or one without a host, such as "mailto:", is rejected before comparing.
        if (u == null || u.getHost() == null) return false;
        String host = Uri.parse(LIVE).getHost();
        // Scheme and host compare case-insensitively; port and path are not checked, so any path
        // on the portal host matches.
        return "https".equalsIgnoreCase(u.getScheme()) && host != null && host.equalsIgnoreCase(u.getHost());
    }

    /**
     * Back walks the WebView history first and leaves the activity only when there is none.
     */
    @Override public void onBackPressed() { if (webView != null && webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }
    /**
     * Forwarding pause and resume lets the WebView suspend and restart its page work along with
     * the activity.
     */
    @Override public void onPause() { super.onPause(); if (webView != null) webView.onPause(); }
    @Override public void onResume() { super.onResume(); if (webView != null) webView.onResume(); }

    // Offers to make NextGen Star the default Home app, at most once every 30 days (ng-default prefs).
    void maybeHomePrompt() {
        // Failures here, such as a missing role service, are caught so the prompt cannot break
        // startup.
        try {
            RoleManager rm = (RoleManager) getSystemService(ROLE_SERVICE);
            // Skips only when the role exists and is already held; on devices without the role the
            // prompt may still show.
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && rm.isRoleHeld(RoleManager.ROLE_HOME)) return; // already home
            SharedPreferences p = getSharedPreferences("ng-default", MODE_PRIVATE);
            // 30 days is 2,592,000,000 ms, above the int range, so 30L keeps the product in long.
            // A missing key reads as 0, so the first run passes this check.
            if (System.currentTimeMillis() - p.getLong("snooze", 0) < 30L*24*3600*1000) return; // once a month at most
            new AlertDialog.Builder(this)
                .setTitle("Set as your Home app?")
                .setMessage("Make NextGen Star your default Home screen? Android will ask you to confirm.")
                .setPositiveButton("Set as default", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Both buttons record the time before acting, so either choice silences
                        // the prompt for the next 30 days.
                        getSharedPreferences("ng-default", MODE_PRIVATE).edit().putLong("snooze", System.currentTimeMillis()).apply();
                        try {
                            RoleManager m = (RoleManager) getSystemService(ROLE_SERVICE);
                            // Uses the system role request when the role exists, else the Home
                            // settings screen; if the request throws, the settings screen is tried
                            // once more.
                            if (m != null && m.isRoleAvailable(RoleManager.ROLE_HOME))
                                startActivity(m.createRequestRoleIntent(RoleManager.ROLE_HOME));
                            else startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                        } catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); } catch (Exception ignored) {} }
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Closing the dialog with back or an outside tap runs neither listener and
                        // writes nothing, so the prompt can return on the next launch.
                        getSharedPreferences("ng-default", MODE_PRIVATE).edit().putLong("snooze", System.currentTimeMillis()).apply();
                    }
                })
                .show();
        } catch (Exception ignored) {}
    }
}
