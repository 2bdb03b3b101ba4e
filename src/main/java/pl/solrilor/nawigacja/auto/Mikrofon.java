/*
 * Feeds car microphone audio into Glos speech recognition. With Android API 33+ and car API level
 * 5+, Nagranie records through CarAudioRecord and streams PCM through a pipe whose read end is
 * handed to glos.sluchaj; otherwise, or if that setup throws, plain glos.sluchaj() is used. A
 * background thread copies frames into the pipe and asks Cisza after each one whether listening
 * should end. teraz marks the current recording, and posted callbacks act only while it still
 * matches.
 */
package pl.solrilor.nawigacja.auto;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.media.CarAudioRecord;
import androidx.car.app.versioning.CarAppApiLevels;

import java.io.OutputStream;

import pl.solrilor.nawigacja.Glos;

/** Feeds the car microphone to the speech recognizer, ending early on detected silence. */
final class Mikrofon {
    private static final String TAG = "NawSCOUT";
    /**
     * RAMKA is 1600 samples, which is 100 ms at 16 kHz; the read buffer holds it as 3200 bytes.
     */
    private static final int HZ = 16_000, RAMKA = 1600;
    static final int PO_MOWIE_MS = 1300, NAJDLUZEJ_MS = 12_000, BEZ_MOWY_MS = 6000;

    private final CarContext carContext;
    private final AudioManager audioManager;
    private final Glos glos;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * volatile because the copy thread and main-thread callbacks both read it.
     */
    private volatile Nagranie teraz;

    Mikrofon(CarContext carContext, Glos glos) {
        this.carContext = carContext;
        this.glos = glos;
        audioManager = (AudioManager) carContext.getSystemService(Context.AUDIO_SERVICE);
    }

    void start() {
        stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && carContext.getCarAppApiLevel() >= CarAppApiLevels.LEVEL_5) {
            try {
                new Nagranie().start();
                return;
            } catch (Exception e) {
                Log.w(TAG, "mikrofon auta: " + e);
                stop();
            }
        }
        glos.sluchaj();
    }

    void stop() {
        Nagranie n = teraz;
        teraz = null;
        if (n != null) {
            // Only a flag: the copy thread notices it between reads and then releases the recorder
            // and the focus.
            n.koniec = true;
        }
    }

    private final class Nagranie {
        volatile boolean koniec;
        final CarAudioRecord rec = CarAudioRecord.create(carContext);
        final AudioFocusRequest fokus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .build();

        void start() throws Exception {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            glos.nieSluchaj();
            // Focus is held from here until the copy thread ends, or is released below if
            // recording fails to start.
            audioManager.requestAudioFocus(fokus);
            try {
                rec.startRecording();
            } catch (Exception e) {
                audioManager.abandonAudioFocusRequest(fokus);
                pipe[0].close();
                pipe[1].close();
                // Both pipe ends are closed before rethrowing, which makes Mikrofon.start fall
                // back.
                throw e;
            }
            teraz = this;
            Bundle extra = new Bundle();
            // These keys are the RecognizerIntent audio-source extras, so the recognizer reads raw
            // PCM from the pipe's read end.
            extra.putParcelable("android.speech.extra.AUDIO_SOURCE", pipe[0]);
            extra.putInt("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1);
            extra.putInt("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT);
            extra.putInt("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", HZ);
            glos.sluchaj(extra, glos::sluchaj, () -> {
                koniec = true;
                try {
                    pipe[0].close();
                } catch (Exception ignored) {
                }
            });
            new Thread(() -> nagrywa(pipe[1]), "mikrofon auta").start();
        }

        private void nagrywa(ParcelFileDescriptor out) {
            byte[] buf = new byte[RAMKA * 2];
            long wyslane = 0;
            try (OutputStream w = new ParcelFileDescriptor.AutoCloseOutputStream(out)) {
                Cisza cisza = new Cisza();
                int wycisz = -1;
                while (!koniec) {
                    int n = 0;
                    // A whole frame is filled unless reading stops or the recording is ended; a
                    // partial frame is still written.
                    while (n < buf.length && !koniec) {
                        int r = rec.read(buf, n, buf.length - n);
                        if (r <= 0) {
                            break;
                        }
                        n += r;
                    }
                    if (n <= 0) {
                        break;
                    }
                    wyslane += n;
                    w.write(buf, 0, n);
                    if (wycisz < 0 && cisza.koniec(buf, n)) {
                        main.post(() -> {
                            if (teraz == this) {
                                glos.dosc();
                            }
                        });
                        // glos.dosc is posted once; audio keeps flowing for 25 more frames, about
                        // 2.5 s, before the loop stops.
                        wycisz = 25;
                    }
                    if (wycisz >= 0 && wycisz-- == 0) {
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                rec.stopRecording();
            } catch (Exception ignored) {
            }
            audioManager.abandonAudioFocusRequest(fokus);
            // When nothing was ever delivered and nothing ended the recording, the plain
            // glos.sluchaj() path takes over if this recording is still current.
            if (wyslane == 0 && !koniec) {
                main.post(() -> {
                    if (teraz == this) {
                        teraz = null;
                        glos.nieSluchaj();
                        glos.sluchaj();
                    }
                });
            }
        }
    }

    static final class Cisza {
        private double szum = -1;
        private int ms, glosno, cicho;
        private boolean mowa;

        boolean koniec(byte[] buf, int n) {
            int probki = n / 2;
            double energia = 0;
            for (int i = 0; i + 1 < n; i += 2) {
                // Little-endian 16-bit samples: the low byte is masked and the high byte keeps its
                // sign.
                short s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
                energia += (double) s * s;
            }
            double rms = Math.sqrt(energia / Math.max(1, probki));
            int ramkaMs = probki * 1000 / HZ;
            ms += ramkaMs;
            if (szum < 0) {
                szum = rms;
            }
            // A frame counts as voice when its RMS is above max(350, 2.6 × noise floor); a floor
            // of 200 gives a threshold of 520.
            boolean glos = rms > Math.max(350, szum * 2.6);
            if (rms < szum) {
                szum = rms;
            } else {
                // The floor drops at once to a quieter frame but rises by 5% of the gap on quiet
                // frames and 0.2% on voice frames.
                szum += (rms - szum) * (glos ? 0.002 : 0.05);
            }
            glosno = glos ? glosno + ramkaMs : 0;
            // Speech counts after 200 ms of consecutive voice, which is two full frames.
            if (glosno >= 200) {
                mowa = true;
            }
            cicho = glos ? 0 : cicho + ramkaMs;
            // Listening ends after 12 s in total, after 1.3 s of silence once speech was heard, or
            // after 6 s if speech never was.
            return ms >= NAJDLUZEJ_MS || (mowa ? cicho >= PO_MOWIE_MS : ms >= BEZ_MOWY_MS);
        }
    }
}
