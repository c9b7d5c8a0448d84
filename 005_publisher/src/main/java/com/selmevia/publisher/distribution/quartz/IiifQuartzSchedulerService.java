/*
 * Creates, replaces and removes Quartz cron jobs for IIIF collection tasks, using one name for the
 * job, job group, trigger and trigger group. schedule and reschedule pick a job class by task
 * type, derive the name, build a cron trigger and a JobDetail carrying the task settings, then
 * register them while holding the name's lock object from AbstractIiifTask and record the outcome
 * through a fresh QuartzJob instance. Rescheduling first removes the old job through
 * deleteSchedule with its reschedule flag set. The scheduler must be injected before any call; the
 * query and cron services are used only when a task name or cron expression is missing.
 */
package com.selmevia.publisher.distribution.quartz;

import com.luna.las.command.Schedule;
import com.luna.las.quartz.QuartzJob;
import com.luna.las.quartz.RunImmediatelyHelper;
import com.luna.las.service.CronService;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class IiifQuartzSchedulerService {

    protected final Log logger = LogFactory.getLog(getClass());
    protected Scheduler scheduler = null;
    protected CronService cronService = null;
    protected IiifQuartzQueryService queryService = null;

    /**
     * Passes reschedule as false, so a task whose lock is in use is refused and a successful
     * deletion is recorded.
     */
    public boolean deleteSchedule(IiifSchedulerInfo sInfo) throws IiifException {
        return deleteSchedule(sInfo, false);
    }

    /**
     * When the task name is missing it is looked up from the task id and written back into sInfo,
     * so later steps and callers reuse it.
     */
    protected boolean deleteSchedule(IiifSchedulerInfo sInfo, boolean reschedule) throws IiifException {
        boolean isDeleted = false;
        Date startTime = new Date();

        String jobName = sInfo.getTaskName();
        if (jobName == null) {
            jobName = queryService.getTaskName(sInfo.getTaskId());
            sInfo.setTaskName(jobName);
        }
        // The group equals the job name because schedule registers every job that way; any other
        // group would not find the job.
        String groupName = jobName;

        try {
            JobDetail scheduledJobDetail = scheduler.getJobDetail(jobName, groupName);
            // A missing job raises an exception, so false is returned only when deleteJob itself
            // reports that nothing was removed.
            if (scheduledJobDetail == null) {
                throw new IiifException("Job does not exists!");
            }

            // if task lock used, check if it is running. If yes, throw error
            // exception
            if(AbstractIiifTask.isTaskLockUsed(jobName) && !reschedule) {
            	throw new IiifException("Cannot delete task while running!");
            }

            synchronized (AbstractIiifTask.getTaskLock(jobName)) {
                isDeleted = scheduler.deleteJob(jobName, groupName);
                QuartzJob quartzJob = null;
                // Only a real deletion outside a reschedule is recorded and drops the lock entry;
                // during a reschedule, schedule removes the lock after registering the replacement
                // job.
                if (isDeleted && !reschedule) {
                    // record is an instance method, so an instance of the job's own class is
                    // created through its no-argument constructor and given the old data map,
                    // "deleted" as status and result, and the start and end times.
                    quartzJob = (QuartzJob) scheduledJobDetail.getJobClass().newInstance();
                    quartzJob.record(scheduledJobDetail.getJobDataMap(), "deleted", "deleted", startTime, new Date());
                    AbstractIiifTask.removeTaskLock(jobName);
                }
            }
        } catch (IiifException le) {
            throw le;
        } catch (SchedulerException se) {
            se.printStackTrace();
            throw new IiifException(se);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IiifException(e);
        }
        return isDeleted;
    }


    /**
     * @return the scheduler
     */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Copies the scheduling settings into the job's data map under fixed upper-case keys so the
     * job carries them; TASK_NAME is the job name passed in, and the two booleans are stored as
     * the strings "true" or "false".
     */
    protected JobDetail createJobDetail(String jobDetailStr, String jobGroupStr, IiifSchedulerInfo sInfo, Class<?> iiifQuartzJobClass) {
        JobDetail jobDetail = new JobDetail(jobDetailStr, jobGroupStr, iiifQuartzJobClass);
        JobDataMap dataMap = jobDetail.getJobDataMap();
        dataMap.put("TASK_NAME", jobDetailStr);
        dataMap.put("TASK_TYPE", sInfo.getTaskType());
        dataMap.put("DESCRIPTION", sInfo.getDescription());
        dataMap.put("COLLECTION_ID", sInfo.getCollectionId());
        dataMap.put("COLLECTION_NAME", sInfo.getCollectionName());
        dataMap.put("COLLECTION_TYPE", sInfo.getCollectionType());
        dataMap.put("INSTITUTION_NAME", sInfo.getInstitutionName());
        dataMap.put("URI", sInfo.getUri());
        dataMap.put("STATUS", sInfo.getStatus());
        dataMap.put("SECONDS", sInfo.getSeconds());
        dataMap.put("MINUTES", sInfo.getMinutes());
        dataMap.put("HOURS", sInfo.getHours());
        dataMap.put("WEEK", Boolean.toString(sInfo.isWeekly()));
        dataMap.put("MONTH", sInfo.getMonth());
        dataMap.put("DAY_OF_MONTH", sInfo.getDayOfMonth());
        dataMap.put("DAY_OF_WEEK", sInfo.getDayOfWeek());
        dataMap.put("CRON_EXPRESSION", sInfo.getCronExpression());
        dataMap.put("RUN_SCHEDULED_TASK_IMMEDIATELY", Boolean.toString(sInfo.isRunScheduledTaskImmediately()));
        return jobDetail;
    }

    /**
     * The trigger points at the job by name and group. A missing cron expression is filled into
     * the Schedule by the cron service before parsing, so the caller's object is changed; a parse
     * error is logged and rethrown as IiifException.
     */
    protected CronTrigger createCronTrigger(String cronTriggerStr, String triggerGroupStr, String jobDetailStr, String jobGroupStr, Schedule sInfo) throws Exception {

        CronTrigger cronTrigger = new CronTrigger(cronTriggerStr, triggerGroupStr, jobDetailStr, jobGroupStr);
        try {
            if (sInfo.getCronExpression() == null) {
                cronService.populateCronExpression(sInfo);
            }
            CronExpression cexp = new CronExpression(sInfo.getCronExpression());
            cronTrigger.setCronExpression(cexp);
        } catch (ParseException e) {
            logger.error("e.getMessage: " + e.getMessage());
            logger.error("e.localizedmsg: " + e.getLocalizedMessage());
            logger.error("e.cause: " + e.getCause());
            throw new IiifException("Error in Cron Expression", e);
        }
        return cronTrigger;
    }

    /**
     * A reschedule keeps the existing name. A new name is the collection name cut to its first 50
     * characters, then "-" and the millisecond time, e.g. a 60-character name at 1700000000000
     * gives its first 50 characters plus "-1700000000000"; a null collection name yields "null-"
     * plus the time through string concatenation.
     */
    protected String getJobName(boolean reschedule, IiifSchedulerInfo sInfo, long timeMillis) throws IiifException {
        String jobName = null;
        if (reschedule) {
            jobName = sInfo.getTaskName();
            if (jobName == null) {
                jobName = queryService.getTaskName(sInfo.getTaskId());
            }
        } else {
            String collectionName = sInfo.getCollectionName();
            if (collectionName != null && collectionName.length() > 50) {
                jobName = collectionName.substring(0, 50) + "-" + Long.toString(timeMillis);
            } else {
                jobName = collectionName + "-" + Long.toString(timeMillis);
            }
        }
        return jobName;
    }

    /**
     * Only the exact task type "iiif-collection-import" selects the collection import job; any
     * other value, including null, selects the discovery job.
     */
    public String schedule(IiifSchedulerInfo sInfo) throws IiifException {
        Class<?> jobClass = null;
        if (sInfo.getTaskType() != null && sInfo.getTaskType().equals("iiif-collection-import")) {
            jobClass = IiifQuartzCollectionImportJob.class;
        } else {
            jobClass = IiifQuartzDiscoveryJob.class;
        }

        return schedule(sInfo, jobClass, false);
    }

    /**
     * Same job class choice as schedule, but the existing job is replaced and its name is returned
     * unchanged.
     */
    public String reschedule(IiifSchedulerInfo sInfo) throws IiifException {

        Class<?> jobClass = null;
        if (sInfo.getTaskType() != null && sInfo.getTaskType().equals("iiif-collection-import")) {

            jobClass = IiifQuartzCollectionImportJob.class;
        } else {
            jobClass = IiifQuartzDiscoveryJob.class;
        }

        return schedule(sInfo, jobClass, true);
    }

    /**
     * Class method to schedule or reschedule a task to run at certain days and
     * time.
     *
     * @param sInfo
     * @param iiifQuartzJobClass
     * @param reschedule
     * @throws IiifException
     */
    protected String schedule(IiifSchedulerInfo sInfo, Class<?> iiifQuartzJobClass, boolean reschedule) throws IiifException {
        QuartzJob quartzJob = null;
        JobDetail jobDetail = null;
        String taskResult = null;
        Date startTime = new Date();
        // The millisecond time is what makes a new job name unique.
        long timeMillis = System.currentTimeMillis();
        String jobName = null;

        jobName = getJobName(reschedule, sInfo, timeMillis);

        logger.debug("schedule(..): jobName = " + jobName + ", cronExpression = " + sInfo.getCronExpression());

        String jobGroupStr = jobName;
        String cronTriggerStr = jobName;
        String triggerGroupStr = jobName;

        try {
            JobDetail scheduledJobDetail = scheduler.getJobDetail(jobName, jobGroupStr);
            CronTrigger cronTrigger = null;
            // The trigger is built before anything changes, so an invalid cron expression aborts
            // before the old job is deleted.
            cronTrigger = createCronTrigger(cronTriggerStr, triggerGroupStr, jobName, jobGroupStr, sInfo);
            logger.debug("schedule(..): scheduledJobDetail = " + scheduledJobDetail + ", reschedule = " + reschedule);

            // A job already registered under this name is left untouched when not rescheduling: no
            // new trigger, no record, only the optional immediate run below.
            if (scheduledJobDetail == null || reschedule) {
                jobDetail = createJobDetail(jobName, jobGroupStr, sInfo, iiifQuartzJobClass);

                // if task lock used, check if it is running. If yes, throw
                // error exception
                if(AbstractIiifTask.isTaskLockUsed(jobName) && reschedule) {
                	throw new IiifException("Cannot reschedule or delete task while executing");
                }

                // Deletion and re-registration happen while holding the name's lock object; the
                // inner delete passes true so it skips the running check and writes no deletion
                // record.
                synchronized (AbstractIiifTask.getTaskLock(jobName)) {
                    if (reschedule) {
                        deleteSchedule(sInfo, true);
                    }
                    logger.debug("schedule(..): now scheduling " + jobName);
                    scheduler.scheduleJob(jobDetail, cronTrigger);
                    taskResult = reschedule ? "rescheduled" : "scheduled";
                    // The lock entry is cleared once the new job is registered.
                    AbstractIiifTask.removeTaskLock(jobName);
                }

                // The outcome is recorded with the status from sInfo and "scheduled" or
                // "rescheduled" as the result.
                quartzJob = (QuartzJob) jobDetail.getJobClass().newInstance();
                quartzJob.record(jobDetail.getJobDataMap(), sInfo.getStatus(), taskResult, startTime, new Date());
            }

            // The scheduler is started on the first schedule call that finds it stopped.
            if (!scheduler.isStarted()) {
                scheduler.start();
            }

            // The immediate run is in addition to the cron trigger and happens on a separate
            // thread, so this method does not wait for it.
            if (sInfo.isRunScheduledTaskImmediately()) {
                // an existing job that was left untouched runs with its own job detail
                if (jobDetail == null) {
                    jobDetail = scheduledJobDetail;
                    quartzJob = (QuartzJob) jobDetail.getJobClass().newInstance();
                }
                runTaskImmediately(quartzJob, jobDetail.getJobDataMap(), "run-immediately-completed");
            }
        } catch (IiifException le) {
            throw le;
        } catch (SchedulerException se) {
            se.printStackTrace();
            throw new IiifException("Error setting up schedule", se);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IiifException("Error setting up schedule", e);
        }

        // TODO Hack, make sure each task has a unique millisecond! For now wait
        // 1 ms
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }

        // The returned name is the key that a later reschedule or delete needs as the task name.
        return jobName;
    }

    /**
     * Every scheduling and deletion path calls the scheduler, so it must be set first.
     */
    public void setScheduler(Scheduler theScheduler) {
        this.scheduler = theScheduler;
    }

    public IiifQuartzQueryService getQueryService() {
        return this.queryService;
    }

    /**
     * The query service is consulted only when sInfo has no task name.
     */
    public void setQueryService(IiifQuartzQueryService queryService) {
        this.queryService = queryService;
    }

    public void setCronService(CronService theCronService) {
        cronService = theCronService;
    }

    public CronService getCronService() {
        return this.cronService;
    }

    /**
     * Wraps the job with its data map and result code in a helper and starts it on a plain new
     * thread; nothing tracks that thread, and an exception thrown inside it does not reach the
     * caller.
     */
    protected void runTaskImmediately(QuartzJob quartzJob, JobDataMap jobDataMap, String resultCode) {
        RunImmediatelyHelper helper = new RunImmediatelyHelper(quartzJob);
        helper.setJobDataMap(jobDataMap);
        helper.setResultCode(resultCode);
        Thread thread = new Thread(helper);
        thread.start();
    }

}
