/*
 * Caches whether the app runs as an instant app in static fields guarded by the class lock, keyed
 * by the application Context that asked last.
 */
package app.instant;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public final class InstantAppDetector {
   public static Context appContext;
   public static Boolean cachedResult;

   public static synchronized boolean isInstantApp(Context context) {
      Context applicationContext = context.getApplicationContext();
      Context cachedContext = appContext;
      if (cachedContext != null) {
         Boolean cached = cachedResult;
         // A different application Context discards the cached answer and repeats the check.
         if (cached != null && cachedContext == applicationContext) {
            return cached;
         }
      }

      cachedResult = null;
      if (PlatformVersion.isAtLeastO()) {
         cachedResult = applicationContext.getPackageManager().isInstantApp();
      } else {
         // Before Android O, the app counts as instant if the instant apps supervisor runtime
         // class can be loaded.
         try {
            context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
            cachedResult = Boolean.TRUE;
         } catch (ClassNotFoundException e) {
            cachedResult = Boolean.FALSE;
         }
      }

      appContext = applicationContext;
      return cachedResult;
   }
}
