/*
 * Creates Handlers that post asynchronous messages on any API level. From API 28 the platform
 * factory is used. Earlier levels call the three-argument Handler constructor through reflection
 * with the async flag set. If that constructor cannot be reached, a plain Handler is returned.
 */
package app.compat;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Método de compatibilidade para {@link Handler}.
 */
public final class HandlerCompat {

    /**
     * Cria um Handler assíncrono para o Looper informado.
     */
    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return HandlerApi.createAsync(looper);
        }

        try {
            return Handler.class
                    .getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class)
                    .newInstance(looper, null, true);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
            return new Handler(looper);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    public static final class HandlerApi {

        public static Handler createAsync(Looper looper) {
            return Handler.createAsync(looper);
        }

        /**
         * Agenda o runnable para daqui a 500 ms com o token "retry_token".
         */
        public static boolean postDelayedWithToken(Handler handler, Runnable runnable) {
            // The token lets the pending post be removed later with the same token.
            return handler.postDelayed(runnable, "retry_token", 500L);
        }
    }
}
