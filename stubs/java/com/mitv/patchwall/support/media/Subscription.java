// Stand-in for the Xiaomi PatchWall launcher SDK's Subscription (com.mitv.patchwall.support.media, a
// vendor part no registry serves): one subscription tile, as the fields its builder set.
package com.mitv.patchwall.support.media;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Subscription {
    final String id;
    final Map<String, Object> fields;

    private Subscription(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public static final class Builder {
        private final String id;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        /** id of the tile and the intent URI that opens it. */
        public Builder(String id, String intentUri) {
            this.id = id;
            fields.put("intent_uri", intentUri);
        }

        public Builder setTitle(String title) {
            fields.put("title", title);
            return this;
        }

        public Builder setDescription(String description) {
            fields.put("description", description);
            return this;
        }

        public Builder setHorizontalPoster(String url) {
            fields.put("horizontal_poster", url);
            return this;
        }

        public Builder setCP(int cp) {
            fields.put("cp", cp);
            return this;
        }

        public Subscription build() {
            return new Subscription(id, new LinkedHashMap<>(fields));
        }
    }
}
