/*
 * Reads IIIF publishing tasks and their logs from the database through Hibernate, and reads each
 * task's Quartz job to build scheduler information. Every task list query funnels through one
 * protected getScheduledTaskList, which runs a DAO query in its own transaction while holding
 * DBUtil's shared lock, and rolls back and reports an LASException on failure. The public
 * overloads only fill in defaults, such as no id, name or uri filter and sorting by ascending id.
 * Tasks and jobs are linked by name: a task's name serves as both the Quartz job name and group,
 * and the job's data map is copied into an IiifSchedulerInfo. The Scheduler must be supplied
 * through setScheduler before any scheduler method is called.
 */
package com.selmevia.publisher.distribution.quartz;

import com.luna.las.LASException;
import com.luna.las.command.TaskLogQuery;
import com.luna.las.command.TaskQuery;
import com.luna.las.task.Task;
import com.luna.las.task.TaskLog;
import com.luna.las.util.ExceptionUtil;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskDAO;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class IiifQuartzQueryService {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Quartz scheduler whose jobs are named after tasks; it stays null until setScheduler is
     * called, and both getTaskSchedulerInformation and createCurrentlyExecutingJobNameSet
     * dereference it.
     */
    protected Scheduler scheduler = null;

    /**
     * Passes the query's paging, active-only flag and sort to the unfiltered list overload, so the
     * query's id and name are not used here. A null query gives null rather than an empty list.
     */
    public List<IiifTask> getScheduledTaskList(TaskQuery taskQuery) throws LASException {
        List<IiifTask> taskList = null;
        if (taskQuery != null) {
            taskList = getScheduledTaskList(taskQuery.getFirstResult(), taskQuery.getMaxResult(),
                    taskQuery.isOnlyActive(), taskQuery.getSortProperty(), taskQuery.isAscendingOrder());
        }
        return taskList;
    }

    /**
     * Looks up one task by the query's id and name together with its paging and active flag, and
     * returns the first match by ascending id. It returns null when the query is null or nothing
     * matches; the query's sort settings are not used.
     */
    public IiifTask getScheduledTask(TaskQuery taskQuery) throws Exception {
        IiifTask task = null;
        if (taskQuery != null) {
            List<IiifTask> taskList = getScheduledTaskList(taskQuery.getFirstResult(), taskQuery.getMaxResult(),
                    taskQuery.getTaskId(), taskQuery.getTaskName(), taskQuery.isOnlyActive());
            if (taskList != null && taskList.size() > 0) {
                task = taskList.get(0);
            }
        }
        return task;
    }

    public IiifTask getScheduledTask(Long taskId) throws LASException {
        IiifTask task = null;
        // a null id is no task's id, not a query without an id filter
        List<IiifTask> taskList = taskId == null ? null : getScheduledTaskList(null, null, taskId, null, false);
        // The list comes sorted by ascending id, so if several tasks match, the lowest id is
        // returned.
        if (taskList != null && taskList.size() > 0) {
            task = taskList.get(0);
        }
        return task;
    }

    /**
     * Finds a task by name, including inactive ones because the active-only flag is false. When
     * several tasks share the name, the lowest id wins because the list is sorted by ascending id.
     */
    public IiifTask getScheduledTask(String taskName) throws LASException {
        IiifTask task = null;
        List<IiifTask> taskList = getScheduledTaskList(null, null, null, taskName, false);
        if (taskList != null && taskList.size() > 0) {
            task = taskList.get(0);
        }
        return task;
    }

    /**
     * Runs in one transaction under the shared DB lock, so no other query in this class
     * interleaves with the reset.
     */
    public void adjustTaskStatus() throws LASException {
        IiifTaskDAO taskDAO = null;
        try {
            synchronized (DBUtil.getLock()) {
                // reset all tasks that are "in-progress" back to "active".
                taskDAO = new HibernateIiifTaskDAO();
                taskDAO.beginTransaction();

                Criteria crit = DBUtil.getCurrentSession().createCriteria(IiifTask.class);
                crit.add(Restrictions.eq("status", "in-progress"));
                // A forward-only scroll with the cache ignored walks the rows one at a time
                // instead of loading the whole set at once, newest id first.
                ScrollableResults tasks = crit.addOrder(Order.desc("id")).setCacheMode(CacheMode.IGNORE)
                        .scroll(ScrollMode.FORWARD_ONLY);
                while (tasks.next()) {
                    IiifTask task = (IiifTask) tasks.get(0);
                    task.setStatus("active");
                    taskDAO.save(task);
                }
                // A HibernateException raised at any point before or during this commit rolls back
                // the transaction and is reported under the error.while-adjusting-task-status key.
                taskDAO.commitTransaction();
            }
        } catch (HibernateException hibernateException) {
            DBUtil.rollback();
            ExceptionUtil.throwLASException("error.while-adjusting-task-status", hibernateException
                    .getMessage());
        }
    }

    /**
     * Resolves the name to an id and then back to a name, so an unknown name yields null. With
     * duplicate names, the info describes the lowest-id task of that name.
     */
    public IiifSchedulerInfo getTaskSchedulerInformation(String jobName) throws LASException {
        // jobName is the same as the Task name
        Long taskId = this.getTaskId(jobName);
        return getTaskSchedulerInformation(taskId);
    }

    /**
     * Walks every task, active or not, and returns the scheduler information of the first one that
     * still has a Quartz job, or null if none does.
     */
    public IiifSchedulerInfo getLatestPublishingSchedulerInformation(String institutionId,
            long collectionId, String vcId) throws LASException {
        IiifSchedulerInfo schedulerInformation = null;

        List<IiifTask> taskList = null;
        try {
            synchronized (DBUtil.getLock()) {
                HibernateIiifTaskDAO taskDAO = new HibernateIiifTaskDAO();
                taskDAO.beginTransaction();
                // There is no paging and no filter, and the list is sorted by id descending, so
                // the loop below starts with the most recently created task.
                taskList = taskDAO.getScheduledTaskList(null, null, null, null, null, false, "id",
                        false);
                taskDAO.commitTransaction();
            }
        } catch (HibernateException hibernateException) {
            DBUtil.rollback();
            ExceptionUtil.throwLASException("error.query_task_name", hibernateException.getMessage());
        }

        if (taskList != null && taskList.size() > 0) {
            for (int i = 0; i < taskList.size(); i++) {
                IiifTask task = taskList.get(i);
                if (task != null) {
                    logger.debug("Task Id: " + task.getId() + " Task name: " + task.getName());

                    // Each call makes two more queries (name to id, then id to name) plus a
                    // scheduler lookup. For example, with tasks 9, 7 and 4 where only 7 has a job,
                    // task 9 is checked first, and then the info for 7 is returned.
                    schedulerInformation = getTaskSchedulerInformation(task.getName());
                    if (schedulerInformation != null) {
                        return schedulerInformation;
                    }
                }
            }
        }
        return schedulerInformation;
    }

    /**
     * Maps a task id to its Quartz job and copies the job's data map into a new IiifSchedulerInfo.
     * It returns null when the id matches no task or when no job exists under that task's name.
     */
    public IiifSchedulerInfo getTaskSchedulerInformation(Long taskId) throws LASException {
        IiifSchedulerInfo sInfo = null;

        String jobName = this.getTaskName(taskId);
        if (jobName == null) {
            return sInfo;
        }

        // Jobs are registered with the task name as both job name and group, so the group lookup
        // uses the same string.
        String jobGroupStr = jobName;
        JobDetail scheduledJobDetail = null;
        JobDataMap dataMap = null;

        try {
            // look for this job
            scheduledJobDetail = this.scheduler.getJobDetail(jobName, jobGroupStr);
            if (scheduledJobDetail != null) {
                logger.debug("getTaskSchedulerInformation(...)");

                sInfo = new IiifSchedulerInfo();
                sInfo.setTaskId(taskId);
                dataMap = scheduledJobDetail.getJobDataMap();
                populateSchedulerInformation(sInfo, dataMap);
            }
        } catch (SchedulerException e) {
            e.printStackTrace();
            ExceptionUtil.throwLASException("error.reschedule", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionUtil.throwLASException("error.reschedule", e.getMessage());
        }
        return sInfo;
    }

    /**
     * Applies no id, name or uri filter, and sorting falls back to the default of ascending id.
     */
    public List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
            boolean isOnlyActive) throws LASException {
        return getScheduledTaskList(firstResult, maxResult, null, null, isOnlyActive);
    }

    /**
     * A null sortProperty is passed to the DAO unchanged.
     */
    public List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
            boolean isOnlyActive, String sortProperty, boolean isAscendingOrder)
            throws LASException {
        return getScheduledTaskList(firstResult, maxResult, null, null, null, isOnlyActive,
                sortProperty, isAscendingOrder);
    }

    /**
     * Counts tasks by loading each task's id and status and taking the list size. With
     * isOnlyActive, only status 'active' counts, so 'in-progress' tasks are excluded. For example,
     * statuses active, in-progress and active give 3, or 2 when only active tasks are counted.
     */
    public int getNumberScheduledTasks(boolean isOnlyActive) throws LASException {
        int totalNumber = 0;
        Session session = null;
        try {
            synchronized (DBUtil.getLock()) {
                session = DBUtil.getCurrentSession();
                DBUtil.beginTransaction();
                String query = "select t.id, t.status from IiifTask t";

                if (isOnlyActive) {
                    query += " where t.status = 'active'";
                }

                List list = session.createQuery(query).list();
                totalNumber = list.size();
                session.flush();
                DBUtil.commitTransaction();
            }
        } catch (HibernateException hibernateException) {
            DBUtil.rollback();
            ExceptionUtil.throwLASException("error.query-number-of-scheduled-tasks",
                    hibernateException.getMessage());
        }
        return totalNumber;
    }

    /**
     * This is the single path for all task list queries. It catches any Exception, not only
     * Hibernate ones, then rolls back, prints the stack trace and reports
     * error.query-scheduled-task-list.
     */
    protected List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
            Long taskId, String taskName, String uri, boolean isOnlyActive, String sortProperty,
            boolean isAscendingOrder) throws LASException {
        List<IiifTask> taskList = null;
        try {
            synchronized (DBUtil.getLock()) {
                HibernateIiifTaskDAO taskDAO = new HibernateIiifTaskDAO();
                taskDAO.beginTransaction();
                taskList = taskDAO.getScheduledTaskList(firstResult, maxResult, taskId, taskName,
                        uri, isOnlyActive, sortProperty, isAscendingOrder);
                taskDAO.commitTransaction();
            }
        } catch (Exception hibernateException) {
            DBUtil.rollback();
            hibernateException.printStackTrace();
            ExceptionUtil.throwLASException("error.query-scheduled-task-list", hibernateException
                    .getMessage());
        }
        return taskList;
    }

    protected void mapFailedCountToTask(List<Task> taskList, Map<String, Long> unindexedCountMap,
            Map<String, Long> unarchivedCountMap) {
    }

    /**
     * Sets the default sort for id and name lookups to ascending id, which is why "first result"
     * means lowest id for its callers.
     */
    protected List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
            Long taskId, String taskName, boolean isOnlyActive) throws LASException {
        return getScheduledTaskList(firstResult, maxResult, taskId, taskName, null, isOnlyActive,
                "id", true);
    }

    /**
     * The uri is filtered in the query itself, so paging counts only matching tasks.
     */
    public List<IiifTask> getScheduledTaskByUri(Integer firstResult, Integer maxResults, String uri,
            boolean isOnlyActive) throws LASException {
        return getScheduledTaskList(firstResult, maxResults, null, null, uri, isOnlyActive, "id",
                true);
    }

    /**
     * Status is filtered in memory after paging, so a page can hold fewer than maxResults tasks
     * even when more matches exist. For example, with maxResults 10 over ten tasks of which four
     * have the status, four are returned.
     */
    public List<IiifTask> getScheduledTaskByStatus(Integer firstResult, Integer maxResults,
            String status, boolean isOnlyActive) throws LASException {
        List<IiifTask> tasks = getScheduledTaskList(firstResult, maxResults, null, null, null,
                isOnlyActive, "id", true);
        if (tasks != null) {
            // Removing through the iterator prunes the list in place while walking it.
            Iterator<IiifTask> it = tasks.iterator();
            while (it.hasNext()) {
                IiifTask t = it.next();
                if (!t.getStatus().equals(status)) {
                    it.remove();
                }
            }
        }
        return tasks;
    }

    /**
     * Only the log id is taken from the query; a null query gives null.
     */
    public TaskLog getTaskLog(TaskLogQuery taskLogQuery) throws LASException {
        TaskLog taskLog = null;
        if (taskLogQuery != null) {
            taskLog = getTaskLog(taskLogQuery.getTaskLogId());
        }
        return taskLog;
    }

    public TaskLog getTaskLog(Long taskLogId) throws LASException {
        TaskLog taskLog = null;
        Session session = null;
        try {
            synchronized (DBUtil.getLock()) {
                session = DBUtil.getCurrentSession();
                DBUtil.beginTransaction();
                Criteria crit = session.createCriteria(IiifTaskLog.class);
                // uniqueResult gives null when no log has this id.
                taskLog = (TaskLog) crit.add(Restrictions.eq("id", taskLogId)).uniqueResult();
                DBUtil.commitTransaction();
            }
        } catch (HibernateException hibernateException) {
            DBUtil.rollback();
            ExceptionUtil.throwLASException("error.query-task-log", hibernateException.getMessage());
        }
        return taskLog;
    }

    /**
     * Passes the query's paging, log id, parent task id and sort; a null query yields null.
     */
    public List<IiifTaskLog> getTaskLogList(TaskLogQuery taskLogQuery) throws LASException {
        List<IiifTaskLog> taskLogList = null;
        if (taskLogQuery != null) {
            taskLogList = getTaskLogList(taskLogQuery.getFirstResult(), taskLogQuery.getMaxResult(),
                    taskLogQuery.getTaskLogId(), taskLogQuery.getTaskId(), taskLogQuery
                            .getSortProperty(), taskLogQuery.isAscendingOrder());
        }
        return taskLogList;
    }

    /**
     * Returns an unfiltered page of logs sorted by ascending id.
     */
    protected List<IiifTaskLog> getTaskLogList(Integer firstResult, Integer maxResult)
            throws LASException {
        return getTaskLogList(firstResult, maxResult, null, null);
    }

    public List<IiifTaskLog> getTaskLogList(Integer firstResult, Integer maxResult, Long taskLogId,
            Long taskId) throws LASException {
        return getTaskLogList(firstResult, maxResult, taskLogId, taskId, "id", true);
    }

    /**
     * Each non-null argument adds a restriction, so passing null for all of them lists every log.
     */
    public List<IiifTaskLog> getTaskLogList(Integer firstResult, Integer maxResult, Long taskLogId,
            Long taskId, String sortProperty, boolean isAscendingOrder) throws LASException {
        List<IiifTaskLog> taskLogList = null;
        Session session = null;
        try {
            synchronized (DBUtil.getLock()) {
                session = DBUtil.getCurrentSession();
                DBUtil.beginTransaction();
                Criteria crit = session.createCriteria(IiifTaskLog.class);
                if (firstResult != null) {
                    crit.setFirstResult(firstResult.intValue());
                }
                if (maxResult != null) {
                    crit.setMaxResults(maxResult.intValue());
                }
                if (taskLogId != null) {
                    crit.add(Restrictions.eq("id", taskLogId));
                }

                if (taskId != null) {
                    // Logs are tied to their task through the parent association, so this keeps
                    // only that task's logs.
                    crit.add(Restrictions.eq("parent.id", taskId));
                }

                if (sortProperty == null) {
                    sortProperty = "id"; // default sort by the unique
                    // identifiers
                }
                // The order is part of the same query as firstResult and maxResult, so paging
                // follows the chosen sort.
                if (isAscendingOrder) {
                    taskLogList = crit.addOrder(Order.asc(sortProperty)).list();
                } else {
                    taskLogList = crit.addOrder(Order.desc(sortProperty)).list();
                }
                DBUtil.commitTransaction();
            }
        } catch (HibernateException hibernateException) {
            DBUtil.rollback();
            ExceptionUtil.throwLASException("error.query-task-log-list", hibernateException
                    .getMessage());
        }
        return taskLogList;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler theScheduler) {
        scheduler = theScheduler;
    }

    /**
     * Collects the names of jobs currently running in the scheduler; because jobs are named after
     * tasks, these can be matched against task names. The set keeps one entry when the same job
     * has several running contexts.
     */
    protected Set<String> createCurrentlyExecutingJobNameSet() throws LASException {
        Set<String> set = new HashSet<String>();
        try {
            @SuppressWarnings("unchecked")
            List<JobExecutionContext> jobExecutionContextList = scheduler
                    .getCurrentlyExecutingJobs();
            for (JobExecutionContext ctx : jobExecutionContextList) {
                JobDetail jobDetail = ctx.getJobDetail();
                String jobName = jobDetail.getName();
                logger.debug("jobName: " + jobName);
                set.add(jobName);
            }
        } catch (SchedulerException e) {
            ExceptionUtil.throwLASException("error.scheduler", e.getMessage());
        }
        return set;
    }

    /**
     * A null or unknown id yields null, through getScheduledTask(Long).
     */
    public String getTaskName(Long taskId) throws LASException {
        String taskName = null;
        try {
            IiifTask task = getScheduledTask(taskId);
            if (task != null) {
                taskName = task.getName();
            }
        } catch (HibernateException hibernateException) {
            DBUtil.rollback();
            ExceptionUtil.throwLASException("error.query_task_name", hibernateException.getMessage());
        }
        return taskName;
    }

    /**
     * Returns the id of the lowest-id task with this name, or null when none matches.
     */
    public Long getTaskId(String taskName) throws LASException {
        Long taskId = null;
        try {
            IiifTask task = getScheduledTask(taskName);
            if (task != null) {
                taskId = task.getId();
            }
        } catch (HibernateException hibernateException) {
            DBUtil.rollback();
            ExceptionUtil.throwLASException("error.query_task_id", hibernateException.getMessage());
        }
        return taskId;
    }

    /**
     * Copies the job's data map into sInfo key by key. Stored values must be a String, or a
     * String[] for the schedule fields, to match the casts here; any other type throws
     * ClassCastException. A missing key leaves its field null unless a default is given below.
     */
    protected void populateSchedulerInformation(IiifSchedulerInfo sInfo, JobDataMap dataMap) {
        Object obj = null;

        sInfo.setTaskName((obj = dataMap.get("TASK_NAME")) != null ? (String) obj
                : null);
        sInfo.setTaskType(((obj = dataMap.get("TASK_TYPE")) != null ? (String) obj
                : null));
        sInfo.setDescription(((obj = dataMap.get("DESCRIPTION")) != null ? (String) obj
                : null));
        sInfo.setCollectionName(((obj = dataMap.get("COLLECTION_NAME")) != null ? (String) obj
                : null));
        // A missing status is filled with the literal text STATUS rather than null.
        sInfo.setStatus(((obj = dataMap.get("STATUS")) != null ? (String) obj
                : "STATUS"));
        sInfo.setSeconds(((obj = dataMap.get("SECONDS")) != null ? (String[]) obj
                : null));
        sInfo.setMinutes(((obj = dataMap.get("MINUTES")) != null ? (String[]) obj
                : null));
        sInfo.setHours(((obj = dataMap.get("HOURS")) != null ? (String[]) obj : null));
        // WEEK is stored as text and parsed, so only "true" in any letter case gives true; for
        // example "yes" becomes false, while a missing key gives true.
        sInfo.setWeekly(((obj = dataMap.get("WEEK")) != null ? Boolean
                .parseBoolean((String) obj) : true)); // default to
        // weekly
        sInfo.setMonth(((obj = dataMap.get("MONTH")) != null ? (String[]) obj : null));
        sInfo.setDayOfMonth(((obj = dataMap.get("DAY_OF_MONTH")) != null ? (String[]) obj
                : null));
        sInfo.setDayOfWeek(((obj = dataMap.get("DAY_OF_WEEK")) != null ? (String[]) obj
                : null));
        sInfo.setCronExpression(((obj = dataMap.get("CRON_EXPRESSION")) != null ? (String) obj
                : null));
        sInfo.setUri((obj = dataMap.get("URI")) != null ? (String) obj : null);
        sInfo.setCollectionId(((obj = dataMap.get("COLLECTION_ID")) != null ? (String) obj
                : null));
        // Parsed the same way as WEEK, but a missing key defaults to false.
        sInfo.setRunScheduledTaskImmediately(((obj = dataMap
                .get("RUN_SCHEDULED_TASK_IMMEDIATELY")) != null ? Boolean
                .parseBoolean((String) obj) : false));
        sInfo.setCollectionName(((obj = dataMap.get("COLLECTION_NAME")) != null ? (String) obj
                : null));
        sInfo.setInstitutionName(((obj = dataMap.get("INSTITUTION_NAME")) != null ? (String) obj
                : null));
        sInfo.setCollectionType(((obj = dataMap.get("COLLECTION_TYPE")) != null ? (String) obj
                : null));
    }
}
