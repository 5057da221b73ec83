package com.dorsaren.sdk.interfaces;

/**
 * Decides whether the segments of a manifest may go through the peering network.
 */
public interface ManifestAcceptor {
    boolean acceptManifest(String manifestUrl);
}
