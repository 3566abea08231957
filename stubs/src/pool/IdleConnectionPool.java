package pool;

import okhttp3.ConnectionPool;
import scheduling.TaskScheduler;

import java.util.concurrent.TimeUnit;

// Stand-in for OkHttp's RealConnectionPool: hands on to okhttp3.ConnectionPool with OkHttp's defaults (5 idle, kept 5 units).
public class IdleConnectionPool {
    public final TaskScheduler scheduler;
    public final ConnectionPool pool;

    public IdleConnectionPool(TaskScheduler scheduler, TimeUnit unit) {
        this.scheduler = scheduler;
        this.pool = new ConnectionPool(5, 5, unit);
    }
}
