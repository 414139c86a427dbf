/*
 * Robolectric tests drive MainActivity through its lifecycle and the WebViewClient it installs:
 * the start-up proxy check, the no-internet screen, the timed ad, back navigation and the auth,
 * TLS and client-certificate callbacks. Before each test a loopback CheckServer answering 200 is
 * started and its port written to the clubnika.proxy_port property, which the activity's check
 * uses; afterwards the server stops and the earlier value returns. Timed behaviour is driven by
 * advancing the paused main looper, while results needing real time are awaited with waitFor.
 */
package me.oblarex.clubnika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.security.KeyChain;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import me.oblarex.clubnika.stubs.CheckServer;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://games.example?ref=REF_PLACEHOLDER";
    /**
     * Read when each test instance is built, before passingCheck overwrites the property;
     * stopCheck restores it, and a failing-check test expects the check to fail against it.
     * System.setProperty throws on null, so the property must be set when the tests run.
     */
    private final String refusedProxyPort = System.getProperty("clubnika.proxy_port");
    private CheckServer checkServer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void passingCheck() throws Exception {
        // A fresh server per test on an ephemeral loopback port, so the check through it gets 200
        // and succeeds.
        checkServer = new CheckServer(200);
        System.setProperty("clubnika.proxy_port", checkServer.port());
    }

    @After
    public void stopCheck() {
        checkServer.close();
        System.setProperty("clubnika.proxy_port", refusedProxyPort);
    }

    private void start() {
        // setup() creates, starts, resumes and shows the activity, so the check and timers are
        // already running; each call replaces both fields.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private WebViewClient client() {
        return shadowOf((WebView) view(R.id.webView)).getWebViewClient();
    }

    private View tagged(String tag) {
        // Returns null once the tagged view has been removed from main_layout, which tests use to
        // assert removal.
        return view(R.id.main_layout).findViewWithTag(tag);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 seconds, idling the main looper after each sleep so
        // work posted to it runs; the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private String lastLoadedUrl() {
        return shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void startsWithNetwork() {
        start();

        assertEquals("Проверка доступа в интернет", ShadowToast.getTextOfLatestToast());
        assertNotNull(tagged("whiteOverlay"));
        ShadowVideoView video = shadowOf((VideoView) tagged("loadingVideo"));
        assertEquals("android.resource://me.oblarex.clubnika/" + R.raw.check, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        WebSettings settings = ((WebView) view(R.id.webView)).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(settings.getAllowContentAccess());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void startsOfflineWithTheNoInternetScreen() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        // Past the 60-second mark at which the ad shows when online, so the ad staying gone shows
        // none is shown offline.
        idle(60);

        assertEquals(View.VISIBLE, view(R.id.no_internet).getVisibility());
        assertNull(lastLoadedUrl());
        assertEquals(View.GONE, view(R.id.adImageView).getVisibility());
    }

    @Test
    public void showsOpensAndClosesTheAd() {
        start();
        View ad = view(R.id.adImageView);
        View close = view(R.id.closeAdButton);
        // Gone at 59 s and visible at 60 s, so the ad appears exactly 60 seconds after start.
        idle(59);
        assertEquals(View.GONE, ad.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        int[] rules = ((RelativeLayout.LayoutParams) view(R.id.webView).getLayoutParams()).getRules();
        // While the ad shows, the WebView sits above it instead of at the parent's bottom; a rule
        // value of 0 means unset.
        assertEquals(R.id.adImageView, rules[RelativeLayout.ABOVE]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        ad.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://affiliate.example/?promo=PROMO_PLACEHOLDER&target=register", opened.getDataString());

        close.performClick();
        idle(1);
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.GONE, ad.getVisibility());
        rules = ((RelativeLayout.LayoutParams) view(R.id.webView).getLayoutParams()).getRules();
        assertEquals(0, rules[RelativeLayout.ABOVE]);
        // Once the ad is closed, the WebView returns to the bottom; RelativeLayout.TRUE marks a
        // set boolean rule.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        // The ad returns 360 seconds after the close: at 1 + 358 = 359 s it is still gone, one
        // more second makes it visible.
        idle(358);
        assertEquals(View.GONE, ad.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() {
        start();
        WebView webView = view(R.id.webView);
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // The count stays 1, so with no history back finished the activity instead of calling
        // goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signsInOnlyToTheKnownProxy() {
        start();
        String[] given = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        client().onReceivedHttpAuthRequest(view(R.id.webView), handler, "198.51.100.7", "realm");
        // new String[2] holds two nulls, so proceed was not called for a host other than the
        // loopback proxy.
        assertArrayEquals(new String[2], given);

        client().onReceivedHttpAuthRequest(view(R.id.webView), handler, "127.0.0.1", "realm");
        assertArrayEquals(new String[] {"PROXY_USERNAME", "PROXY_PASSWORD"}, given);
    }

    @Test
    public void cancelsTheLoadOnATlsError() {
        start();
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The error is null, so the client must cancel without reading it.
        client().onReceivedSslError(view(R.id.webView), handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void asksForAnRsaClientCertificate() {
        start();
        // The request is null, so the client must start the chooser without reading it.
        client().onReceivedClientCertRequest(view(R.id.webView), null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        assertArrayEquals(new String[] {"RSA"}, chooser.getStringArrayExtra(KeyChain.EXTRA_KEY_TYPES));
    }

    @Test
    public void showsNoAdAfterDestroy() {
        start();
        controller.pause().stop().destroy();
        idle(60);
        assertEquals(View.GONE, view(R.id.adImageView).getVisibility());
    }

    @Test
    public void loadsTheSiteThroughTheCheckedProxy() throws Exception {
        start();
        // The load follows the proxy check, whose result needs real time, so the test waits for
        // it.
        waitFor(() -> lastLoadedUrl() != null);

        assertEquals(SITE, lastLoadedUrl());
        assertArrayEquals(new String[][] {{"https", "127.0.0.1:" + checkServer.port()}}, SupportLibReflectionUtil.proxyRules);
        // The check's request reached the server with this Basic Proxy-Authorization value,
        // recorded from the last request.
        assertEquals("Basic UFJPWFlfVVNFUk5BTUU6UFJPWFlfUEFTU1dPUkQ=", checkServer.proxyAuthorization);
    }

    @Test
    public void showsNoInternetWhenTheCheckFails() throws Exception {
        // First failure: the proxy answers 503; try-with-resources stops that server before the
        // property is restored.
        try (CheckServer failing = new CheckServer(503)) {
            System.setProperty("clubnika.proxy_port", failing.port());
            assertCheckFails();
        }
        System.setProperty("clubnika.proxy_port", refusedProxyPort);
        // Second failure: the check goes to the port the property held before the tests.
        assertCheckFails();
    }

    private void assertCheckFails() throws InterruptedException {
        start();
        // The no-internet screen appears once the check's result arrives, so the test waits for it
        // in real time.
        waitFor(() -> view(R.id.no_internet).getVisibility() == View.VISIBLE);

        assertEquals("Нет доступных прокси-серверов", ShadowToast.getTextOfLatestToast());
        assertNull(tagged("whiteOverlay"));
        assertNull(tagged("loadingVideo"));
        assertNull(lastLoadedUrl());
    }

    @Test
    public void playsTheSuccessVideoOnceThePageFinishes() throws Exception {
        start();
        waitFor(() -> lastLoadedUrl() != null);
        client().onPageFinished(view(R.id.webView), SITE);

        ShadowVideoView video = shadowOf((VideoView) tagged("loadingVideo"));
        assertEquals("android.resource://me.oblarex.clubnika/" + R.raw.connection_successful, video.getVideoURIString());
        video.getOnCompletionListener().onCompletion(null);
        assertNull(tagged("loadingVideo"));
        assertNull(tagged("whiteOverlay"));

        RelativeLayout layout = view(R.id.main_layout);
        int children = layout.getChildCount();
        client().onPageFinished(view(R.id.webView), SITE);
        // A second finished page adds no views, so the success sequence runs once.
        assertEquals(children, layout.getChildCount());
    }
}
