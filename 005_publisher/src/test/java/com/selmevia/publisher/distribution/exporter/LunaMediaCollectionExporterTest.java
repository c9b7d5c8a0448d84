/*
 * Checks LunaMediaCollectionExporter against a stub LAS server that accepts only user and pw.
 * exporter() aims every URL at the stub, records each deleteRecord call in deleteCalls, and writes
 * a folder distribution of one collection and three records. Most tests then log in through
 * loggedIn(), export, commit and read counts with queryMediaCount, where records count only after
 * commit and a collection without a template reports -1.
 */
package com.selmevia.publisher.distribution.exporter;

import static org.junit.Assert.*;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClient;
import com.selmevia.insight.core.http.LunaHttpClientFactory;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.FolderCollectionDistribution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.BeanUtils;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;

import stubs.LasServer;

public class LunaMediaCollectionExporterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    LasServer las;

    List<String> deleteCalls = new ArrayList<String>();

    File dir;

    @Before
    public void start() throws IOException
    {
        // Port 0 lets the stub choose a free port; exporter() reads it back through getPort to
        // build every URL.
        las = new LasServer(0, "user", "pw").start();
    }

    @After
    public void stop()
    {
        las.stop();
    }

    /**
     * Builds a fresh exporter for the given password through BeanUtils.instantiateClass, which
     * calls its no-argument constructor. Each call also writes a new temporary folder and
     * reassigns dir, so dir refers to the distribution of the last exporter built.
     */
    LunaMediaCollectionExporter exporter(String password) throws IOException
    {
        LunaMediaCollectionExporter e = BeanUtils.instantiateClass(LunaMediaCollectionExporter.class);
        String media = "http://localhost:" + las.getPort() + "/las/publisher/media/";
        e.setLoginURL("http://localhost:" + las.getPort() + "/las/login.htm");
        e.setTemplateURL(media + "template");
        e.setMediaRecordURL(media + "record");
        e.setMediaRecordsURL(media + "records");
        e.setMediaCollectionRecordsURL(media + "collection/records");
        e.setAuthUsername("user");
        e.setAuthPassword(password);
        // The wrapped client appends each mediaIds argument to deleteCalls before sending it, so a
        // test can tell which ids reached the server and in how many calls.
        e.setHttpClientFactory(new LunaHttpClientFactory()
        {
            @Override
            public LunaHttpClient createClient(HttpClient hc)
            {
                return new LunaHttpClient(hc)
                {
                    @Override
                    public void deleteRecord(String url, String mediaIds)
                    {
                        deleteCalls.add(mediaIds);
                        super.deleteRecord(url, mediaIds);
                    }
                };
            }
        });
        dir = tmp.newFolder();
        // The stored collection has id 9 and name maps; records m1 to m3 belong to collection 9
        // with object and media ids 1 to 3.
        MediaCollection mc = new MediaCollection();
        mc.setId("9");
        mc.setCollectionName("maps");
        write(new File(dir, "collection"), mc);
        for (int i = 1; i <= 3; i++)
        {
            write(new File(dir, "m" + i), media("9", i));
        }
        e.setCollectionDistribution(new FolderCollectionDistribution(dir));
        return e;
    }

    LunaMediaCollectionExporter loggedIn() throws IOException
    {
        LunaMediaCollectionExporter e = exporter("pw");
        assertTrue(e.login());
        return e;
    }

    static void write(File file, Object o) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(o);
        }
    }

    /** Luna media id inst~{coll}~1~{n}~{n}. */
    static PublisherMedia media(String coll, long n)
    {
        PublisherMedia pm = new PublisherMedia();
        pm.addField(PublisherMedia.INSTITUTION_ID, "inst");
        pm.addField(PublisherMedia.COLLECTION_ID, coll);
        pm.addField(PublisherMedia.UNIQUE_COLLECTION_ID, 1L);
        pm.addField(PublisherMedia.OBJECT_ID, n);
        pm.addField(PublisherMedia.MEDIA_ID, n);
        return pm;
    }

    @Test
    public void loginRefusesWrongPassword() throws IOException
    {
        assertTrue(exporter("pw").login());
        assertFalse(exporter("wrong").login());
    }

    @Test
    public void exportsTemplateAndRecordsThatCountOnceCommitted() throws IOException
    {
        LunaMediaCollectionExporter e = loggedIn();
        // A collection with no template reports -1; exporting the template alone makes it 0.
        assertEquals(-1, e.queryMediaCount("1"));
        MediaCollection mc = new MediaCollection();
        mc.setId("1");
        e.export(mc);
        assertEquals(0, e.queryMediaCount("1"));
        e.export(media("1", 1));
        e.export(Arrays.asList(media("1", 2), media("1", 3)));
        // bulkExport takes records of several collections in one call: after commit, collection 1
        // holds records 1 to 4 and collection 2 its one record.
        e.bulkExport(Arrays.asList(media("1", 4), media("2", 1)));
        assertEquals(0, e.queryMediaCount("1"));
        e.commit();
        assertEquals(4, e.queryMediaCount("1"));
        assertEquals(1, e.queryMediaCount("2"));
    }

    @Test
    public void deleteTemplateLeavesNoCount() throws IOException
    {
        LunaMediaCollectionExporter e = loggedIn();
        // readMediaCollection gives the stored collection id 3, so this exports a template for
        // collection 3 that deleteTemplate then removes.
        e.export(e.readMediaCollection("inst", 3, 1));
        e.deleteTemplate("3");
        assertEquals(-1, e.queryMediaCount("3"));
    }

    @Test
    public void deleteRecordOnlyForLunaMediaIds() throws IOException
    {
        LunaMediaCollectionExporter e = loggedIn();
        PublisherMedia plain = media("1", 2);
        // Setting ID to a plain string replaces the Luna-form id, so deleteRecord("plain") sends
        // nothing: the count stays 2 and deleteCalls ends holding only the later Luna id.
        plain.addField(PublisherMedia.ID, "plain");
        e.export(Arrays.asList(media("1", 1), plain));
        e.commit();
        e.deleteRecord("plain");
        assertEquals(2, e.queryMediaCount("1"));
        e.deleteRecord("inst~1~1~1~1");
        assertEquals(1, e.queryMediaCount("1"));
        assertEquals(Arrays.asList("inst~1~1~1~1"), deleteCalls);
    }

    @Test
    public void deleteRecordsSendsOnlyLunaMediaIdsInOneCall() throws IOException
    {
        LunaMediaCollectionExporter e = loggedIn();
        PublisherMedia plain = media("1", 3);
        plain.addField(PublisherMedia.ID, "plain");
        e.bulkExport(Arrays.asList(media("1", 1), media("1", 2), plain));
        e.commit();
        // Of the three ids, the two in Luna form go out as one comma-joined call and "plain" is
        // left out, so the count falls from 3 to 1.
        e.deleteRecords(Arrays.asList("inst~1~1~1~1", "plain", "inst~1~1~2~2"));
        assertEquals(1, e.queryMediaCount("1"));
        assertEquals(Arrays.asList("inst~1~1~1~1,inst~1~1~2~2"), deleteCalls);
    }

    @Test
    public void deleteRecordsByCollectionLeavesOtherCollections() throws IOException
    {
        LunaMediaCollectionExporter e = loggedIn();
        e.bulkExport(Arrays.asList(media("1", 1), media("2", 1)));
        e.commit();
        e.deleteRecordsByCollection("1");
        assertEquals(-1, e.queryMediaCount("1"));
        assertEquals(1, e.queryMediaCount("2"));
    }

    @Test
    public void readsDistributionUnderTheGivenIds() throws IOException
    {
        LunaMediaCollectionExporter e = exporter("pw");
        // The given ids override the stored ones: the collection gets id 5 but keeps its stored
        // name, and each record id takes lib, 5 and 6 instead of inst, 9 and 1. Records are found
        // by name, by zero-based index (0 is m1, 2 is m3) or by file; the static reader returns
        // the collection as stored, id 9.
        MediaCollection mc = e.readMediaCollection("lib", 5, 6);
        assertEquals("5", mc.getId());
        assertEquals("maps", mc.getCollectionName());
        assertEquals("lib~5~6~1~1", e.readMediaRecord("m1").id());
        assertEquals("lib~5~6~1~1", e.readMediaRecord(0).id());
        assertEquals("lib~5~6~3~3", e.readMediaRecord(2).id());
        assertEquals("lib~5~6~2~2", e.readMediaRecord(new File(dir, "m2")).id());
        assertEquals("9", LunaMediaCollectionExporter.readMediaCollection(new File(dir, "collection").getPath()).getId());
    }

    @Test
    public void exportsTheGivenRecordsOrEveryRecordOfTheDistribution() throws IOException
    {
        LunaMediaCollectionExporter e = loggedIn();
        e.export(e.readMediaCollection("lib", 5, 1));
        // A name list exports only those records (count 1); null exports all three, and exporting
        // m1 again does not count it twice, so the total is 3.
        e.exportFromCollectionDistribution(Collections.singletonList("m1"));
        e.commit();
        assertEquals(1, e.queryMediaCount("5"));
        e.exportFromCollectionDistribution(null);
        e.commit();
        assertEquals(3, e.queryMediaCount("5"));
    }

    @Test
    public void factoryGivesEachClientItsTimeoutAndConverters()
    {
        LunaHttpClientFactory factory = new LunaHttpClientFactory();
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new StringHttpMessageConverter());
        factory.setMessageConverters(converters);
        // One timeout setting becomes both the connection-manager timeout and the socket timeout
        // of each new client, and every newInstance gets its own HttpClient.
        factory.setConnectionManagerTimeout(1234);
        LunaHttpClient a = factory.newInstance();
        assertNotSame(a.getHttpClient(), factory.newInstance().getHttpClient());
        assertEquals(converters, a.getMessageConverters());
        assertEquals(1234, a.getHttpClient().getParams().getConnectionManagerTimeout());
        assertEquals(1234, a.getHttpClient().getParams().getSoTimeout());
    }
}
