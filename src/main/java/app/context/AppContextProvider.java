/*
 * Keeps one shared AppContextHolder for the process, created on the first getHolder call and
 * returned unchanged afterwards.
 */
package app.context;

import android.content.Context;

import app.holder.AppContextHolder;

public final class AppContextProvider {
  public static final AppContextProvider instance = new AppContextProvider();
  public AppContextHolder holder = null;

  public static AppContextHolder getHolder(Context context) {
    // Locking on the singleton means concurrent first calls build only one holder, and later calls
    // ignore their context argument.
    synchronized (instance) {
      // Lazily create the shared holder, preferring the application context
      if (instance.holder == null) {
        Context appContext;
        // Falls back to the given context when getApplicationContext returns null.
        if (context.getApplicationContext() != null) {
          appContext = context.getApplicationContext();
        } else {
          appContext = context;
        }

        AppContextHolder newHolder = new AppContextHolder();
        newHolder.context = appContext;
        instance.holder = newHolder;
      }

      return instance.holder;
    }
  }
}
