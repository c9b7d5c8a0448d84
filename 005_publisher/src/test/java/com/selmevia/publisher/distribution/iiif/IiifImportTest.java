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
import java.util.HashSet;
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
        page("p2.json", "p1.json", act("Update", 1, 4), act("Delete", 2, 5), act("Create", 3, 6), act("Create", 4, 7));
        stream("c.json", "p2.json", "");
    }

    static void write(String name, String json) throws Exception
    {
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
        return "2020-01-0" + day + "T00:00:00Z";
    }

    static void page(String name, String prev, String... items) throws Exception
    {
        write(name, "{'id':'$" + name + "','type':'OrderedCollectionPage'," + (prev == null ? "" : "'prev':{'id':'$"
                + prev + "'},") + "'orderedItems':[" + String.join(",", items) + "]}");
    }

    static void stream(String name, String last, String extra) throws Exception
    {
        write(name, "{'@context':'http://iiif.io/api/discovery/0/context.json','id':'$" + name
                + "','type':'OrderedCollection','totalItems':7,'last':{'id':'$" + last + "'}" + extra + "}");
    }

    IiifResourceImporter importer(String stream, MediaCollection existing)
    {
        IiifResourceImporter imp = new IiifResourceImporter(base + stream, dao);
        imp.setResourceDiscoveryDao(rdd);
        imp.initializeCollection(existing);
        return imp;
    }

    /** Manifest names (m1, ...) of the collection's records in Solr, checked against its count. */
    Set<String> indexed(MediaCollection mc)
    {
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
        IiifResourceImporter imp = importer("c.json", null);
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
        IiifResourceImporter next = importer("c.json", mc);
        next.setLastCrawl(Timestamp.from(Instant.parse(day(7)).plusSeconds(3600)));
        next.run();
        assertEquals(set("m2", "m3", "m4"), indexed(mc));
        assertEquals(set(base + "m2.json"), next.processedManifestIds.keySet());
        assertEquals(set(base + "m1.json"), next.deletedManifestIds.keySet());
    }
}
