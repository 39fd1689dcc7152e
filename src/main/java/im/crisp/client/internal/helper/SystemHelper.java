/*
 * Reads the application's label and the device's preferred languages.
 */
package im.crisp.client.internal.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;

public final class SystemHelper {
  private SystemHelper() {
  }

  public static String getApplicationName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /**
   * Returns the system languages in preference order.
   *
   * @param languageOnly true for bare language codes such as "de", false for tags such as "de-AT"
   */
  public static List<String> getLanguages(boolean languageOnly) {
    // Resources.getSystem reads the system configuration rather than the application's, so a
    // locale set only inside the app is not seen here.
    LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
    List<String> languages = new ArrayList<>(locales.size());
    for (int i = 0; i < locales.size(); i++) {
      String language = languageOnly ? locales.get(i).getLanguage() : locales.get(i).toLanguageTag();
      // Duplicates are dropped and the first position is kept: with de-AT and de-DE and
      // languageOnly set, the result is just "de".
      if (!languages.contains(language)) {
        languages.add(language);
      }
    }
    return languages;
  }
}
