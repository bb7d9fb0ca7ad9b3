package util;

import java.util.Locale;

/**
 * The language of the current locale, as the web pages take it.
 */
public class LocaleUtil {

    public static String getLanguage() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }
}
