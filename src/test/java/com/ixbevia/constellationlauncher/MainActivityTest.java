/*
 * Robolectric tests for MainActivity. Each test builds the activity, sometimes with a VIEW intent,
 * and then checks the shadow WebView: the last loaded URL, its settings, the JavaScript interface
 * and the WebViewClient. It also checks the application's queue of started activities, toasts and
 * alert dialogs. The home-screen prompt tests depend on two things: advancing the main looper 2500
 * ms after start, and the "ng-default" shared preferences holding a "snooze" timestamp.
 */
package com.ixbevia.constellationlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The bundled asset page that the activity loads when the main frame fails.
     */
    private static final String APP = "file:///android_asset/app.html";

    /**
     * setup() drives the activity through create, start and resume, so its WebView has already
     * loaded by the time it is returned; a null intent stands for a plain launch with no data.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Only the URL and the main-frame flag vary; the other methods return fixed values that the
     * activity's client is not expected to need.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Pops the next queued start, so every call consumes one intent, and it returns null once the
     * queue is empty; assertions using it depend on call order.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startLoadsLiveWithThemeIconSettingsAndBridge() {
        MainActivity a = start(null);
        assertEquals(MainActivity.LIVE, shadowOf(a.webView).getLastLoadedUrl());
        WebSettings s = a.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(s.getAllowFileAccess());
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        // This name must match the window.NextGenLaunch object that the bundled page calls.
        assertTrue(shadowOf(a.webView).getJavascriptInterface("NextGenLaunch") instanceof MainActivity.Bridge);
        assertEquals(a.getResources().getIdentifier("AppTheme", "style", a.getPackageName()), a.getApplicationInfo().theme);
        assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
    }

    @Test
    public void portalLinkLoadsItselfOtherLinksLoadLive() {
        String news = MainActivity.LIVE + "news/";
        // Adding BROWSABLE makes the resolve check exercise the manifest's link filter, not just
        // any VIEW match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(news)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        assertEquals(news, shadowOf(start(view).webView).getLastLoadedUrl());
        // A different portal path, the same host over http, and a foreign host: the activity
        // ignores each one and loads LIVE; the URL is the failure message.
        for (String other : new String[]{MainActivity.LIVE + "get/app", "http://portal.example/news/", "https://other.example/"}) {
            MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
            assertEquals(other, MainActivity.LIVE, shadowOf(a.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void bridgeLaunchesFirstInstalledCandidateElseFallbackElseToast() {
        MainActivity a = start(null);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("NextGenLaunch");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both dialer packages get launcher activities; the expected com.android.dialer shows
        // which one the Phone candidates prefer when both are present.
        for (String pkg : new String[]{"com.samsung.android.dialer", "com.android.dialer"}) {
            ComponentName c = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(c);
            pm.addIntentFilterForActivity(c, launcher);
        }
        assertTrue(bridge.launch("Phone"));
        // The start only appears in the queue after the main looper runs, so the launch is
        // dispatched through it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.dialer", nextStarted().getComponent().getPackageName());

        // No settings app is registered, so this checks the fallback intent rather than a
        // candidate package.
        bridge.launch("Settings");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        // Video has neither an installed candidate nor a fallback that starts anything, so the
        // user gets the name-based toast.
        bridge.launch("Video");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
        assertEquals("Video is not installed yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingFallbackAndEmptyNameShowToast() {
        MainActivity a = start(null);
        // With activity checking on, a start that resolves to nothing throws, so Mail's fallback
        // fails and the toast path runs; doLaunch is called directly, without idling.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        a.doLaunch("Mail");
        assertEquals("Mail is not installed yet", ShadowToast.getTextOfLatestToast());
        // An empty name is not rejected; the toast simply has an empty prefix.
        a.doLaunch("");
        assertEquals(" is not installed yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalAndAssetUrlsStayInsideOthersGoOutside() {
        MainActivity a = start(null);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // Returning false lets the WebView load portal and asset URLs itself, and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request(MainActivity.LIVE + "news/", true)));
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request(APP, true)));
        assertNull(nextStarted());
        // Returning true means the activity took the URL and handed it to another app as an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://other.example/x", true)));
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/x", out.getDataString());
    }

    @Test
    public void mainFrameErrorLoadsBundledLauncher() throws Exception {
        MainActivity a = start(null);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // An error on a subresource (not main frame) leaves LIVE in place; a null error argument
        // is accepted.
        client.onReceivedError(a.webView, request(MainActivity.LIVE + "logo.png", false), null);
        assertEquals(MainActivity.LIVE, shadowOf(a.webView).getLastLoadedUrl());
        client.onReceivedError(a.webView, request(MainActivity.LIVE, true), null);
        assertEquals(APP, shadowOf(a.webView).getLastLoadedUrl());
        // Reads the asset to confirm the fallback page exists and calls the bridge.
        try (InputStream in = a.getAssets().open("app.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("window.NextGenLaunch.launch(name)"));
        }
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        MainActivity a = start(null);
        // The shadow's canGoBack flag chooses between going back in history and finishing.
        shadowOf(a.webView).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseAndResumeReachWebView() {
        // Kept as a controller so pause and resume can be driven after setup and forwarded to the
        // WebView.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause();
        assertTrue(shadowOf(c.get().webView).wasOnPauseCalled());
        c.resume();
        assertTrue(shadowOf(c.get().webView).wasOnResumeCalled());
    }

    /**
     * Idling runs any work that the button's click listener posts, such as starting an activity.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog promptAfterStart() {
        start(null);
        // The prompt is shown after a delay, and 2500 ms moves past it; this returns null when no
        // dialog was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void homePromptNotNowSnoozes() {
        // The manifest must declare a HOME filter for the prompt to make sense.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0).activityInfo.name);
        AlertDialog first = promptAfterStart();
        assertTrue(first.isShowing());
        click(first, AlertDialog.BUTTON_NEGATIVE);
        // "Not now" stores a positive snooze time.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ng-default", Context.MODE_PRIVATE).getLong("snooze", 0) > 0);
        // The same instance means the second start showed no new dialog, because the snooze
        // suppressed it.
        assertSame(first, promptAfterStart());
        assertNull(nextStarted());
    }

    @Test
    public void homePromptSetAsDefaultRequestsRoleOrOpensHomeSettings() {
        // With no home role available, the positive button falls back to the system home settings
        // screen.
        click(promptAfterStart(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());

        // Clearing the preferences removes any snooze so the next start prompts again.
        RuntimeEnvironment.getApplication().getSharedPreferences("ng-default", Context.MODE_PRIVATE).edit().clear().commit();
        RoleManager rm = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        // Once the home role is available but not held, the button asks for the role instead.
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_HOME);
        click(promptAfterStart(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, nextStarted().getAction());
    }

    @Test
    public void homePromptSkippedWhenHomeRoleHeld() {
        RoleManager rm = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_HOME);
        // When the role is already held, no dialog is ever shown.
        shadowOf(rm).addHeldRole(RoleManager.ROLE_HOME);
        assertNull(promptAfterStart());
    }
}
