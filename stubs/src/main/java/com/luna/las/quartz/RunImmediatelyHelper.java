package com.luna.las.quartz;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;

/**
 * Stand-in for the las server's RunImmediatelyHelper: runs a job once, forced, on the thread that
 * runs this helper.
 */
public class RunImmediatelyHelper implements Runnable
{
    protected final Log logger = LogFactory.getLog(getClass());

    private final QuartzJob quartzJob;
    private JobDataMap jobDataMap;
    private String resultCode;

    public RunImmediatelyHelper(QuartzJob quartzJob)
    {
        this.quartzJob = quartzJob;
    }

    public void setJobDataMap(JobDataMap jobDataMap)
    {
        this.jobDataMap = jobDataMap;
    }

    public void setResultCode(String resultCode)
    {
        this.resultCode = resultCode;
    }

    public void run()
    {
        try
        {
            quartzJob.execute(jobDataMap, resultCode, true);
        }
        catch (JobExecutionException e)
        {
            logger.error("run()", e);
        }
    }
}
