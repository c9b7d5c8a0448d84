package com.selmevia.publisher.distribution.task;

import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.iiif.IiifResourceImporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.BeanFactory;

/**
 * What the IIIF tasks share: a run of the task's importer on its uri, and the per-task locks, keyed
 * by task name, that runs, reschedules and deletions of one task hold. A name keeps one lock object,
 * so all of them wait on the same one; the lock is in use from getTaskLock until removeTaskLock.
 */
public abstract class AbstractIiifTask extends IiifTask
{
    private static final Map<String, Object> taskLocks = new HashMap<String, Object>();
    private static final Set<String> usedTaskLocks = new HashSet<String>();

    private transient MediaDAO mediaDao;
    private transient JdbcResourceDiscoveryDao resourceDiscoveryDao;

    /**
     * The importer this kind of task runs.
     */
    protected abstract IiifResourceImporter createImporter();

    /**
     * Takes the media DAO and the resource-discovery DAO the importer works with from beans (those of
     * iiif-task.xml).
     */
    public void setBeans(BeanFactory beans)
    {
        mediaDao = beans.getBean(MediaDAO.class);
        resourceDiscoveryDao = beans.getBean(JdbcResourceDiscoveryDao.class);
    }

    /**
     * Imports from the task's uri into its collection, crawling what changed since its last crawl.
     * The stored task then keeps the new last crawl and the collection for the next run; this
     * task's logs become the importer's progress logs, also when the import fails.
     */
    public void execute() throws Exception
    {
        Set<IiifTaskLog> logs = new LinkedHashSet<IiifTaskLog>();
        setTaskLogs(logs);
        IiifResourceImporter importer = createImporter();
        importer.setOrderedCollectionUrl(getUri());
        importer.setMediaDao(mediaDao);
        importer.setResourceDiscoveryDao(resourceDiscoveryDao);
        importer.setLastCrawl(getLastCrawl());
        try
        {
            importer.initializeCollection(getCollection());
            importer.run();
        }
        finally
        {
            if (resourceDiscoveryDao.getProgressLogs() != null)
            {
                logs.addAll(resourceDiscoveryDao.getProgressLogs());
            }
        }
        synchronized (DBUtil.getLock())
        {
            HibernateIiifTaskDAO taskDAO = new HibernateIiifTaskDAO();
            taskDAO.beginTransaction();
            IiifTask stored = taskDAO.findByPrimaryKey(getId());
            stored.setLastCrawl(importer.getLastCrawl());
            stored.setCollection(importer.getThisCollection());
            taskDAO.commitTransaction();
        }
    }

    public static synchronized Object getTaskLock(String name)
    {
        Object lock = taskLocks.get(name);
        if (lock == null)
        {
            lock = new Object();
            taskLocks.put(name, lock);
        }
        usedTaskLocks.add(name);
        return lock;
    }

    public static Object getTaskLock(IiifTask task)
    {
        return getTaskLock(task.getName());
    }

    public static synchronized void removeTaskLock(String name)
    {
        usedTaskLocks.remove(name);
    }

    public static void removeTaskLock(IiifTask task)
    {
        removeTaskLock(task.getName());
    }

    public static synchronized boolean isTaskLockUsed(String name)
    {
        return usedTaskLocks.contains(name);
    }
}
