/*
 * Shows a detail panel for one guide program: poster, name, short description, age mark, a
 * genre/year line and ratings, with favorite, more and play buttons. Events fill and drive it.
 * "show_program" stores the program and its schedule id, then fills the views through
 * showSchedule. "select_schedule" stores the schedule entry that the play button plays back.
 * "select_info" moves focus to the more button only when its id matches the stored schedule id.
 * The favorite button passes this fragment as the callback, so onLoad stores the Program it
 * receives in current and onError shows the message. Key handling moves focus between the more and
 * play buttons and sends navigation actions back to the guide.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class EpgInfoFragment extends Base24hFragment implements Program.LoaderOne {
    protected final static String TAG = "EpgInfoFragment";

    private ImageView mImageView;
    private TextView mTextView;
    private TextView mTextName;
    private TextView mTextAge;
    private TextView mTextGenresYear;
    /**
     * Program last delivered by "show_program"; showSchedule reads only this field.
     */
    private Program program;
    /**
     * Schedule id from the last "show_program" event; stays 0 until one arrives and is used to
     * match "select_info" and to build "return_epg".
     */
    private long schedule_id = 0L;
    /**
     * Starts as the same object as program on each "show_program" and is replaced by onLoad; the
     * favorite and more buttons act on it.
     */
    private Program current;
    /**
     * Schedule entry from "select_schedule"; the play button does nothing while it is null.
     */
    private Schedule current_guide;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_info, container, false);
        main();

        mImageView = mMainView.findViewById(R.id.guidePrevView);
        mTextAge = mMainView.findViewById(R.id.prodAge);
        mTextGenresYear = mMainView.findViewById(R.id.prodGenresYear);
        mTextView = mMainView.findViewById(R.id.epgDescription);
        mTextName = mMainView.findViewById(R.id.epgName);

        mMainView.findViewById(R.id.favProduct).setOnClickListener(v -> {
            if (current == null) return;
            // Toggles the favorite: an existing favorite is deleted by its id, otherwise program
            // (not current) is added.
            if (current.favorite != null) {
                Users.favoritesDelete(current.favorite.id, EpgInfoFragment.this);
            } else {
                Users.favorites(program, EpgInfoFragment.this);
            }
        });

        mMainView.findViewById(R.id.moreButton).setOnClickListener(v -> {
            if (current != null) {
                Metrics.event("more", current.id);
                showProduct(current.id);
            }
        });

        mMainView.findViewById(R.id.playButton).setOnClickListener(v -> {
            if (current_guide == null) return;
            if( current != null ) Metrics.event("play", current.id);
            // The callback runs after playBack; the controls request is posted 100 ms later, after
            // the hideCatalog and showPlayer actions have been sent.
            current_guide.playBack(() -> {
                action("hideCatalog", 0);
                action("showPlayer", 0L);
                new Handler().postDelayed(() -> action("showPlayerControls", 0), 100);
            });
        });

        mMainView.findViewById(R.id.moreButton).setOnKeyListener((v, keyCode, event) -> {
            // Returning false for Enter leaves the key to the click listener; every other key is
            // consumed by the final return true.
            if (GlobalVar.isEnter(event))
                return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            mMainView.findViewById(R.id.playButton).requestFocus();
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                            // Sends the program id, or 0 when no program has been shown yet, along
                            // with the program object.
                            action("return_schedule", program == null ? 0 : program.getId(), program);
                    }
                }
            }
            return true;
        });

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "epg_select_channel":
            case "epg_select_channel_archive": {
                mMainView.setVisibility(View.VISIBLE);
                break;
            }
            case "return_channel":
            case "categorie_focus": {
                mMainView.setVisibility(View.GONE);
                break;
            }
            case "show_program": {
                mMainView.setVisibility(View.VISIBLE);
                // Expects a Program in the "obj" extra; id here is the schedule id, and current is
                // reset so the buttons act on the new program.
                program = (Program) data.getSerializableExtra("obj");
                schedule_id = id;
                current = program;
                showSchedule();
              break;
            }
            case "select_info": {
                if (id == schedule_id) select();
                break;
            }
            case "select_schedule": {
                current_guide = (Schedule) data.getSerializableExtra("obj");
                break;
            }
        }
    }

    private void select() {
        mMainView.findViewById(R.id.moreButton).requestFocus();
    }

    private void showSchedule() {
        // Clearing the drawable before Picasso loads keeps the previous poster from showing while
        // the new one loads, or when there is no image.
        final String image = program.getImage("poster");
        if (image == null || image.isEmpty()) {
            mImageView.setImageDrawable(null);
        } else {
            // Query requests a 400 by 300 image, both values passed through GlobalVar.scaleVal.
            final String url = image + "?w=" + GlobalVar.scaleVal(400) + "&h=" + GlobalVar.scaleVal(300);
            mImageView.setImageDrawable(null);
            Picasso.get().load(url).noFade().into(mImageView);
        }
        mTextView.setText(program.shortDescription);
        boolean rating = false;
        if( program.age > 0 ){
            mTextAge.setVisibility(View.VISIBLE);
            mTextAge.setText(program.age + "+");
            rating = true;
        }
        else{
            mTextAge.setVisibility(View.GONE);
        }

        String prodGenresYear = "";
        // Only the first genre is shown; a year is appended after ", " when a genre precedes it,
        // followed by the year suffix string.
        if (program.genres != null && program.genres.length > 0) {
            prodGenresYear += program.genres[0].name;
        }
        if (program.year != null) {
            if (prodGenresYear.length() > 0) prodGenresYear += ", ";
            prodGenresYear += program.year + WinTools.getString(R.string.postfix_year);
        }
        // Description gets 5 lines, or 4 when the genre/year line is shown, plus 2 below when no
        // rating is visible. Example: genre present and no ratings gives 4 + 2 = 6 lines; neither
        // gives 7.
        int lines_desc = prodGenresYear.equals("") ? 5 : 4;
        mTextGenresYear.setVisibility( prodGenresYear.equals("")? View.GONE: View.VISIBLE);
        mTextGenresYear.setText(prodGenresYear);

        if (program.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(program.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            rating = true;
        } else mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (program.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(program.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            rating = true;
        } else mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // The rating row is hidden unless age, IMDB or Kinopoisk set rating to true.
        mMainView.findViewById(R.id.rating).setVisibility(rating ? View.VISIBLE : View.GONE);
        if( !rating ) lines_desc += 2;
        Log.i(TAG, "description: " + program.shortDescription );
        mTextView.setMaxLines(lines_desc);
        mTextView.setText(program.shortDescription);

        mTextName.setText(program.name);

    }

    public void showProduct(long id) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP: {
                    ret = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (mMainView.findViewById(R.id.moreButton).isFocused()) {
                        mMainView.findViewById(R.id.playButton).requestFocus();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (mMainView.findViewById(R.id.moreButton).isFocused()) {
                        if (program != null) {
                            action("return_epg", schedule_id);
                        }
                    }
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void onLoad(Program data) {
        current = data;
    }

    @Override
    public void onError(int code, Message message) {
        GlobalVar.GlobalVars().error(message, 2);
    }

}
