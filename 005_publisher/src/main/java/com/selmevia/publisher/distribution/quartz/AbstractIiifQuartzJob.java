/*
 * Loads a persisted IIIF task by name from a Quartz job data map, or creates a new one, then runs
 * it and records a log of the run. execute(context) passes to execute(dataMap, ...), which under
 * DBUtil's lock loads the task, marks it in-progress when it will run, and saves it. It then runs
 * the task outside that lock, one run at a time per task. Afterwards record() reloads the task in
 * a new transaction, sets its status back and adds a log entry. The task field is shared by every
 * step, so loadTask or setTask must run before execute() or record read it.
 */
package com.selmevia.publisher.distribution.quartz;

import com.luna.las.quartz.QuartzJob;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskLogDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskLogDAO;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public abstract class AbstractIiifQuartzJob implements IiifQuartzJob, QuartzJob {

	/**
	 * Each loadTask call replaces this with the row found for TASK_NAME or with a new task from
	 * createTask.
	 */
	protected IiifTask task = null;

	protected final Log logger = LogFactory.getLog(getClass());

	protected static ApplicationContext applicationContext = null;

	static {
		// Created once, when the class is first initialized, and shared by all subclasses. If
		// iiif-task.xml cannot be loaded, class initialization fails.
		applicationContext = new ClassPathXmlApplicationContext("iiif-task.xml");
	}

	public abstract IiifTask createTask();

	/**
	 * Returns true only when no row matched the name and createTask supplied a new task.
	 * uniqueResult throws if more than one row has the name. In both cases loadProperties then
	 * overwrites the task's fields, so the data map's values win over the stored ones.
	 */
	public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException, IiifException {
		boolean isNewTask = false;
		printDataMap(dataMap);
		logger.debug("dataMap.getString(IiifSchedulerInfo.NAME): " + dataMap.getString("TASK_NAME"));

		// getClassName gives the mapped entity name that this HQL query selects from.
		task = (IiifTask) session.createQuery("from " + getClassName() + " where name = :name")
				.setParameter("name", dataMap.getString("TASK_NAME")).uniqueResult();

		if (task == null) {
			isNewTask = true;
			task = createTask();
		} else {
			logger.debug("uri: " + task.getUri());
		}

		loadProperties(dataMap);

		return isNewTask;
	}

	protected void loadProperties(JobDataMap dataMap) {
		task.setName(dataMap.getString("TASK_NAME"));
		task.setUri(dataMap.getString("URI"));
		task.setCronExpression(dataMap.getString("CRON_EXPRESSION"));
		task.setStatus(dataMap.getString("STATUS"));
		task.setCollectionName(dataMap.getString("COLLECTION_NAME"));
		task.setInstitutionName(dataMap.getString("INSTITUTION_NAME"));
		task.setCollectionType(dataMap.getString("COLLECTION_TYPE"));
		// every task loaded or created runs with the beans of iiif-task.xml
		((AbstractIiifTask) task).setBeans(applicationContext);
	}

	/**
	 * Uses "completed" as the success code and never forces a run. Without a job detail, nothing
	 * runs and nothing is recorded.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDetail jobDetail = context.getJobDetail();
		if (jobDetail != null) {
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			execute(dataMap, "completed", false);
		}
	}

	@Override
	public void execute(JobDataMap dataMap, String successCode, boolean runForced) throws JobExecutionException {
		// a log from the start, so a failure before the run still gets its result
		IiifTaskLog taskLog = new IiifTaskLog();
		Set<IiifTaskLog> taskLogs = null;
		boolean taskActive = false;
		HibernateIiifTaskDAO taskDAO = null;

		try {
			synchronized (DBUtil.getLock()) {
				taskDAO = new HibernateIiifTaskDAO();
				taskDAO.beginTransaction();
				loadTask(DBUtil.getCurrentSession(), dataMap);
				// STATUS has just been copied from the map, so this tests the map's value.
				// Example: STATUS "paused" with runForced false leaves taskActive false, and the
				// task is saved still "paused" and is neither run nor logged.
				taskActive = "active".equals(task.getStatus());
				if (taskActive || runForced) {
					task.setStatus("in-progress");
				}
				taskDAO.save(task);
				taskDAO.commitTransaction();
			}

			// The DB lock is already released here, so other jobs can use the database while a
			// long task runs.
			if (taskActive || runForced) {
				taskLog.setStartTime(new Date());
				execute();
				// Reached only when the run returns normally. On an exception, a catch block sets
				// an error code and the end time stays null.
				taskLog.setResult(successCode);
				taskLog.setEndTime(new Date());
			}
		} catch (IiifException le) {
			try {
				DBUtil.rollback();
			} catch (Exception ee) {
				ee.printStackTrace();
			}

			if (taskActive || runForced) {
				taskLog.setResult("error.task-execution");
			}
		} catch (HibernateException he) {
			DBUtil.rollback();

			if (taskActive || runForced) {
				taskLog.setResult("error.db-at-task-execution");
			}
			he.printStackTrace();
		} catch (Exception e) {
			try {
				DBUtil.rollback();
			} catch (Exception ee) {
				ee.printStackTrace();
			}

			if (taskActive || runForced) {
				taskLog.setResult("error.task-execution");
			}
			e.printStackTrace();
		} finally {
			// store the collected logs and this run's result, setting the task back to active, or
			// for a forced run of a task that was not active, back to its own status
			if (taskActive || runForced) {
				// Example: a forced run of a task whose map STATUS is "inactive" gives taskActive
				// false, so "inactive" is restored rather than "active".
				String status = taskActive ? "active" : dataMap.getString("STATUS");
				try {
					taskLogs = task.getTaskLogs();
					// When the task has no log set, only this run's result is recorded.
					if (taskLogs != null) {
						for (IiifTaskLog l : taskLogs) {
							try {
								// Each log already on the task is written again by record as a new
								// log entry. A failure here is printed and skipped, so the
								// remaining entries and this run's result are still written.
								record(dataMap, status, l.getResult(), l.getStartTime(), l.getEndTime(), l.getNotes());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					record(dataMap, status, taskLog.getResult(), taskLog.getStartTime(), taskLog.getEndTime(),
							taskLog.getNotes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void execute() throws Exception {
		// Runs of the same task are serialized on its lock. The lock is marked unused in finally,
		// also when the run throws.
		synchronized (AbstractIiifTask.getTaskLock(task)) {
			try {
				task.execute();
			} finally {
				AbstractIiifTask.removeTaskLock(task);
			}
		}
	}

	@Override
	public IiifTask getTask() {
		return task;
	}

	@Override
	public void setTask(IiifTask theTask) {
		task = theTask;
	}

	/**
	 * All work happens in one transaction under DBUtil's lock. Any failure rolls it back, logs it
	 * and rethrows it wrapped in IiifException.
	 */
	public void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime,
			String notes) throws IiifException {
		IiifTaskDAO taskDAO = null;
		IiifTaskLogDAO taskLogDAO = null;

		try {
			synchronized (DBUtil.getLock()) {
				taskDAO = new HibernateIiifTaskDAO();
				taskLogDAO = new HibernateIiifTaskLogDAO();

				taskDAO.beginTransaction();

				IiifTaskLog taskLog = new IiifTaskLog();
				taskLog.setStartTime(startTime);
				taskLog.setEndTime(endTime);
				if (notes != null) {
					taskLog.setNotes(notes);
				}
				taskLog.setResult(taskResult);

				loadTask(DBUtil.getCurrentSession(), dataMap);

				// Set after loadTask, because loadTask copies STATUS from the map and would
				// overwrite it.
				task.setStatus(taskStatus);

				// Runs in the same session and transaction before the log is saved. An exception
				// from it rolls back the whole record.
				recordAdditionalInfo(DBUtil.getCurrentSession(), dataMap, taskStatus, taskResult, startTime, endTime);

				taskLogDAO.save(taskLog);

				Set<IiifTaskLog> taskLogSet = task.getTaskLogs();
				if (taskLogSet != null) {
					taskLogSet.add(taskLog);
				} else {
					taskLogSet = new HashSet<IiifTaskLog>();
					taskLogSet.add(taskLog);
					task.setTaskLogs(taskLogSet);
				}

				taskDAO.save(task);
				taskDAO.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			logger.error("record()", e);
			throw new IiifException(e);
		}
	}

	@Override
	public void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime)
			throws IiifException {
		record(dataMap, taskStatus, taskResult, startTime, endTime, null);
	}

	/**
	 * Does nothing here. It is the hook record calls for subclass-specific data.
	 */
	public void recordAdditionalInfo(Session session, JobDataMap dataMap, String taskStatus, String taskResult,
			Date startTime, Date endTime) throws IiifException {
	}

	public void printDataMap(JobDataMap dataMap) {
		Map<String, Object> wmap = dataMap.getWrappedMap();
		Set<String> keys = wmap.keySet();
		for (String k : keys) {
			logger.debug("key = " + k + ", value = " + wmap.get(k));
		}
	}

	/**
	 * Adds an existing log to the freshly loaded task. A null log set throws inside the try, so
	 * the transaction is rolled back and the error is only printed, not rethrown.
	 */
	protected void recordTaskLog(JobDataMap dataMap, IiifTaskLog taskLog) {
		Set<IiifTaskLog> taskLogSet = null;

		synchronized (DBUtil.getLock()) {
			IiifTaskDAO taskDAO = new HibernateIiifTaskDAO();
			try {
				taskDAO.beginTransaction();
				loadTask(DBUtil.getCurrentSession(), dataMap);

				taskLogSet = task.getTaskLogs();
				taskLogSet.add(taskLog);

				taskDAO.save(task);
				taskDAO.commitTransaction();
			} catch (Exception ie) {
				DBUtil.rollback();
				ie.printStackTrace();
			}
		}
	}

	@Override
	public abstract String getClassName();
}
