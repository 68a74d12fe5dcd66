/*
 * Runs Task objects either on a shared pool of three threads (submit) or one at a time, in order,
 * on a single thread (enqueue). Each queued Task gets an id from a shared counter, then runs
 * onPreExecute, doInBackground and onPostExecute, posting the two callbacks to the main thread
 * through a Handler unless told not to. When sAccessed is set, shutdown stops and drops both
 * executors and the handler, and the next submit or enqueue rebuilds the executor it uses together
 * with the handler.
 */
package com.dalrira.news.utils;

import android.os.Handler;
import android.os.Looper;

import com.dalrira.news.annotation.KeepSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

@KeepSource
public class TaskExecutor {
    public static final boolean DEBUG = false;
    
    /**
     * Source of task ids shared by both executors, so ids increase across submit and enqueue calls
     * alike.
     */
    private static AtomicInteger sCounter = new AtomicInteger();
    
    /**
     * Set only when an ensure method rebuilds an executor; shutdown acts only while it is true.
     */
    private static boolean sAccessed = false;
    /**
     * Holder class: its static executors and handler are created on first access, not when
     * TaskExecutor loads.
     */
    private static class ExecutorHolder{
    
        static ExecutorService pool = Executors.newFixedThreadPool(3);
    
        static ExecutorService singlePool=Executors.newSingleThreadExecutor();
        
        static Handler mainHandler = new Handler(Looper.getMainLooper());
        
    }
    
    /**
     * Synchronized so that two threads cannot both rebuild the pool; the handler is rebuilt with
     * it because shutdown also sets it to null.
     */
    private synchronized static void ensureExecutor() {
        if (ExecutorHolder.pool == null || ExecutorHolder.pool.isShutdown()) {
            ExecutorHolder.pool = Executors.newFixedThreadPool(3);
            ExecutorHolder.mainHandler= new Handler(Looper.getMainLooper());
            sAccessed = true;
        }
    }
    private synchronized static void ensureSingleExecutor() {
        if (ExecutorHolder.singlePool == null || ExecutorHolder.singlePool.isShutdown()) {
            ExecutorHolder.singlePool = Executors.newSingleThreadExecutor();
            ExecutorHolder.mainHandler= new Handler(Looper.getMainLooper());
            sAccessed = true;
        }
    }
    public static <T> void submit(Task<T> task) {
        ensureExecutor();
        int taskId = sCounter.getAndIncrement();
        ThreadPoolExecutor mPool = (ThreadPoolExecutor) ExecutorHolder.pool;
        // The active count and pool size are read only for the debug message.
        int activeCount = mPool.getActiveCount();
        int poolSize = mPool.getPoolSize();
        task.setTaskId(taskId).setStartTime(System.currentTimeMillis());
        debug("TaskExecutor_>", "submit new task#%d current activeCount =%d" +
                " poolSize =%d task detail=%s", taskId, activeCount, poolSize, task);
        ExecutorHolder.pool.submit(task);
        
    }

    public static<T> void enqueue(Task<T> task){
        ensureSingleExecutor();
        int taskId = sCounter.getAndIncrement();
        task.setTaskId(taskId).setStartTime(System.currentTimeMillis());
        debug("TaskExecutor_>", "enqueue new task#%d current  task detail=%s", taskId, task);
        ExecutorHolder.singlePool.submit(task);
    }

    /**
     * Already-queued tasks still finish, but no new ones are accepted; nulling the fields makes
     * the next submit or enqueue build fresh executors.
     */
    public synchronized static void shutdown() {
        if (sAccessed) {
            if (ExecutorHolder.pool != null) {
                ExecutorHolder.pool.shutdown();
                ExecutorHolder.pool=null;
            }
            if (ExecutorHolder.singlePool!=null) {
                ExecutorHolder.singlePool.shutdown();
                ExecutorHolder.singlePool=null;
            }
            if(ExecutorHolder.mainHandler!=null) {
				ExecutorHolder.mainHandler=null;
            }
            sAccessed = false;
        }
    }
    
    /**
     * Subclasses implement doInBackground; run is final, so every execution goes through the same
     * callback order.
     */
    public static abstract class Task<T> implements Runnable {
        
        private int taskId;
        
        private long startTime;
        
        /**
         * When false, neither onPreExecute nor onPostExecute is called.
         */
        private boolean needCallback = true;
        
        private boolean callbackOnMainThread = true;
        
        /**
         * Defaults: callbacks on, delivered on the main thread.
         */
        public Task() {
            this(true);
        }
    
        public Task(boolean needCallback) {
            this(needCallback, true);
        }
    
        public Task(boolean needCallback, boolean callbackOnMainThread) {
            this.needCallback = needCallback;
            this.callbackOnMainThread = callbackOnMainThread;
        }
    
        @Override
        public final void run() {
            debug("TaskExecutor_>", "execute task #%d time waiting = %d ms",
                    taskId, System.currentTimeMillis() - startTime);
            // onPreExecute is posted, not awaited, so on the main thread it may still be pending
            // while doInBackground runs. It still runs before onPostExecute, because both are
            // posted to the same Looper in order.
            if (needCallback) {
                if (callbackOnMainThread) {
                    ExecutorHolder.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
    
                            try {
                                Task.this.onPreExecute();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    try{
                        onPreExecute();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
    
            T result = null;
            // An exception from doInBackground is printed, and onPostExecute then receives null.
            try{
                result=doInBackground();
            }catch (Exception e){
                e.printStackTrace();
            }
            if (needCallback) {
                if (callbackOnMainThread) {
                    // Copied to a final local so that the anonymous Runnable can capture it.
                    final T value = result;
                    ExecutorHolder.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                Task.this.onPostExecute(value);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                } else {

                    try {
                        onPostExecute(result);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        
        public void onPreExecute() {
        
        }
        
        public abstract T doInBackground() throws Exception;
    
        public void onPostExecute(T result) {
        
        }
        
        /**
         * Set by submit and enqueue just before queueing; run uses it to compute how long the task
         * waited.
         */
        public Task setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }
        
        public Task setTaskId(int taskId) {
            this.taskId = taskId;
            return this;
        }
        
        @Override
        public String toString() {
            return "Task{" + "id=" + taskId + ", needCallback=" + needCallback
                    + ", startTs=" + startTime + "}";
        }
        
    }
    /**
     * The body is empty, so every debug call does nothing, although its arguments are still
     * evaluated.
     */
    private static void debug(String tag, String msg, Object... args){
    }
}
