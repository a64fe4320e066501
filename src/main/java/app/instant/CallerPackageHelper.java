/*
 * Answers package questions through the context's PackageManager, and tells whether the app on the
 * other side of the current Binder call is an instant app.
 */
package app.instant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

public final class CallerPackageHelper {
   public final Context context;

   public CallerPackageHelper(Context context) {
      this.context = context;
   }

   public final ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getApplicationInfo(packageName, flags);
   }

   public final PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getPackageInfo(packageName, flags);
   }

   public final boolean isCallerInstantApp() {
      // The calling UID equals our own for calls from this process or outside a Binder
      // transaction, so the cached self-check in InstantAppDetector answers instead.
      if (Binder.getCallingUid() == android.os.Process.myUid()) {
         return InstantAppDetector.isInstantApp(this.context);
      }
      // Before Android O, or when the UID maps to no package name, the caller counts as not
      // instant.
      if (PlatformVersion.isAtLeastO()) {
         String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
         if (nameForUid != null) {
            return this.context.getPackageManager().isInstantApp(nameForUid);
         }
      }
      return false;
   }
}
