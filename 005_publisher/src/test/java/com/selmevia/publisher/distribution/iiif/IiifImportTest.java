/*
 * Drives both importers against fixture JSON served over HTTP, checking records in Solr through
 * SolrServerMediaDAO and crawl state in JdbcResourceDiscoveryDao. Before each test setUp rewrites
 * four manifests and a two-page change-discovery stream, and tests write further pages or a new
 * stream between runs to model later changes. Fixtures are written with single quotes and $
 * placeholders that write() turns into valid JSON pointing back at the server.
 */
package com.selmevia.publisher.distribution.iiif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.SolrTestSupport;
import com.selmevia.publisher.dao.SolrServerMediaDAO;
import com.selmevia.publisher.distribution.IiifException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.IiifFileServer;

/**
 * The IIIF importers over JSON served from a temporary folder, into the real Solr.
 */
public class IiifImportTest
{
    /**
     * The folder and the server started in start() are shared by all tests, so files one test
     * writes stay for later ones; setUp rewrites c.json to end at p2.json so each test begins from
     * the same stream.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static IiifFileServer server;
    static String base;

    SolrServerMediaDAO dao = new SolrServerMediaDAO();
    JdbcResourceDiscoveryDao rdd = new JdbcResourceDiscoveryDao();

    @BeforeClass
    public static void start() throws Exception
    {
        server = new IiifFileServer(0, folder.getRoot()).start();
        base = "http://localhost:" + server.getPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    @Before
    public void setUp() throws Exception
    {
        dao.setSolrServerAdapter(SolrTestSupport.emptyAdapter(base + "login"));
        dao.getSolrServerAdapter().setAuthenticated(true);
        for (int i = 1; i <= 4; i++)
        {
            write("m" + i + ".json", "{'@context':'http://iiif.io/api/presentation/2/context.json','@id':'$m" + i
                    + ".json','@type':'sc:Manifest','label':'L" + i + "','metadata':[{'label':'Creator','value':'C" + i
                    + "'}]}");
        }
        // m1 created then updated, m2 created then deleted, m3 deleted then created, m4 created
        page("p1.json", null, act("Create", 1, 1), act("Create", 2, 2), act("Delete", 3, 3));
        // The stream names only its last page and each page names its previous one, so p1.json is
        // reachable only through p2.json's prev link.
        page("p2.json", "p1.json", act("Update", 1, 4), act("Delete", 2, 5), act("Create", 3, 6), act("Create", 4, 7));
        stream("c.json", "p2.json", "");
    }

    static void write(String name, String json) throws Exception
    {
        // Every single quote becomes a double quote and every $ the base URL, so fixtures cannot
        // hold either character literally.
        Files.write(new File(folder.getRoot(), name).toPath(),
                json.replace('\'', '"').replace("$", base).getBytes(StandardCharsets.UTF_8));
    }

    static String act(String type, int manifest, int day)
    {
        return "{'type':'" + type + "','object':{'id':'$m" + manifest + ".json','type':'Manifest'},'endTime':'"
                + day(day) + "'}";
    }

    static String day(int day)
    {
        // Single-digit days only: the fixed prefix gives a valid instant for 1 to 9, the range
        // every fixture uses.
        return "2020-01-0" + day + "T00:00:00Z";
    }

    static void page(String name, String prev, String... items) throws Exception
    {
        write(name, "{'id':'$" + name + "','type':'OrderedCollectionPage'," + (prev == null ? "" : "'prev':{'id':'$"
                + prev + "'},") + "'orderedItems':[" + String.join(",", items) + "]}");
    }

    static void stream(String name, String last, String extra) throws Exception
    {
        // totalItems stays 7 whatever the pages hold, and extra goes inside the object right after
        // last, so it must begin with a comma.
        write(name, "{'@context':'http://iiif.io/api/discovery/0/context.json','id':'$" + name
                + "','type':'OrderedCollection','totalItems':7,'last':{'id':'$" + last + "'}" + extra + "}");
    }

    <T extends IiifResourceImporter> T init(T imp, MediaCollection existing)
    {
        // existing is null on a first run and the earlier run's collection on a later one;
        // initializeCollection already fetches the stream, which is why init with missing.json
        // throws IiifException.
        imp.setResourceDiscoveryDao(rdd);
        imp.initializeCollection(existing);
        return imp;
    }

    /** Manifest names (m1, ...) of the collection's records in Solr, checked against its count. */
    Set<String> indexed(MediaCollection mc)
    {
        // Looks up the four fixture URIs, requires each hit to belong to mc, and checks the
        // collection's Solr count equals the hits, so a stray extra record in the collection fails
        // the test.
        Set<String> names = new TreeSet<String>();
        List<String> uris = Arrays.asList(base + "m1.json", base + "m2.json", base + "m3.json", base + "m4.json");
        for (PublisherMedia pm : dao.findByUriList(uris, 10))
        {
            assertEquals(mc.getId(), pm.getCollectionId());
            names.add(pm.getFieldValue("uri").toString().replace(base, "").replace(".json", ""));
        }
        assertEquals(names.size(), dao.getCountByCollectionId(mc.getId()));
        return names;
    }

    static Set<String> set(String... s)
    {
        return new TreeSet<String>(Arrays.asList(s));
    }

    @Test
    public void changeDiscoveryImport() throws Exception
    {
        // Final state per manifest: m1 created then updated on day 4, m2 deleted last on day 5, m3
        // created again on day 6 after its day 3 delete, m4 created on day 7, so m1, m3 and m4
        // remain.
        IiifResourceImporter imp = init(new IiifResourceImporter(base + "c.json", dao), null);
        imp.setBatchSize(2);
        imp.run();
        MediaCollection mc = imp.getThisCollection();
        assertEquals(set("m1", "m3", "m4"), indexed(mc));
        // the batch of m4 and m3 committed at m3's activity; the rest went at the end
        assertEquals(Instant.parse(day(6)), imp.lastProcessedAt.toInstant());
        assertEquals(3, rdd.getProgressLogs().size());

        // a newer page: m1 deleted, m2 made again; the next run stops at its lastCrawl
        page("p3.json", "p2.json", act("Delete", 1, 8), act("Create", 2, 9));
        stream("c.json", "p3.json", "");
        IiifResourceImporter next = init(new IiifResourceImporter(base + "c.json", dao), mc);
        // lastCrawl is an hour after day 7, so only p3.json's activities are newer: m2 is
        // processed, m1 deleted, and p2.json's older activities are skipped.
        next.setLastCrawl(Timestamp.from(Instant.parse(day(7)).plusSeconds(3600)));
        next.run();
        assertEquals(set("m2", "m3", "m4"), indexed(mc));
        assertEquals(set(base + "m2.json"), next.processedManifestIds.keySet());
        assertEquals(set(base + "m1.json"), next.deletedManifestIds.keySet());
    }

    @Test
    public void scanModeFromLastProcessedWithLunaSchema() throws Exception
    {
        write("schema.xml", "<schema id='maps' name='Maps'><field name='creator' displayName='Creator'/></schema>");
        stream("luna.json", "p2.json", ",'seeAlso':[{'id':'$schema.xml','type':'Dataset','format':'application/xml',"
                + "'conformsTo':'LunaCollectionSchema'}]");
        IiifResourceImporter imp = init(new IiifResourceImporter(base + "luna.json", dao), null);
        // Before any run, the collection id and type already come from the Luna schema that
        // seeAlso points to.
        imp.lastProcessedAt = Timestamp.from(Instant.parse(day(5)));
        MediaCollection mc = imp.getThisCollection();
        assertEquals("maps", mc.getId());
        assertEquals(MediaCollection.CollectionType.distribution.toString(), mc.getCollectionType());
        imp.run();
        // m4 and m3 are newer than lastProcessedAt: scanned, not read
        assertEquals(set("m1"), indexed(mc));
        PublisherMedia m1 = dao.findByUriList(Arrays.asList(base + "m1.json"), 1).get(0);
        // The schema gives field creator the display name Creator, so m1's metadata value C1 lands
        // in creator as a one-item list.
        assertEquals(Arrays.asList("C1"), m1.getFieldValue("creator"));
    }

    @Test
    public void rateLimitAndUnreadableCollection() throws Exception
    {
        write("rate.json", "{}");
        // These headers, written beside rate.json, give a limit of 6 and a reset of 3; after two
        // fetches the expected limiter rate of 2.0 equals 6 divided by 3.
        write("rate.json.headers", "RateLimit-Limit: 6\nRatelimit-Reset: 3");
        IiifResourceImporter imp = new IiifResourceImporter();
        imp.getManifest(base + "rate.json");
        imp.getManifest(base + "rate.json");
        assertEquals(2.0, imp.manifestRateLimiter.getRate(), 0.001);
        try
        {
            init(new IiifResourceImporter(base + "missing.json", dao), null);
            fail();
        }
        catch (IiifException e)
        {
            assertTrue(e.getMessage().contains("missing.json"));
        }
        // a last page that cannot be fetched ends the crawl at once, and lastCrawl stays
        stream("gone.json", "missing.json", "");
        imp = init(new IiifResourceImporter(base + "gone.json", dao), null);
        Timestamp last = Timestamp.from(Instant.parse(day(1)));
        imp.setLastCrawl(last);
        imp.run();
        assertEquals(last, imp.getLastCrawl());
    }

    @Test
    public void collectionImport() throws Exception
    {
        // A paged collection of total 3 whose first page is pg1.json, which links on to pg2.json
        // by next.
        write("top.json", "{'@context':'http://iiif.io/api/presentation/2/context.json','@id':'$top.json',"
                + "'@type':'sc:Collection','label':'Top','total':3,'first':'$pg1.json'}");
        collectionPages("m1", "m2");
        IiifCollectionImporter imp = init(new IiifCollectionImporter(base + "top.json", dao), null);
        imp.run();
        MediaCollection mc = imp.getThisCollection();
        assertEquals(set("m1", "m2", "m3"), indexed(mc));
        assertEquals(3, rdd.getActiveUris(mc.getId()).size());

        // The rerun leaves m2 off pg1.json: m2 leaves Solr and becomes the only inactive URI in
        // the discovery DAO, while m3 on pg2.json stays.
        collectionPages("m1");
        init(new IiifCollectionImporter(base + "top.json", dao), mc).run();
        assertEquals(set("m1", "m3"), indexed(mc));
        assertEquals(Arrays.asList(base + "m2.json"), rdd.getInactiveUris(mc.getId()));
    }

    /** pg1.json with the manifests given, then pg2.json with m3 */
    static void collectionPages(String... manifests) throws Exception
    {
        // Each manifest is written with a leading comma that substring(1) strips from the first,
        // so at least one manifest must be given or substring fails on the empty builder.
        StringBuilder sb = new StringBuilder();
        for (String m : manifests)
        {
            sb.append(",{'@id':'$" + m + ".json','@type':'sc:Manifest','label':'" + m + "'}");
        }
        write("pg1.json", "{'@id':'$pg1.json','@type':'sc:Collection','next':'$pg2.json','manifests':["
                + sb.substring(1) + "]}");
        write("pg2.json", "{'@id':'$pg2.json','@type':'sc:Collection','manifests':[{'@id':'$m3.json',"
                + "'@type':'sc:Manifest','label':'m3'}]}");
    }
}
