/*
 * The phone's screen: a full-screen WebView with the app's page, registered with Strony as the
 * phone page, with speech through Glos and the NawNative bridge. The first start asks for
 * location, the microphone and notifications.
 */
package pl.solrilor.nawigacja;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/** Ekran telefonu: strona nawigacji w WebView. */
public class MainActivity extends Activity implements Strony.Strona {

    /**
     * Asked only at first start and only for those still missing; Start and the tests grant the
     * same set.
     */
    private static final String[] UPRAWNIENIA = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
    };

    /**
     * Set to null in onDestroy; zapytaj checks for that before touching it.
     */
    private WebView wv;
    private Glos glos;
    /**
     * Set in onDestroy and read by dziala and by work already posted to the main thread, which can
     * still run after the activity is destroyed.
     */
    private boolean koniec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before the bridge is built, because MostTelefonu's constructor passes
        // glos on to Most.
        glos = new Glos(this, this);
        Paczka.ustaw(wv = new WebView(this));
        wv.setBackgroundColor(0xFF07040E);
        // Bridge name NawNative is what the page calls and what the tests look up.
        wv.addJavascriptInterface(new MostTelefonu(), "NawNative");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so only https pages on the app's own host open
                // inside the WebView; other links go nowhere.
                return !Paczka.nasza(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // null for foreign URLs lets the WebView load them normally; the app's own URLs
                // are answered from assets.
                return Paczka.plik(MainActivity.this, request.getUrl());
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // Geolocation is allowed only for the app's origin, and retain false means the
                // answer is not remembered.
                callback.invoke(origin, Paczka.naszeZrodlo(origin), false);
            }
        });
        setContentView(wv);
        // Registered before the page loads, so jazda and pozycja messages posted by Strony from
        // now on reach this WebView.
        Strony.telefonGotowy(this);
        wv.loadUrl("https://appassets.androidplatform.net/index.html");

        // A null bundle means a fresh start, so a recreated activity does not ask again.
        if (savedInstanceState == null) {
            List<String> brak = new ArrayList<>();
            for (String u : UPRAWNIENIA) {
                if (checkSelfPermission(u) != PackageManager.PERMISSION_GRANTED) brak.add(u);
            }
            if (!brak.isEmpty()) requestPermissions(brak.toArray(new String[0]), 1);
        }
    }

    /**
     * False after onDestroy, so Strony and Most skip this page once it is gone.
     */
    @Override public boolean dziala() { return !koniec; }

    @Override public void js(String wyrazenie) { zapytaj(wyrazenie, null); }

    @Override
    public void zapytaj(String wyrazenie, ValueCallback<String> odp) {
        // With the WebView already destroyed the callback still receives null, so a caller waiting
        // for an answer gets one.
        if (wv != null) wv.evaluateJavascript(wyrazenie, odp);
        else if (odp != null) odp.onReceiveValue(null);
    }

    @Override
    protected void onDestroy() {
        // Set first so main-thread work posted earlier sees the page as finished; telefonKoniec
        // clears the registration only if this instance is still the registered one.
        koniec = true;
        Strony.telefonKoniec(this);
        glos.koniec();
        wv.destroy();
        // Nulling after destroy sends later zapytaj calls down the null branch.
        wv = null;
        super.onDestroy();
    }

    private final class MostTelefonu extends Most {
        /**
         * The application context, not the activity, goes to Most, which hands it to Jazda.
         */
        MostTelefonu() { super(getApplicationContext(), MainActivity.this, glos); }

        /** w czasie prowadzenia ekran telefonu nie gaśnie */
        @JavascriptInterface
        @Override
        public void keepAwake(boolean trzymaj) {
            // Interface calls arrive on a WebView thread, but window flags must be changed on the
            // main thread; the koniec check skips it once the activity is destroyed.
            main.post(() -> {
                if (koniec) return;
                if (trzymaj) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }
}
