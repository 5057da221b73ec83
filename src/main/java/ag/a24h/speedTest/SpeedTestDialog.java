/*
 * Full-screen dialog that measures download speed from the network's speed test URL and recommends
 * a stream type from the result. onCreate wires the buttons and starts test() 300 ms later. test()
 * replaces any running DownloadSerialTest, and the test's callbacks post text updates to the owner
 * activity's UI thread. On completion or cancel, the measured megabit rate goes to showResult,
 * which picks a type into streamType; the name button cycles that type and OK saves it with
 * Stream.setStreamType. toggleButtons swaps the stop row and the result row while a run is active.
 */
package ag.a24h.speedTest;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.H24tvButton;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class SpeedTestDialog extends EventDialog {

    private static final String TAG = SpeedTestDialog.class.getSimpleName();
    private TextView progressText;
    private TextView speedText;
    private H24tvButton nameSpeed;
    /**
     * Type shown on the name button and saved by OK; it stays null until showResult picks one, and
     * the name button ignores clicks until then.
     */
    private Stream.StreamType streamType;

    /**
     * The current run; test() cancels it and replaces it with a new one on every start or retest.
     */
    private DownloadSerialTest downloadTest;

    public SpeedTestDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_test_dialog);

        // Records this dialog as a page view under the key speed_test.
        Metrics.pageIndex("speed_test");

        progressText = findViewById(R.id.progress);
        speedText = findViewById(R.id.speed);
        nameSpeed = findViewById(R.id.nameSpeed);

        Window window = getWindow();
        // getWindow can return null, so the layout, animation and background are applied only when
        // a window exists; the layout stretches the dialog over the whole screen.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.EpgDialogTheme;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        // After 500 ms the overlay view fades in to 0.8 alpha over 100 ms; dismiss fades the same
        // view back to 0.
        new Handler().postDelayed(()-> findViewById(R.id.out).animate().alpha(0.8f).setDuration(100).start(),500);


        // Back or cancel stops the run with cancel(false), unlike the stop button, which passes
        // true, and records a cancel metric.
        setOnCancelListener(dialogInterface -> {
            if (downloadTest!=null) {
                downloadTest.cancel(false);
            }
            Metrics.event("cancel",0);
        });

        findViewById(R.id.btnCancel).setOnClickListener(view->cancel());
        findViewById(R.id.btnRetest).setOnClickListener(view-> test());
        findViewById(R.id.btnOk).setOnClickListener(view->{
            Stream.setStreamType(streamType.getId());
            dismiss();
        });
        // Ids wrap around: 1 becomes 2, 2 becomes 3, and 3 becomes 3 % 3 + 1 = 1. The button label
        // follows the new type.
        nameSpeed.setOnClickListener(view->{
            if (streamType==null) {
                return;
            }
            // cycle through stream types 1..3
            streamType = Stream.StreamType.get((int) ((streamType.getId()%3)+1));
            nameSpeed.setText(streamType.humanName);
        });
        findViewById(R.id.stopButton).setOnClickListener(view->{
            if (downloadTest!=null) {
                downloadTest.cancel(true);
            }
        });

        // The first measurement starts on its own 300 ms after creation, with no user action.
        new Handler().postDelayed(this::test,300);
    }

    public void test() {
        Log.i(TAG, "StartTest");
        // Hides the result row so the OK and retest buttons can't be used while a run is active;
        // showResult shows it again.
        findViewById(R.id.button).setVisibility(View.GONE);

        // A retest first cancels the previous run with interruption, so two tests never feed the
        // same views.
        if (downloadTest!=null) {
            downloadTest.cancel(true);
        }
        toggleButtons(true);

        downloadTest = new DownloadSerialTest(new DownloadTest.DownloadTestEvents() {
            @Override
            public void onStar() {
                // Each callback checks for an owner activity, because the UI updates are posted
                // through its runOnUiThread. With no owner activity, the callbacks change nothing
                // on screen.
                if (getOwnerActivity() != null) {
                getOwnerActivity().runOnUiThread(() -> {
                        progressText.setText(R.string.loading_start);
                        speedText.setText("");
                    });
                }
            }

            @Override
            public void onProgress(DownloadProgress progress) {
                if (getOwnerActivity() != null) {
                    // Percent done is progress*100/total; for example, 500000 of 2000000 gives 25.
                    // The string is formatted before it is posted to the UI thread.
                    String str = getOwnerActivity().getResources()
                            .getString(R.string.speed_test_percent,
                                    progress.getProgress()*100f / progress.getTotal());
                    getOwnerActivity().runOnUiThread(() -> {
                        speedText.setText(str);

                        // Skips the rate while elapsed time is zero, which would divide by zero.
                        if (progress.getCurrentTime()>0) {
                            // Converts the count to megabits (×8, ÷10^6) and the time from
                            // milliseconds to seconds (÷t×1000). For example, 2500000 over 2000
                            // gives 10, shown as Mbit/s; values under 1 are multiplied by 1000 and
                            // shown with the kilobit string.
                            float speed = progress.getProgress() * 8f / 1000 / 1000 / progress.getCurrentTime() * 1000;
                            String result1 = (speed < 1)
                                    ?   getOwnerActivity().getResources()
                                    .getString(R.string.speed_test_Kbits, speed * 1000)
                                    :   getOwnerActivity().getResources()
                                    .getString(R.string.speed_test_Mbits, speed);

                            progressText.setText(result1);
                        }
                    });
                }
            }

            @Override
            public void onComplete(DownloadProgress progress) {
                // toggleButtons posts its own UI work, so it is called here before the owner
                // check.
                toggleButtons(false);

                if (getOwnerActivity() != null) {
                    // The displayed result is the median the test collected; the whole-transfer
                    // rate is computed only for the log.
                    float result = downloadTest.getMedianResults();
                    float speed = progress.getProgress() * 8f / 1000 / 1000 / progress.getTotalTime() * 1000;
                    Log.i(TAG, "result: " + result + " old: " + speed);

                    final float fresult = result;
                    getOwnerActivity().runOnUiThread(() -> {
                        if (getOwnerActivity() == null) {
                            return;
                        }
                        // The metric carries the rate ×1000, truncated to int: 12.345 is sent as
                        // 12345.
                        Metrics.event("result",(int)(fresult*1000));

                        String result1 = (fresult < 1)
                                ?   getOwnerActivity().getResources()
                                .getString(R.string.speed_test_Kbits, fresult * 1000)
                                :   getOwnerActivity().getResources()
                                .getString(R.string.speed_test_Mbits, fresult);

                            progressText.setText(result1);

                        showResult(fresult);
                    });
                }
            }

            @Override
            public void onCancel(DownloadProgress progress) {
                toggleButtons(false);

                if (getOwnerActivity() != null) {
                    // A cancelled run has no median, so the partial transfer's average over its
                    // total time becomes the result. With a total time of zero, float division
                    // gives Infinity or NaN.
                    float speed = progress.getProgress() * 8f / 1000f / 1000f / progress.getTotalTime() * 1000f;
                    Log.i(TAG, "result: " + speed);

                    final float fresult = speed;
                    getOwnerActivity().runOnUiThread(() -> {
                        if (getOwnerActivity() == null) {
                            return;
                        }
                        Metrics.event("result",(int)(fresult*1000));

                        String result1 = (fresult < 1)
                                ?   getOwnerActivity().getResources()
                                .getString(R.string.speed_test_Kbits, fresult * 1000)
                                :   getOwnerActivity().getResources()
                                .getString(R.string.speed_test_Mbits, fresult);

                        progressText.setText(result1);
                        showResult(fresult);
                    });
                }
            }

            @Override
            public void onError(Message error) {
                toggleButtons(false);

                if (getOwnerActivity() != null) {
                    // Shows the error through GlobalVar for 4 (units not shown here), then cancels
                    // the dialog. Cancelling runs the cancel listener, which stops the test and
                    // records the cancel metric.
                    getOwnerActivity().runOnUiThread(() -> GlobalVar.GlobalVars().error(error,4));
                    getOwnerActivity().runOnUiThread(SpeedTestDialog.this::cancel);
                }
            }
        });

        // Without a network entry or speed test URL, nothing is executed, so none of the callbacks
        // above fire.
        if (Users.network != null && Users.network.speedTestUrl!=null) {
            downloadTest.execute(Users.network.speedTestUrl);
        }
    }

    /**
     * Passing true shows the stop row and hides the result row; false does the reverse. The work
     * runs on the owner's UI thread and returns quietly if either group is absent from the
     * dialog's content.
     */
    private void toggleButtons(boolean stop) {
        if (getOwnerActivity() != null) {
            getOwnerActivity().runOnUiThread(() -> {
                if (findViewById(R.id.stopButtons) == null) {
                    return;
                }
                if (findViewById(R.id.button) == null) {
                    return;
                }

                if (stop) {
                    findViewById(R.id.stopButtons).setVisibility(View.VISIBLE);
                    findViewById(R.id.button).setVisibility(View.GONE);
                    // Focus moves to the stop button 10 ms later, once the row has become visible.
                    new Handler().postDelayed(() -> findViewById(R.id.stopButton).requestFocus(), 10);
                } else {
                    findViewById(R.id.stopButtons).setVisibility(View.GONE);
                    findViewById(R.id.button).setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * Thresholds in Mbit/s: 15 or more picks type 3, more than 2 picks type 2, and anything else
     * keeps the current type. For example, 10 gives type 2, while 1.5 keeps whatever is current.
     */
    private void showResult(float result) {
        streamType = Stream.StreamType.current();

        if (result >=15) {
            streamType = Stream.StreamType.get(3);
        }
        else
        if (result>2) {
            streamType = Stream.StreamType.get(2);
        }

        if (getOwnerActivity() != null) {
            // The generic result text is chosen first: "result" when the pick equals the current
            // type, "recommended" otherwise. It survives only for ids outside 1 to 3, because the
            // checks below overwrite it.
            String text = getOwnerActivity().getResources()
                    .getString(R.string.speed_test_result, streamType.humanName);
            if (streamType.getId() != Stream.StreamType.current().getId()) {
                text = getOwnerActivity().getResources()
                        .getString(R.string.speed_test_recommended, streamType.humanName);
            }

            speedText.setText(text);

            if (streamType.getId() == 1) {
                speedText.setText(getOwnerActivity().getResources()
                        .getString(R.string.speed_test_recommended1));
            }
            if (streamType.getId() == 2) {
                speedText.setText(getOwnerActivity().getResources()
                        .getString(R.string.speed_test_recommended2));
            }
            // Type 3 shows the second recommendation text, and switches to the third only from 40
            // upward; for example, 20 keeps the second text and 45 switches.
            if (streamType.getId() == 3) {
                speedText.setText(getOwnerActivity().getResources()
                        .getString(R.string.speed_test_recommended2));
                if (result >= 40) {
                    speedText.setText(getOwnerActivity().getResources()
                            .getString(R.string.speed_test_recommended3));
                }
            }
        }

        // The label shows the pick; the user can still cycle it with the name button before OK
        // saves it.
        nameSpeed.setText(streamType.humanName);

        findViewById(R.id.button).setVisibility(View.VISIBLE);

        // Focus lands on cancel after 200 ms, so a remote press doesn't save the recommendation by
        // accident.
        new Handler().postDelayed(() -> findViewById(R.id.btnCancel).requestFocus(),200);
    }
    @Override
    public void dismiss() {
        if (getOwnerActivity() != null) {
            // The 50 ms fade is started on the UI thread, and super.dismiss is called right after
            // it without waiting for the fade.
            getOwnerActivity().runOnUiThread(() -> findViewById(R.id.out).animate().alpha(0f).setDuration(50).start());
        }
        super.dismiss();
    }


    /**
     * Inner, non-static view class, so creating one needs an enclosing dialog instance. It draws a
     * horizontal bar whose width is the progress value in pixels.
     */
    public class ProgressLineView extends View {
        Paint paint;
        Paint paintActive;
        /**
         * Width of the filled bar in pixels, from the left edge.
         */
        long progress;
        public ProgressLineView(Context context) {
            super(context);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            paint = new Paint();
            paint.setColor(Color.parseColor("#cc3f70aa"));
            paint.setStyle(Paint.Style.FILL);
            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#FFFFFF"));

        }
        void set(long progress) {
            // Only stores the value; the bar shows it the next time the view draws.
            this.progress = progress;
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fills a rectangle from x=0 to progress, with a height of 10 scaled through
            // GlobalVar.scaleVal.
            canvas.drawRect(0,0, progress, GlobalVar.scaleVal(10), paint);
        }
    }
}
