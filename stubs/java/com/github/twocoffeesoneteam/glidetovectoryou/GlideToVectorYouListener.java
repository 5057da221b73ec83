// Stand-in for the GlideToVectorYou library's listener (com.github.twocoffeesoneteam:glidetovectoryou is
// not served by any registry): told when the image load fails or the image is ready.
package com.github.twocoffeesoneteam.glidetovectoryou;

public interface GlideToVectorYouListener {
    void onLoadFailed();

    void onResourceReady();
}
