/*
 * Serves the app's own page from its assets under https://appassets.androidplatform.net/ and
 * gives every WebView the settings that page needs.
 */
package pl.solrilor.nawigacja;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

/** Strona aplikacji z jej assets. */
public final class Paczka {

    /**
     * The same host is used both to serve the assets and for every origin check.
     */
    static final String HOST = "appassets.androidplatform.net";

    private Paczka() {}

    /**
     * JavaScript, DOM storage and geolocation are on for the page; file and content access are
     * off, so local files reach it only through plik.
     */
    public static void ustaw(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        // Lets the page play audio without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
    }

    public static boolean nasza(Uri u) {
        return u != null && "https".equals(u.getScheme()) && HOST.equals(u.getHost());
    }

    public static boolean naszeZrodlo(String origin) {
        return origin != null && nasza(Uri.parse(origin));
    }

    /** plik z assets dla naszego adresu, 404 bez pliku, null dla obcych */
    public static WebResourceResponse plik(Context c, Uri u) {
        if (!nasza(u)) return null;
        // AssetManager paths are relative, so leading slashes are stripped: "/index.html" becomes
        // "index.html".
        String sciezka = u.getPath() == null ? "" : u.getPath().replaceFirst("^/+", "");
        String typ = URLConnection.guessContentTypeFromName(sciezka);
        if (typ == null) typ = "application/octet-stream";
        // Only text and JSON types get a charset; for example index.html is guessed as text/html
        // with UTF-8, and an unknown extension is served as octet-stream with none.
        String kod = typ.startsWith("text/") || typ.endsWith("json") ? "UTF-8" : null;
        try {
            return new WebResourceResponse(typ, kod, c.getAssets().open(sciezka));
        } catch (IOException e) {
            // A missing asset answers 404 with an empty body instead of null, so the WebView never
            // goes to the network for the app's own host.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                new ByteArrayInputStream(new byte[0]));
        }
    }
}
