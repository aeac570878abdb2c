/*
 * Base class for modules that run all of their work one task at a time on one daemon thread while
 * holding a reentrant lock. At construction it collects the @ReactToEvent methods that take one
 * parameter. onEvent only queues a task, and that task later calls every collected method whose
 * parameter type matches the event. Other threads can take the same lock with acquireLock and
 * releaseLock to keep the worker out. start runs init and then the worker.
 */
package brilato.event;

import brilato.util.CommonUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;

/**
 * A module that runs its scheduled actions and its @ReactToEvent methods on its own thread, holding its lock
 */
public abstract class EventModule implements EventListener {

    private final Logger logger = CommonUtils.getLogger(getClass());
    private final BlockingQueue<Runnable> actions = new LinkedBlockingQueue<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Method> reactions = new ArrayList<>();

    protected EventModule() {
        // The walk goes from the concrete class up to EventModule, leaving EventModule out, so
        // annotated methods in intermediate subclasses are collected too.
        for (Class<?> type = getClass(); type != EventModule.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Annotated methods with any other parameter count are ignored without a warning.
                if (method.isAnnotationPresent(ReactToEvent.class) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    reactions.add(method);
                }
            }
        }
    }

    protected void init() throws InitializationException {
    }

    public void start() throws InitializationException {
        // init runs on the caller's thread, and if it throws, no worker starts and queued actions
        // never run.
        init();
        Thread thread = new Thread(this::runActions, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public void scheduleAction(Runnable action) {
        actions.add(action);
    }

    public void acquireLock() {
        lock.lock();
    }

    public void releaseLock() {
        lock.unlock();
    }

    @Override
    public void onEvent(Event event) {
        scheduleAction(() -> {
            for (Method method : reactions) {
                // Every method whose type matches runs, so an event matching two methods'
                // parameter types invokes both.
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        // A reaction's own exception arrives wrapped in InvocationTargetException,
                        // so it is logged and the remaining methods still run.
                        method.invoke(this, event);
                    } catch (ReflectiveOperationException e) {
                        logger.error("{} failed on {}", method.getName(), event.event_name, e);
                    }
                }
            }
        });
    }

    private void runActions() {
        while (true) {
            Runnable action;
            try {
                // take blocks until an action is queued, and an interrupt ends the worker.
                action = actions.take();
            } catch (InterruptedException e) {
                return;
            }
            // The lock is reentrant, so an action may call acquireLock again without deadlocking
            // itself.
            acquireLock();
            try {
                action.run();
            } catch (RuntimeException e) {
                logger.error("Action failed", e);
            } finally {
                releaseLock();
            }
        }
    }
}
