/*
 * Runs each task on a newly started thread, with no pooling.
 */
package app.face.util;

public class ThreadUtils {

    public static void runOnBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
}
