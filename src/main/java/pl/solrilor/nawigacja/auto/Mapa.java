/*
 * Runs the car navigation screen: it gives the car's map surface to Okno, replays surface gestures
 * through Dotyk, and builds a NavigationTemplate with a menu button plus any error text from okno.
 * The menu asks NawBridge for commands through okno.zapytaj and shows a Wybor screen whose answers
 * go back as NawBridge calls through okno.js. stan takes a JSON route state and base64 images and
 * keeps the NavigationManager session started or ended to match it. While navigating, it sends a
 * Trip with the current step and a destination estimate, and st, ikona, pasy and nav carry that
 * state between calls.
 */
package pl.solrilor.nawigacja.auto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Lane;
import androidx.car.app.navigation.model.LaneDirection;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.solrilor.nawigacja.R;
import pl.solrilor.nawigacja.Strony;

/** Car navigation screen: map surface, current step, arrival estimate and menu commands. */
final class Mapa extends Screen implements SurfaceCallback {
    private static final String TAG = "NawSCOUT";
    final Handler main = new Handler(Looper.getMainLooper());

    private final Okno okno;
    private final Dotyk dotyk;
    private final NavigationManager nm;
    /**
     * True between a successful navigationStarted call and the matching end, whether that end
     * comes from konczNav or from the car's stop callback.
     */
    private boolean nav;
    /**
     * The last state that parsed; it starts empty, so opt lookups return their defaults.
     */
    private JSONObject st = new JSONObject();
    private Bitmap ikona, potem, pasy;

    Mapa(CarContext cc) {
        super(cc);
        okno = new Okno(cc, this);
        dotyk = new Dotyk(okno::widok);
        nm = cc.getCarService(NavigationManager.class);
        nm.setNavigationManagerCallback(new NavigationManagerCallback() {
            @Override
            public void onStopNavigation() {
                // Clearing nav here also keeps konczNav from calling navigationEnded later.
                nav = false;
                Strony.jazda("{\"stop\":\"inna\"}");
            }

            @Override
            public void onAutoDriveEnabled() {}
        });
        cc.getCarService(AppManager.class).setSurfaceCallback(this);
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                konczNav();
                Strony.autoKoniec(getCarContext().getApplicationContext(), okno, okno::stop);
            }
        });
    }

    @Override
    public void onSurfaceAvailable(@NonNull SurfaceContainer sc) {
        okno.powierzchnia(sc);
        // A template refresh is needed only when okno reports an error, which onGetTemplate then
        // shows.
        if (!okno.blad.isEmpty()) {
            invalidate();
        }
    }

    @Override
    public void onSurfaceDestroyed(@NonNull SurfaceContainer sc) {
        // Any synthetic finger is lifted before the surface goes, so no gesture stays open.
        dotyk.pusc();
        okno.bezPowierzchni();
    }

    @Override
    public void onClick(float x, float y) {
        dotyk.klik(x, y);
    }

    @Override
    public void onScroll(float dx, float dy) {
        dotyk.przesun(dx, dy);
    }

    @Override
    public void onFling(float vx, float vy) {
        // The fling velocity is unused; a fling only ends a one-finger drag.
        dotyk.rzut();
    }

    @Override
    public void onScale(float fx, float fy, float sf) {
        dotyk.powieksz(fx, fy, sf);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        NavigationTemplate.Builder b = new NavigationTemplate.Builder()
            .setActionStrip(new ActionStrip.Builder()
                .addAction(new Action.Builder()
                    .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.menu)).build())
                    .setOnClickListener(this::menu)
                    .build())
                .build());
        // The pan button on the map strip is added only on car API level 2 or higher.
        if (getCarContext().getCarAppApiLevel() >= CarAppApiLevels.LEVEL_2) {
            b.setMapActionStrip(new ActionStrip.Builder().addAction(Action.PAN).build());
        }
        if (!okno.blad.isEmpty()) {
            b.setNavigationInfo(new MessageInfo.Builder("S.C.O.U.T Nawigacja")
                .setText(okno.blad).build());
        }
        return b.build();
    }

    private void menu() {
        // The expression yields an empty array when NawBridge is absent, and a null or unparsable
        // reply also becomes an empty list.
        okno.zapytaj("window.NawBridge?NawBridge.lista():[]", s -> {
            JSONArray komendy;
            try {
                komendy = new JSONArray(s == null ? "[]" : s);
            } catch (Exception e) {
                komendy = new JSONArray();
            }
            pokaz(new Wybor(getCarContext(), "Adres albo polecenie", "", komendy, new Wybor.Odp() {
                @Override
                public void tekst(String s) {
                    napisane("goIn", s);
                }

                @Override
                public void wiersz(String json) {
                    // The chosen row's JSON is passed unchanged as the argument of
                    // NawBridge.wybor.
                    okno.js("NawBridge.wybor(" + json + ")");
                }
            }));
        });
    }

    void pisz(String id, String tytul, String tekst) {
        // No row list is given, so only typed text comes back, under the caller's id.
        pokaz(new Wybor(getCarContext(), tytul == null ? "" : tytul, tekst == null ? "" : tekst, null, new Wybor.Odp() {
            @Override
            public void tekst(String s) {
                napisane(id, s);
            }

            @Override
            public void wiersz(String json) {
            }
        }));
    }

    private void napisane(String id, String wartosc) {
        // JSONObject.quote turns each value into a quoted, escaped string literal, so quotes or
        // newlines in typed text keep the call well formed.
        okno.js("NawBridge.napisane(" + JSONObject.quote(id) + "," + JSONObject.quote(wartosc) + ")");
    }

    private void pokaz(Screen s) {
        // Popping to the root first keeps at most one input screen above the map.
        getScreenManager().popToRoot();
        getScreenManager().push(s);
    }

    void stan(String json, String ramka, String nast, String obrazPasow) {
        try {
            st = new JSONObject(json);
        } catch (Exception e) {
            // A state that does not parse drops the whole update, images included.
            return;
        }
        Bitmap strzalka = png(ramka);
        // The arrow keeps its previous bitmap when the new one is missing or cannot be decoded,
        // while potem and pasy are replaced even by null.
        if (strzalka != null) {
            ikona = strzalka;
        }
        potem = png(nast);
        pasy = png(obrazPasow);
        // Guidance is active only when on and route are true and arrived is not; any other state
        // ends the session.
        boolean trasa = st.optBoolean("on") && st.optBoolean("route") && !st.optBoolean("arrived");
        if (trasa && !nav) {
            try {
                nm.navigationStarted();
                nav = true;
            } catch (Exception e) {
                // nav stays false on failure, so the next stan tries to start again.
                Log.w(TAG, "start: " + e);
            }
        } else if (!trasa) {
            konczNav();
        }
        if (nav) {
            wyprawa();
        }
    }

    private static Bitmap png(String data) {
        // Rejects null, empty and any text over 400,000 characters; decodeByteArray itself returns
        // null for bytes that are not an image.
        if (data == null || data.isEmpty() || data.length() > 400_000) {
            return null;
        }
        try {
            byte[] b = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    void konczNav() {
        if (!nav) {
            return;
        }
        nav = false;
        try {
            // Failures are ignored because nav is already false, so a second call does nothing.
            nm.navigationEnded();
        } catch (Exception ignored) {
        }
    }

    private CarIcon ic(Bitmap b) {
        return new CarIcon.Builder(b != null ? IconCompat.createWithBitmap(b)
            : IconCompat.createWithResource(getCarContext(), R.drawable.strzalka)).build();
    }

    private Step krok(JSONObject s, Bitmap ramka, Bitmap pas) {
        Step.Builder b = new Step.Builder(s.optString("act", ""));
        String droga = s.optString("street", "");
        if (!droga.isEmpty()) {
            b.setRoad(droga);
        }
        // exit drives the type choice, and for TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW, which typ returns
        // only when exit > 0, it also becomes the roundabout exit number.
        int typ = typ(s.optString("type"), s.optString("mod"), s.optInt("exit", 0),
            s.optInt("phase", 0));
        Maneuver.Builder m = new Maneuver.Builder(typ).setIcon(ic(ramka));
        if (typ == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW) {
            m.setRoundaboutExitNumber(s.optInt("exit", 1));
        }
        b.setManeuver(m.build());
        JSONArray pasyRuchu = s.optJSONArray("lanes");
        // Lanes are listed only when a lane image decoded as well. Entries that are not objects
        // are skipped, and each lane gets one direction with its ok flag as the recommendation.
        if (pasyRuchu != null && pasyRuchu.length() > 0 && pas != null) {
            for (int i = 0; i < pasyRuchu.length(); i++) {
                JSONObject d = pasyRuchu.optJSONObject(i);
                if (d == null) {
                    continue;
                }
                b.addLane(new Lane.Builder()
                    .addDirection(LaneDirection.create(ksztalt(d.optString("dir")), d.optBoolean("ok")))
                    .build());
            }
            b.setLanesImage(ic(pas));
        }
        return b.build();
    }

    private TravelEstimate cel() {
        int dist = st.optInt("left", 0);
        int czas = st.optInt("time", -1);
        int opoz = st.optInt("delay", 0);
        // eta is in epoch milliseconds; without it, arrival is now plus time seconds, with a
        // negative time counted as zero.
        long eta = st.optLong("eta", System.currentTimeMillis() + 1000L * Math.max(0, czas));
        return new TravelEstimate.Builder(odl(dist), DateTimeWithZone.create(eta, TimeZone.getDefault()))
            .setRemainingTimeSeconds(czas < 0 ? -1 : czas)
            .setRemainingTimeColor(opoz > 600 ? CarColor.RED : opoz > 120 ? CarColor.YELLOW : CarColor.GREEN)
            .build();
    }

    private void wyprawa() {
        try {
            int pozostaly = st.optInt("d", 0);
            // The step estimate scales the total time by d/left: left 5000, time 600 and d 500
            // give 60 s. left is clamped to 1 so the divisor is never zero.
            int doCelu = Math.max(1, st.optInt("left", 1));
            int czasDoCelu = Math.max(0, st.optInt("time", 0));
            TravelEstimate kroku = new TravelEstimate.Builder(odl(pozostaly),
                DateTimeWithZone.create(System.currentTimeMillis()
                    + 1000L * czasDoCelu * pozostaly / doCelu, TimeZone.getDefault()))
                .setRemainingTimeSeconds((long) czasDoCelu * pozostaly / doCelu)
                .build();
            String cel = st.optString("dest", "");
            Trip.Builder t = new Trip.Builder()
                .addStep(krok(st, ikona, pasy), kroku)
                .addDestination(new Destination.Builder().setName(cel.isEmpty() ? "Cel" : cel).build(), cel());
            String droga = st.optString("street", "");
            if (!droga.isEmpty()) {
                t.setCurrentRoad(droga);
            }
            nm.updateTrip(t.build());
        } catch (Exception e) {
            // Any failure while building or sending the trip is logged, and this update is
            // skipped.
            Log.w(TAG, "wyprawa: " + e);
        }
    }

    static Distance odl(int m) {
        // Rounding by range: 437 m shows as 440 m, 4260 m as 4.3 km with one decimal, and 12600 m
        // as 13 km; negative values become 0.
        m = Math.max(0, m);
        if (m < 1000) {
            return Distance.create(Math.round(m / 10.0) * 10, Distance.UNIT_METERS);
        }
        if (m < 10_000) {
            return Distance.create(Math.round(m / 100.0) / 10.0, Distance.UNIT_KILOMETERS_P1);
        }
        return Distance.create(Math.round(m / 1000.0), Distance.UNIT_KILOMETERS);
    }

    /** Maps a step type and modifier to a Maneuver type code. */
    static int typ(String type, String mod, int exit, int phase) {
        // mod must be non-null; krok passes optString, which gives an empty string for a missing
        // key.
        boolean lewo = mod.contains("left");
        boolean prawo = mod.contains("right");
        // A modifier such as slight left sets both lewo and luk; only the prefixes slight and
        // sharp count.
        boolean luk = mod.startsWith("slight");
        boolean ostro = mod.startsWith("sharp");
        switch (type == null ? "" : type) {
            case "depart":
                return Maneuver.TYPE_DEPART;
            case "arrive":
                return lewo ? Maneuver.TYPE_DESTINATION_LEFT
                    : prawo ? Maneuver.TYPE_DESTINATION_RIGHT : Maneuver.TYPE_DESTINATION;
            case "roundabout":
            case "rotary":
                // Phase 2 yields the same code as exit roundabout; otherwise enter and exit is
                // chosen only when there is an exit number.
                return phase == 2 ? Maneuver.TYPE_ROUNDABOUT_EXIT_CCW
                    : exit > 0 ? Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW
                        : Maneuver.TYPE_ROUNDABOUT_ENTER_CCW;
            case "exit roundabout":
            case "exit rotary":
                return Maneuver.TYPE_ROUNDABOUT_EXIT_CCW;
            case "fork":
                return lewo ? Maneuver.TYPE_FORK_LEFT
                    : prawo ? Maneuver.TYPE_FORK_RIGHT : Maneuver.TYPE_STRAIGHT;
            case "merge":
                return lewo ? Maneuver.TYPE_MERGE_LEFT
                    : prawo ? Maneuver.TYPE_MERGE_RIGHT : Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED;
            case "on ramp":
                if (lewo) {
                    return ostro ? Maneuver.TYPE_ON_RAMP_SHARP_LEFT
                        : luk ? Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT : Maneuver.TYPE_ON_RAMP_NORMAL_LEFT;
                }
                if (prawo) {
                    return ostro ? Maneuver.TYPE_ON_RAMP_SHARP_RIGHT
                        : luk ? Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT : Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT;
                }
                return Maneuver.TYPE_STRAIGHT;
            case "off ramp":
                // Off ramps ignore sharp: slight left and plain left get different codes, while
                // slight right and a missing side share TYPE_OFF_RAMP_SLIGHT_RIGHT.
                if (lewo) {
                    return luk ? Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT
                        : Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT;
                }
                if (prawo && !luk) {
                    return Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT;
                }
                return Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT;
            case "waypoint":
                return Maneuver.TYPE_DESTINATION;
            default:
                // A U-turn must match exactly; the other modifiers are tested for side first, then
                // sharp, then slight.
                if (mod.equals("uturn")) {
                    return Maneuver.TYPE_U_TURN_LEFT;
                }
                if (lewo) {
                    return ostro ? Maneuver.TYPE_TURN_SHARP_LEFT
                        : luk ? Maneuver.TYPE_TURN_SLIGHT_LEFT : Maneuver.TYPE_TURN_NORMAL_LEFT;
                }
                if (prawo) {
                    return ostro ? Maneuver.TYPE_TURN_SHARP_RIGHT
                        : luk ? Maneuver.TYPE_TURN_SLIGHT_RIGHT : Maneuver.TYPE_TURN_NORMAL_RIGHT;
                }
                return Maneuver.TYPE_STRAIGHT;
        }
    }

    /** Maps a lane direction name to a LaneDirection shape code. */
    static int ksztalt(String d) {
        // A null or unknown name falls through to SHAPE_UNKNOWN.
        switch (d == null ? "" : d) {
            case "sharp left":
                return LaneDirection.SHAPE_SHARP_LEFT;
            case "left":
                return LaneDirection.SHAPE_NORMAL_LEFT;
            case "slight left":
                return LaneDirection.SHAPE_SLIGHT_LEFT;
            case "sharp right":
                return LaneDirection.SHAPE_SHARP_RIGHT;
            case "right":
                return LaneDirection.SHAPE_NORMAL_RIGHT;
            case "slight right":
                return LaneDirection.SHAPE_SLIGHT_RIGHT;
            case "straight":
                return LaneDirection.SHAPE_STRAIGHT;
            case "uturn":
                return LaneDirection.SHAPE_U_TURN_LEFT;
            default:
                return LaneDirection.SHAPE_UNKNOWN;
        }
    }
}
