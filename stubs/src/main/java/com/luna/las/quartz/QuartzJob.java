package com.luna.las.quartz;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;

/**
 * Stand-in for the las server's QuartzJob: a Quartz job that can also be run with a given data
 * map and result code, and records a result in its task's history.
 */
public interface QuartzJob extends Job
{
    void execute(JobDataMap dataMap, String successCode, boolean runForced) throws JobExecutionException;

    void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime);
}
