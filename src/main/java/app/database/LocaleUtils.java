package app.database;

import androidx.fragment.app.FragmentActivity;

public final class LocaleUtils {

    /**
     * Returns if the current Locale for the application results in a language of Dutch.
     */
    public static boolean isDutch(FragmentActivity context) {
        return context.getResources()
                .getConfiguration()
                .getLocales()
                .get(0)
                .getLanguage()
                .equals("nl");
    }
}
