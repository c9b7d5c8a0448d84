/*
 * Builds an in-memory Quartz scheduler with two threads and wires the IIIF query, scheduler and
 * cron services onto it. It then schedules one task from the four arguments and polls that task's
 * logs every 200 ms until isRunDone finds a completed or error result. The scheduler is shut down,
 * waiting for running jobs, before anything is printed, and Solr is read through iiif-task.xml
 * only when the task has a collection.
 */
package stubs;

import com.luna.las.service.CronService;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.quartz.IiifQuartzQueryService;
import com.selmevia.publisher.distribution.quartz.IiifQuartzSchedulerService;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.util.List;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Does the las server's part in running a IIIF task: makes a Quartz scheduler and the scheduler,
 * query and cron services, schedules an active task from the command line, runs it at once, waits
 * for the run and prints the task, its logs and how many media its collection has in Solr. The
 * servers are those of iiif-task.xml (system properties solr.port, las.port, ...).
 */
public class IiifTaskExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 4)
        {
            System.err.println("usage: IiifTaskExample <iiif-discovery|iiif-collection-import> <IIIF uri>"
                    + " <collection name> <cron expression>");
            System.exit(2);
        }
        Properties p = new Properties();
        p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        p.setProperty("org.quartz.threadPool.threadCount", "2");
        p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        Scheduler scheduler = new StdSchedulerFactory(p).getScheduler();
        IiifQuartzQueryService query = new IiifQuartzQueryService();
        query.setScheduler(scheduler);
        IiifQuartzSchedulerService service = new IiifQuartzSchedulerService();
        service.setScheduler(scheduler);
        service.setQueryService(query);
        service.setCronService(new CronService());

        List<IiifTaskLog> logs;
        String name;
        try
        {
            IiifSchedulerInfo sInfo = new IiifSchedulerInfo();
            sInfo.setTaskType(args[0]);
            sInfo.setUri(args[1]);
            sInfo.setCollectionName(args[2]);
            sInfo.setCronExpression(args[3]);
            sInfo.setStatus("active");
            sInfo.setRunScheduledTaskImmediately(true);
            name = service.schedule(sInfo);
            do
            {
                Thread.sleep(200);
                logs = query.getTaskLogList(null, null, null, query.getTaskId(name));
            }
            while (!isRunDone(logs));
        }
        finally
        {
            scheduler.shutdown(true);
        }

        IiifTask task = query.getScheduledTask(name);
        System.out.println("task " + task.getId() + " " + task.getName() + " (" + task.getClass().getSimpleName()
                + "): " + task.getUri() + ", cron " + task.getCronExpression() + ", status " + task.getStatus()
                + ", last crawl " + task.getLastCrawl());
        for (IiifTaskLog l : logs)
        {
            System.out.println("  log " + l.getId() + " " + l.getStartTime() + " .. " + l.getEndTime() + " "
                    + l.getResult() + (l.getNotes() != null ? ": " + l.getNotes().replace("<br/>", "; ") : ""));
        }
        if (task.getCollection() != null)
        {
            MediaDAO mediaDao = new ClassPathXmlApplicationContext("iiif-task.xml").getBean(MediaDAO.class);
            System.out.println("collection " + task.getCollection().getId() + ": "
                    + mediaDao.getCountByCollectionId(task.getCollection().getId()) + " media in Solr");
        }
    }

    /**
     * The run at once has ended when its result, or an error, is logged.
     */
    static boolean isRunDone(List<IiifTaskLog> logs)
    {
        for (IiifTaskLog l : logs)
        {
            if (l.getResult().equals("run-immediately-completed") || l.getResult().startsWith("error"))
            {
                return true;
            }
        }
        return false;
    }
}
