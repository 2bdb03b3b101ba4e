/*
 * Robolectric tests of the car side, where TestCarContext and its fake host stand in for Android
 * Auto. Each test starts Usluga, moves a session to CREATED so the Mapa screen is pushed, resumes
 * the screen and hands it an 800×480 surface; the page's WebView is then found in the newest
 * dialog on the car's display. Tests call the bridge by reflection as the page would, drain the
 * main looper, then read the last evaluated JavaScript, the navigation manager's counts and trips,
 * the pushed screens or the permission requests. The recognition service and result bundles come
 * from TelefonTest's shared helpers.
 */
package pl.solrilor.nawigacja.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Item;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.lifecycle.Lifecycle;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import pl.solrilor.nawigacja.Strony;
import pl.solrilor.nawigacja.TelefonTest;

/** The car's jobs, with the car library's app-testing as the Android Auto host. */
@RunWith(RobolectricTestRunner.class)
public class AutoTest {

    private TestCarContext cc;
    private Mapa mapa;
    private ScreenController ekran;
    /**
     * Replaced when the page is rebuilt after its renderer dies, so tests re-read it with widok.
     */
    private WebView wv;

    @Before
    public void start() {
        Usluga usluga = Robolectric.setupService(Usluga.class);
        cc = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        cc.updateHandshakeInfo(new HandshakeInfo("pl.solrilor.host", 7));
        new SessionController(usluga.onCreateSession(), cc, new Intent()).moveToState(Lifecycle.State.CREATED);
        mapa = (Mapa) cc.getCarService(TestScreenManager.class).getScreensPushed().get(0);
        ekran = new ScreenController(mapa).moveToState(Lifecycle.State.RESUMED);
        // widok needs the dialog that appears once the surface is available, so this call must
        // come first.
        cc.getCarService(TestAppManager.class).getSurfaceCallback()
            .onSurfaceAvailable(new SurfaceContainer(new Surface(new SurfaceTexture(0)), 800, 480, 160));
        wv = widok();
    }

    @After
    public void koniec() {
        // Tests that destroy the screen themselves skip this.
        if (mapa.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) ekran.moveToState(Lifecycle.State.DESTROYED);
    }

    /** the page's view, in the newest Presentation on the car's screen */
    private static WebView widok() {
        // A rebuilt page comes in a new dialog, so this always takes the latest one rather than a
        // stored one.
        Dialog pr = ShadowDialog.getLatestDialog();
        return (WebView) ((ViewGroup) pr.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * onSuccess keeps its default; a failure from the host fails the test with the returned
     * bundle.
     */
    private final OnDoneCallback ok = new OnDoneCallback() {
        @Override public void onFailure(Bundleable b) { throw new AssertionError(b); }
    };

    /** the page calls its bridge, as WebView's script engine does */
    private void strona(String nazwa, Object... argumenty) throws Exception {
        Object most = shadowOf(wv).getJavascriptInterface("NawNative");
        for (Method m : most.getClass().getMethods()) {
            // Every public method with that name is invoked, so the arguments must fit its
            // parameters; setAccessible is needed because the bridge's class is not public to this
            // package.
            if (m.getName().equals(nazwa)) { m.setAccessible(true); m.invoke(most, argumenty); }
        }
        // Bridge calls post their work to the main thread, so the looper is drained before checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ekranMapyZeStronaNaPowierzchni() {
        NavigationTemplate t = (NavigationTemplate) mapa.onGetTemplate();
        // The map screen starts with one action and no navigation info until the page sends some.
        assertEquals(1, t.getActionStrip().getActions().size());
        assertNull(t.getNavigationInfo());
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void prowadzenieZaczynaSieIKonczyZeStanemStrony() throws Exception {
        TestNavigationManager nm = cc.getCarService(TestNavigationManager.class);
        // Text that is not JSON is ignored and navigation does not start.
        strona("autoKarta", "nie json", "", "", "");
        assertEquals(0, nm.getNavigationStartedCount());
        strona("autoKarta", "{\"on\":true,\"route\":true,\"arrived\":false,\"dest\":\"Rynek\",\"act\":\"Jedź do: Rynek\","
            + "\"street\":\"\",\"type\":\"depart\",\"mod\":\"\",\"exit\":0,\"left\":0,\"time\":-1,\"d\":0}", "", "", "");
        assertEquals(1, nm.getNavigationStartedCount());
        assertEquals("Rynek", nm.getTripsSent().get(0).getDestinations().get(0).getName().toString());
        // A card with on false ends navigation.
        strona("autoKarta", "{\"on\":false}", "", "", "");
        assertEquals(1, nm.getNavigationEndedCount());
    }

    @Test
    public void autoZatrzymujeProwadzenieIZamykaStrone() throws Exception {
        strona("gotowe");
        assertTrue(Strony.wAucie());
        // When the host stops navigation the car page is told to stop with reason "inna".
        cc.getCarService(TestNavigationManager.class).getNavigationManagerCallback().onStopNavigation();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.NawBridge&&NawBridge.jazda({\"stop\":\"inna\"})", shadowOf(wv).getLastEvaluatedJavascript());
        // Destroying the screen unregisters the car page, so Strony no longer reports the car as
        // present.
        ekran.moveToState(Lifecycle.State.DESTROYED);
        assertFalse(Strony.wAucie());
    }

    @Test
    public void wpisanyCelWracaDoStrony() throws Exception {
        strona("autoPisz", "cel", "Dokąd?", "");
        Wybor w = (Wybor) cc.getCarService(TestScreenManager.class).getTop();
        new ScreenController(w).moveToState(Lifecycle.State.RESUMED);
        ((SearchTemplate) w.onGetTemplate()).getSearchCallbackDelegate()
            .sendSearchSubmitted(" Rynek ", ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NawBridge.napisane(\"cel\",\"Rynek\")", shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void mikrofonBezZgodyPytaTelefonIZglaszaOdmowe() throws Exception {
        strona("listen");
        TestCarContext.PermissionRequestInfo p = cc.getLastPermissionRequestInfo();
        assertTrue(p.getPermissionsRequested().contains(android.Manifest.permission.RECORD_AUDIO));
        // Denying every permission makes the page hear an error that mentions "uprawnienia".
        p.getListener().onRequestPermissionsResult(java.util.List.of(), p.getPermissionsRequested());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("uprawnienia"));
    }

    @Test
    public void mikrofonAutaIdzieDoRozpoznawania() throws Exception {
        TelefonTest.rozpoznawanie();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // A large buffer keeps the fake microphone supplying data for the whole test; the first
        // byte 7 marks where the stream starts.
        byte[] pcm = new byte[320_000];
        pcm[0] = 7;
        cc.getFakeHost().setMicrophoneInputData(new ByteArrayInputStream(pcm));

        strona("listen");
        Intent in = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // The recognizer is given the car's audio at 16000 Hz through a file-descriptor audio
        // source rather than the phone's microphone.
        assertEquals(16000, in.getIntExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", 0));
        ParcelFileDescriptor zrodlo = in.getParcelableExtra("android.speech.extra.AUDIO_SOURCE");
        byte[] ramka = new byte[3200];
        // The first 3200 bytes read from that descriptor match the microphone data, starting with
        // the marked byte.
        assertEquals(3200, new FileInputStream(zrodlo.getFileDescriptor()).readNBytes(ramka, 0, 3200));
        assertEquals(7, ramka[0]);

        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(TelefonTest.slowa("Rynek"));
        // Recording stops on another thread, so the test polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !cc.getFakeHost().hasToldHostToStopRecording(); i++) Thread.sleep(20);
        assertTrue(cc.getFakeHost().hasToldHostToStopRecording());
    }

    @Test
    public void gestyAutaSaDotykiemStrony() {
        List<String> zd = new ArrayList<>();
        wv.setOnTouchListener((v, e) -> zd.add(e.getActionMasked() + ":" + e.getPointerCount()));
        SurfaceCallback sc = cc.getCarService(TestAppManager.class).getSurfaceCallback();
        sc.onClick(100, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        sc.onScroll(10, 5);
        sc.onFling(300, 0);
        sc.onScale(400, 240, 1.2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        sc.onScale(400, 240, 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // MotionEvent action codes: 0 down, 1 up, 2 move, 5 second finger down, 6 second finger
        // up; the click is a one-finger tap, scroll and fling a one-finger drag, and the zoom a
        // two-finger pinch that ends after the waits.
        assertEquals(List.of("0:1", "1:1", "0:1", "2:1", "1:1", "0:1", "5:2", "2:2", "6:2", "1:1"), zd);
    }

    @Test
    public void menuZListyStronyIWpisanyTekst() throws Exception {
        NavigationTemplate t = (NavigationTemplate) mapa.onGetTemplate();
        t.getActionStrip().getActions().get(0).getOnClickDelegate().sendClick(ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.NawBridge?NawBridge.lista():[]", shadowOf(wv).getLastEvaluatedJavascript());
        shadowOf(wv).getLastEvaluatedJavascriptCallback()
            .onReceiveValue("[{\"t\":\"Dom\",\"s\":\"Długa 1\"},{\"s\":\"bez tytułu\"},{\"t\":\"Praca\"}]");
        Wybor w = (Wybor) cc.getCarService(TestScreenManager.class).getTop();
        new ScreenController(w).moveToState(Lifecycle.State.RESUMED);
        SearchTemplate st = (SearchTemplate) w.onGetTemplate();
        List<Item> wiersze = st.getItemList().getItems();
        assertEquals(2, wiersze.size());
        ((Row) wiersze.get(0)).getOnClickDelegate().sendClick(ok);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a row sends its entry back to the page as JSON through NawBridge.wybor.
        assertEquals("NawBridge.wybor({\"t\":\"Dom\",\"s\":\"Długa 1\"})", shadowOf(wv).getLastEvaluatedJavascript());

        st.getSearchCallbackDelegate().sendSearchSubmitted("  ", ok);
        shadowOf(Looper.getMainLooper()).idle();
        // A blank search sends nothing; the last script is still the wybor call.
        assertEquals("NawBridge.wybor({\"t\":\"Dom\",\"s\":\"Długa 1\"})", shadowOf(wv).getLastEvaluatedJavascript());
        st.getSearchCallbackDelegate().sendSearchSubmitted("Rynek", ok);
        shadowOf(Looper.getMainLooper()).idle();
        // Non-blank typed text from the menu goes to the page under the key "goIn".
        assertEquals("NawBridge.napisane(\"goIn\",\"Rynek\")", shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void padnietaStronaWstajeTrzyRazyPotemKomunikat() throws Exception {
        for (int i = 1; i <= 4; i++) {
            WebView stary = wv;
            // The client claims each renderer loss; after 600 ms a new WebView in a new dialog
            // takes its place.
            assertTrue(shadowOf(stary).getWebViewClient().onRenderProcessGone(stary, null));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // After three rebuilds the fourth loss is not rebuilt; the map shows a message
            // instead.
            if (i == 4) break;
            wv = widok();
            assertNotSame(stary, wv);
            strona("gotowe");
            // The rebuilt page, once ready, is told the journey is not running.
            assertEquals("window.NawBridge&&NawBridge.jazda({\"start\":false})", shadowOf(wv).getLastEvaluatedJavascript());
        }
        MessageInfo m = (MessageInfo) ((NavigationTemplate) mapa.onGetTemplate()).getNavigationInfo();
        assertEquals("Ekran nie działa. Otwórz aplikację jeszcze raz.", m.getText().toString());
    }

    @Test
    public void lokalizacjaTylkoDlaNaszejStronyIPoZgodzie() {
        // Boxed values tell an unanswered prompt (null) from a refused one (false).
        Boolean[] zgoda = new Boolean[2];
        GeolocationPermissions.Callback odp = (origin, allow, retain) ->
            zgoda[origin.contains("appassets") ? 0 : 1] = allow;
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://obca.example", odp);
        assertEquals(false, zgoda[1]);
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", odp);
        // The app's own origin gets no answer until the car's location permission request is
        // settled.
        assertNull(zgoda[0]);
        TestCarContext.PermissionRequestInfo p = cc.getLastPermissionRequestInfo();
        assertTrue(p.getPermissionsRequested().contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        // Granting fine location answers the waiting prompt with true.
        p.getListener().onRequestPermissionsResult(List.of(android.Manifest.permission.ACCESS_FINE_LOCATION), List.of());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, zgoda[0]);
    }
}
