/*
 * Starts the app the way its hosts do: Robolectric stands in for Android and opens MainActivity,
 * and the car library's app-testing plays the Android Auto host, binding auto.Usluga, creating its
 * session and first screen and handing it a surface and gestures. Run: mvn -B test -Dtest=Start
 */
package pl.solrilor.nawigacja;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.car.app.CarAppService;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import pl.solrilor.nawigacja.auto.Usluga;

/**
 * Runs under Robolectric's test runner so MainActivity, its WebView and the car service run on the
 * JVM against shadowed framework classes; results are printed rather than asserted, so the run
 * only fails on an exception.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All four permissions are the ones MainActivity checks on first start, so with every one
        // granted its missing list stays empty and no permission request is made.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS);

        // Android opens the launcher activity.
        ActivityController<MainActivity> telefon = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity passes its WebView to setContentView, so that WebView is the only child of
        // the content frame and sits at index 0.
        ViewGroup tresc = telefon.get().findViewById(android.R.id.content);
        WebView wv = (WebView) tresc.getChildAt(0);
        // The shadow records the last loaded URL, the registered JavaScript interfaces and the
        // clients instead of rendering anything.
        ShadowWebView sw = Shadows.shadowOf(wv);
        // getJavascriptInterface returns the object MainActivity registered under NawNative, its
        // inner bridge class, whose simple name is printed.
        System.out.println("telefon: strona " + sw.getLastLoadedUrl()
            + ", most NawNative " + sw.getJavascriptInterface("NawNative").getClass().getSimpleName());
        Uri adres = Uri.parse(sw.getLastLoadedUrl());
        WebResourceResponse plik = sw.getWebViewClient().shouldInterceptRequest(wv,
            new android.webkit.WebResourceRequest() {
                // Only getUrl is read by the client's shouldInterceptRequest; the other methods
                // just satisfy the interface.
                public Uri getUrl() { return adres; }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
            });
        System.out.println("telefon: podana strona " + plik.getMimeType() + ", "
            + plik.getData().available() + " bajtów");

        // The Android Auto host binds the car app service and checks who may talk to it.
        CarAppService usluga = Robolectric.setupService(Usluga.class);
        System.out.println("auto: dozwolone hosty " + usluga.createHostValidator().getAllowedHosts().size());
        // TestCarContext plays the host-side context; the handshake gives the host's package name
        // and the car API level 7 it negotiated.
        TestCarContext cc = TestCarContext.createCarContext(app);
        cc.updateHandshakeInfo(new HandshakeInfo("pl.solrilor.host", 7));
        Session sesja = usluga.onCreateSession();
        // Moving the session to CREATED makes the library ask it for its first screen and push it,
        // which TestScreenManager records in order, so index 0 is the first.
        new SessionController(sesja, cc, new Intent()).moveToState(Lifecycle.State.CREATED);
        Screen mapa = cc.getCarService(TestScreenManager.class).getScreensPushed().get(0);
        System.out.println("auto: pierwszy ekran " + mapa.getClass().getSimpleName());
        // The screen is driven through its lifecycle up to RESUMED, and the controller records
        // every template its onGetTemplate returns.
        ScreenController ekran = new ScreenController(mapa).moveToState(Lifecycle.State.RESUMED);

        // The host hands the screen the car's surface and a few gestures.
        SurfaceCallback sc = cc.getCarService(TestAppManager.class).getSurfaceCallback();
        // Texture name 0 only backs a Surface object; the container describes an 800×480 surface
        // at 160 dpi.
        SurfaceTexture tekstura = new SurfaceTexture(0);
        Surface surface = new Surface(tekstura);
        SurfaceContainer pow = new SurfaceContainer(surface, 800, 480, 160);
        sc.onSurfaceAvailable(pow);
        // Coordinates are surface pixels: a click at the centre (400, 240), a scroll of 30 by 10,
        // then a 1.5× zoom around the centre.
        sc.onClick(400, 240);
        sc.onScroll(30, 10);
        sc.onScale(400, 240, 1.5f);
        // invalidate makes the screen produce a fresh template, so at least one template is
        // recorded after the gestures.
        mapa.invalidate();
        for (Template t : ekran.getTemplatesReturned()) {
            // The cast assumes the screen only returns NavigationTemplate; any other template type
            // would throw ClassCastException here.
            NavigationTemplate n = (NavigationTemplate) t;
            System.out.println("auto: szablon " + n.getActionStrip().getActions() + ", mapa "
                + n.getMapActionStrip().getActions() + ", komunikat " + n.getNavigationInfo());
        }
        // The app is told the surface is gone before the Surface and its texture are released, so
        // it stops drawing to it first.
        sc.onSurfaceDestroyed(pow);
        surface.release();
        tekstura.release();
        ekran.moveToState(Lifecycle.State.DESTROYED);
        System.out.println("auto: ekran " + mapa.getLifecycle().getCurrentState());
        // Destroying the activity runs its onDestroy, which unregisters the page from Strony,
        // stops Glos and destroys the WebView.
        telefon.destroy();
        System.out.println("telefon: zamknięty");
    }
}
