/*
 * Fills an info panel with the name, age mark, ratings, description and a comma-joined details
 * line for the object selected in a filter list. The object kind is read once in onCreateView from
 * the activity intent's "filter_type" extra, either "program" or "video". On "select_object" the
 * "obj" extra is cast to the matching model and handed, on the UI thread, to one of two showInfo
 * overloads. On "click_object" for videos it records a metric and calls showVideo with the event
 * id. Both overloads hide the age and rating views when the value is not positive.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Base24hFragment;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InfoFragment extends Base24hFragment {
    /**
     * Set from the intent extra only when an activity is attached; both event handlers compare it
     * against "program" and "video".
     */
    private String filterType;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_info, container, false);
        init();

        if (getActivity() != null) filterType = getActivity().getIntent().getStringExtra("filter_type");

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "select_object": {
                if (getActivity() == null) return;

                getActivity().runOnUiThread(() -> {
                    // The cast must match filterType; a program filter expects a Program in "obj",
                    // a video filter a Video.
                    if (filterType.equals("program"))
                        showInfo((Program) data.getSerializableExtra("obj"));
                    if (filterType.equals("video"))
                        showInfo((Video) data.getSerializableExtra("obj"));
                });
            }
            break;
            case "click_object": {
                if (getActivity() == null) return;

                getActivity().runOnUiThread(() -> {
                    if (filterType.equals("program")) {
                    }
                    if (filterType.equals("video")) {
                        // The event id is used both as the metric value and as the video to show.
                        Metrics.event("show_video", id);
                        showVideo(id);
                    }
                });
                break;
            }
        }
    }

    private void showInfo(Video video) {
        if (getActivity() == null) return;

        // Joins genre names (skipping null or empty ones), then country names, then the year with
        // its suffix, adding ", " only when text already exists. Example: genres A and B, no
        // countries, year Y gives "A, B, Y" plus the suffix.
        StringBuilder info = new StringBuilder();

        if (video.genres != null) {
            for (Genre item : video.genres) {
                if (item.name == null || item.name.isEmpty()) continue;
                if (info.length() > 0) info.append(", ");
                info.append(item.name);
            }
        }

        if (video.countries != null) {
            for (Countrie item : video.countries) {
                if (info.length() > 0) info.append(", ");
                info.append(item.name);
            }
        }

        if (video.year != null && !video.year.isEmpty()) {
            if (info.length() > 0) info.append(", ");
            info.append(video.year);
            info.append(getString(R.string.postfix_year));
        }

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(video.name);
        if (video.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(video.age + "+");
            mMainView.findViewById(R.id.prodAge).setVisibility(View.VISIBLE);
        } else mMainView.findViewById(R.id.prodAge).setVisibility(View.GONE);

        if (video.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(video.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (video.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(video.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // Falls back to the full description only when the short one is null or empty and the full
        // one has text.
        String res = video.shortDescription;
        if ((res == null || res.isEmpty()) && video.description != null && !video.description.isEmpty())
            res = video.description;
        if (res == null) {
            ((TextView) mMainView.findViewById(R.id.prodDescription)).setText("");
        } else {
            // The description is parsed as HTML so its tags become styled text rather than showing
            // literally.
            Spanned spanned = Html.fromHtml(res);
            ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(spanned);
        }
        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(info.toString());
    }

    private void showInfo(Program current) {
        if (getActivity() == null) return;
        if (current == null) return;

        // Unlike the video overload, genres are left out, and every part is prefixed with ", ".
        StringBuilder info = new StringBuilder();
        if (current.year != null) {
            info.append(", ");
            info.append(current.year);
            info.append(getString(R.string.postfix_year));
        }
        if (current.countries != null) {
            for (Countrie item : current.countries) {
                info.append(", ");
                info.append(item.name);
            }
        }

        // Strips the leading ", " added before the first part. Example: year Y and countries C1,
        // C2 build ", Y<suffix>, C1, C2", which becomes "Y<suffix>, C1, C2"; an empty builder
        // gives "".
        String s = info.length() < 2 ? "" : info.substring(2);
        StringBuilder stringBuilder = new StringBuilder(s);

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(current.name);
        if (current.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(current.age + "+");
            mMainView.findViewById(R.id.prodAge).setVisibility(View.VISIBLE);
        } else mMainView.findViewById(R.id.prodAge).setVisibility(View.GONE);

        if (current.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(current.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (current.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(current.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // Only the short description is used here, with no fallback to a full one; null clears the
        // field.
        if (current.shortDescription == null) {
            ((TextView) mMainView.findViewById(R.id.prodDescription)).setText("");
        } else {
            Spanned spanned = Html.fromHtml(current.shortDescription);
            ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(spanned);
        }

        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(stringBuilder.toString());
    }

}
