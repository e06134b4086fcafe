// Stand-in for the game's utility class: the background pool for non-critical file work.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static ExecutorService nonCriticalIoPool() {
        return IO_POOL;
    }
}
