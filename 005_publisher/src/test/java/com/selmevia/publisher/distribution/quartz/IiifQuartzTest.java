/*
 * Tests IIIF task scheduling on Quartz end to end, against one in-memory scheduler with two worker
 * threads, a file server over a temporary folder and a Spring-built media DAO, all set up once and
 * shared. Schedules are created, changed and deleted through IiifQuartzSchedulerService and read
 * back through IiifQuartzQueryService, which both use the same scheduler. Task history is checked
 * as the ordered log results of a task. Crawls run on JSON streams, pages and manifests written as
 * files, and two tests hold a run open on an HTTP server whose handler blocks. Tasks and logs
 * outlive each test, so counts are compared as differences.
 */
package com.selmevia.publisher.distribution.quartz;

import static org.junit.Assert.*;

import com.luna.las.command.TaskLogQuery;
import com.luna.las.command.TaskQuery;
import com.luna.las.service.CronService;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.solr.SolrTestSupport;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stubs.IiifFileServer;

public class IiifQuartzTest {

    /**
     * Created before start() runs and removed after all tests; its root is the folder handed to
     * the file server, which write() fills with JSON.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static IiifFileServer iiif;
    static String base;
    static MediaDAO mediaDao;
    static Scheduler scheduler;
    /**
     * Both services are static, so all tests share one scheduler state; start() wires them to the
     * same scheduler and gives the scheduler service this query service.
     */
    static IiifQuartzSchedulerService service = new IiifQuartzSchedulerService();
    static IiifQuartzQueryService query = new IiifQuartzQueryService();

    @BeforeClass
    public static void start() throws Exception {
        iiif = new IiifFileServer(0, folder.getRoot()).start();
        base = "http://localhost:" + iiif.getPort() + "/";
        // System properties are global, so setting them before the Spring context is built means
        // any code reading them from then on gets the Solr test URL and a login URL on the local
        // file server.
        System.setProperty("solr.url", SolrTestSupport.solrUrl());
        System.setProperty("las.loginUrl", base + "login");
        mediaDao = new ClassPathXmlApplicationContext("iiif-task.xml").getBean(MediaDAO.class);
        // Quartz settings: jobs and triggers live in memory only (RAMJobStore), two worker threads
        // run jobs, and no update check is made at startup.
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
        // shutdown(true) waits for running jobs to end, and only then is the file server stopped,
        // so jobs still fetching from it finish first.
        scheduler.shutdown(true);
        iiif.stop();
    }

    /**
     * Builds the scheduling request the services take; cron may be null where the schedule is
     * given field by field, as the collection import in schedulesReschedulesAndDeletes does.
     */
    static IiifSchedulerInfo info(String type, String collection, String uri, String cron, String status) {
        IiifSchedulerInfo s = new IiifSchedulerInfo();
        s.setTaskType(type);
        s.setCollectionName(collection);
        s.setUri(uri);
        s.setCronExpression(cron);
        s.setStatus(status);
        return s;
    }

    /**
     * Lists a task's log results in the order getTaskLogList gives them, with no paging or sort
     * set; tests read positions 0, 1 and 2 as successive events, so they rely on that order being
     * the order of writing.
     */
    static List<String> results(String name) {
        List<String> r = new ArrayList<String>();
        for (IiifTaskLog l : query.getTaskLogList(null, null, null, query.getTaskId(name))) {
            r.add(l.getResult());
        }
        return r;
    }

    @Test
    public void schedulesReschedulesAndDeletes() throws Exception {
        // The collection name below is this text plus seven digits, 60 characters in all, longer
        // than the 50 that the task name keeps.
        String long60 = "Maps of the coast and the harbour towns, 1600 to 1650";
        long before = System.currentTimeMillis();
        String name = service.schedule(info("iiif-discovery", long60 + "1234567", "u:1", "0 0 3 * * ?", "active"));
        // Task names are expected as the first 50 characters of the collection name, a dash, then
        // digits: here "Maps of the coast and the harbour towns, 1600 to 1-<digits>".
        assertTrue(name, name.matches(long60.substring(0, 50).replace("(", "\\(") + "-\\d+"));
        // The digits start at index 51 (50 characters plus the dash) and must be no smaller than
        // the clock reading taken before scheduling.
        assertTrue(Long.parseLong(name.substring(51)) >= before);
        // Job and trigger both use the task name as name and as group, which is how every lookup
        // in these tests finds them; type iiif-discovery selects the discovery job class.
        assertEquals(IiifQuartzDiscoveryJob.class, scheduler.getJobDetail(name, name).getJobClass());
        assertEquals("0 0 3 * * ?", ((CronTrigger) scheduler.getTrigger(name, name)).getCronExpression());
        assertEquals("scheduled", results(name).get(0));

        // No cron expression here: the stubbed CronService builds it from fields, with missing
        // seconds as 0, minutes 15,45, hour 4, and day of month and month as *, giving "0 15,45 4
        // * * ?".
        IiifSchedulerInfo fields = info("iiif-collection-import", "Prints", "u:2", null, "active");
        fields.setMinutes(new String[] {"15", "45"});
        fields.setHours(new String[] {"4"});
        String imp = service.schedule(fields);
        assertEquals(IiifQuartzCollectionImportJob.class, scheduler.getJobDetail(imp, imp).getJobClass());
        assertEquals("0 15,45 4 * * ?", ((CronTrigger) scheduler.getTrigger(imp, imp)).getCronExpression());

        try {
            // A cron text that is not a valid expression must be refused with IiifException, not
            // scheduled.
            service.schedule(info(null, "Bad", "u:3", "every day", "active"));
            fail();
        } catch (IiifException e) {
        }

        // The reschedule names the task by id only; its different collection name must not rename
        // it, so the same name comes back and the trigger carries the new Monday 05:30 expression.
        IiifSchedulerInfo re = info(null, "Maps", "u:1", "0 30 5 ? * MON", "active");
        re.setTaskId(query.getTaskId(name));
        assertEquals(name, service.reschedule(re));
        assertEquals("0 30 5 ? * MON", ((CronTrigger) scheduler.getTrigger(name, name)).getCronExpression());
        assertEquals("rescheduled", results(name).get(1));

        // Deleting by id removes job and trigger but keeps the logs, which gain a deleted entry;
        // deleting the same id again must throw.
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

    static List<String> names(List<IiifTask> tasks) {
        List<String> r = new ArrayList<String>();
        for (IiifTask t : tasks) {
            r.add(t.getName());
        }
        return r;
    }

    @Test
    public void queriesTasksLogsAndSchedules() throws Exception {
        // Other tests' tasks share this scheduler and store, so counts are read first and compared
        // as differences: three new tasks, of which b is inactive, add 3 to all and 2 to active.
        int all = query.getNumberScheduledTasks(false);
        int active = query.getNumberScheduledTasks(true);
        String a = service.schedule(info(null, "QA", "q:1", "0 0 1 * * ?", "active"));
        String b = service.schedule(info("iiif-collection-import", "QB", "q:1", "0 0 2 * * ?", "inactive"));
        String c = service.schedule(info(null, "QC", "q:2", "0 0 3 * * ?", "active"));
        assertEquals(all + 3, query.getNumberScheduledTasks(false));
        assertEquals(active + 2, query.getNumberScheduledTasks(true));

        // The same task must be reachable by id, by name and by a TaskQuery naming it.
        Long id = query.getTaskId(a);
        assertEquals(a, query.getTaskName(id));
        assertEquals(a, query.getScheduledTask(id).getName());
        assertEquals(id, query.getScheduledTask(a).getId());
        TaskQuery tq = new TaskQuery();
        tq.setTaskName(b);
        assertEquals(b, query.getScheduledTask(tq).getName());
        // Tasks a and b share URI q:1 and come back in creation order; when only active tasks are
        // asked for, b (inactive) drops out.
        assertEquals(Arrays.asList(a, b), names(query.getScheduledTaskByUri(null, null, "q:1", false)));
        assertEquals(Arrays.asList(a), names(query.getScheduledTaskByUri(null, null, "q:1", true)));
        // Checked with contains, as tasks other tests leave inactive can be in the list too.
        List<String> inactive = names(query.getScheduledTaskByStatus(null, null, "inactive", false));
        assertTrue(inactive.contains(b) && !inactive.contains(a));

        // Sorted by id descending, newest first: the two newest are c then b; only active skips b,
        // giving c, a; then first result 1 with max 1 skips c and leaves a.
        tq = new TaskQuery();
        tq.setMaxResult(2);
        tq.setSortProperty("id");
        tq.setAscendingOrder(false);
        assertEquals(Arrays.asList(c, b), names(query.getScheduledTaskList(tq)));
        tq.setOnlyActive(true);
        assertEquals(Arrays.asList(c, a), names(query.getScheduledTaskList(tq)));
        tq.setFirstResult(1);
        tq.setMaxResult(1);
        assertEquals(Arrays.asList(a), names(query.getScheduledTaskList(tq)));

        Long idc = query.getTaskId(c);
        // Marks c in-progress straight in the database, in a transaction of its own, while no job
        // for c is running; adjustTaskStatus is then expected to turn it back to active.
        HibernateIiifTaskDAO dao = new HibernateIiifTaskDAO();
        dao.beginTransaction();
        dao.findByPrimaryKey(idc).setStatus("in-progress");
        dao.commitTransaction();
        assertEquals("in-progress", query.getScheduledTask(c).getStatus());
        query.adjustTaskStatus();
        assertEquals("active", query.getScheduledTask(c).getStatus());

        // Scheduler information can be looked up by name or by id, and an unknown name gives null
        // rather than an exception.
        IiifSchedulerInfo s = query.getTaskSchedulerInformation(a);
        assertEquals(Arrays.asList(a, "q:1", "0 0 1 * * ?", "active", id),
                Arrays.asList(s.getTaskName(), s.getUri(), s.getCronExpression(), s.getStatus(), s.getTaskId()));
        assertEquals(b, query.getTaskSchedulerInformation(query.getTaskId(b)).getTaskName());
        assertNull(query.getTaskSchedulerInformation("no such task"));
        assertEquals(c, query.getLatestPublishingSchedulerInformation(null, 0, null).getTaskName());

        // Task a has run nothing, so its only log is the scheduled one; that log must be found by
        // its id directly and through a TaskLogQuery, and a TaskLogQuery by task id finds b's
        // single log.
        List<IiifTaskLog> logs = query.getTaskLogList(null, null, null, id);
        assertEquals(1, logs.size());
        Long logId = logs.get(0).getId();
        assertEquals("scheduled", query.getTaskLog(logId).getResult());
        TaskLogQuery lq = new TaskLogQuery();
        lq.setTaskLogId(logId);
        assertEquals("scheduled", query.getTaskLog(lq).getResult());
        lq = new TaskLogQuery();
        lq.setTaskId(query.getTaskId(b));
        assertEquals(1, query.getTaskLogList(lq).size());
    }

    /**
     * Polls a task's log results every 100 ms, at most 100 times (about 10 seconds), then asserts,
     * printing the results list when the wanted one never came.
     */
    static void waitFor(String name, String result) throws Exception {
        for (int i = 0; i < 100 && !results(name).contains(result); i++) {
            Thread.sleep(100);
        }
        assertTrue(results(name).toString(), results(name).contains(result));
    }

    /**
     * Writes a file under the served folder: single quotes become double quotes so JSON can be
     * typed inside Java strings, and each '$' becomes base.
     */
    static void write(String file, String json) throws Exception {
        Files.write(new File(folder.getRoot(), file).toPath(), json.replace('\'', '"').replace("$", base).getBytes("UTF-8"));
    }

    /**
     * Builds a discovery page of Create activities, one per manifest, linking to prev when given.
     * p1.json's activities carry a fixed past end time and every other page's an hour from now, so
     * a later page's activities are newer than anything a first crawl saw. E.g. page("p2.json",
     * "p1.json", "m3.json") gives a page with id $p2.json, prev $p1.json and one activity on
     * $m3.json.
     */
    static String page(String name, String prev, String... manifests) {
        String items = "";
        for (String m : manifests) {
            items += (items.isEmpty() ? "" : ",") + "{'type':'Create','object':{'id':'$" + m + "','type':'Manifest'},'endTime':'"
                    + (name.equals("p1.json") ? "2020-01-01T00:00:00Z" : Instant.now().plusSeconds(3600)) + "'}";
        }
        return "{'id':'$" + name + "','type':'OrderedCollectionPage'," + (prev == null ? "" : "'prev':{'id':'$" + prev + "'},")
                + "'orderedItems':[" + items + "]}";
    }

    /**
     * Rewrites the stream file s.json so its last page is the given one, which is how the second
     * run in runsTasksAtOnceAndThroughQuartz is pointed at the newer page p2.json.
     */
    static void stream(String last) throws Exception {
        write("s.json", "{'@context':'http://iiif.io/api/discovery/0/context.json','id':'$s.json','type':'OrderedCollection',"
                + "'totalItems':3,'last':{'id':'$" + last + "'}}");
    }

    @Test
    public void runsTasksAtOnceAndThroughQuartz() throws Exception {
        for (String m : new String[] {"m1.json", "m2.json", "m3.json"}) {
            write(m, "{'@context':'http://iiif.io/api/presentation/2/context.json','@id':'$" + m
                    + "','@type':'sc:Manifest','label':'" + m + "'}");
        }
        write("p1.json", page("p1.json", null, "m1.json", "m2.json"));
        stream("p1.json");
        // Run-immediately is set, so the task also runs once right away; the test waits for that
        // run's run-immediately-completed log.
        IiifSchedulerInfo s = info(null, "Run", base + "s.json", "0 0 3 * * ?", "active");
        s.setRunScheduledTaskImmediately(true);
        String name = service.schedule(s);
        waitFor(name, "run-immediately-completed");
        List<IiifTaskLog> logs = query.getTaskLogList(null, null, null, query.getTaskId(name));
        // Expected history: scheduled, two in-progress entries, then the immediate run's result;
        // the third log's notes count the two Create activities of p1.json, and both manifests are
        // stored under the stream URL as collection id.
        assertEquals("[scheduled, in-progress, in-progress, run-immediately-completed]", results(name).toString());
        assertTrue(logs.get(2).getNotes().startsWith("Create & Update Activities: 2<br/>"));
        assertEquals("active", query.getScheduledTask(name).getStatus());
        assertEquals(2, mediaDao.getCountByCollectionId(base + "s.json"));

        // a newer page: the next run, through Quartz, crawls only its activity
        write("p2.json", page("p2.json", "p1.json", "m3.json"));
        stream("p2.json");
        // Fires the job now through Quartz rather than waiting for its 03:00 trigger; this run is
        // expected to log completed.
        scheduler.triggerJob(name, name);
        waitFor(name, "completed");
        logs = query.getTaskLogList(null, null, null, query.getTaskId(name));
        assertEquals("completed", logs.get(logs.size() - 1).getResult());
        // The notes sit on the log before the last one and count only m3.json's activity; m1, m2
        // and m3 give three media in all.
        assertTrue(logs.get(logs.size() - 2).getNotes().startsWith("Create & Update Activities: 1<br/>"));
        assertEquals(3, mediaDao.getCountByCollectionId(base + "s.json"));

        // A IIIF collection listing m1 and m2, imported below by calling the job's execute
        // directly with success code completed and runForced false.
        write("c.json", "{'@context':'http://iiif.io/api/presentation/2/context.json','@id':'$c.json','@type':'sc:Collection',"
                + "'manifests':[{'@id':'$m1.json','@type':'sc:Manifest'},{'@id':'$m2.json','@type':'sc:Manifest'}]}");
        String imp = service.schedule(info("iiif-collection-import", "Imp", base + "c.json", "0 0 3 * * ?", "active"));
        new IiifQuartzCollectionImportJob().execute(scheduler.getJobDetail(imp, imp).getJobDataMap(), "completed", false);
        // A direct execute adds only its result, so history is scheduled then completed, and the
        // two manifests land under c.json's URL.
        assertEquals("[scheduled, completed]", results(imp).toString());
        assertEquals(2, mediaDao.getCountByCollectionId(base + "c.json"));

        // an inactive task runs only when forced; a failed import gives the error result
        String idle = service.schedule(info(null, "Idle", base + "none.json", "0 0 3 * * ?", "inactive"));
        JobDataMap map = scheduler.getJobDetail(idle, idle).getJobDataMap();
        new IiifQuartzDiscoveryJob().execute(map, "completed", false);
        assertEquals("[scheduled]", results(idle).toString());
        assertEquals("inactive", query.getScheduledTask(idle).getStatus());
        new IiifQuartzDiscoveryJob().execute(map, "completed", true);
        assertEquals("[scheduled, error.task-execution]", results(idle).toString());
        assertEquals("inactive", query.getScheduledTask(idle).getStatus());
    }

    @Test
    public void refusesChangesWhileRunning() throws Exception {
        // The handler signals entered on each request, then blocks until release, then answers
        // 404, so a run stays in progress as long as the test wants.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer held = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        held.createContext("/", ex -> {
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        held.start();
        String uri = "http://localhost:" + held.getAddress().getPort() + "/s.json";
        String name = service.schedule(info(null, "Held", uri, "0 0 3 * * ?", "active"));
        // Fires the job on a Quartz worker thread; waiting on entered (up to 10 seconds) makes
        // sure the run has reached the server and is mid-run.
        scheduler.triggerJob(name, name);
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        // This request names the task by name, not id, and would move it to 04:00.
        IiifSchedulerInfo re = info(null, "Held", uri, "0 0 4 * * ?", "active");
        re.setTaskName(name);
        // Status, the set of executing job names, reschedule and delete are all checked while the
        // run is held; the finally lets the handler go even if an assertion fails, so the worker
        // thread and server are not left blocked.
        try {
            assertEquals("in-progress", query.getScheduledTask(name).getStatus());
            assertTrue(query.createCurrentlyExecutingJobNameSet().contains(name));
            try {
                service.reschedule(re);
                fail();
            } catch (IiifException e) {
            }
            try {
                service.deleteSchedule(re);
                fail();
            } catch (IiifException e) {
            }
        } finally {
            release.countDown();
        }
        // After release the 404 ends the run with error.task-execution, and the same delete that
        // was refused now succeeds.
        waitFor(name, "error.task-execution");
        held.stop(0);
        assertTrue(service.deleteSchedule(re));
    }

    /**
     * Runs the discovery job's execute on a new thread, not forced, dropping any exception; tests
     * judge the run by its log results and by the server's counters.
     */
    static Thread run(JobDataMap map) {
        Thread t = new Thread(() -> {
            try {
                new IiifQuartzDiscoveryJob().execute(map, "completed", false);
            } catch (Exception e) {
            }
        });
        t.start();
        return t;
    }

    @Test
    public void runsOfOneTaskTakeTurns() throws Exception {
        // entered gets one permit per request reaching the server and release lets one blocked
        // request finish; inside counts requests in the handler now and most keeps the peak.
        Semaphore entered = new Semaphore(0), release = new Semaphore(0);
        AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger();
        HttpServer held = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached thread pool gives each request its own thread; with the server's default
        // executor, requests would be handled one after another anyway, and overlap between runs
        // could not show.
        held.setExecutor(Executors.newCachedThreadPool());
        held.createContext("/", ex -> {
            most.accumulateAndGet(inside.incrementAndGet(), Math::max);
            entered.release();
            release.acquireUninterruptibly();
            inside.decrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        held.start();
        String name = service.schedule(info(null, "Turns", "http://localhost:" + held.getAddress().getPort() + "/s.json",
                "0 0 3 * * ?", "active"));
        JobDataMap map = scheduler.getJobDetail(name, name).getJobDataMap();
        Thread a = run(map);
        assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
        Thread b = run(map);
        // BLOCKED means b's thread waits to enter a monitor, which the test takes as b waiting for
        // a to finish.
        while (b.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        // the first run ends while the second waits for it; a third comes while the second runs
        release.release();
        // b's request reaches the server only after a's has been let go; c is then started while b
        // is still held.
        assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
        Thread c = run(map);
        // Waits up to 3 seconds for a second request inside at once; when runs take turns this
        // never happens and the loop just times out.
        for (int i = 0; i < 30 && inside.get() < 2; i++) {
            Thread.sleep(100);
        }
        // Two permits: one frees b's request, the other frees c's once c gets its turn.
        release.release(2);
        for (Thread t : new Thread[] {a, b, c}) {
            t.join(10000);
        }
        held.stop(0);
        // A peak of 1 means no two runs of the task were ever in the handler together; each of the
        // three runs logged an error from the 404.
        assertEquals(1, most.get());
        assertEquals("[scheduled, error.task-execution, error.task-execution, error.task-execution]", results(name).toString());
    }
}
