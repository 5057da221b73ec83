package com.dorsaren.sdk.customization;

import com.dorsaren.sdk.interfaces.QualityGetter;

/**
 * In HLS every rendition keeps its segments next to its own media playlist, so the folder of a
 * segment url identifies its quality.
 */
public class DefaultQualityGetter implements QualityGetter {

    @Override
    public String getQuality(String segmentUrl) {
        if (segmentUrl == null)
            return "";
        int query = segmentUrl.indexOf('?');
        String path = query >= 0 ? segmentUrl.substring(0, query) : segmentUrl;
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : path;
    }
}
