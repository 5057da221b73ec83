// Stand-in for androidx.tvprovider's WatchNextProgram (androidx.tvprovider is not served by any
// registry): a row of the platform's android.media.tv.TvContract.WatchNextPrograms table, kept as
// ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Each builder setter writes one column of the platform WatchNextPrograms table into a
 * ContentValues, and build() and toContentValues() each hand out a fresh copy; season and episode
 * numbers go in as display strings, so setSeasonNumber(2) stores "2". Unlike the androidx class,
 * this stub has no getters and no fromCursor, so a stored program cannot be read back through it.
 */
public final class WatchNextProgram {

    private final ContentValues values;

    private WatchNextProgram(ContentValues values) {
        this.values = values;
    }

    /** The values for an insert; a set id is kept, so the row can later be addressed by it. */
    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();
        // The platform's Watch Next table has no column for it, so it is kept only here.
        private String logoContentDescription;

        public Builder setId(long id) {
            values.put(BaseColumns._ID, id);
            return this;
        }

        public Builder setType(int type) {
            values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setSeasonNumber(int seasonNumber) {
            values.put(TvContract.WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
            return this;
        }

        public Builder setEpisodeNumber(int episodeNumber) {
            values.put(TvContract.WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI,
                    posterArtUri == null ? null : posterArtUri.toString());
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setLogoUri(Uri logoUri) {
            values.put(TvContract.WatchNextPrograms.COLUMN_LOGO_URI, logoUri == null ? null : logoUri.toString());
            return this;
        }

        public Builder setLogoContentDescription(String logoContentDescription) {
            this.logoContentDescription = logoContentDescription;
            return this;
        }

        public Builder setSearchable(boolean searchable) {
            values.put(TvContract.WatchNextPrograms.COLUMN_SEARCHABLE, searchable ? 1 : 0);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long lastEngagementTimeUtcMillis) {
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, lastEngagementTimeUtcMillis);
            return this;
        }

        public Builder setContentId(String contentId) {
            values.put(TvContract.WatchNextPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        /** The intent opened from the home screen, stored as an intent: URI. */
        public Builder setIntent(Intent intent) {
            values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }

        @Override
        public String toString() {
            return "WatchNextProgram.Builder{" + values + ", logoContentDescription=" + logoContentDescription + "}";
        }
    }
}
