// Stand-in for the Xiaomi PatchWall launcher SDK's HistoryVideo (com.mitv.patchwall.support.media, a
// vendor part no registry serves): one watch-history entry, as the fields its builder set.
package com.mitv.patchwall.support.media;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HistoryVideo {
    final String id;
    // Only the fields the builder set, so an update changes just those.
    final Map<String, Object> fields;

    private HistoryVideo(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public static final class Builder {
        private final String id;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        /** id of the entry, the intent URI that opens it, and its age rating text. */
        public Builder(String id, String intentUri, String ageRating) {
            this.id = id;
            fields.put("intent_uri", intentUri);
            fields.put("age_rating", ageRating);
        }

        public Builder setTitle(String title) {
            fields.put("title", title);
            return this;
        }

        public Builder setEpisodeId(String episodeId) {
            fields.put("episode_id", episodeId);
            return this;
        }

        public Builder setVerticalPoster(String url) {
            fields.put("vertical_poster", url);
            return this;
        }

        public Builder setHorizontalPoster(String url) {
            fields.put("horizontal_poster", url);
            return this;
        }

        public Builder setPosition(long position) {
            fields.put("position", position);
            return this;
        }

        public Builder setDuration(long duration) {
            fields.put("duration", duration);
            return this;
        }

        /** The content provider code the launcher shows the entry under. */
        public Builder setCP(int cp) {
            fields.put("cp", cp);
            return this;
        }

        public HistoryVideo build() {
            return new HistoryVideo(id, new LinkedHashMap<>(fields));
        }

        @Override
        public String toString() {
            return "HistoryVideo.Builder{id=" + id + ", " + fields + "}";
        }
    }
}
