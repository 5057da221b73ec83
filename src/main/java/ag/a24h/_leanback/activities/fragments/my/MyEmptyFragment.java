/*
 * Shows a fixed empty-state layout as one page of the stack and keeps focus on its root view. It
 * requests focus once the view is built and sends back and left presses to the menu. Focus is
 * restored on a restore_focus event, or through restoreFocus, which announces the current row set
 * as a page change.
 */
package ag.a24h._leanback.activities.fragments.my;

import ag.a24h.R;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h.api.RowSets;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MyEmptyFragment extends Base24hFragment implements StackItem {
    protected static final String TAG = "MyEmptyFragment";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_my_empty, container, false);
        init();
        action("focus_show", 0L);
        // Focus is requested 100 ms later rather than at once, because the view returned here is
        // not yet attached to the window.
        new Handler().postDelayed(() -> mMainView.requestFocus(),100);
        return mMainView;
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            if(GlobalVar.isBack(event)){
                GlobalVar.GlobalVars().action("showMenu", 0L);
                flag = true;
            }else {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        GlobalVar.GlobalVars().action("showMenu", 0L);
                        flag = true;
                        break;
                    // Every other key press is consumed and pulls focus back to the root view, so
                    // up, down, right and select cannot move focus off this page.
                    default:
                        if (mMainView != null)
                            mMainView.requestFocus();
                        flag = true;
                        break;
                }
            }
        }
        // Key-up events are never handled here and go on to the base class.
        return flag || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onEvent(String eventName, long eventId, Intent intent) {
        super.onEvent(eventName, eventId, intent);
        if ("restore_focus".equals(eventName)) {
            Log.i(TAG, "restore_focus");
            mMainView.requestFocus();
        }
    }

    @Override
    public void setActive(boolean active){

    }


    @Override
    public void restoreFocus(){
       // This page does not take focus itself; it asks for the current row set to be shown again
       // as a page. If no row set is current, nothing happens.
       RowSets data =  RowSets.getCurrentRowSet();
       if(data != null) {
           action("change_page", data.getId(),data);
       }
    }

}
