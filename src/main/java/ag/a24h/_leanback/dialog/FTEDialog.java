/*
 * Shows a series of full-screen step images one at a time, with an OK button to go forward and a
 * cancel button that closes the dialog with startEnter set. onCreate wires the buttons and the
 * D-pad right key to next(), reads the steps from Resources, and then calls loadSteps().
 * loadSteps() builds one ImageView per step that has an image, starts its Picasso load, and
 * records each finished load in isLoads by view index. next() and prev() move the shared step
 * index over imageViews, reveal or fade images and report page names to Metrics. Going past the
 * last image dismisses the dialog, and pressing back at step zero asks WinTools to confirm exit.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.platform.Resources;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FTEDialog extends EventDialog {
    private static final String TAG = "FTEDialog";
    protected FrameLayout images;
    protected LinearLayout buttons;
    protected Button buttonCancel;
    protected Button buttonOk;
    /**
     * Ordered by key string, so the images appear in the sorted order of their keys, not in
     * insertion order.
     */
    protected TreeMap<String, FullScaleImage> steps;
    /**
     * Set only by reg(), so isStartEnter() tells a press of the cancel button apart from finishing
     * or skipping through the steps.
     */
    protected boolean startEnter = false;
    /**
     * Keys are indices into imageViews. A missing key means that image has not loaded yet, and
     * next() skips past it.
     */
    protected final TreeMap<Integer, Boolean> isLoads = new TreeMap<>();
    protected final ArrayList<ImageView> imageViews = new ArrayList<>();
    /**
     * Index of the image currently shown in imageViews. Index 0 is the first image, which appears
     * without animation.
     */
    protected int step = 0;

    public FTEDialog(EventsHandler eventsHandler) {
        super(eventsHandler);

    }

    public boolean isStartEnter() {
        return startEnter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fte);
        Log.i(TAG, "onCreate");
        images = findViewById(R.id.images);
        buttons = findViewById(R.id.buttons);
        buttonCancel = findViewById(R.id.button_cancel);
        buttonOk = findViewById(R.id.button_ok);

        buttonOk.setOnClickListener(view -> {
            Metrics.event("click_next");
            next();

        });

        buttonCancel.setOnClickListener(view -> {
            Metrics.event("click_reg");
            reg();

        });
        buttonCancel.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus)
                Metrics.event("focus_reg");
        });

        buttonOk.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    next();
                    return true;
                }
            }
            return false;
        });
        // Must be assigned before loadSteps(), which cancels the dialog when this is null.
        steps = Resources.getResources().getHotfixFTE();

        Metrics.pageIndex("fte");
        buttonOk.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus)
                Metrics.event("focus_next");
        });
        initWindow();
        loadSteps();

    }

    protected void loadSteps() {
        if (steps == null) {
            cancel();
            return;
        }
        // Counts only entries that have an image, so i stays equal to the view's position in
        // imageViews and to its key in isLoads.
        int i = 0;
        for (Map.Entry<String, FullScaleImage> entry : steps.entrySet()) {
            String img = entry.getValue().getImage();
            if (entry.getValue().getImage() != null) {
                Log.i (TAG, "entry: "+i);
                ImageView im = new ImageView(getContext());
                FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                im.setLayoutParams(lay);
                // Only the first view starts visible; the later ones stay GONE until next()
                // reveals them.
                im.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
                if (i == 0) {
                    Log.i(TAG, "load:  "+img);
                    int finalI = i;
                    // The first image loads at high priority, and the buttons stay hidden until it
                    // has arrived or failed.
                    Picasso.get().load(img).noFade().priority(Picasso.Priority.HIGH).into(im, new Callback() {
                        @Override
                        public void onSuccess() {
                            isLoads.put(finalI, true);
                            Log.i(TAG, "onSuccess img: " + img + " - ok ");

                            buttons.setVisibility(View.VISIBLE);
                            buttonOk.requestFocus();
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.i(TAG, "error img: "+img, e);
                            buttons.setVisibility(View.VISIBLE);
                            buttonOk.requestFocus();
                            Handler handler = new Handler();
                            // If the first image fails, the buttons still appear and the dialog
                            // moves to the next step by itself after one second.
                            handler.postDelayed(() -> next(), 1000);
                        }
                    });
                }
                else {
                    int finalI1 = i;
                    Picasso.get().load(entry.getValue().getImage()).noFade().priority(Picasso.Priority.LOW).into(im, new Callback() {
                                @Override
                                public void onSuccess() {
                                    isLoads.put(finalI1, true);
                                    Log.i(TAG, "onSuccess img: " + img + " - ok ");
                                }

                                @Override
                                public void onError(Exception e) {
                                    Log.i(TAG, "error image: "+img, e);
                                }
                            });
                }


                // Views are added in the same order as i, so imageViews.get(step) matches its
                // isLoads key. Later views also stack above earlier ones in the FrameLayout.
                imageViews.add(im);
                images.addView(im);

                i++;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent keyCode:"+event.getKeyCode());
            // Back is consumed on key down and sent to prev(), so the default handling never sees
            // that press.
            if(GlobalVar.isBack(event)) {
                handled = true;
                prev();
            }
        }

        return handled || super.dispatchKeyEvent(event);
    }


    protected synchronized void next() {
        Log.i(TAG, "next: "+step+" size: "+imageViews.size());
        step++;
        if (step < imageViews.size()) {
            // Example: with images 0 to 2 where image 1 has not loaded, next() from 0 moves step
            // to 1 and logs fte_skip. Ten ms later it calls itself again and moves to 2. Past the
            // last index the dialog dismisses.
            if (isLoads.get(step) == null) {
                Metrics.event("fte_skip", step);
                Handler handler = new Handler();
                handler.postDelayed(this::next, 10);
                return;
            }
            // Page names are "fte" for step 0 and "fte_N" otherwise, for example "fte_2"; prev()
            // builds the same names for Metrics.back.
            String p = "fte";
            if (step > 0)
                p += "_"+ step;
            Metrics.pageIndex(p);
            ImageView im = imageViews.get(step);
            // Slides the image in from the right over the one below it while fading it in over 200
            // ms.
            im.setTranslationX(GlobalVar.scaleVal(300));
            im.setAlpha(0f);
            im.setVisibility(View.VISIBLE);
            im.animate().setDuration(200).alpha(1f).translationX(0).start();

        }
        else {
            Log.i(TAG, "dismiss");

            dismiss();
        }
    }

    /**
     * At step 0 nothing is animated and step stays at 0; the exit confirmation is left to
     * WinTools.
     */
    protected void prev () {
        if (step == 0)
            WinTools.exitConfirm("fte");
        else {
            // The view is read before step is decremented, so the outgoing image is the one faded
            // and slid right. It is not hidden, and the image beneath it shows through again.
            ImageView im = imageViews.get(step);
            im.animate().setDuration(300).alpha(0f).translationX(GlobalVar.scaleVal(300)).start();
            String p = "fte";
            step--;
            if (step > 0)
                p += "_" + step;
            Metrics.back(p);
        }
    }


    /**
     * Reached from the cancel button. The flag is set before dismiss() so it is already true when
     * the dialog closes.
     */
    protected void reg() {
        Metrics.event("reg");
        startEnter = true;
        dismiss();
    }
}
