/*
 * Replays car surface gestures as finger MotionEvents on the view from Cel. palce, x, y, r and
 * downTime describe the one gesture in progress: poloz puts fingers down, ruch moves them, pusc
 * lifts them, and wyslij builds each event from that state. A gesture left idle is lifted by the
 * delayed puszcza runnable on the main looper, and starting a different kind of gesture lifts the
 * current one first.
 */
package pl.solrilor.nawigacja.auto;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/** Turns car surface gestures (click, scroll, fling, scale) into synthetic touch events on the view. */
final class Dotyk {
    /**
     * May return null; events are then dropped.
     */
    interface Cel {
        View widok();
    }

    /**
     * Default finger position as fractions of the view: a 1000×600 view gives (640, 312).
     */
    private static final float SX = 0.64f;
    private static final float SY = 0.52f;
    private static final long CISZA_MS = 170;

    private final Cel cel;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable puszcza = this::pusc;
    private long downTime;
    private int palce;
    /**
     * In two-finger mode the fingers sit at x−r and x+r on the same y.
     */
    private float x, y, r;

    Dotyk(Cel cel) {
        this.cel = cel;
    }

    void klik(float wx, float wy) {
        pusc();
        x = wx;
        y = wy;
        r = 0;
        if (!poloz(1)) {
            return;
        }
        main.postDelayed(puszcza, 45);
    }

    void przesun(float dx, float dy) {
        View v = cel.widok();
        if (v == null) {
            return;
        }
        if (palce == 2) {
            pusc();
        }
        if (palce == 0) {
            x = v.getWidth() * SX;
            y = v.getHeight() * SY;
            r = 0;
            if (!poloz(1)) {
                return;
            }
        }
        // The finger moves against the delta: dx = 20 moves it 20 px left.
        x -= dx;
        y -= dy;
        ruch();
    }

    void rzut() {
        if (palce == 1) {
            pusc();
        }
    }

    void powieksz(float fx, float fy, float sf) {
        View v = cel.widok();
        // !(sf > 0) also rejects NaN.
        if (v == null || !(sf > 0) || sf == 1f) {
            return;
        }
        float base = v.getHeight() * 0.20f;
        if (palce == 1) {
            pusc();
        }
        if (palce == 2) {
            float odl = r * sf;
            // Restart when the half-spread would leave 5–48% of the height, which is 30–288 px on
            // a 600 px view.
            if (odl > v.getHeight() * 0.48f || odl < v.getHeight() * 0.05f) {
                pusc();
            }
        }
        if (palce == 0) {
            x = fx >= 0 ? fx : v.getWidth() * SX;
            y = fy >= 0 ? fy : v.getHeight() * SY;
            r = base * (sf > 1 ? 0.5f : 1f);
            if (!poloz(2)) {
                return;
            }
            // Large scale factors are applied in three equal steps.
            if (sf > 1.4f || sf < 0.72f) {
                // Example: with height 600 and sf 2, r goes from 60 to 75.6, 95.2 and 120 in
                // cube-root steps.
                sf = (float) Math.cbrt(sf);
                r *= sf;
                ruch();
                r *= sf;
                ruch();
            }
        }
        r *= sf;
        ruch();
    }

    void pusc() {
        main.removeCallbacks(puszcza);
        if (palce == 2) {
            // The second pointer lifts first, so ACTION_UP carries one pointer.
            wyslij(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        }
        if (palce > 0) {
            wyslij(MotionEvent.ACTION_UP, 1);
        }
        palce = 0;
    }

    private boolean poloz(int n) {
        downTime = SystemClock.uptimeMillis();
        // Set before sending because wyslij positions the pointers from it.
        palce = n;
        if (!wyslij(MotionEvent.ACTION_DOWN, 1)) {
            palce = 0;
            return false;
        }
        if (n == 2) {
            wyslij(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        }
        return true;
    }

    private void ruch() {
        wyslij(MotionEvent.ACTION_MOVE, palce);
        main.removeCallbacks(puszcza);
        // Each move delays the release, so the gesture ends CISZA_MS after updates stop.
        main.postDelayed(puszcza, CISZA_MS);
    }

    private boolean wyslij(int akcja, int n) {
        View v = cel.widok();
        if (v == null) {
            return false;
        }
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = palce == 2 ? x + (i == 0 ? -r : r) : x;
            coords[i].y = y;
            coords[i].pressure = 1f;
            coords[i].size = 0.05f;
        }
        // All events of one gesture share the downTime set in poloz.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), akcja, n,
            props, coords, 0, 0, 1f, 1f, 0,
            0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        return true;
    }
}
