/*
 * Runs a foreground location service while a route is active: start launches it, tekst refreshes
 * its notification, and stop or the notification's Zakończ action ends it. Static volatile fields
 * carry the notification text and the dziala and chciana flags between the static entry points and
 * the running instance. Once started, it holds a time-limited partial wake lock, takes GPS and
 * network fixes, passes them to Strony.pozycja and tracks movement, speed and the Android Auto
 * connection. A one-minute timer feeds those timestamps to werdykt, koniec ends the journey at
 * most once and reports the reason through Strony.jazda, and onDestroy releases what
 * onStartCommand acquired.
 */
package pl.solrilor.nawigacja;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.car.app.connection.CarConnection;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/**
 * Nawigacja w tle: usługa pierwszoplanowa trzyma wake lock, słucha
 * lokalizacji i pokazuje powiadomienie z następnym manewrem i godziną
 * przyjazdu.
 */
public class Jazda extends Service implements LocationListener {

    private static final String TAG = "NawSCOUT";

    /** numer powiadomienia usługi */
    private static final int NR = 4711;
    /**
     * Notification channel id; powiadomienie creates the channel the first time it is missing.
     */
    private static final String KANAL = "nawigacja";

    /** najdłuższy czas trzymania wake locka */
    private static final long NAJDLUZEJ_MS = 14L * 60 * 60 * 1000;

    /** postój bez ruchu, po którym jazda się kończy: przy zgaszonym i przy zapalonym ekranie */
    static final long IDLE_DARK_MS = 20L * 60 * 1000;
    static final long IDLE_LIT_MS = 30L * 60 * 1000;

    /** co tyle zegar sprawdza, czy kończyć jazdę */
    private static final long TICK_MS = 60_000;
    /**
     * A fix counts as movement only when it lies farther than this from punkt, or farther than
     * twice its accuracy when that is larger.
     */
    static final float MOVE_M = 200f;
    static final float DRIVE_MPS = 4.5f; // ~16 km/h
    /** tyle po rozłączeniu z autem i bez jazdy kończy się nawigacja */
    static final long CAR_OFF_MS = 3L * 60 * 1000;

    /**
     * Intent actions: START for the initial foreground start, TEKST to refresh a running service's
     * notification, KONIEC sent by the notification button.
     */
    static final String A_START = "pl.solrilor.nawigacja.START";
    static final String A_TEKST = "pl.solrilor.nawigacja.TEKST";
    static final String A_KONIEC = "pl.solrilor.nawigacja.KONIEC";

    /** treść powiadomienia */
    private static volatile String tytul = "Nawigacja";
    private static volatile String tekst = "";

    /** usługa działa */
    static volatile boolean dziala;
    /** start zamówiony i jeszcze nieodwołany */
    private static volatile boolean chciana;

    /**
     * The timer runs on this main-looper handler, and onDestroy clears everything pending on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationManager lm;
    private PowerManager.WakeLock wl;
    private LiveData<Integer> polaczenie;

    /**
     * Reference point for detecting movement, replaced whenever the device has moved far enough or
     * is driving.
     */
    private Location punkt;
    /** czas ostatniego ruchu */
    private long ruchAt;
    /** czas ostatniej pozycji z GPS */
    private long gpsAt;
    /**
     * Last time speed exceeded DRIVE_MPS with accuracy of 30 m or better.
     */
    private long jazdaAt;
    /**
     * Moment the car connection dropped; stays 0 while connected or when no disconnection has been
     * seen.
     */
    private long autoOffAt;
    private boolean wAucie;
    /**
     * Set once startForeground succeeded and setup began; later commands only refresh the
     * notification, and onDestroy releases resources only when it is set.
     */
    private boolean ruszyla;
    /**
     * Set by koniec; later location fixes, timer ticks and notification refreshes then do nothing.
     */
    private boolean konczy;

    /**
     * A null type or NOT_CONNECTED counts as no car, and autoOffAt is stamped only on a change
     * from connected to disconnected, so a first report of no car leaves it 0 and the car rule
     * inactive.
     */
    private final Observer<Integer> auto = typ -> {
        boolean jest = typ != null && typ != CarConnection.CONNECTION_TYPE_NOT_CONNECTED;
        if (wAucie && !jest) {
            autoOffAt = SystemClock.elapsedRealtime();
        }
        if (jest) {
            autoOffAt = 0;
        }
        wAucie = jest;
    };

    /** co minutę sprawdza, czy jazda się skończyła */
    private final Runnable zegar = new Runnable() {
        @Override
        public void run() {
            if (konczy) {
                return;
            }
            // Elapsed realtime is used for every timestamp, so differences are unaffected by
            // wall-clock changes.
            long now = SystemClock.elapsedRealtime();
            PowerManager pm = getSystemService(PowerManager.class);
            // An autoOffAt of 0 is passed as -1, which never reaches CAR_OFF_MS; a missing
            // PowerManager counts as screen on, which selects the longer 30-minute limit.
            String koniec = werdykt(now - ruchAt, now - jazdaAt,
                autoOffAt == 0 ? -1 : now - autoOffAt,
                pm == null || pm.isInteractive(), wAucie);
            if (koniec != null) {
                koniec(koniec);
            } else {
                // The timer reschedules itself only while the journey continues.
                main.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Returns an empty string on success, lokalizacja without fine location permission, or the
     * simple class name of the exception thrown by the start.
     */
    static String start(Context c, String tytul, String tekst) {
        if (!zgoda(c)) {
            return "lokalizacja";
        }
        // A service that is already running only gets the new text, and the page is told
        // start:true again.
        if (dziala) {
            tekst(c, tytul, tekst);
            Strony.jazda("{\"start\":true}");
            return "";
        }
        // The text is stored before the service starts so the first notification shows it; chciana
        // marks the start as wanted, so stop can cancel it before onStartCommand runs.
        Jazda.tytul = tytul;
        Jazda.tekst = tekst;
        chciana = true;
        try {
            c.startForegroundService(new Intent(c, Jazda.class).setAction(A_START));
        } catch (Exception e) {
            // A failed start clears the request.
            chciana = false;
            return e.getClass().getSimpleName();
        }
        return "";
    }

    static void tekst(Context c, String tytul, String tekst) {
        Jazda.tytul = tytul;
        Jazda.tekst = tekst;
        // When the service is not running, only the stored text changes and no command is sent.
        if (dziala) {
            try {
                // A TEKST command reaches onStartCommand, which reposts the notification; a
                // failure to send it is ignored.
                c.startService(new Intent(c, Jazda.class).setAction(A_TEKST));
            } catch (Exception e) {
            }
        }
    }

    static void stop(Context c) {
        // Clearing chciana first means a service still starting stops itself in onStartCommand.
        chciana = false;
        if (dziala) {
            c.stopService(new Intent(c, Jazda.class));
        }
    }

    /** czy jest zgoda na dokładną lokalizację */
    static boolean zgoda(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as an empty action, and String.valueOf turns a null action into
        // "null", which matches none of the actions.
        String akcja = intent == null ? "" : String.valueOf(intent.getAction());

        if (A_KONIEC.equals(akcja)) {
            koniec("powiadomienie");
            return START_NOT_STICKY;
        }

        // Any later command, TEKST or a repeated START, only reposts the notification under the
        // same id, and it does nothing once koniec has run.
        if (ruszyla) {
            // usługa już jedzie: tylko odświeża powiadomienie
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && !konczy) {
                nm.notify(NR, powiadomienie());
            }
            return START_NOT_STICKY;
        }

        try {
            // From API 29 the location service type is passed to startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NR, powiadomienie(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NR, powiadomienie());
            }
        } catch (Exception e) {
            // If startForeground fails, the page gets start:false and the service stops before
            // location, the wake lock or the car observer are set up.
            Log.w(TAG, "jazda w tle: " + e.getClass().getSimpleName());
            Strony.jazda("{\"start\":false}");
            stopSelf();
            return START_NOT_STICKY;
        }

        // startForeground comes before this check because a service started through
        // startForegroundService must call it even when it stops straight away.
        if (!chciana) {
            // jazdę odwołano, zanim usługa ruszyła
            stopSelf();
            return START_NOT_STICKY;
        }

        ruszyla = true;
        dziala = true;
        // Both idle clocks start now, so the first verdict measures idle time from the start of
        // the journey.
        ruchAt = jazdaAt = SystemClock.elapsedRealtime();

        PowerManager pm = getSystemService(PowerManager.class);
        if (pm != null) {
            // The wake lock has a 14-hour timeout (50,400,000 ms), so it is let go even if
            // onDestroy never releases it.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "scout:nawigacja");
            wl.acquire(NAJDLUZEJ_MS);
        }

        try {
            // The car connection is optional: if it cannot be observed, wAucie stays false and
            // autoOffAt stays 0.
            polaczenie = new CarConnection(this).getType();
            polaczenie.observeForever(auto);
        } catch (Exception e) {
            Log.w(TAG, "Android Auto: " + e.getClass().getSimpleName());
        }

        gps();
        // The first check comes one minute after the start.
        main.postDelayed(zegar, TICK_MS);
        Strony.jazda("{\"start\":true}");
        return START_NOT_STICKY;
    }

    private void gps() {
        lm = getSystemService(LocationManager.class);
        if (lm == null) {
            return;
        }

        // Each provider the device has is requested every 1000 ms for GPS or every 2000 ms for
        // network, with no minimum distance, and callbacks arrive on the main looper.
        for (String prov : new String[] { LocationManager.GPS_PROVIDER,
                                          LocationManager.NETWORK_PROVIDER }) {
            try {
                if (lm.getAllProviders().contains(prov)) {
                    lm.requestLocationUpdates(prov,
                        prov.equals(LocationManager.GPS_PROVIDER) ? 1000 : 2000,
                        0f, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // A missing permission only skips that provider.
                Log.w(TAG, "jazda w tle: brak zgody na lokalizację");
            }
        }
    }

    @Override
    public void onLocationChanged(Location l) {
        if (l == null || konczy) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A fix without accuracy counts as 0 m, which passes every accuracy filter below.
        float acc = l.hasAccuracy() ? l.getAccuracy() : 0;

        // Once GPS has delivered at least once, a network fix is dropped if GPS reported within
        // the last 5 s or the fix is worse than 80 m; for example, GPS at t and network at t+3 s
        // is dropped, while network at t+10 s with 50 m is used.
        if (LocationManager.GPS_PROVIDER.equals(l.getProvider())) {
            gpsAt = now;
        } else if (gpsAt > 0 && (now - gpsAt < 5 * 1000 || acc > 80)) {
            // pozycja z sieci pomijana, gdy GPS był niedawno albo jest niedokładna
            return;
        }

        // Accepted fixes go to movement tracking and then to the page, even when ruch ignores them
        // as too inaccurate.
        ruch(l, acc, now);
        Strony.pozycja(l);
    }

    private void ruch(Location l, float acc, long now) {
        // Fixes worse than 100 m leave the movement state untouched.
        if (acc > 100) {
            return;
        }

        // The first usable fix only sets punkt; later ones must exceed max(200 m, 2 × accuracy),
        // so accuracy 60 gives max(200, 120) = 200 m.
        if (punkt == null) {
            punkt = l;
        } else if (punkt.distanceTo(l) > Math.max(
                MOVE_M, acc * 2)) {
            punkt = l;
            ruchAt = now;
        }

        // A speed above DRIVE_MPS with accuracy of 30 m or better refreshes both clocks and moves
        // punkt, even without enough displacement.
        if (l.hasSpeed() && l.getSpeed() > DRIVE_MPS && acc <= 30) {
            jazdaAt = now;
            ruchAt = now;
            punkt = l;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** powód zakończenia jazdy albo null, gdy jazda trwa dalej */
    static String werdykt(long bezRuchu, long bezJazdy, long poAucie, boolean ekran, boolean wAucie) {
        // The car rule needs both the time since disconnection and the time since driving to reach
        // 3 minutes, and -1 never does; for example, disconnected 4 minutes ago but driving 2
        // minutes ago does not end the journey.
        if (poAucie >= CAR_OFF_MS && bezJazdy >= CAR_OFF_MS) {
            return "odlaczone";
        }
        // The idle rule applies only outside a car: 30 minutes without movement with the screen
        // on, 20 with it off; for example, screen off, 25 minutes idle and no car gives postoj.
        long limit = ekran ? IDLE_LIT_MS : IDLE_DARK_MS;
        if (!wAucie && bezRuchu >= limit) {
            return "postoj";
        }
        return null;
    }

    /** kończy jazdę tylko raz i zgłasza stronie powód */
    private void koniec(String przyczyna) {
        // Later calls do nothing, and the flags are cleared before the page hears the reason, so
        // the static entry points already see the journey as over.
        if (konczy) {
            return;
        }
        konczy = true;
        dziala = false;
        chciana = false;
        // przyczyna is inserted without escaping, and every caller shown passes a fixed token.
        Strony.jazda("{\"stop\":\"" + przyczyna + "\"}");
        stopSelf();
    }

    /** powiadomienie usługi z przyciskiem kończącym jazdę */
    private Notification powiadomienie() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when missing and reused after that.
        if (nm != null && nm.getNotificationChannel(KANAL) == null) {
            // kanał cichy: bez dźwięku, wibracji i plakietki
            NotificationChannel ch = new NotificationChannel(KANAL, "Nawigacja",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("W trakcie jazdy: następny manewr i godzina przyjazdu");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // kliknięcie otwiera aplikację
        Intent open = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 1 and 2 keep the tap and stop PendingIntents distinct.
        PendingIntent klik = PendingIntent.getActivity(this, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The Zakończ button sends A_KONIEC to onStartCommand, which ends the journey with the
        // reason powiadomienie.
        PendingIntent stop = PendingIntent.getService(this, 2,
            new Intent(this, Jazda.class).setAction(A_KONIEC),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce keeps the repeated notify calls from text updates silent.
        Notification.Builder b = new Notification.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_jazda)
            .setContentTitle(tytul)
            .setContentText(tekst)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_NAVIGATION)
            .setContentIntent(klik)
            .addAction(new Notification.Action.Builder(null, "Zakończ", stop).build());

        // From API 31 the foreground notification is shown immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /** zamknięcie aplikacji kończy jazdę, chyba że strona działa w aucie */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is removed, the journey ends unless Strony.wAucie returns true.
        if (!Strony.wAucie()) {
            koniec("zamkniete");
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        dziala = false;
        // Pending timer ticks are removed so zegar cannot run after destruction.
        main.removeCallbacksAndMessages(null);
        // Location updates, the car observer and the wake lock are released only when
        // onStartCommand got past setup, since earlier exits never acquired them.
        if (ruszyla) {
            if (polaczenie != null) {
                polaczenie.removeObserver(auto);
            }
            if (lm != null) {
                lm.removeUpdates(this);
            }
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
