/*
 * Runs a subclass's computeInBackground on one process-wide thread pool and reports the outcome
 * through the two callbacks given at construction. doInBackground wraps the returned value or any
 * thrown exception in a TaskResult. onPostExecute then calls onError when that result holds an
 * exception, and onSuccess otherwise. A cancelled task reports an InterruptedException to onError
 * instead.
 */
package app.download;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * AsyncTask that runs on its own thread pool and reports its outcome
 * through a success and an error callback
 */
public abstract class CallbackAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, TaskResult<Result>> {
    
    public final static ExecutorHolder EXECUTOR_HOLDER = new ExecutorHolder();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Keeps the core size between 2 and 4: with 8 processors min(7, 4) gives 4, and with 1
     * processor min(0, 4) gives 0, which max raises to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * With 8 processors this is 17, but with an unbounded work queue the executor queues extra
     * tasks rather than adding threads beyond the core size.
     */
    private static final int MAXIMUM_POOL_SIZE = (CPU_COUNT * 2) + 1;
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        
        @Override public final Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadCounter.getAndIncrement());
        }
    };
    
    private static final LinkedBlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>();
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;
    
    static {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS,
                POOL_WORK_QUEUE, THREAD_FACTORY);
        // Lets core threads end too after 30 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = executor;
    }
    
    private final Function1<Result, Unit> onSuccess;
    private final Function1<Exception, Unit> onError;
    
    public CallbackAsyncTask(Function1<? super Result, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        this.onSuccess = (Function1<Result, Unit>)onSuccess;
        this.onError = (Function1<Exception, Unit>)onError;
    }
    
    public static ThreadPoolExecutor getExecutor() {
        return THREAD_POOL_EXECUTOR;
    }
    
    @Override
    protected final TaskResult<Result> doInBackground(Params... p) {
        try {
            // Any Exception from the subclass is caught and carried in the TaskResult, so the
            // failure reaches onPostExecute instead of escaping the background thread.
            return new TaskResult<>(computeInBackground(Arrays.copyOf(p, p.length)));
        } catch(Exception e) {
            return new TaskResult<>(e);
        }
    }
    
    protected abstract Result computeInBackground(Params... p) throws IOException;
    
    @Override protected final void onPostExecute(TaskResult<Result> result) {
        super.onPostExecute(result);
        
        // A null error counts as success, so onSuccess gets null if computeInBackground returned
        // null.
        Exception error = result.getError();
        //If there was an exception, call onError
        if(error != null) {
            //noinspection ConstantConditions
            onError.invoke(error);
        } else
            //noinspection ConstantConditions
            onSuccess.invoke(result.getValue());
    }
    
    @Override protected final void onCancelled() {
        // AsyncTask calls this instead of onPostExecute when the task was cancelled before
        // finishing, so onSuccess is not called then.
        super.onCancelled();
        
        //Report the cancellation as an error
        onError.invoke(new InterruptedException());
    }
    
    public static final class ExecutorHolder {
        private ExecutorHolder() {}
        
        public ThreadPoolExecutor getExecutor() { return CallbackAsyncTask.getExecutor(); }
    }
}
