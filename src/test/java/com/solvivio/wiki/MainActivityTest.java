/*
 * Drives MainActivity through Robolectric's lifecycle and checks what the Capacitor bridge's
 * WebView ends up doing: which URL it loads from a launcher start, VIEW links, shortcut buttons
 * and launcher shortcuts, how back presses and edge swipes navigate, when the loading strip shows,
 * where in-page links go, how scroll positions are kept in sessionStorage, and how window insets
 * are applied. Each test starts its own activity and reads the outcome back through shadows (last
 * loaded URL, goBack count, last script, started activities, toasts). ScriptWebView and request()
 * let tests feed the WebView client directly and count the scripts it runs.
 */
package com.solvivio.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeWebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected URL when the launch intent carries no page; PAGE is a page on the same host used as
     * the current page.
     */
    private static final String HOME = "https://www.zjsnrwiki.com/";
    private static final String PAGE = "https://www.zjsnrwiki.com/wiki/A";
    /**
     * Namespace for reading android: attributes out of the compiled shortcuts XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /** The four pages of the shortcut bar and the launcher shortcuts, by button. */
    private static final Map<Integer, String> SHORTCUTS = Map.of(
            R.id.shortcut_ship_guide, "https://www.zjsnrwiki.com/wiki/%E8%88%B0%E5%A8%98%E5%9B%BE%E9%89%B4",
            R.id.shortcut_sea_area, "https://www.zjsnrwiki.com/wiki/%E6%B5%B7%E5%9F%9F%E8%B5%84%E6%96%99",
            R.id.shortcut_training, "https://www.zjsnrwiki.com/wiki/%E7%BB%83%E8%88%B9%E8%A1%A8",
            R.id.shortcut_special_dock, "https://www.zjsnrwiki.com/wiki/%E7%89%B9%E5%88%AB%E8%88%B9%E5%9D%9E");

    /**
     * setup() runs create, start, postCreate, resume and makes the activity visible, so the
     * WebView is configured and its first URL requested before this returns.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        // The intent a tap on the app icon sends; it carries no data, so the activity falls back
        // to HOME.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static String loaded(MainActivity activity) {
        // The shadow only records loadUrl calls and fetches nothing, so this is the URL most
        // recently asked for.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Tests match script text by substring, so this must derive the key exactly as the activity
     * does: absolute hash, then hex. Example: a hashCode of -255 gives 255, "ff", and the key
     * "_sigma_scroll_ff".
     */
    private static String scrollKey(String url) {
        return "_sigma_scroll_" + Integer.toHexString(Math.abs(url.hashCode()));
    }

    /** A WebView that keeps every script it is asked to run. */
    private static class ScriptWebView extends WebView {
        /**
         * Kept in call order, so tests can tell the restore script (index 0) from later save
         * scripts by position.
         */
        final List<String> scripts = new ArrayList<>();

        ScriptWebView(MainActivity activity) {
            super(activity);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // super is not called, so no script runs and the result callback is never invoked.
            scripts.add(script);
        }
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl answers; any other method returns null, so the client code under test may
        // ask the request for nothing else.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    // Start

    @Test
    public void startLoadsTheWikiInAWrappedStorageEnabledWebView() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        WebViewClient client = webView.getWebViewClient();
        assertEquals("WikiWebViewClient", client.getClass().getSimpleName());
        // Read by reflection because the wrapper keeps the wrapped client in a private field;
        // renaming that field breaks this test.
        Field original = client.getClass().getDeclaredField("mOriginal");
        original.setAccessible(true);
        assertTrue(original.get(client) instanceof BridgeWebViewClient);
        assertEquals(HOME, loaded(activity));

        // A file input still reaches Capacitor's chrome client through the progress wrapper.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // A true return plus the GET_CONTENT intent recorded as the next started activity shows
        // the chooser launched the intent built by createIntent.
        assertTrue(webView.getWebChromeClient().onShowFileChooser(webView, uris -> { }, params));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Shortcut bar

    @Test
    public void eachShortcutButtonLoadsItsPage() {
        MainActivity activity = start();
        // One activity serves every click and Map.of has no fixed order, so each check only needs
        // the latest click to replace the loaded URL.
        for (Map.Entry<Integer, String> shortcut : SHORTCUTS.entrySet()) {
            activity.findViewById(shortcut.getKey()).performClick();
            assertEquals(shortcut.getValue(), loaded(activity));
        }
    }

    // Links and launcher shortcuts

    @Test
    public void wikiLinksLoadAtColdStartAndWhileRunningOtherHostsAreIgnored() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
        assertEquals(PAGE, loaded(activity));

        // Same host over plain http, delivered to the running activity; it is loaded too.
        String next = "http://www.zjsnrwiki.com/wiki/B";
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
        assertEquals(next, loaded(activity));

        // A foreign host leaves the last loaded URL at next, so the intent is dropped.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        assertEquals(next, loaded(activity));
    }

    @Test
    public void eachLauncherShortcutOpensItsPage() throws Exception {
        // Walks the pull events and, for each intent element, builds the same explicit intent the
        // launcher would send, then starts a fresh activity with it.
        XmlResourceParser xml = start().getResources().getXml(R.xml.shortcuts);
        Set<String> opened = new HashSet<>();
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && xml.getName().equals("intent")) {
                String url = xml.getAttributeValue(ANDROID, "data");
                Intent intent = new Intent(xml.getAttributeValue(ANDROID, "action"), Uri.parse(url))
                        .setClassName(xml.getAttributeValue(ANDROID, "targetPackage"),
                                xml.getAttributeValue(ANDROID, "targetClass"));
                assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(url, loaded(start(intent)));
                opened.add(url);
            }
        }
        // Set equality proves the XML and SHORTCUTS list the same pages in both directions;
        // duplicates in the XML would collapse here.
        assertEquals(new HashSet<>(SHORTCUTS.values()), opened);
    }

    @Test
    public void manifestRoutesWikiLinksToMainActivity() {
        // A browser adds BROWSABLE when following a link, so this resolves through the manifest's
        // intent filters just as a real link would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    // Back and swipe back

    @Test
    public void backGoesBackThroughHistoryAfterSavingTheScroll() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        // Marks PAGE as the current page, which is the URL the saved scroll key is hashed from.
        webView.getWebViewClient().onPageFinished(webView, PAGE);
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The last script run is the scroll save for PAGE, so leaving the page through history
        // still records its position.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(
                "sessionStorage.setItem('" + scrollKey(PAGE) + "'"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryExitsOnASecondPressWithinTwoSeconds() {
        MainActivity activity = start();
        // With no history the first press only shows the exit toast.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Exactly 2000 ms later the press counts as a new first press (a second toast), so the
        // exit window is shorter than 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // Pressed again at once, inside the window, so the activity finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends one gesture: down, two moves and up, 60 px right and 2 px down per step, 20 ms apart,
     * 180 px in all over 60 ms.
     */
    private static void swipe(WebView webView, float fromX) {
        long down = SystemClock.uptimeMillis();
        float[][] points = {{fromX, 100}, {fromX + 60, 102}, {fromX + 120, 104}, {fromX + 180, 106}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action,
                    points[i][0], points[i][1], 0));
        }
    }

    @Test
    public void swipeFromTheLeftEdgeGoesBackAndOneFromFartherInDoesNot() {
        WebView webView = webView(start());
        shadowOf(webView).setCanGoBack(true);
        // A start at x=40 goes nowhere and one at x=10 goes back, so the edge zone ends somewhere
        // above 10 and at or below 40 px.
        swipe(webView, 40);
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        swipe(webView, 10);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    // Loading strip

    @Test
    public void loadingStripShowsProgressFromOneTo99() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The strip is read as the last child added to the content view, so anything added after
        // it would break these lookups.
        ViewGroup strip = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ProgressBar bar = (ProgressBar) strip.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) strip.getLayoutParams();
        // Width is 5 dp rounded to pixels at the current density, e.g. 5 px at density 1.0 and 13
        // px at 2.625.
        assertEquals(Math.round(5 * activity.getResources().getDisplayMetrics().density), params.width);
        assertEquals(Gravity.START, params.gravity);

        webView.getWebChromeClient().onProgressChanged(webView, 1);
        assertEquals(View.VISIBLE, strip.getVisibility());
        webView.getWebChromeClient().onProgressChanged(webView, 99);
        assertEquals(99, bar.getProgress());
        // Reaching 100 hides the strip.
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, strip.getVisibility());
        webView.getWebChromeClient().onProgressChanged(webView, 50);
        // Whatever the 50 did, a report of 0 leaves the strip hidden.
        webView.getWebChromeClient().onProgressChanged(webView, 0);
        assertEquals(View.GONE, strip.getVisibility());
        webView.getWebChromeClient().onProgressChanged(webView, 50);
        // A finished page hides the strip even though progress stopped at 50.
        webView.getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, strip.getVisibility());
    }

    // Links inside the page

    @Test
    public void offSiteLinksGoToTheAppThatOpensThemOthersStayWithCapacitor() {
        MainActivity activity = start();
        WebViewClient client = webView(activity).getWebViewClient();
        // Scripts go to the view passed to the client, so this recording view captures them while
        // the real WebView keeps the page state.
        ScriptWebView view = new ScriptWebView(activity);
        client.onPageFinished(view, PAGE);
        // Drops the restore and saver scripts from onPageFinished so the counts below start at
        // zero.
        view.scripts.clear();

        // No app opens it: it falls through, past the scroll save, to Capacitor.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/")));
        // One script: the scroll save, run before the URL is handed on to Capacitor.
        assertEquals(1, view.scripts.size());
        // Drains whatever Capacitor started, so the next read sees only the browser launch.
        shadowOf(activity).getNextStartedActivity();

        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        // Registers an activity whose VIEW/DEFAULT/https filter matches, so an app now resolves
        // the off-site URL.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/")));
        assertEquals(Uri.parse("https://example.com/"), shadowOf(activity).getNextStartedActivity().getData());
        // Still one script: a URL handed to another app saves no scroll.
        assertEquals(1, view.scripts.size());

        // Same host returns false, so the WebView loads it itself, nothing is started, and the
        // scroll of PAGE is saved.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://www.zjsnrwiki.com/wiki/B")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(view.scripts.get(1).contains("sessionStorage.setItem('" + scrollKey(PAGE) + "'"));
        // Capacitor's own rule: its interceptor path is never loaded.
        assertTrue(client.shouldOverrideUrlLoading(view,
                request("https://www.zjsnrwiki.com/_capacitor_http_interceptor_/x")));
    }

    // Scroll memory

    @Test
    public void pagesRestoreAndSaveTheirScrollUnderTheirOwnKey() {
        MainActivity activity = start();
        WebViewClient client = webView(activity).getWebViewClient();
        ScriptWebView view = new ScriptWebView(activity);
        client.onPageFinished(view, PAGE);
        // Exactly two scripts per finished page: first restore the saved position, then install a
        // saver that writes it on beforeunload.
        assertEquals(2, view.scripts.size());
        assertTrue(view.scripts.get(0).contains("sessionStorage.getItem('" + scrollKey(PAGE) + "')"));
        assertTrue(view.scripts.get(0).contains("window.scrollTo(x,y)"));
        assertTrue(view.scripts.get(1).contains("var k='" + scrollKey(PAGE) + "'"));
        assertTrue(view.scripts.get(1).contains("addEventListener('beforeunload'"));

        // Restarting the page already current runs nothing.
        client.onPageStarted(view, PAGE, null);
        assertEquals(2, view.scripts.size());
        client.onPageStarted(view, "https://www.zjsnrwiki.com/wiki/B", null);
        // Moving to another URL saves the scroll under the key of the page being left, PAGE.
        assertTrue(view.scripts.get(2).contains("sessionStorage.setItem('" + scrollKey(PAGE) + "'"));
    }

    // Resume and pause

    @Test
    public void resumeSetsTheTextZoomAndWrapsASwappedClient() {
        // No intent is given here, unlike start().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        assertEquals(90, webView.getSettings().getTextZoom());
        controller.pause();
        // Both settings are changed while paused, so the asserts show resume puts back the zoom of
        // 90 and wraps the replacement client.
        webView.getSettings().setTextZoom(100);
        webView.setWebViewClient(new WebViewClient());
        controller.resume();
        assertEquals(90, webView.getSettings().getTextZoom());
        assertEquals("WikiWebViewClient", webView.getWebViewClient().getClass().getSimpleName());
    }

    // Insets

    @Test
    public void systemBarInsetsPadTheWebViewParentAndReachItsChildrenAsZero() {
        WebView webView = webView(start());
        View parent = (View) webView.getParent();
        // One-slot array, because the lambda can only assign to an effectively final holder.
        WindowInsetsCompat[] seen = new WindowInsetsCompat[1];
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            seen[0] = insets;
            return insets;
        });
        // The inset types the parent is expected to consume before its children see them.
        int bars = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        // Insets.of takes left, top, right, bottom, so the parent should be padded 1, 2, 3, 4.
        ViewCompat.dispatchApplyWindowInsets(parent, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(1, parent.getPaddingLeft());
        assertEquals(2, parent.getPaddingTop());
        assertEquals(3, parent.getPaddingRight());
        assertEquals(4, parent.getPaddingBottom());
        // The WebView receives zero for those types, so the same inset is not applied a second
        // time below the padded parent.
        assertEquals(Insets.NONE, seen[0].getInsets(bars));
    }
}
