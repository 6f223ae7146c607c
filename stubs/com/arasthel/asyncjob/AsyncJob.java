// Stand-in for AsyncJobLibrary's AsyncJob (not served): runs an action off the main thread, then its result on the main thread.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AsyncJob<JobResult> {

    public interface AsyncAction<ActionResult> {
        ActionResult doAsync();
    }

    public interface AsyncResultAction<ActionResult> {
        void onResult(ActionResult result);
    }

    private AsyncAction<JobResult> actionInBackground;
    private AsyncResultAction<JobResult> actionOnResult;
    private ExecutorService executorService;
    private Future<?> future;
    private Thread thread;

    public void start() {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                final JobResult result = actionInBackground.doAsync();
                if (actionOnResult != null && !Thread.currentThread().isInterrupted()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            actionOnResult.onResult(result);
                        }
                    });
                }
            }
        };
        if (executorService != null) {
            future = executorService.submit(job);
        } else {
            thread = new Thread(job);
            thread.start();
        }
    }

    public void cancel() {
        if (future != null) {
            future.cancel(true);
        } else if (thread != null) {
            thread.interrupt();
        }
    }

    public void setActionInBackground(AsyncAction<JobResult> action) {
        actionInBackground = action;
    }

    public void setActionOnResult(AsyncResultAction<JobResult> action) {
        actionOnResult = action;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public static class AsyncJobBuilder<JobResult> {
        private final AsyncJob<JobResult> job = new AsyncJob<JobResult>();

        public AsyncJobBuilder<JobResult> doInBackground(AsyncAction<JobResult> action) {
            job.setActionInBackground(action);
            return this;
        }

        public AsyncJobBuilder<JobResult> doWhenFinished(AsyncResultAction<JobResult> action) {
            job.setActionOnResult(action);
            return this;
        }

        public AsyncJobBuilder<JobResult> withExecutor(ExecutorService executorService) {
            job.setExecutorService(executorService);
            return this;
        }

        public AsyncJob<JobResult> create() {
            return job;
        }
    }
}
