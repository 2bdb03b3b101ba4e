/*
 * Car app service whose host validator allows the hosts in the library's sample allowlist and
 * whose every session opens on a new Mapa screen.
 */
package pl.solrilor.nawigacja.auto;

import android.content.Intent;

import androidx.car.app.CarAppService;
import androidx.car.app.R;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** Usługa aplikacji samochodowej: każda sesja zaczyna się od ekranu mapy. */
public class Usluga extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession() {
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                return new Mapa(getCarContext());
            }
        };
    }
}
