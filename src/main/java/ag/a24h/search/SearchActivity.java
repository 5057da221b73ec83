/*
 * Shows the search screen layout and records page metrics on creation and on return from a child
 * activity. For a key-down, dispatch climbs from the focused view through its parents and offers
 * the key to each Common view whose ancestors are all not GONE. It stops at the first that handles
 * it; if none does, and for all other events, the default activity dispatch runs.
 */
package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * Класс активити, само окно поиска
 */
public class SearchActivity extends EventsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("search");

        setContentView(R.layout.activity_a24h_search);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("search");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Метод-фильтр для нажимаемых клавиш для дочерних Activity
     * @param event событие
     * @return сам не обрабатываю
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View used = getCurrentFocus();
            if (used != null){
                do {
                    if (used instanceof Common) {
                        View v = used;
                        boolean visible = true;
                        // The climb stops at the first GONE ancestor or at the root, whose parent
                        // is no longer a View.
                        while(v != null) {
                            v = (View) v.getParent();
                            if (v != null && v.getVisibility() == View.GONE) {
                                visible = false;
                                break;
                            }
                            if (v == null || !(v.getParent() instanceof View))
                                break;
                        }

                        if (visible)
                        {
                            result = used.dispatchKeyEvent(event);
                            if (result)
                                break;
                        }
                    }
                    // The walk ends at the root of the view tree, where the parent is not a View.
                    if (!(used.getParent() instanceof View))
                        break;
                    used = (View) used.getParent();
                } while(used != null);
            }
        }
        return result || super.dispatchKeyEvent(event);
    }

}
