/*
 * Shows a web page on the car's screen: each surface from the host drives powierzchnia, which
 * creates or resizes a VirtualDisplay over it, builds the WebView in that display's context and
 * shows it inside a Presentation. The page talks back through the MostAuta bridge, whose calls
 * arrive off the main thread and are re-posted to it, each guarded by koniec. Klient keeps the
 * page on URLs that Paczka.nasza accepts, routes every request through Paczka.plik and, after the
 * render process dies, rebuilds the page at most three times. Once stop sets koniec and releases
 * everything, pending callbacks do nothing.
 */
package pl.solrilor.nawigacja.auto;

import android.Manifest;
import android.app.Presentation;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.SurfaceContainer;

import java.util.Arrays;

import pl.solrilor.nawigacja.Glos;
import pl.solrilor.nawigacja.Most;
import pl.solrilor.nawigacja.Paczka;
import pl.solrilor.nawigacja.Strony;

/** Strona nawigacji pokazywana na ekranie samochodu przez wirtualny wyświetlacz,
 *  z dotykiem i głosem. */
final class Okno implements Strony.Strona {
    private static final String TAG = "NawSCOUT";
    /**
     * Density is set so the shorter surface side spans this many points: an 800x480 surface gives
     * 480*160/480 = 160, and a 1920x720 one gives 720*160/480 = 240.
     */
    private static final int PUNKTY = 480;   // skala strony liczona z ekranu zestawu

    private final CarContext ctx;
    private final Mapa ekran;
    private final Glos glos;
    private final Mikrofon mikrofon;

    private VirtualDisplay vd;
    private Presentation pr;
    private WebView wv;
    private boolean koniec;
    private int width, height;
    /**
     * This only grows, so the limit counts crashes over the whole life of the window.
     */
    private int proby;            // ile razy silnik strony padł
    private boolean wznow;        // pierwsze gotowe po nowej stronie = wznowienie
    /**
     * Cleared after each successful powierzchnia and set when setup fails or the page is given up.
     */
    String blad = "";             // opis błędu ekranu; pusty, gdy wszystko działa

    Okno(CarContext context, Mapa mapa) {
        ctx = context;
        ekran = mapa;
        glos = new Glos(context, this);
        mikrofon = new Mikrofon(context, glos);
    }

    View widok() { return wv; }

    @Override public boolean dziala() { return !koniec; }

    @Override public void js(String wyrazenie) { zapytaj(wyrazenie, null); }

    @Override
    public void zapytaj(String wyrazenie, ValueCallback<String> odp) {
        // Without a WebView the callback still gets null at once, so a caller waiting on it is
        // never left hanging.
        if (wv != null) wv.evaluateJavascript(wyrazenie, odp);
        else if (odp != null) odp.onReceiveValue(null);
    }

    void powierzchnia(SurfaceContainer surfaceContainer) {
        // Updates after stop, or with no surface or a non-positive size, are ignored and leave the
        // current display as it was.
        if (koniec || surfaceContainer.getSurface() == null
                || surfaceContainer.getWidth() <= 0 || surfaceContainer.getHeight() <= 0) return;
        // This is computed before width and height are overwritten, so the first call, with the
        // fields still 0, always counts as a change.
        boolean zmiana = surfaceContainer.getWidth() != width
                || surfaceContainer.getHeight() != height;
        width = surfaceContainer.getWidth();
        height = surfaceContainer.getHeight();
        // The floor of 80 guards tiny surfaces: a 200-pixel short side would give 67 and is raised
        // to 80.
        int gestosc = Math.max(80, Math.round(Math.min(width, height)
                * DisplayMetrics.DENSITY_DEFAULT / (float) PUNKTY));
        try {
            // The first surface creates the display; later ones only reattach the surface,
            // resizing first when the size changed.
            if (vd == null) vd = wirtualny(surfaceContainer.getSurface(), gestosc);
            else {
                if (zmiana) vd.resize(width, height, gestosc);
                vd.setSurface(surfaceContainer.getSurface());
            }
            if (wv == null) strona();
            // The Presentation is rebuilt on a size change, or when none is showing, for example
            // after a crash rebuild or a dismissal.
            if (zmiana || pr == null || !pr.isShowing()) pokaz();
            blad = "";
        } catch (Exception e) {
            Log.w(TAG, "ekran auta: " + e);
            blad = "Ekran nie ruszył: " + e.getClass().getSimpleName();
        }
    }

    private VirtualDisplay wirtualny(Surface surface, int gestosc) {
        DisplayManager dm = ctx.getSystemService(DisplayManager.class);
        // From API 34 the config builder also requests 60 Hz; older versions use the plain
        // overload with the same flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return dm.createVirtualDisplay(new VirtualDisplayConfig.Builder(
                    "scout-nawigacja", width, height, gestosc)
                    .setSurface(surface)
                    .setFlags(DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY)
                    .setRequestedRefreshRate(60f)
                    .build());
        }
        return dm.createVirtualDisplay("scout-nawigacja", width, height, gestosc,
                surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    }

    /**
     * The surface is dropped while the display, page and Presentation stay alive, so the next
     * powierzchnia can reattach.
     */
    void bezPowierzchni() { if (vd != null) vd.setSurface(null); }

    private void strona() {
        // WebView w kontekście wirtualnego wyświetlacza.
        Paczka.ustaw(wv = new WebView(ctx.createDisplayContext(vd.getDisplay())));
        wv.setBackgroundColor(0xFF07040E);
        // The page reaches the bridge under the name NawNative.
        wv.addJavascriptInterface(new MostAuta(), "NawNative");
        wv.setWebViewClient(new Klient());
        wv.setWebChromeClient(new Chrome());
        wv.loadUrl("https://appassets.androidplatform.net/index.html");
    }

    private void pokaz() {
        // A View can have only one parent, so the WebView is detached from the old Presentation's
        // content before the new one takes it.
        if (wv.getParent() != null) ((ViewGroup) wv.getParent()).removeView(wv);
        if (pr != null) pr.dismiss();
        pr = new Presentation(ctx, vd.getDisplay());
        pr.setContentView(wv);
        pr.show();
    }

    void stop() {
        // koniec is set first, so posted bridge calls, permission results and a pending rebuild
        // all see the window as closed.
        koniec = true;
        mikrofon.stop();
        glos.koniec();
        zniszcz();
        // The display is released only after zniszcz has dismissed the Presentation that uses it.
        if (vd != null) { vd.release(); vd = null; }
    }

    private void zniszcz() {
        if (pr != null) {
            // Exceptions from dismiss are swallowed so the WebView is still destroyed.
            try { pr.dismiss(); } catch (Exception ignored) {}
            pr = null;
        }
        if (wv != null) {
            wv.destroy();
            wv = null;
        }
    }

    /** Informuje na ekranie auta i prosi o uprawnienia na telefonie;
     *  wynik trafia do {@code jest}, o ile okno jeszcze działa. */
    private void zgoda(String komunikat, Zgoda jest, String... uprawnienia) {
        CarToast.makeText(ctx, komunikat, CarToast.LENGTH_LONG).show();
        try {
            ctx.requestPermissions(Arrays.asList(uprawnienia), (przyznane, odmowy) -> {
                // Any granted permission counts as consent, so for location either fine or coarse
                // is enough.
                if (!koniec) jest.jest(!przyznane.isEmpty());
            });
        } catch (Exception e) {
            Log.w(TAG, "zgoda: " + e);
            // If the request cannot be made, the refusal is reported at once on this thread.
            jest.jest(false);
        }
    }

    private interface Zgoda { void jest(boolean zgoda); }

    private final class MostAuta extends Most {
        MostAuta() { super(ctx.getApplicationContext(), Okno.this, glos); }

        @Override protected void sluchaj() {
            // Requests arriving after stop do not start the microphone.
            if (koniec) return;
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                mikrofon.start();
            } else {
                zgoda("Zgodę na mikrofon potwierdź w telefonie",
                        z -> { if (z) mikrofon.start(); else glos.blad("uprawnienia"); },
                        Manifest.permission.RECORD_AUDIO);
            }
        }

        @Override protected void nieSluchaj() { mikrofon.stop(); super.nieSluchaj(); }

        @JavascriptInterface
        public void gotowe() {
            // Strona gotowa; wznow mówi, czy to strona postawiona po padnięciu silnika.
            main.post(() -> { if (!koniec) { Strony.autoGotowe(Okno.this, wznow); wznow = false; } });
        }

        @JavascriptInterface
        public void autoKarta(String json, String ramka, String nast, String obrazPasow) {
            // JavascriptInterface methods run on a WebView background thread, so the work is moved
            // to the main handler.
            main.post(() -> { if (!koniec) ekran.stan(json, ramka, nast, obrazPasow); });
        }

        @JavascriptInterface
        public void autoPisz(String id, String tytul, String tekst) {
            main.post(() -> { if (!koniec) ekran.pisz(id, tytul, tekst); });
        }

        /**
         * A no-op here.
         */
        @JavascriptInterface public void keepAwake(boolean trzymaj) {}
    }

    private final class Chrome extends WebChromeClient {
        // Lokalizacja tylko dla naszej strony; bez zgody prośba idzie na telefon.
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Other origins are refused without a prompt, and retain false means no decision is
            // remembered.
            if (!Paczka.naszeZrodlo(origin)) {
                callback.invoke(origin, false, false);
                return;
            }
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Both location permissions are requested; the page is allowed if either is granted.
            zgoda("Zgodę na lokalizację potwierdź w telefonie",
                    z -> callback.invoke(origin, z, false),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
            if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                    || m.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                Log.w(TAG, "strona (auto): " + m.message());
            }
            // Returning true stops WebView's own console logging; only errors and warnings are
            // logged here.
            return true;
        }
    }

    private final class Klient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true blocks navigation, so the page can only move to URLs that
            // Paczka.nasza accepts.
            return !Paczka.nasza(request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            // A null result from Paczka.plik lets WebView load the request itself.
            return Paczka.plik(ctx, request.getUrl());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w(TAG, "ekran auta: silnik strony padł");
            // Returning true tells the system the crash is handled, so the app process survives; a
            // crash of an already replaced WebView changes nothing.
            if (view != wv) return true;             // stare okno, stara strona
            // The dead WebView is dropped before the koniec check, so it is never reused, even
            // during shutdown.
            zniszcz();
            ekran.konczNav();
            if (koniec) return true;
            // The first three crashes each schedule a rebuild; the fourth sets blad and asks the
            // screen to redraw instead.
            if (++proby > 3) {
                blad = "Ekran nie działa. Otwórz aplikację jeszcze raz.";
                ekran.invalidate();
                return true;
            }
            wznow = true;
            // Nowa strona po 500 ms, jeśli okno nadal żyje.
            ekran.main.postDelayed(() -> {
                // A rebuild runs only if the window is still open, no other WebView was made
                // meanwhile and the display still exists.
                if (!koniec && wv == null && vd != null) { strona(); pokaz(); }
            }, 500);
            return true;
        }
    }
}
