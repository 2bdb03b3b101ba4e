/*
 * The NawNative bridge: the page's calls arrive on a WebView thread, speech and listening are
 * posted to the main thread while the page still works, and the journey calls go to Jazda.
 */
package pl.solrilor.nawigacja;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/** Most między stroną (NawNative) a aplikacją: mowa, słuchanie i jazda w tle. */
public class Most {

    protected final Handler main = new Handler(Looper.getMainLooper());
    private final Context c;
    private final Strony.Strona strona;
    private final Glos glos;

    public Most(Context context, Strony.Strona strona, Glos glos) {
        this.c = context;
        this.strona = strona;
        this.glos = glos;
    }

    private void naGlownym(Runnable r) {
        main.post(() -> { if (strona.dziala()) r.run(); });
    }

    @JavascriptInterface
    public void speak(String tekst, String id) { naGlownym(() -> glos.mow(tekst, id)); }

    @JavascriptInterface
    public void stopSpeaking() { naGlownym(glos::cicho); }

    @JavascriptInterface
    public void listen() { naGlownym(this::sluchaj); }

    @JavascriptInterface
    public void stopListening() { naGlownym(this::nieSluchaj); }

    protected void sluchaj() { glos.sluchaj(); }

    protected void nieSluchaj() { glos.nieSluchaj(); }

    /** "" albo powód, dla którego jazda nie ruszyła */
    @JavascriptInterface
    public String jazdaStart(String tytul, String tekst) { return Jazda.start(c, tytul, tekst); }

    @JavascriptInterface
    public void jazdaTekst(String tytul, String tekst) { Jazda.tekst(c, tytul, tekst); }

    @JavascriptInterface
    public void jazdaStop() { Jazda.stop(c); }

    /** ekran włączony w czasie prowadzenia; tu bez skutku */
    @JavascriptInterface
    public void keepAwake(boolean trzymaj) {}
}
