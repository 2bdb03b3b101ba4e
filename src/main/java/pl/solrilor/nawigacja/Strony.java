/*
 * Knows the live pages, the phone's and the car's, and hands them what the journey service
 * reports: start and stop through NawBridge.jazda and each fix through NawBridge.pozycja, always
 * on the main thread.
 */
package pl.solrilor.nawigacja;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.json.JSONObject;

/** Rejestr żywych stron: telefonu i auta. */
public final class Strony {

    /** strona w WebView, z którą rozmawia aplikacja */
    public interface Strona {
        boolean dziala();
        void js(String wyrazenie);
        void zapytaj(String wyrazenie, ValueCallback<String> odp);
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile Strona telefon, auto;

    private Strony() {}

    static void telefonGotowy(Strona s) { telefon = s; }

    static void telefonKoniec(Strona s) { if (telefon == s) telefon = null; }

    /** strona auta gotowa; po wznowieniu dowiaduje się, czy trwa jazda */
    public static void autoGotowe(Strona s, boolean wznow) {
        auto = s;
        if (wznow) s.js("window.NawBridge&&NawBridge.jazda({\"start\":" + Jazda.dziala + "})");
    }

    /** strona auta znika; bez żadnej żywej strony jazda się kończy */
    public static void autoKoniec(Context c, Strona s, Runnable stop) {
        if (auto == s) auto = null;
        stop.run();
        if (!zywa(telefon) && !zywa(auto)) Jazda.stop(c);
    }

    public static boolean wAucie() { return zywa(auto); }

    public static void jazda(String json) { wszystkim("window.NawBridge&&NawBridge.jazda(" + json + ")"); }

    static void pozycja(Location l) {
        JSONObject o = new JSONObject();
        try {
            o.put("latitude", l.getLatitude()).put("longitude", l.getLongitude())
                .put("accuracy", l.getAccuracy()).put("speed", l.getSpeed())
                .put("bearing", l.getBearing()).put("time", l.getTime())
                .put("provider", l.getProvider());
        } catch (Exception e) {
            return;
        }
        wszystkim("window.NawBridge&&NawBridge.pozycja(" + o + ")");
    }

    private static boolean zywa(Strona s) { return s != null && s.dziala(); }

    private static void wszystkim(String wyrazenie) {
        main.post(() -> {
            for (Strona s : new Strona[] { telefon, auto }) {
                if (zywa(s)) s.js(wyrazenie);
            }
        });
    }
}
