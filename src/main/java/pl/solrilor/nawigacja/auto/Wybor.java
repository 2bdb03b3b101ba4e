/*
 * Search screen with a hint, optional initial text and an optional list of JSON rows, reporting
 * the choice through Odp. Submitting non-blank text or tapping a row first closes the screen, then
 * passes the trimmed text or the row's JSON to the callback. The keyboard opens by default only
 * when there is no list.
 */
package pl.solrilor.nawigacja.auto;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import org.json.JSONArray;
import org.json.JSONObject;

final class Wybor extends Screen {

    interface Odp {
        void tekst(String tekst);
        void wiersz(String wybrane);
    }

    private final String podpowiedz, tekst;
    private final JSONArray lista;
    private final Odp odp;

    Wybor(CarContext ctx, String podpowiedz, String tekst, JSONArray lista, Odp odp) {
        super(ctx);
        this.podpowiedz = podpowiedz;
        this.tekst = tekst;
        this.lista = lista;
        this.odp = odp;
    }

    @Override
    public Template onGetTemplate() {
        SearchTemplate.Builder b = new SearchTemplate.Builder(new SearchTemplate.SearchCallback() {
            @Override
            public void onSearchSubmitted(String szukane) {
                // Blank submissions are ignored and leave the screen open.
                if (szukane.trim().isEmpty()) return;
                // The screen is closed before the callback runs, in both paths.
                finish();
                odp.tekst(szukane.trim());
            }
        })
                .setHeaderAction(Action.BACK)
                .setSearchHint(podpowiedz)
                .setShowKeyboardByDefault(lista == null);
        if (!tekst.isEmpty()) b.setInitialSearchText(tekst);
        if (lista != null) b.setItemList(wiersze());
        return b.build();
    }

    private ItemList wiersze() {
        // This is the fallback when the host gives no list limit.
        int limit = 6;
        try {
            limit = getCarContext().getCarService(ConstraintManager.class)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
        } catch (Exception ignored) {}              // brak limitu od hosta — zostaje 6
        ItemList.Builder b = new ItemList.Builder();
        // The host limit caps the index, not the number of shown rows: with limit 6, entries
        // skipped at positions 0 to 5 reduce the list instead of pulling in entry 6.
        for (int i = 0; i < Math.min(limit, lista.length()); i++) {
            JSONObject el = lista.optJSONObject(i);
            // Entries that are not objects or have no "t" title are skipped; "s" adds an optional
            // second line.
            if (el == null || el.optString("t").isEmpty()) continue;
            Row.Builder w = new Row.Builder()
                    .setTitle(el.optString("t"))
                    .setOnClickListener(() -> { finish(); odp.wiersz(el.toString()); });
            if (!el.optString("s").isEmpty()) w.addText(el.optString("s"));
            b.addItem(w.build());
        }
        return b.build();
    }
}
