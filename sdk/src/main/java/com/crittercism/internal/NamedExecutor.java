/*
 * Wraps a ScheduledExecutorService and forwards every scheduling, submission and lifecycle call to
 * it unchanged, adding only a name that toString returns. Beyond that name the wrapper keeps no
 * state, so futures, shutdown and termination all belong to the wrapped executor.
 * ThreadNameFactory is a separate helper for naming threads; this name reaches threads only if the
 * wrapped executor was created with such a factory.
 */
package com.crittercism.internal;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A scheduled executor with a name: every call goes to the wrapped executor, whose threads
 * ThreadNameFactory names.
 */
public final class NamedExecutor implements ScheduledExecutorService {

    /**
     * Does all the real work; any other holder of this executor shares its queue and shutdown
     * state with the wrapper.
     */
    private final ScheduledExecutorService executor;
    public final String name;

    public NamedExecutor(ScheduledExecutorService executor, String name) {
        this.executor = executor;
        this.name = name;
    }

    /**
     * Gives each new thread the factory's name.
     */
    public static final class ThreadNameFactory implements ThreadFactory {
        private final String name;

        public ThreadNameFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Every thread from one factory gets the same unnumbered name, so threads of one pool
            // cannot be told apart by name.
            return new Thread(r, name);
        }
    }

    @Override
    public String toString() {
        // Lets the executor print as its name, for example when it is concatenated into a message.
        return name;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // The returned future is the wrapped executor's own, so cancelling it cancels the real
        // task.
        return executor.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return executor.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return executor.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // Unlike scheduleAtFixedRate, the delay runs from the end of one run to the start of the
        // next.
        return executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // Stops the wrapped executor itself, not just this view of it; isShutdown and isTerminated
        // then read that executor's state.
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return executor.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return executor.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return executor.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return executor.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return executor.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
