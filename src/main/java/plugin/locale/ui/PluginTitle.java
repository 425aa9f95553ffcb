/*
 * Returns the breadcrumb extra joined to the screen name with " > ", or the bare name when the
 * intent is null or the extra is absent or empty.
 */
package plugin.locale.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the title of a Locale plug-in screen: the breadcrumb Locale passes in, then this screen's
 * name, as in "Locale > Edit Situation > name".
 */
public final class PluginTitle {

   public static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

   private PluginTitle() {
   }

   public static CharSequence build(Context context, Intent intent, String name) {
      try {
         // getStringExtra unpacks the extras and can throw on bad data, in which case the catch
         // below falls back to the name.
         String crumb = (intent == null) ? null : intent.getStringExtra(EXTRA_BREADCRUMB);
         if (crumb != null && !crumb.isEmpty()) {
            return crumb + " > " + name;
         }
      }
      catch (Exception e) {
         // a malformed extra just gives the bare name
      }
      return name;
   }
}
