package melnevex.lib.task;

/** A step of a download posted to the task queue's handler. */
public abstract class RunnableTask implements Runnable {
}
