package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 任务执行器
 */
public class TaskExecutor {
    public static ExecutorService executor;
    public static volatile TaskExecutor instance;

    /**
     * 获取任务执行器实例
     * 使用双重锁机制保证线程安全和单例模式
     *
     * @return TaskExecutor实例
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    // One worker thread, so submitted tasks run one at a time in submission order.
                    // It is set before instance, so a thread that sees instance sees it too.
                    executor = Executors.newSingleThreadExecutor();
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * 提交任务给执行器执行
     *
     * @param task 可调用的任务
     * @param <T>  任务的返回类型
     * @return 代表任务执行结果的FutureTask对象
     */
    public <T> FutureTask<T> submitTask(Callable<T> task) {
        // get() on this returned FutureTask waits for the task's own result.
        FutureTask f = new FutureTask(task);
        // executor is only set inside getInstance, so obtain the instance that way first.
        executor.submit(f);
        return f;
    }

    /**
     * 在主线程执行
     */
    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
