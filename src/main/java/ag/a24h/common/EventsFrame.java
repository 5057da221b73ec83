package ag.a24h.common;

import android.content.Context;
import android.content.Intent;

/**
 * A fragment that can run a destination: it gives the context and starts activities for a result.
 */
public interface EventsFrame {
    Context getContext();

    void startActivityForResult(Intent intent, int requestCode);
}
