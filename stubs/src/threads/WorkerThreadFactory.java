package threads;

import java.util.concurrent.ThreadFactory;

// Stand-in for OkHttp's threadFactory(name, daemon): threads with one name, daemon or not.
public class WorkerThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;

    public WorkerThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
