/*
 * Speaks lines through TextToSpeech and runs SpeechRecognizer, reporting back to the page by
 * passing strona.js a script that calls NawBridge.said with an utterance id or NawBridge.heard
 * with a JSON string. The constructor starts the engine asynchronously, and until its init
 * callback has run, mow only queues lines in czeka, which the callback then replays in order (or,
 * if the engine failed, reports as said). Each spoken line requests ducking audio focus, and
 * powiedziane releases it once nothing is speaking.
 * A listening session lives in zapas, poSluchaniu and slyszane: sluchaj sets them and the Sluch
 * listener, nieSluchaj or koniec consume them, with koniecSluchu running poSluchaniu at most once.
 */
package pl.solrilor.nawigacja;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mowa i rozpoznawanie mowy dla strony: kwestie idą przez TextToSpeech,
 * a do strony wracają zdarzenia "said" (kwestia skończona) i "heard"
 * (wynik rozpoznawania).
 */
public final class Glos {

    private static final String TAG = "NawSCOUT";

    /**
     * The application context is kept, so this object does not hold on to whatever context the
     * caller passed in.
     */
    private final Context c;
    private final Strony.Strona strona;
    private final AudioManager am;

    private TextToSpeech tts;
    private SpeechRecognizer sr;
    private AudioFocusRequest focus;
    /**
     * Set only at the end of the init callback, after language, attributes and listener are in
     * place, or when the engine failed to start; mow uses it to choose between speaking and
     * queueing.
     */
    private boolean gotowy;

    /** kwestie zgłoszone, zanim silnik mowy był gotowy */
    private final List<String[]> czeka = new ArrayList<>();

    /**
     * The TTS init work and every callback to the page are posted through this handler onto the
     * main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** stan bieżącego rozpoznawania */
    private Runnable zapas;
    private Runnable poSluchaniu;
    /**
     * Holds the last non-blank partial hypothesis; onResults and onError fall back to it when
     * there is no final text, and wynik resets it to empty.
     */
    private String slyszane = "";

    public Glos(Context context, Strony.Strona strona) {
        this.c = context.getApplicationContext();
        this.strona = strona;
        am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

        // The init work is posted to the main looper; the tts == null check covers koniec having
        // shut the engine down before init finished.
        tts = new TextToSpeech(c, status -> main.post(() -> {
            if (tts == null) {
                return;
            }
            // An engine that failed to start speaks nothing: the queued lines are reported as
            // said now, and later ones by mow, as speak then fails.
            if (status != TextToSpeech.SUCCESS) {
                gotowy = true;
                for (String[] k : czeka) {
                    powiedziane(k[1]);
                }
                czeka.clear();
                return;
            }
            // A missing or unsupported Polish voice is only logged, and setup continues
            // regardless.
            int jezyk = tts.setLanguage(new Locale("pl", "PL"));
            if (jezyk == TextToSpeech.LANG_MISSING_DATA
                || jezyk == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "brak polskiego głosu w telefonie");
            }
            tts.setAudioAttributes(atrybuty());
            // onDone, onError and onStop all lead to powiedziane, so the page gets a said event
            // for an utterance however it ended.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) { powiedziane(id); }
                @Override public void onError(String id) { powiedziane(id); }
                @Override public void onStop(String id, boolean przerwano) { powiedziane(id); }
            });
            // gotowy is set before the replay so the queued mow calls speak instead of queueing
            // again; the list is cleared only after the loop has finished iterating it.
            gotowy = true;
            for (String[] k : czeka) {
                mow(k[0], k[1]);
            }
            czeka.clear();
        }));
    }

    /**
     * Navigation-guidance speech attributes, shared by the TTS output and the focus request so
     * both are classed the same way.
     */
    private static AudioAttributes atrybuty() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    }

    // ---------- mówienie ----------

    /** mówi kwestię; po jej końcu strona dostaje zdarzenie "said" z id */
    void mow(String tekst, String id) {
        // After koniec the engine is gone, so the line is dropped and no said event follows.
        if (tts == null) {
            return;
        }
        if (!gotowy) {
            czeka.add(new String[] { tekst, id });
            return;
        }
        // na czas mowy pozostałe dźwięki się przyciszają
        if (focus == null) {
            // The request is built once and reused, so a later abandonAudioFocusRequest releases
            // the same object.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(atrybuty())
                .build();
        }
        am.requestAudioFocus(focus);
        // QUEUE_FLUSH drops any line still playing, which then reports said through onStop; if
        // speak itself is rejected, powiedziane is called directly so the page still gets said for
        // this id.
        if (tts.speak(tekst, TextToSpeech.QUEUE_FLUSH, new Bundle(), id)
            != TextToSpeech.SUCCESS) {
            powiedziane(id);
        }
    }

    /** przerywa bieżącą mowę */
    void cicho() {
        // Stopping ends the current utterance, whose onStop callback reports said to the page.
        if (tts != null) {
            tts.stop();
        }
    }

    private void powiedziane(String id) {
        // Focus is released only when no utterance is still speaking, and a null id is sent as an
        // empty string; for example, id k1 becomes NawBridge.said("k1").
        main.post(() -> {
            if (tts != null && !tts.isSpeaking() && focus != null) {
                am.abandonAudioFocusRequest(focus);
            }
            strona.js("window.NawBridge&&NawBridge.said("
                + JSONObject.quote(id == null ? "" : id) + ")");
        });
    }

    // ---------- słuchanie ----------

    public void sluchaj() {
        sluchaj(null, null, null);
    }

    /**
     * Uruchamia rozpoznawanie mowy; wynik trafia do strony zdarzeniem "heard".
     *
     * @param extras  dodatkowe parametry Intentu rozpoznawania albo null
     * @param zapas   wołany, gdy rozpoznawanie zawiedzie z innego powodu
     *                niż cisza i nic nie zostało usłyszane
     * @param poSluchaniu wołany raz, gdy słuchanie się skończy
     */
    public void sluchaj(Bundle extras, Runnable zapas, Runnable poSluchaniu) {
        // New callbacks replace any left from an earlier session without running them, and
        // slyszane is reset so an old partial cannot become this session's result.
        this.zapas = zapas;
        this.poSluchaniu = poSluchaniu;
        slyszane = "";

        // Without a recognizer available, poSluchaniu runs first and the page then gets heard with
        // error brak.
        if (!SpeechRecognizer.isRecognitionAvailable(c)) {
            koniecSluchu();
            blad("brak");
            return;
        }
        // Any speech in progress is cut off, and reported as said, before the microphone opens.
        cicho();
        // The recognizer is created lazily on first use and reused across sessions until koniec
        // destroys it.
        if (sr == null) {
            sr = SpeechRecognizer.createSpeechRecognizer(c);
            sr.setRecognitionListener(new Sluch());
        }

        Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL");
        // Partial results feed onPartialResults, which forwards each one and keeps the latest in
        // slyszane.
        in.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        in.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 4);
        in.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, c.getPackageName());
        // Caller extras are applied last, so they override the defaults above for matching keys.
        if (extras != null) {
            in.putExtras(extras);
        }
        // If startListening throws, the session ends at once: poSluchaniu runs and the page gets
        // error blad.
        try {
            sr.startListening(in);
        } catch (Exception e) {
            koniecSluchu();
            blad("blad");
        }
    }

    public void dosc() {
        if (sr != null) {
            // Unlike nieSluchaj, this leaves zapas and poSluchaniu alone; ending the session is
            // left to the listener callbacks.
            sr.stopListening();
        }
    }

    /** woła poSluchaniu najwyżej raz na jedno słuchanie */
    private void koniecSluchu() {
        // The field is read and cleared before running it, so any later call in the same session
        // finds null and does nothing.
        Runnable g = poSluchaniu;
        poSluchaniu = null;
        if (g != null) {
            g.run();
        }
    }

    public void nieSluchaj() {
        // przerwanie bez wołania zapasu
        zapas = null;
        // The session is ended here by calling koniecSluchu directly after the cancel.
        if (sr != null) {
            sr.cancel();
        }
        koniecSluchu();
    }

    public void blad(String kod) {
        // kod is inserted without escaping, so it must be a plain token; blad("cisza") sends heard
        // with {"error":"cisza"}.
        slychac("{\"error\":\"" + kod + "\"}");
    }

    private void slychac(String json) {
        // The JSON is quoted once more, so the page receives it as a single string argument to
        // NawBridge.heard.
        main.post(() -> strona.js("window.NawBridge&&NawBridge.heard("
            + JSONObject.quote(json) + ")"));
    }

    /** zwalnia rozpoznawanie, silnik mowy i fokus audio */
    public void koniec() {
        // zapas is cleared first so teardown cannot trigger the fallback; focus is abandoned at
        // the end even if no line is speaking.
        zapas = null;
        koniecSluchu();
        if (sr != null) {
            sr.destroy();
            sr = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (focus != null) {
            am.abandonAudioFocusRequest(focus);
        }
    }

    /**
     * Receives callbacks for the shared recognizer; each ending path clears zapas and calls
     * koniecSluchu before reporting to the page.
     */
    private final class Sluch implements RecognitionListener {

        @Override public void onEndOfSpeech() {}
        @Override public void onReadyForSpeech(Bundle b) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onPartialResults(Bundle b) {
            ArrayList<String> p = b.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION);
            // Only a non-blank first hypothesis is stored and forwarded; blank partials leave the
            // previous slyszane in place.
            if (p != null && !p.isEmpty() && p.get(0) != null
                && !p.get(0).trim().isEmpty()) {
                slyszane = p.get(0); // na wypadek braku wyniku końcowego
                slychac("{\"partial\":" + JSONObject.quote(p.get(0)) + "}");
            }
        }

        @Override
        public void onResults(Bundle b) {
            // A final result means the fallback is no longer needed.
            zapas = null;
            koniecSluchu();
            ArrayList<String> r = b.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION);
            if (r != null && !r.isEmpty()) {
                JSONArray alts = new JSONArray();
                // Index 0 is the main text and only indices 1 to 3 become alts, matching
                // EXTRA_MAX_RESULTS of 4; for example, r = [a, b, c, d, e] gives final a with alts
                // [b, c, d].
                for (int i = 1; i < r.size() && i < 4; i++) {
                    alts.put(r.get(i)); // pozostałe hipotezy
                }
                wynik(r.get(0), alts);
                return;
            }
            // An empty result list falls back to the last partial, and only if there is none is
            // cisza reported.
            if (!slyszane.isEmpty()) {
                wynik(slyszane, new JSONArray());
            } else {
                blad("cisza");
            }
        }

        @Override
        public void onError(int error) {
            // The fallback is taken and cleared first, so it can run at most once.
            Runnable g = zapas;
            zapas = null;
            koniecSluchu();
            // Heard partial text takes priority over any error code and is reported as a final
            // result with no alts.
            if (!slyszane.isEmpty()) {
                wynik(slyszane, new JSONArray());
                return;
            }
            // The fallback runs only for errors other than no match and speech timeout; for
            // example, a network error with zapas set posts zapas, while a speech timeout goes to
            // the page as cisza even when a fallback exists.
            if (g != null && error != SpeechRecognizer.ERROR_NO_MATCH
                && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                Log.w(TAG, "mikrofon auta: rozpoznawanie " + error);
                main.post(g);
                return;
            }
            String kod;
            if (error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                kod = "cisza";
            } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                kod = "uprawnienia";
            } else {
                kod = "blad";
            }
            blad(kod);
        }

        private void wynik(String tekst, JSONArray alts) {
            // slyszane is cleared so a later error callback cannot send this text a second time.
            slyszane = "";
            // If building the JSON throws, the page gets error blad instead.
            try {
                slychac(new JSONObject().put("final", tekst).put("alts", alts).toString());
            } catch (Exception e) {
                blad("blad");
            }
        }
    }
}
