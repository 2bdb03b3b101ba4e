/*
 * Robolectric tests of the phone side: each test builds MainActivity afresh and takes its WebView
 * and NawNative bridge, then drives the bridge, the WebView clients and the shadowed speech,
 * recognition, location and power services, and the Jazda service. Most and Strony post their work
 * to the main looper, so results are read as the last JavaScript the WebView evaluated, after
 * draining that looper. jazdaStart only queues the service start, so tests build and start Jazda
 * from the queued intent themselves. Jazda.dziala is static, so each test that starts a journey
 * also destroys the service.
 */
package pl.solrilor.nawigacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The phone's jobs: its page, the bridge, speech and the background journey. */
@RunWith(RobolectricTestRunner.class)
public class TelefonTest {

    /**
     * Robolectric's application for the current test; permissions granted to it apply to the
     * activity and the service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> telefon;
    private WebView wv;
    private Most most;

    @Before
    public void start() {
        // setup runs create, start and resume, so onCreate has already loaded the page and
        // registered the bridge.
        telefon = Robolectric.buildActivity(MainActivity.class).setup();
        wv = (WebView) ((ViewGroup) telefon.get().findViewById(android.R.id.content)).getChildAt(0);
        // The cast holds because the activity's bridge class extends Most.
        most = (Most) shadowOf(wv).getJavascriptInterface("NawNative");
    }

    @After
    public void koniec() {
        // Some tests destroy the activity themselves; this skips a second destroy for them.
        if (!telefon.get().isDestroyed()) telefon.destroy();
    }

    /**
     * Drains the main looper first so posted bridge and Strony work runs; the result is null when
     * the WebView has evaluated nothing.
     */
    private String js() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    /**
     * The clients under test only read getUrl, so the other methods return fixed values.
     */
    private static WebResourceRequest zadanie(String adres) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adres); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** a speech recognition service on the phone, as Google's or the maker's */
    public static void rozpoznawanie() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "pl.solrilor.rozpoznawanie";
        ri.serviceInfo.name = "Rozpoznawanie";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    /** what the recognizer heard, as its results bundle */
    public static Bundle slowa(String... s) {
        // The recognizer's results bundle holds its guesses under RESULTS_RECOGNITION, best first.
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(s)));
        return b;
    }

    private ServiceController<Jazda> jazda() {
        // Fine location must be granted or jazdaStart returns "lokalizacja" instead of "".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("", most.jazdaStart("Nawigacja", "Do: Rynek"));
        // Robolectric does not run started services by itself, so the queued intent is built into
        // a controller and started with flags 0 and start id 1.
        return Robolectric.buildService(Jazda.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void startPokazujeStroneIProsiOZgody() {
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(wv).getLastLoadedUrl());
        // containsAll only checks that these three are among the requested permissions; the order
        // is not checked.
        assertTrue(Arrays.asList(shadowOf(telefon.get()).getLastRequestedPermission().requestedPermissions)
            .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
        boolean[] zgoda = new boolean[2];
        GeolocationPermissions.Callback odp = (origin, allow, retain) ->
            zgoda[origin.contains("appassets") ? 0 : 1] = allow;
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", odp);
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://obca.example", odp);
        assertTrue(zgoda[0]);
        assertFalse(zgoda[1]);
    }

    @Test
    public void stronaZAssets() throws Exception {
        WebViewClient k = shadowOf(wv).getWebViewClient();
        // Traced cases: the asset index.html comes back as text/html in UTF-8 whose first byte is
        // '<', a missing asset gives 404, http and foreign hosts give null so the WebView loads
        // them itself, and only foreign pages are kept from loading.
        WebResourceResponse r = k.shouldInterceptRequest(wv, zadanie("https://appassets.androidplatform.net/index.html"));
        assertEquals("text/html", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        assertEquals('<', r.getData().read());
        assertEquals(404, k.shouldInterceptRequest(wv, zadanie("https://appassets.androidplatform.net/brak.js")).getStatusCode());
        assertNull(k.shouldInterceptRequest(wv, zadanie("http://appassets.androidplatform.net/index.html")));
        assertNull(k.shouldInterceptRequest(wv, zadanie("https://obca.example/index.html")));
        assertFalse(k.shouldOverrideUrlLoading(wv, zadanie("https://appassets.androidplatform.net/a.html")));
        assertTrue(k.shouldOverrideUrlLoading(wv, zadanie("https://obca.example/")));
    }

    @Test
    public void mowaPoGotowosciSilnikaIZdarzenieSaid() {
        most.speak("Skręć w lewo", "k1");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Before the engine reports initialisation nothing has been spoken; the text waits until
        // onInit.
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Skręć w lewo", tts.getLastSpokenText());
        // Completing utterance k1 tells the page NawBridge.said("k1").
        tts.getUtteranceProgressListener().onDone("k1");
        assertEquals("window.NawBridge&&NawBridge.said(\"k1\")", js());
    }

    @Test
    public void silnikMowyNieWstalAleStronaDostajeSaid() {
        most.speak("Skręć w lewo", "k1");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // When the engine fails to start, the page is still told said for k1 and nothing is
        // spoken.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("window.NawBridge&&NawBridge.said(\"k1\")", js());
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void sluchanieBezRozpoznawaniaZglaszaBrak() {
        most.listen();
        // The heard payload is a JSON string passed as a JavaScript string literal, so its quotes
        // are escaped twice.
        assertEquals("window.NawBridge&&NawBridge.heard(\"{\\\"error\\\":\\\"brak\\\"}\")", js());
    }

    @Test
    public void ekranWlaczonyWCzasieProwadzenia() {
        most.keepAwake(true);
        // keepAwake posts to the main thread, so the looper is drained before reading the window
        // flags.
        shadowOf(Looper.getMainLooper()).idle();
        int flagi = telefon.get().getWindow().getAttributes().flags;
        assertTrue((flagi & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        most.keepAwake(false);
        shadowOf(Looper.getMainLooper()).idle();
        flagi = telefon.get().getWindow().getAttributes().flags;
        assertEquals(0, flagi & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void jazdaBezZgodyNaLokalizacje() {
        // Without location permission jazdaStart returns the reason and no service is started.
        assertEquals("lokalizacja", most.jazdaStart("Nawigacja", "Do: Rynek"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void jazdaWTleZglaszaStartPozycjeIKoniec() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("", most.jazdaStart("Nawigacja", "Do: Rynek"));
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<Jazda> jazda = Robolectric.buildService(Jazda.class, start).create().startCommand(0, 1);
        // Once started, Jazda reports start true to the live page.
        assertEquals("window.NawBridge&&NawBridge.jazda({\"start\":true})", js());

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(50.06);
        l.setLongitude(19.94);
        // The shadowed location manager delivers the location to Jazda, and the string starts with
        // latitude and longitude in the order Strony.pozycja puts them.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        assertTrue(js().startsWith("window.NawBridge&&NawBridge.pozycja({\"latitude\":50.06,\"longitude\":19.94,"));

        most.jazdaStop();
        // jazdaStop only asks the system to stop the service; the test then destroys it, after
        // which dziala is false.
        assertEquals(Jazda.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        jazda.destroy();
        assertFalse(Jazda.dziala);
    }

    @Test
    public void zamknietaStronaNicNieDostaje() {
        // After onDestroy the page is unregistered and no longer alive, so the posted jazda
        // message is dropped and nothing is ever evaluated.
        telefon.destroy();
        Strony.jazda("{\"stop\":\"postoj\"}");
        assertNull(js());
    }

    @Test
    public void rozpoznaneSlowaIdaDoStrony() {
        rozpoznawanie();
        most.listen();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        sr.triggerOnPartialResults(slowa("Ryn"));
        assertEquals("window.NawBridge&&NawBridge.heard(\"{\\\"partial\\\":\\\"Ryn\\\"}\")", js());
        sr.triggerOnResults(slowa("Rynek", "Rynku", "Rynki", "Rynkiem", "Rynkach"));
        // Five results yield the best one as final and only the next three as alternatives, so
        // "Rynkach" is dropped.
        assertTrue(js().contains("{\\\"final\\\":\\\"Rynek\\\",\\\"alts\\\":[\\\"Rynku\\\",\\\"Rynki\\\",\\\"Rynkiem\\\"]}"));

        most.listen();
        shadowOf(Looper.getMainLooper()).idle();
        sr.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        // A speech timeout is reported as the error "cisza".
        assertTrue(js().contains("{\\\"error\\\":\\\"cisza\\\"}"));

        most.listen();
        shadowOf(Looper.getMainLooper()).idle();
        sr.triggerOnPartialResults(slowa("Kraków"));
        sr.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // A network error after a partial result reports that partial, "Kraków", as final with no
        // alternatives.
        assertTrue(js().contains("{\\\"final\\\":\\\"Kraków\\\",\\\"alts\\\":[]}"));
    }

    @Test
    public void jazdaKonczySiePostojemPrzyciskiemIZamknieciem() {
        ServiceController<Jazda> j = jazda();
        // With the screen off and no new location, the journey is still running after 19 minutes
        // and stops with reason "postoj" by minute 20.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        assertEquals("window.NawBridge&&NawBridge.jazda({\"start\":true})", js());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("window.NawBridge&&NawBridge.jazda({\"stop\":\"postoj\"})", js());
        j.destroy();

        j = jazda();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Zakończ", n.actions[0].title);
        // The notification's "Zakończ" action intent is delivered back to the service as a second
        // start command, which ends the journey with reason "powiadomienie".
        j.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("window.NawBridge&&NawBridge.jazda({\"stop\":\"powiadomienie\"})", js());
        assertFalse(Jazda.dziala);
        j.destroy();

        j = jazda();
        // Removing the app's task ends the journey with reason "zamkniete".
        j.get().onTaskRemoved(null);
        assertEquals("window.NawBridge&&NawBridge.jazda({\"stop\":\"zamkniete\"})", js());
        j.destroy();
    }
}
