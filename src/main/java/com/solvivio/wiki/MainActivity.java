/*
 * Hosts a Capacitor bridge WebView and adds navigation behaviour around it. onCreate enables DOM
 * storage, wraps the bridge's WebViewClient in WikiWebViewClient and its WebChromeClient in a
 * progress-reporting delegate, then wires back handling, an edge swipe, a shortcut bar, inset
 * padding and any deep-link intent. The inner client records the last finished URL in
 * mLastLoadedUrl, which the back logic also reads, and keeps per-page scroll positions in the
 * page's sessionStorage through injected JavaScript, saving before a navigation and restoring when
 * a page finishes. Back presses and swipes share performBackAction and the mBackPressedOnce flag,
 * and every explicit load clears that flag.
 */
package com.solvivio.wiki;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

/**
 * 主活动，集成WebView、实现导航快捷方式、
 * WebViewClient、滑动返回、双击退出、进度条等功能。
 */
public class MainActivity extends BridgeActivity {

    // region 快捷导航地址
    /** 舰娘图鉴页面地址 */
    private static final String SHIP_GUIDE_URL = "https://www.zjsnrwiki.com/wiki/%E8%88%B0%E5%A8%98%E5%9B%BE%E9%89%B4";
    /** 海域资料页面地址 */
    private static final String SEA_AREA_URL = "https://www.zjsnrwiki.com/wiki/%E6%B5%B7%E5%9F%9F%E8%B5%84%E6%96%99";
    /** 练舰表页面地址 */
    private static final String TRAINING_URL = "https://www.zjsnrwiki.com/wiki/%E7%BB%83%E8%88%B9%E8%A1%A8";
    /** 特别船坞页面地址 */
    private static final String SPECIAL_DOCK_URL = "https://www.zjsnrwiki.com/wiki/%E7%89%B9%E5%88%AB%E8%88%B9%E5%9D%9E";
    // endregion

    // region 实例变量
    /** 进度条控件 */
    private ProgressBar mProgressBar;
    /** 进度条容器 */
    private ViewGroup mProgressContainer;
    /** 上一个已加载的URL，用于页面离开时保存滚动位置 */
    private String mLastLoadedUrl = null;
    /** 标记页面是否已完成加载 */
    private boolean mPageFinished = false;
    /** 主线程Handler */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /** 标记是否已按过一次返回键，用于双击退出 */
    private boolean mBackPressedOnce = false;
    // endregion

    // region 生命周期

    /**
     * Activity创建时的初始化。
     * 配置WebView、WebViewClient、进度条、返回处理、滑动返回、快捷栏与inset处理。
     *
     * @param savedInstanceState 保存的状态Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在super.onCreate之前切换到正常主题（移除启动屏）
        setTheme(R.style.AppTheme_NoActionBar);

        // getBridge is only read after super.onCreate has run, and every step below checks both
        // the bridge and its WebView for null, so a missing bridge leaves the activity without
        // these features instead of crashing.
        super.onCreate(savedInstanceState);

        // 启用DOM Storage和数据库
        Bridge bridge = getBridge();
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                WebSettings ws = webView.getSettings();
                // The scroll save and restore scripts depend on sessionStorage; those scripts wrap
                // their storage calls in try/catch, so if storage were unavailable, scroll
                // restoration would silently do nothing.
                ws.setDomStorageEnabled(true);
                ws.setDatabaseEnabled(true);
            }
        }

        // 替换WebViewClient以注入自定义逻辑
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                // Wrapping keeps the existing client's behaviour through delegation, and the
                // instanceof check stops a second wrapper from being stacked on one that is
                // already installed.
                WebViewClient current = webView.getWebViewClient();
                if (current == null) {
                    webView.setWebViewClient(new WikiWebViewClient(null));
                } else if (!(current instanceof WikiWebViewClient)) {
                    webView.setWebViewClient(new WikiWebViewClient(current));
                }
            }
        }

        // 创建进度条
        createProgressBar();
        // 包装WebChromeClient以监听加载进度
        wrapWebChromeClientForProgress();
        // 配置返回键拦截
        configureBackPress();
        // 设置滑动返回手势
        setupSwipeToGoBack();
        // 设置底部快捷导航栏
        setupShortcutBar();
        // 覆盖Capacitor的系统栏inset处理
        overrideCapacitorInsetsListener();

        // 处理初始Intent（深度链接冷启动）
        handleIntent(getIntent());
    }

    /**
     * 处理新的Intent（深度链接/URL Scheme跳转）。
     *
     * @param intent 新的Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Runs when the activity already exists and receives another VIEW intent, so deep links
        // reuse the current WebView instead of creating a new one.
        super.onNewIntent(intent);
        // 处理新的Intent，加载深度链接URL
        handleIntent(intent);
    }

    /**
     * 从Intent中提取URL并加载到WebView中。
     * 仅处理ACTION_VIEW动作（深度链接/URL Scheme）。
     *
     * @param intent 待处理的Intent
     */
    private void handleIntent(Intent intent) {
        // A null intent, a non-VIEW action, a missing URI or a URI outside the site leaves the
        // WebView unchanged.
        if (intent == null) return;
        // 检查是否是深度链接或 URL Scheme 跳转
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            // Only http or https URIs on the exact site host are loaded; any other scheme or host
            // is ignored here.
            if (data != null && isWikiUrl(data)) {
                String url = data.toString();
                Bridge bridge = getBridge();
                if (bridge != null) {
                    WebView webView = bridge.getWebView();
                    if (webView != null) {
                        webView.loadUrl(url);
                        // Clearing the flag stops an earlier first back press from pairing with a
                        // press on the newly loaded page and exiting.
                        mBackPressedOnce = false;
                    }
                }
            }
        }
    }

    /**
     * 判断URL是否为本站（www.zjsnrwiki.com）的http/https页面。
     *
     * @param uri 待判断的URI
     * @return 属于本站时返回true
     */
    private boolean isWikiUrl(Uri uri) {
        if (uri == null) return false;
        // getHost can be null, for example for a mailto: URI; calling equalsIgnoreCase on the
        // literal then returns false instead of throwing. A host in different letter case still
        // matches, but any other subdomain does not.
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && "www.zjsnrwiki.com".equalsIgnoreCase(host);
    }

    /** Activity即将可见时的回调。 */
    @Override
    public void onStart() {
        // Only delegates to the base class.
        super.onStart();
    }

    /** Activity恢复前台的回调，刷新Cookie、应用90%字体缩放、确保WebViewClient挂载。 */
    @Override
    public void onResume() {
        // The WebView client is checked again on every resume, so if the client was replaced while
        // paused, the wrapper is installed again before the user interacts with the page.
        super.onResume();
        // 确保 Cookie 持续持久化
        CookieManager.getInstance().flush();
        // 确保字体大小设置生效
        applyTextZoom();
        // 确保 WebViewClient 始终是 WikiWebViewClient
        ensureWikiWebViewClient();
    }

    /** Activity即将暂停的回调，冲刷Cookie到持久存储。 */
    @Override
    public void onPause() {
        // Flushing on pause, stop and resume writes session cookies to disk at each lifecycle
        // step, so they survive if the process is later killed.
        super.onPause();
        // WebView 暂停前刷新 Cookie
        CookieManager.getInstance().flush();
    }

    /** Activity即将停止的回调，冲刷Cookie到持久存储。 */
    @Override
    public void onStop() {
        // Stop follows pause, so this flush catches any cookies set between the two callbacks.
        super.onStop();
        // 确保 Cookie 写入磁盘
        CookieManager.getInstance().flush();
    }

    // endregion

    // region Text Zoom

    /**
     * 应用文本缩放值（90%字体大小）。
     * 如果Bridge或WebView不可用则跳过。
     */
    private void applyTextZoom() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;
        // Sets text to 90 percent of the default size. onCreate does not call this, but onResume
        // always follows onCreate, so the zoom is in place before the first frame is shown.
        webView.getSettings().setTextZoom(90);
    }

    // endregion

    // region WebViewClient 管理

    /**
     * 确保WebView的WebViewClient始终为{@link WikiWebViewClient}实例。
     * 如果当前client不是WikiWebViewClient则会替换，保留原始client作为代理。
     */
    private void ensureWikiWebViewClient() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        // Same replacement rule as in onCreate. On the first resume after onCreate the wrapper is
        // already installed, so nothing changes.
        WebViewClient current = webView.getWebViewClient();
        if (current == null) {
            webView.setWebViewClient(new WikiWebViewClient(null));
            return;
        }
        if (!(current instanceof WikiWebViewClient)) {
            // Wrap the existing client (Capacitor's default or other library client)
            // 用 WikiWebViewClient 包装现有 client，保留其功能
            webView.setWebViewClient(new WikiWebViewClient(current));
        }
        // If it IS WikiWebViewClient, nothing to do
    }

    // endregion

    // region 进度条

    /**
     * 创建进度条控件，并将其添加到Activity的根布局中。
     * 进度条初始隐藏，加载进度变化时通过WebChromeClient显示。
     */
    private void createProgressBar() {
        // A horizontal bar with a maximum of 100 matches the 0–100 range that onProgressChanged
        // reports.
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);
        // Only the filled part is tinted; the track is transparent, so the unloaded part of the
        // strip shows nothing.
        mProgressBar.setProgressTintList(ColorStateList.valueOf(0xFFFF69B4));
        mProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));

        // 进度条容器：宽5dp、高度填满，靠起始边
        mProgressContainer = new FrameLayout(this);
        // The container is hidden until progress is strictly between 0 and 100.
        mProgressContainer.setVisibility(View.GONE);

        // The container is a strip 5dp wide and as tall as the content area. For example, at
        // density 2.75, dpToPx(5) returns round(13.75), which is 14 pixels.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                dpToPx(5),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START
        );
        containerParams.setMargins(0, 0, 0, 0);

        // If the content root is not a FrameLayout, the container is never attached. Progress
        // updates still reach the bar, but nothing is shown.
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView instanceof FrameLayout) {
            ((FrameLayout) rootView).addView(mProgressContainer, containerParams);
        }

        // 进度条填满容器
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM
        );
        // The bar fills the strip, so its visible size is the container's size.
        mProgressContainer.addView(mProgressBar, barParams);
    }

    /**
     * 包装WebView的WebChromeClient，以根据WebChromeClient回调更新进度条状态。
     * 原始client的方法会被代理调用，确保现有功能不丢失。
     */
    private void wrapWebChromeClientForProgress() {
        // Returns early when mProgressBar is null, so createProgressBar must run before this, as
        // it does in onCreate.
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null || mProgressBar == null) return;

        // Falls back to a plain WebChromeClient so that every delegated call below has a non-null
        // target.
        final WebChromeClient original = webView.getWebChromeClient() != null
                ? webView.getWebChromeClient()
                : new WebChromeClient();

        // Only the callbacks overridden here are forwarded to the original client. Any other
        // WebChromeClient callback gets the base class default.
        WebChromeClient wrapper = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 代理给原始 client（保留 onProgressChanged 逻辑）
                original.onProgressChanged(view, newProgress);

                if (mProgressBar == null || mProgressContainer == null) return;
                // Progress of 0 or less, or of 100 or more, hides the strip. A value in between
                // shows it; for example, 45 makes the strip visible with the bar at 45 of 100.
                if (newProgress <= 0) {
                    mProgressContainer.setVisibility(View.GONE);
                } else if (newProgress >= 100) {
                    // 加载完成后隐藏
                    mProgressContainer.setVisibility(View.GONE);
                } else {
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Full-screen video views are still handled by the original client.
                original.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                original.onHideCustomView();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                original.onPermissionRequest(request);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                original.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return original.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return original.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return original.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The original client's return value is passed back unchanged, so file uploads
                // behave as they did before wrapping.
                return original.onShowFileChooser(view, filePathCallback, fileChooserParams);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return original.onConsoleMessage(consoleMessage);
            }
        };

        // Unlike the WebViewClient, this wrapper is not checked or installed again on resume.
        webView.setWebChromeClient(wrapper);
    }

    /**
     * 将dp值转换为像素值（考虑设备密度）。
     *
     * @param dp dp值
     * @return 对应的像素值
     */
    private int dpToPx(int dp) {
        // Converts by display density, rounding to the nearest pixel; for example, 30dp at density
        // 3.0 is 90 pixels.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // endregion

    // region 返回键处理

    /**
     * 配置OnBackPressedCallback拦截系统返回键。
     * 有WebView历史则WebView后退，否则第一次按键提示"再按一次退出"，
     * 2秒内第二次按键则退出应用。
     */
    private void configureBackPress() {
        // The callback is enabled from the start and tied to this activity's lifecycle, so every
        // back press reaches it instead of the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                // With no bridge or WebView there is no history to go back through, so back closes
                // the activity.
                if (bridge == null) {
                    finish();
                    return;
                }
                WebView webView = bridge.getWebView();
                if (webView == null) {
                    finish();
                    return;
                }
                performBackAction(webView);
            }
        });
    }

    // endregion

    // region Swipe to Go Back

    /**
     * 设置WebView的 swipe-to-go-back 手势。
     * 使用 GestureDetector + OnTouchListener（不消费事件，不影响 WebView 默认触摸行为）。
     * 仅处理左边缘右滑手势，必须是横向滑动（满足最小距离/速度/比例阈值）。
     */
    private void setupSwipeToGoBack() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        // Either event can be null when the gesture's down event was not seen;
                        // such flings are ignored.
                        if (e1 == null || e2 == null) return false;

                        float edgeWidthPx = dpToPx(30);
                        // The fling must start within 30dp of the view's left edge, measured by
                        // getX. The check does not switch sides for right-to-left layouts.
                        if (e1.getX() > edgeWidthPx) return false;

                        float deltaX = e2.getX() - e1.getX();
                        float deltaY = Math.abs(e2.getY() - e1.getY());

                        // 最小右滑距离 80dp
                        float minDistancePx = dpToPx(80);
                        // Worked example at density 2, where the minimum distance is 160 pixels: a
                        // fling from x=20 to x=220 with a vertical drift of 50 gives deltaX 200 >
                        // 160, 200 > 75 and, with velocityX 800 > 500, goes back. With a drift of
                        // 150, the limit becomes 225 and the fling is rejected.
                        if (deltaX > minDistancePx
                                && deltaX > deltaY * 1.5f
                                && velocityX > 500) {
                            // Uses the same back logic as the back key, including the double-press
                            // exit when there is no history.
                            performBackAction(webView);
                            return true;
                        }
                        return false;
                    }
                });

        // OnTouchListener 转发所有触摸事件给 GestureDetector，永不消费事件
        webView.setOnTouchListener((v, event) -> {
            // Returning false leaves the event to the WebView, so the page still scrolls and
            // receives clicks; a qualifying fling triggers back as well.
            gestureDetector.onTouchEvent(event);
            return false;
        });
    }

    /**
     * 执行WebView返回操作：
     * 有历史则保存当前页面滚动位置后后退，
     * 否则执行双击退出逻辑。
     *
     * @param webView 目标WebView
     */
    private void performBackAction(WebView webView) {
        if (webView.canGoBack()) {
            // 返回前保存当前页面滚动位置
            if (mLastLoadedUrl != null) {
                // Saves the scroll position before going back. The script skips a position of
                // (0,0), so a page left at the top keeps any value saved earlier.
                WebViewClient client = webView.getWebViewClient();
                if (client instanceof WikiWebViewClient) {
                    ((WikiWebViewClient) client).saveScrollPosition(webView, mLastLoadedUrl);
                }
            }
            webView.goBack();
            // Going back cancels any pending first press of the double-press exit.
            mBackPressedOnce = false;
        } else {
            // A second press while the flag is set, within about 2 seconds of the first, closes
            // the activity.
            if (mBackPressedOnce) {
                finish();
            } else {
                mBackPressedOnce = true;
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                // The flag is cleared on the main thread after 2000 ms, ending the exit window.
                mHandler.postDelayed(
                        () -> mBackPressedOnce = false,
                        2000
                );
            }
        }
    }

    // endregion

    // region 快捷栏

    /**
     * 设置底部快捷导航栏，为各快捷按钮绑定点击事件。
     * 点击后通过 WebView.loadUrl() 直接跳转目标页面，重置双击退出标志。
     */
    private void setupShortcutBar() {
        // If the layout has no shortcut bar, no listeners are set and the shortcuts do nothing.
        View bar = findViewById(R.id.shortcut_bar);
        if (bar == null) return;

        bar.findViewById(R.id.shortcut_ship_guide).setOnClickListener(
                v -> navigateToShortcut(SHIP_GUIDE_URL));
        bar.findViewById(R.id.shortcut_sea_area).setOnClickListener(
                v -> navigateToShortcut(SEA_AREA_URL));
        bar.findViewById(R.id.shortcut_training).setOnClickListener(
                v -> navigateToShortcut(TRAINING_URL));
        bar.findViewById(R.id.shortcut_special_dock).setOnClickListener(
                v -> navigateToShortcut(SPECIAL_DOCK_URL));
    }

    /**
     * 通过WebView.loadUrl()跳转到快捷栏对应页面。
     * 如果Bridge或WebView不可用则跳过。
     *
     * @param url 目标页面地址
     */
    private void navigateToShortcut(String url) {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;
        // The new load triggers onPageStarted, which saves the current page's scroll position
        // under its key before the shortcut page replaces it.
        webView.loadUrl(url);
        mBackPressedOnce = false;
    }

    // endregion

    // region System Bar Inset 处理

    /**
     * 覆盖Capacitor在WebView父视图上注册的WindowInsets监听器。
     * 父视图按系统栏与刘海区域的inset设置padding，
     * 并向子视图分发已清零的inset，避免子视图再次处理这些inset。
     */
    private void overrideCapacitorInsetsListener() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        // Insets are applied to the WebView's parent, so the padding shrinks the area the WebView
        // can occupy.
        View contentView = (View) webView.getParent();
        if (contentView == null) return;

        // setOnApplyWindowInsetsListener replaces any listener already set on this view, so this
        // one alone decides the padding.
        ViewCompat.setOnApplyWindowInsetsListener(contentView,
                (view, windowInsets) -> {
                    // 取系统栏+刘海区域的inset，作为父视图四边的padding
                    Insets inset = windowInsets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout()
                    );
                    // Example: a 24-pixel status bar and a 48-pixel navigation bar give padding
                    // (0, 24, 0, 48), placing the WebView between the two bars.
                    view.setPadding(inset.left, inset.top, inset.right, inset.bottom);

                    // 为子视图分发时，将这些inset全部设为0
                    return new WindowInsetsCompat.Builder(windowInsets)
                            .setInsets(
                                    WindowInsetsCompat.Type.systemBars()
                                            | WindowInsetsCompat.Type.displayCutout(),
                                    Insets.NONE
                            )
                            .build();
                });
        // Requests a new inset pass, so the padding takes effect now instead of at the next inset
        // change.
        ViewCompat.requestApplyInsets(contentView);
    }

    // endregion

    // region WebViewClient

    /**
     * 自定义WebViewClient，在onPageStarted时保存旧页面滚动位置，
     * 在onPageFinished时恢复目标页面滚动位置。
     * 滚动数据保存在页面的 sessionStorage 中，
     * 确保返回页面时保持原页面滚动距离。
     */
    private class WikiWebViewClient extends WebViewClient {

        /** Capacitor 原始 WebViewClient（被替换时的原始引用） */
        private final WebViewClient mOriginal;

        /** 待跳转的快捷页面 URL */
        private String pendingShortcutUrl = null;

        /**
         * 构造方法。
         *
         * @param original 原始{@link WebViewClient}（若为null则仅用默认行为）
         */
        WikiWebViewClient(WebViewClient original) {
            // A null original means each callback uses only this class's own logic, with no
            // delegation.
            mOriginal = original;
        }

        /**
         * 页面开始加载时的回调。</br>
         * 在新页面加载前，保存上一个页面的滚动位置到sessionStorage，
         * 以便上一个页面返回时可以恢复。
         *
         * @param view WebView实例
         * @param url 开始加载的URL
         * @param favicon 网站图标（可能为null）
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Save the OLD page's scroll before navigating away
            if (mLastLoadedUrl != null && !mLastLoadedUrl.isEmpty()
                    && !mLastLoadedUrl.equals(url)) {
                // The previous page is saved only when the new URL differs from it, so a reload of
                // the same URL does not save here; the beforeunload listener still covers that
                // case.
                saveScrollPosition(view, mLastLoadedUrl);
            }
            // Cleared here and set in onPageFinished, so the flag is false for the whole time a
            // load is running.
            mPageFinished = false;
            if (mOriginal != null) mOriginal.onPageStarted(view, url, favicon);
        }

        /**
         * 页面加载完成时的回调。</br>
         * 代理给原始client、更新记录URL、恢复页面滚动位置、
         * 注入 beforeunload 监听器用于滚动保存，
         * 隐藏进度条、处理待跳转快捷页面等。
         *
         * @param view WebView实例
         * @param url 加载完成的URL
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // The original client runs first; the steps below then record the URL and run the
            // scroll scripts in the finished page.
            if (mOriginal != null) mOriginal.onPageFinished(view, url);
            // mLastLoadedUrl changes only when a page finishes, so during a load it still names
            // the page being left, which onPageStarted, shouldOverrideUrlLoading and
            // performBackAction depend on.
            mLastLoadedUrl = url;
            // 跨页面滚动位置恢复
            restoreScrollPosition(view, url);
            // 安装 beforeunload 监听器，在页面 unload 前保存滚动位置
            injectBeforeUnloadSaver(view, url);
            mPageFinished = true;
            // Hides the strip when the page finishes, even if progress never reported 100.
            runOnUiThread(() -> {
                if (mProgressContainer != null) {
                    mProgressContainer.setVisibility(View.GONE);
                }
            });
            // 处理待跳转的快捷页面
            if (pendingShortcutUrl != null) {
                view.loadUrl(pendingShortcutUrl);
                pendingShortcutUrl = null;
                return;
            }
        }

        /**
         * 页面提交可见时的回调。
         * 当有内容开始在屏幕上绘制时触发，代理给原始client。
         *
         * @param view WebView实例
         * @param url 可见的URL
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Forwarded so the original client still sees the first visible paint.
            if (mOriginal != null) mOriginal.onPageCommitVisible(view, url);
        }

        /**
         * URL加载拦截（API >= 24）。</br>
         * 非zjsnrwiki.com域名的URL交给系统浏览器/对应应用打开，
         * 站内URL则先保存当前页面滚动位置，再交给原始client处理。
         *
         * @param view WebView实例
         * @param request 资源请求
         * @return true表示已处理外部URL且不需要WebView加载
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The string form is used only to build the external intent; the host check uses the
            // parsed URI.
            String url = request.getUrl().toString();

            // External URLs → open in browser / appropriate app
            if (!isWikiUrl(request.getUrl())) {
                // If an installed app can handle the external URL, it opens there and the WebView
                // does not load it. If no app resolves it, the URL continues through the internal
                // path below and is loaded in the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
            }

            // Internal navigation — save scroll of current page before navigating away;
            // restoreScrollPosition() in onPageFinished handles the destination.
            if (mLastLoadedUrl != null) {
                // Saves the current page's position before the WebView starts the new load.
                saveScrollPosition(view, mLastLoadedUrl);
            }

            if (mOriginal != null) {
                // For URLs that stay in the WebView, the original client decides whether the load
                // is overridden.
                return mOriginal.shouldOverrideUrlLoading(view, request);
            }
            return false;
        }

        /**
         * URL加载拦截（旧版兼容方法）。</br>
         * 逻辑与{@link #shouldOverrideUrlLoading(WebView, WebResourceRequest)}一致。
         *
         * @param view WebView实例
         * @param url 加载的URL字符串
         * @return true表示外部URL已处理且不需要WebView加载
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // External URLs
            if (!isWikiUrl(Uri.parse(url))) {
                // Same external-URL rule as the request-based overload, for callers that pass only
                // a string.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
            }

            if (mLastLoadedUrl != null) {
                saveScrollPosition(view, mLastLoadedUrl);
            }

            if (mOriginal != null) {
                return mOriginal.shouldOverrideUrlLoading(view, url);
            }
            return false;
        }

        // ---- Per-page scroll storage helpers ----
        // Each page's scroll position is stored in sessionStorage under a key
        // derived from the URL's hash code.

        /**
         * 根据URL生成sessionStorage使用的滚动位置键。
         *
         * @param url 页面URL，可为null
         * @return sessionStorage键，或null（url为null/空时）
         */
        private static String scrollKey(String url) {
            // A null or empty URL has no key, and each storage helper then returns without running
            // any script.
            if (url == null || url.isEmpty()) return null;
            // Example: a hashCode of -255 gives an absolute value of 255, hex "ff", and the key
            // "_sigma_scroll_ff". URLs that differ only in query or fragment get different keys,
            // and two URLs with equal hash codes share one.
            return "_sigma_scroll_" + Integer.toHexString(Math.abs(url.hashCode()));
        }

        /**
         * 将当前页面滚动位置保存到sessionStorage。</br>
         * 跳过(0,0)值以防止覆盖已保存的位置。
         *
         * @param view WebView实例
         * @param url 当前URL
         */
        void saveScrollPosition(WebView view, String url) {
            String key = scrollKey(url);
            if (key == null) return;
            // A position of (0,0) is not written, so a save taken before the page has scrolled
            // cannot erase an earlier position; storage errors are caught inside the script.
            String js = "(function(){"
                    + "try{"
                    + "var x=window.scrollX||0;var y=window.scrollY||0;"
                    // 跳过(0,0)，防止覆盖
                    + "if(x===0&&y===0)return;"
                    + "sessionStorage.setItem('" + key + "',JSON.stringify([x,y]));"
                    + "}catch(e){}"
                    + "})()";
            // Runs asynchronously with no result callback, so the save may finish after this
            // method returns.
            view.evaluateJavascript(js, null);
        }

        /**
         * 恢复页面滚动位置。</br>
         * 从sessionStorage读取保存的值并清理，</br>
         * 保存的位置存在时跳转到该滚动位置。
         *
         * @param view WebView实例
         * @param url 当前URL
         */
        private void restoreScrollPosition(WebView view, String url) {
            String key = scrollKey(url);
            if (key == null) return;
            // Remove after reading
            String js = "(function(){"
                    + "try{"
                    + "var raw=sessionStorage.getItem('" + key + "');"
                    + "if(!raw)return;"
                    + "sessionStorage.removeItem('" + key + "');"
                    + "var pos=JSON.parse(raw);"
                    + "var x=pos[0]||0,y=pos[1]||0;"
                    // 跳过(0,0)
                    + "if(x===0&&y===0)return;"
                    + "window.scrollTo(x,y);"
                    + "}catch(e){}"
                    + "})()";
            // The key is removed as soon as it is read, so each saved position is restored once; a
            // later visit with no new save starts at the top.
            view.evaluateJavascript(js, null);
        }

        /**
         * 安装beforeunload事件监听器，在当前页面unload前保存滚动位置。</br>
         * 每个页面只安装一次。
         *
         * @param view WebView实例
         * @param url 当前URL
         */
        private void injectBeforeUnloadSaver(WebView view, String url) {
            String key = scrollKey(url);
            if (key == null) return;
            // The window flag stops a second onPageFinished in the same document from adding a
            // second listener; a new document has a fresh window and gets the listener again.
            // Unlike saveScrollPosition, this listener also saves (0,0).
            String js = "(function(){"
                    + "if(window.__ss_bu_installed)return;"
                    + "window.__ss_bu_installed=1;"
                    + "var k='" + key + "';"
                    + "window.addEventListener('beforeunload',function(){"
                    + "try{sessionStorage.setItem(k,JSON.stringify([window.scrollX||0,window.scrollY||0]));}catch(e){}"
                    + "});"
                    + "})()";
            // Fire-and-forget, like the other scroll scripts.
            view.evaluateJavascript(js, null);
        }
    }

    // endregion
}
