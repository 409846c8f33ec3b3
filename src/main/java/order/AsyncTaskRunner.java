package order;

import android.os.Handler;
import android.os.Looper;

import com.telvebex.core.domain.Rslt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import telvebex.model.system.IAction;

/**
 * Runs BizTasks one after another on a background thread and hands each result to its callback on
 * the main thread.
 */
public class AsyncTaskRunner {
    private static final AsyncTaskRunner instance = new AsyncTaskRunner();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "biz-task");
        thread.setDaemon(true);
        return thread;
    });

    public static AsyncTaskRunner getInstance() {
        return instance;
    }

    /**
     * The callback gets (true, result) when the task ran, or (false, an error result carrying the
     * exception's message) when it threw.
     */
    @SuppressWarnings("unchecked")
    public <R extends Rslt<?>> void addTask(final BizTask<?> task, final IAction.With2<Boolean, R> callback) {
        executor.execute(() -> {
            boolean ran;
            Rslt<?> result;
            try {
                result = task.executeTask();
                ran = true;
            } catch (Exception e) {
                result = new Rslt<>().bizErrorRslt(String.valueOf(e.getMessage()));
                ran = false;
            }
            if (result == null) {
                result = new Rslt<>().bizErrorRslt("");
                ran = false;
            }
            final boolean taskRan = ran;
            final R taskResult = (R) result;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.doAction(taskRan, taskResult));
            }
        });
    }
}
