package callback;

import android.content.Context;

/**
 * Holds the context a background loader needs (IntroVideoUrlLoader).
 */
public class ActivityAccessor {

    public final Context context;

    public ActivityAccessor(Context context) {
        this.context = context;
    }
}
