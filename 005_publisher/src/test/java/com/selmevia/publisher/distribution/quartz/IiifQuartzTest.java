package com.selmevia.publisher.distribution.quartz;

import static org.junit.Assert.*;

import com.luna.las.command.TaskLogQuery;
import com.luna.las.command.TaskQuery;
import com.luna.las.service.CronService;
import com.selmevia.publisher.common.solr.SolrTestSupport;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class IiifQuartzTest {

    static Scheduler scheduler;
    static IiifQuartzSchedulerService service = new IiifQuartzSchedulerService();
    static IiifQuartzQueryService query = new IiifQuartzQueryService();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("solr.url", SolrTestSupport.solrUrl());
        Properties p = new Properties();
        p.setProperty("org.quartz.scheduler.instanceName", "IiifQuartzTest");
        p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        p.setProperty("org.quartz.threadPool.threadCount", "2");
        p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(p).getScheduler();
        service.setScheduler(scheduler);
        service.setCronService(new CronService());
        service.setQueryService(query);
        query.setScheduler(scheduler);
    }

    @AfterClass
    public static void stop() throws Exception {
        scheduler.shutdown(true);
    }

    static IiifSchedulerInfo info(String type, String collection, String uri, String cron, String status) {
        IiifSchedulerInfo s = new IiifSchedulerInfo();
        s.setTaskType(type);
        s.setCollectionName(collection);
        s.setUri(uri);
        s.setCronExpression(cron);
        s.setStatus(status);
        return s;
    }

    static List<String> results(String name) {
        List<String> r = new ArrayList<String>();
        for (IiifTaskLog l : query.getTaskLogList(null, null, null, query.getTaskId(name))) {
            r.add(l.getResult());
        }
        return r;
    }

    @Test
    public void schedulesReschedulesAndDeletes() throws Exception {
        String long60 = "Maps of the coast and the harbour towns, 1600 to 1650";
        long before = System.currentTimeMillis();
        String name = service.schedule(info("iiif-discovery", long60 + "1234567", "u:1", "0 0 3 * * ?", "active"));
        assertTrue(name, name.matches(long60.substring(0, 50).replace("(", "\\(") + "-\\d+"));
        assertTrue(Long.parseLong(name.substring(51)) >= before);
        assertEquals(IiifQuartzDiscoveryJob.class, scheduler.getJobDetail(name, name).getJobClass());
        assertEquals("0 0 3 * * ?", ((CronTrigger) scheduler.getTrigger(name, name)).getCronExpression());
        assertEquals("scheduled", results(name).get(0));

        IiifSchedulerInfo fields = info("iiif-collection-import", "Prints", "u:2", null, "active");
        fields.setMinutes(new String[] {"15", "45"});
        fields.setHours(new String[] {"4"});
        String imp = service.schedule(fields);
        assertEquals(IiifQuartzCollectionImportJob.class, scheduler.getJobDetail(imp, imp).getJobClass());
        assertEquals("0 15,45 4 * * ?", ((CronTrigger) scheduler.getTrigger(imp, imp)).getCronExpression());

        try {
            service.schedule(info(null, "Bad", "u:3", "every day", "active"));
            fail();
        } catch (IiifException e) {
        }

        IiifSchedulerInfo re = info(null, "Maps", "u:1", "0 30 5 ? * MON", "active");
        re.setTaskId(query.getTaskId(name));
        assertEquals(name, service.reschedule(re));
        assertEquals("0 30 5 ? * MON", ((CronTrigger) scheduler.getTrigger(name, name)).getCronExpression());
        assertEquals("rescheduled", results(name).get(1));

        IiifSchedulerInfo del = new IiifSchedulerInfo();
        del.setTaskId(query.getTaskId(name));
        assertTrue(service.deleteSchedule(del));
        assertNull(scheduler.getJobDetail(name, name));
        assertEquals("deleted", results(name).get(2));
        try {
            service.deleteSchedule(del);
            fail();
        } catch (IiifException e) {
        }
    }
}
