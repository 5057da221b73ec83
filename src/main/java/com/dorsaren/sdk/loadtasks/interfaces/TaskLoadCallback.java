package com.dorsaren.sdk.loadtasks.interfaces;

import com.dorsaren.sdk.model.SegmentResult;

/**
 * Result of a segment request sent to the engine. Exactly one of the two is called.
 */
public interface TaskLoadCallback {
    void onSegmentLoaded(SegmentResult result);

    void onSegmentLoadError(Exception e);
}
