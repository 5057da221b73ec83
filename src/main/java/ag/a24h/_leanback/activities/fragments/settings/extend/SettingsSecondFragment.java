/*
 * Base fragment for a second settings column that remembers whether it holds focus and turns D-pad
 * and Enter keys into actions sent through action(). Enter or right while focused fires
 * "next_settings_value". Back, escape or left while focused drops focus, clears the selected row,
 * moves the grid to position 0 and then fires "return_settings". focus(true) fires
 * "select_settings_second" only on the change from unfocused to focused. Each focus report sends a
 * metrics event with a per-key counter.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class SettingsSecondFragment extends Base24hFragment {

    final protected static String TAG = SettingsSecondFragment.class.getSimpleName() ;
    /**
     * Focus counts per menu key, kept for the fragment's lifetime and used only by
     * metricsFocusCurrent(String).
     */
    protected final HashMap<String, Integer> counters = new HashMap<>();
    protected VerticalGrid verticalGrid;
    protected Presenter.ViewHolder currentViewHolder ;
    protected SettingsTypeMenu settingsTypeMenuCurrent;

    /**
     * When true, an Enter key press is handled like DPAD_RIGHT through right().
     */
    protected boolean enterNext = true ;
    /**
     * Value isFocus is reset to after right() is handled; with the default false, a second right
     * press is not consumed.
     */
    protected boolean defFocus = false ;
    protected boolean isFocus = false ;


    protected void metricsFocusCurrent() {
        if( this.settingsTypeMenuCurrent != null )
            metricsFocusCurrent( this.settingsTypeMenuCurrent.key );
    }

    protected void metricsFocusCurrent(String key) {
        if( key == null ) return;
        Integer c = counters.get( key );
        // The first focus on a key stores and reports 0, later ones count up: the third focus on
        // "lang" sends "focus_lang" with 2.
        c = c == null? 0: c + 1;
        counters.put(key, c);
        Metrics.event("focus_" + key, c);
    }

    protected boolean right(){
        Log.i(TAG, "right:" + isFocus );
        if( isFocus ) {
            // Focus leaves this column on the move right unless a subclass set defFocus, so the
            // next right press falls through to super.
            isFocus = defFocus ;
            action( "next_settings_value", 0 ) ;
            return true ;
        }
        return false ;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean keyHandled = false ;

        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            // The result is OR-ed in so an Enter already handled here is not lost by the switch
            // below.
            if( enterNext && GlobalVar.isEnter( event )) {
                keyHandled |= right() ;
            }
            switch ( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left, back and escape are consumed only while this column holds focus;
                    // otherwise they reach super.dispatchKeyEvent.
                    if( isFocus ) {
                        focus( false );
                        if( currentViewHolder != null ) {
                            currentViewHolder.view.setSelected(false);
                            currentViewHolder = null;
                        }
                        // Resets the grid to its first row without animation, so re-entering the
                        // column starts at the top.
                        if( verticalGrid != null ) verticalGrid.setSelectedPositionQuick(0);
                        // Posted 10 ms later on the looper, so "return_settings" runs after this
                        // key dispatch has finished and focus state has been reset.
                        new Handler().postDelayed(() -> {
                            action( "return_settings", 0 ) ;
                        }, 10 );
                        keyHandled = true ;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    keyHandled = right();
                    break;

            }
        }

        // Keys not consumed here go to the base fragment's handling.
        return keyHandled || super.dispatchKeyEvent(event);
    }

    public void setFocus( boolean value ){
        isFocus = value ;
    }

    /**
     * Entering focus is a no-op when already focused, so "select_settings_second" is sent once per
     * entry; leaving focus keeps the current row drawn as selected.
     */
    protected synchronized void focus( boolean value ){
        if( value ) {
            if( !isFocus ) {
                setFocus( true );
                action("select_settings_second", 1 );
            }
            return;
        } else {
            isFocus = false ;
            if( currentViewHolder != null ) {
                if ( currentViewHolder.view != null ) {
                    currentViewHolder.view.setSelected(true);
                }
            }
        }

    }

    // Retries until the item at the position is laid out and takes focus
    public void focusPosition( int pos, int num ){
        // Stops once num passes 100; a caller starting at 0 gets 101 tries spaced 10 ms apart,
        // about one second.
        if( num > 100 ) return;
        RecyclerView.ViewHolder vh = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition( pos );
        // Tries again when the row is not laid out yet, or when requestFocus fails and the row is
        // not already focused.
        if( vh == null || ( !vh.itemView.requestFocus() && !vh.itemView.isFocused() )){
            new Handler().postDelayed(() -> focusPosition( pos, num + 1 ), 10 );
        }
    }

}
