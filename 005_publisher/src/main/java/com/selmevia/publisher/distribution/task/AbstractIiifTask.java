package com.selmevia.publisher.distribution.task;

import java.util.HashMap;
import java.util.Map;

/**
 * What the IIIF tasks share: the per-task locks, keyed by task name, that runs, reschedules and
 * deletions of one task hold. A lock is in use from its first getTaskLock until removeTaskLock.
 */
public abstract class AbstractIiifTask extends IiifTask
{
    private static final Map<String, Object> taskLocks = new HashMap<String, Object>();

    public static synchronized Object getTaskLock(String name)
    {
        Object lock = taskLocks.get(name);
        if (lock == null)
        {
            lock = new Object();
            taskLocks.put(name, lock);
        }
        return lock;
    }

    public static Object getTaskLock(IiifTask task)
    {
        return getTaskLock(task.getName());
    }

    public static synchronized void removeTaskLock(String name)
    {
        taskLocks.remove(name);
    }

    public static void removeTaskLock(IiifTask task)
    {
        removeTaskLock(task.getName());
    }

    public static synchronized boolean isTaskLockUsed(String name)
    {
        return taskLocks.containsKey(name);
    }
}
