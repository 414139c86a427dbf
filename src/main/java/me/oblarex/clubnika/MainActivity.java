/*
 * Hosts one WebView that loads a fixed page after a proxy check, with a loading video overlay and
 * a timed banner ad. When offline, onCreate only shows the no-internet view. Otherwise it wires
 * the views, registers a proxy, installs the WebViewClient, sets cookies and settings, calls
 * loadWebView and schedules showAd. loadWebView tests proxies off the main thread and posts the
 * result back, which either loads the page or shows the offline view. onPageFinished plays the
 * success video, whose end removes the overlay; showAd and hideAd then alternate through the
 * shared handler until onDestroy clears it.
 */
package me.oblarex.clubnika;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private final String url = "https://games.example?ref=REF_PLACEHOLDER";
    private ImageView adImageView;
    private Button closeAdButton;
    private final String adClickUrl = "https://affiliate.example/?promo=PROMO_PLACEHOLDER&target=register";
    /**
     * Keyed by proxy host, so onReceivedHttpAuthRequest can find credentials by the host WebView
     * reports. loadWebView tries the entries in HashMap order, which is unspecified.
     */
    private Map<String, ProxyServer> proxyServers;
    private View noInternetView;
    /**
     * Fixed at true, so loadWebView always takes the proxy-testing branch.
     */
    private final boolean proxyEnabled = true;
    /**
     * Bound to the main looper so that delayed showAd calls touch views on the UI thread;
     * onDestroy removes everything queued here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainActivity() {
        proxyServers = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        noInternetView = findViewById(R.id.no_internet);

        // On this early return webView, adImageView and closeAdButton stay null and no ad is
        // scheduled. onBackPressed's null check covers that case.
        if (!isNetworkAvailable()) {
            noInternetView.setVisibility(View.VISIBLE);
            return;
        }
        else {
            webView = findViewById(R.id.webView);
            adImageView = findViewById(R.id.adImageView);
            closeAdButton = findViewById(R.id.closeAdButton);


            webView.setBackgroundColor(Color.WHITE);

            // ACTION_VIEW hands adClickUrl to whatever app handles the link, outside this WebView.
            adImageView.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl));
                startActivity(intent);
            });

            closeAdButton.setOnClickListener(v -> hideAd());
            // Host and port come from JVM system properties, with fixed defaults.
            // Integer.getInteger also falls back to 20590 when the property is present but not a
            // valid integer.
            String proxyHost = System.getProperty("clubnika.proxy_host", "203.0.113.10");
            // Registered before loadWebView runs, so the background test loop sees this entry.
            proxyServers.put(proxyHost, new ProxyServer(proxyHost, Integer.getInteger("clubnika.proxy_port", 20590), "PROXY_USERNAME", "PROXY_PASSWORD"));

            webView.setWebViewClient(new WebViewClient() {
                // Runs on every finished page load, including in-page navigations. After the first
                // completion the loading video is already gone, so showSuccessVideo finds nothing
                // and does nothing.
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Показываем видео после загрузки страницы
                    showSuccessVideo();
                }

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {

                    // The system key chooser asks the user for an RSA key alias. The null issuers,
                    // null host, port -1 and null preselected alias put no limits on the choice.
                    // The request proceeds only if both key and chain are read without a
                    // KeyChainException or InterruptedException.
                    KeyChain.choosePrivateKeyAlias(MainActivity.this,
                            new KeyChainAliasCallback() {
                                @Override
                                public void alias(String alias) {
                                    try {
                                        PrivateKey privateKey = KeyChain.getPrivateKey(MainActivity.this, alias);
                                        X509Certificate[] certificateChain = KeyChain.getCertificateChain(MainActivity.this, alias);
                                        request.proceed(privateKey, certificateChain);
                                    } catch (KeyChainException | InterruptedException e) {
                                    }
                                }
                            },
                            new String[] { "RSA" },
                            null,
                            null,
                            -1,
                            null);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling aborts any load whose certificate fails validation instead of
                    // showing the page.
                    handler.cancel();
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // WebView passes the host that asked for credentials. Only a host that exactly
                    // matches a key in proxyServers gets that proxy's username and password.
                    // Otherwise the request is only logged and left unanswered.
                    if (proxyServers.containsKey(host)) {
                        handler.proceed(proxyServers.get(host).getUsername(), proxyServers.get(host).getPassword());
                    } else {
                        Log.e("onReceivedHttpAuthReq", "Прокси сервер не найден");
                    }
                }
            });
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Strips the " Version/4.0" token from the default WebView user agent. For example,
        // "...like Gecko) Version/4.0 Chrome/..." becomes "...like Gecko) Chrome/...".
        webSettings.setUserAgentString(webSettings.getUserAgentString().replace(" Version/4.0", ""));

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this must follow the findViewById of
        // webView.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Settings, cookies and the client are all in place before loadWebView, because the page
        // load itself is posted later from the worker thread.
        loadWebView();
        // The first ad appears 60000 ms (one minute) after startup. hideAd later re-arms it.
        handler.postDelayed(this::showAd, 60000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // webView is null when onCreate returned early for lack of network, so back then simply
        // finishes the activity.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    private void loadWebView() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A local main-looper handler, separate from the field handler. onDestroy does not clear
        // the posts made through it.
        Handler handler = new Handler(Looper.getMainLooper());

        Toast.makeText(this, "Проверка доступа в интернет", Toast.LENGTH_LONG).show();
        showLoadingVideo();
        if (proxyEnabled) {
            Log.w("loadWebView", "Прокси включен");
            // The proxy checks do blocking network I/O, which Android forbids on the main thread.
            // The loop stops at the first proxy that passes.
            executor.execute(() -> {
                // Берём первый прокси, прошедший проверку
                ProxyServer workingProxy = null;
                for (ProxyServer proxy : proxyServers.values()) {
                    if (setProxyAndTest(proxy)) {
                        workingProxy = proxy;
                        break;
                    }
                }

                // A lambda can capture only an effectively final local, so the result is copied
                // before posting.
                ProxyServer finalWorkingProxy = workingProxy;
                // WebView and view changes must happen on the UI thread, hence the post back to
                // the main looper.
                handler.post(() -> {
                    if (finalWorkingProxy != null) {
                        webView.loadUrl(url);
                    } else {
                        noInternetView.setVisibility(View.VISIBLE);
                        Toast.makeText(this, "Нет доступных прокси-серверов", Toast.LENGTH_LONG).show();
                        removeLoadingVideo();
                    }
                });
            });
        }
        else{
            Log.w("loadWebView", "Прокси выключен");
            executor.execute(() -> {
                checkNetworkAndLoad(handler);
            });
        }
        // The queued check still runs; the thread ends after it.
        executor.shutdown();
    }

    /**
     * Runs on the executor thread. Only the UI outcome is posted to the main thread: load the
     * page, or show the offline view and drop the overlay.
     */
    private void checkNetworkAndLoad(Handler handler) {
        boolean isNetworkAvailable = isNetworkAvailable();
        Log.w("loadWebView", "isNetworkAvailable: " + isNetworkAvailable);

        handler.post(() -> {
            if (isNetworkAvailable) {
                webView.loadUrl(url); // Загрузка URL
            } else {
                noInternetView.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Нет доступа к интернету", Toast.LENGTH_LONG).show();
                removeLoadingVideo();
            }
        });
    }

    private void showLoadingVideo() {
        RelativeLayout mainLayout = findViewById(R.id.main_layout);

        // Создаем белую подложку
        if (mainLayout.findViewWithTag("whiteOverlay") == null) {
            View whiteOverlay = new View(this);
            whiteOverlay.setTag("whiteOverlay");
            whiteOverlay.setBackgroundColor(getResources().getColor(android.R.color.white));
            mainLayout.addView(whiteOverlay, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        // Инициализируем и воспроизводим загрузочное видео
        VideoView videoView = mainLayout.findViewWithTag("loadingVideo");
        if (videoView == null) {
            videoView = new VideoView(this);
            videoView.setTag("loadingVideo");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mainLayout.addView(videoView, params);
        }

        // Playback restarts from the packaged check clip each call, even when an existing
        // VideoView is reused.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.check));
        videoView.start();
    }

    private void showSuccessVideo() {
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        VideoView videoView = mainLayout.findViewWithTag("loadingVideo");

        // When the overlay was already removed, a later page finish skips this block and plays
        // nothing.
        if (videoView != null) {
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.connection_successful));
            videoView.start();

            // Устанавливаем обработчик завершения видео
            videoView.setOnCompletionListener(mp -> {
                removeLoadingVideo(); // Убираем видео и подложку после завершения
            });
        }
    }

    /**
     * Each view is removed only if its tag is found, so calling this when nothing is shown is
     * harmless.
     */
    private void removeLoadingVideo() {
        RelativeLayout mainLayout = findViewById(R.id.main_layout);

        // Убираем видео
        VideoView videoView = mainLayout.findViewWithTag("loadingVideo");
        if (videoView != null) {
            mainLayout.removeView(videoView);
        }

        // Убираем подложку
        View whiteOverlay = mainLayout.findViewWithTag("whiteOverlay");
        if (whiteOverlay != null) {
            mainLayout.removeView(whiteOverlay);
        }
    }

    /**
     * Sets the WebView proxy rule for https, then tries a request through the same proxy. Only
     * HTTP 200 counts as success, and any IOException counts as failure.
     */
    private boolean setProxyAndTest(ProxyServer proxy) {
        ProxyConfig proxyConfig = new ProxyConfig.Builder()
                .addProxyRule(proxy.host + ":" + proxy.port, "https")
                .build();

        // The override applies to https traffic in every WebView of the app, and it is set before
        // the reachability test.
        ProxyController.getInstance().setProxyOverride(proxyConfig, runnable -> {
        }, () -> {
            Log.w("MainActivity", "WebView");
        });

        try {
            // The probe URL comes from a system property with a fixed default, and is sent through
            // the same host and port as an HTTP proxy.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("clubnika.check_url", "https://1.1.1.1"))
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port)));
            String auth = proxy.getUsername() + ":" + proxy.getPassword();
            // Credentials are Base64-encoded as "user:password" with no line wrap. For example,
            // user "u" and password "p" give "Basic dTpw".
            String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Proxy-Authorization", basicAuth);
            // getResponseCode sends the request and blocks until a status arrives. A redirect or a
            // 407 counts as failure.
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    private void showAd() {
        adImageView.setVisibility(View.VISIBLE);
        adImageView.setClickable(true);
        // Pins the WebView's bottom edge above the ad and clears ALIGN_PARENT_BOTTOM (0 removes a
        // rule), so the page shrinks rather than being covered.
        RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        webViewParams.addRule(RelativeLayout.ABOVE, R.id.adImageView);
        webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        webView.setLayoutParams(webViewParams);
        closeAdButton.setVisibility(View.VISIBLE);
    }

    private void hideAd() {
        // The close button is hidden as the animation starts. Layout changes wait for
        // onAnimationEnd, so the ad stays visible while it animates.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animka);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                closeAdButton.setVisibility(View.GONE); // Убираем кнопку закрытия заранее
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                adImageView.setVisibility(View.GONE);
                adImageView.setClickable(false);
                RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                // Reverses showAd: 0 drops the ABOVE rule and the WebView stretches back to the
                // parent bottom.
                webViewParams.addRule(RelativeLayout.ABOVE, 0);
                webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                webView.setLayoutParams(webViewParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        adImageView.startAnimation(animation);
        // The ad comes back 360000 ms (six minutes) after each close, so showAd and hideAd cycle
        // for the life of the activity.
        handler.postDelayed(this::showAd, 360000);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports only whether the active network says it is connected; it does not test real
        // reachability.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
