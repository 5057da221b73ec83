// Stand-in for androidx.tvprovider's PreviewProgram (androidx.tvprovider is not served by any
// registry): a row of the platform's android.media.tv.TvContract.PreviewPrograms table, kept as
// ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Each builder setter writes one column of the platform PreviewPrograms table into a
 * ContentValues, and build() and toContentValues() each hand out a fresh copy, so later builder
 * calls or edits to the returned values leave a built program unchanged. Unlike the androidx
 * class, this stub has no getters and no fromCursor, so a stored program cannot be read back
 * through it.
 */
public final class PreviewProgram {

    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    /** The values for an insert; a set id is kept, so the row can later be addressed by it. */
    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setId(long id) {
            values.put(BaseColumns._ID, id);
            return this;
        }

        public Builder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setLongDescription(String longDescription) {
            values.put(TvContract.PreviewPrograms.COLUMN_LONG_DESCRIPTION, longDescription);
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
                    posterArtUri == null ? null : posterArtUri.toString());
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setPreviewVideoUri(Uri previewVideoUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI,
                    previewVideoUri == null ? null : previewVideoUri.toString());
            return this;
        }

        public Builder setWeight(int weight) {
            values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public Builder setContentId(String contentId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        public Builder setTransient(boolean isTransient) {
            values.put(TvContract.PreviewPrograms.COLUMN_TRANSIENT, isTransient ? 1 : 0);
            return this;
        }

        /** The intent opened from the home screen, stored as an intent: URI. */
        public Builder setIntent(Intent intent) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }

        @Override
        public String toString() {
            return "PreviewProgram.Builder{" + values + "}";
        }
    }
}
