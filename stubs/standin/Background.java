/*
 * Part of the stand-ins (stubs/): the background-thread and closing helpers that the device SDK
 * stand-in and the stand-in cameras share.
 */
package standin;

public final class Background {
    private Background() {
    }

    /** Background threads are daemons, so they never keep the process alive. */
    public static Thread startDaemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
