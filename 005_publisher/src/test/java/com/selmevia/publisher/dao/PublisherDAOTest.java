package com.selmevia.publisher.dao;

import static org.junit.Assert.*;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.SolrTestSupport;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.domain.AncillaryIndex;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PublisherDAOTest {

    private final HibernateAncillaryIndexDAO ai = new HibernateAncillaryIndexDAO();
    private HttpServer http;

    @Before
    public void emptyTable() {
        DBUtil.beginTransaction();
        DBUtil.getCurrentSession().createQuery("delete from AncillaryIndex").executeUpdate();
        DBUtil.commitTransaction();
    }

    @After
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private AncillaryIndex row(String inst, long coll, long ucid, String vcId, Long mediaId, Long entityId, int status) {
        AncillaryIndex r = new AncillaryIndex();
        r.setInstitutionId(inst);
        r.setCollectionId(coll);
        r.setUniqueCollectionId(ucid);
        r.setVcId(vcId);
        r.setMediaId(mediaId);
        r.setEntityId(entityId);
        r.setStatus(status);
        ai.beginTransaction();
        ai.save(r);
        ai.commitTransaction();
        return r;
    }

    private void serve(String path, String body) {
        http.createContext(path, ex -> {
            byte[] b = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    private PublisherMedia media(long object, long media, String source, String type, String url) {
        PublisherMedia m = new PublisherMedia();
        m.addField("institutionId", "i");
        m.addField("mediaCollectionId", "5");
        m.addField("uniqueCollectionId", 7L);
        m.addField("objectId", object);
        m.addField("mediaId", media);
        m.addField("source", source);
        m.addField("mediaType", type);
        m.addField("fullTextUrl", url);
        m.addField("title", "T" + media);
        m.addField("_luna_x", "v");
        return m;
    }

    @Test
    public void savesMediaIntoSolrAndMarksTheAncillaryRow() throws Exception {
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("/book", "<?xml version=\"1.0\"?><book><page>Call me &amp; Ishmael\u0001</page>\n<page>Some years ago</page></book>");
        serve("/misc", "plain\u0001 <b>text</b>");
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort();
        SolrServerMediaDAO dao = new SolrServerMediaDAO();
        dao.setSolrServerAdapter(SolrTestSupport.emptyAdapter(base + "/login"));
        AncillaryIndex r = row("i", 5, 7, "vc", 99L, 42L, 1);

        dao.save(media(42, 99, PublisherMedia.SOURCE_INSIGHT, "Book", base + "/book"));
        PublisherMedia a = dao.findByMediaId("i~5~7~42~99");
        assertEquals("T99", a.getFieldValue("title_sortable"));
        assertNull(a.getFieldValue("_luna_x_sortable"));
        assertEquals("Call me & Ishmael Some years ago", a.getFieldValue(PublisherMedia.FULL_TEXT_SEARCH_FIELD));
        ai.beginTransaction();
        AncillaryIndex saved = ai.findByPrimaryKey(r.getId());
        ai.commitTransaction();
        assertEquals(10, saved.getStatus());
        assertNotNull(saved.getLastIndexedDate());

        // 100 is insight media with no ancillary row; 101 is not insight and not Book or MISC
        dao.save(Arrays.asList(media(43, 100, PublisherMedia.SOURCE_INSIGHT, "MISC", base + "/misc"),
                media(44, 101, "other", "Image", base + "/misc")));
        assertEquals("plain <b>text</b>", dao.findByMediaId("i~5~7~43~100").getFieldValue(PublisherMedia.FULL_TEXT_SEARCH_FIELD));
        assertNull(dao.findByMediaId("i~5~7~44~101").getFieldValue(PublisherMedia.FULL_TEXT_SEARCH_FIELD));

        dao.delete(a);
        assertNull(dao.findByMediaId("i~5~7~42~99"));
        assertNotNull(dao.findByMediaId("i~5~7~43~100"));
    }

    @Test
    public void findsAndCountsAncillaryRows() {
        AncillaryIndex r1 = row("i", 5, 7, "vc1", 99L, 42L, 1);
        AncillaryIndex r2 = row("i", 5, 7, "vc1", null, null, 3);
        row("i", 5, 7, "vc1", 98L, 42L, 10);
        row("i", 5, 8, "vc2", 97L, null, 7);
        row("j", 6, 9, "vc3", 96L, 1L, 5);

        ai.beginTransaction();
        assertEquals(r1.getId(), ai.findEntryByMedia("i", 5, 7, 99, 42).getId());
        assertEquals(r2.getId(), ai.findEntryByMedia("i", 5, 7, 0, 0).getId());
        assertNull(ai.findEntryByMedia("i", 5, 7, 99, 0));
        assertEquals(2, ai.findUnindexedEntries("i", 5, 7L).size());
        assertEquals(2, ai.findUnindexedEntries("i", 5, "vc1").size());
        assertEquals(1, ai.findUnindexedEntries("i", 5, "vc2").size());
        Map<String, Long> counts = new HashMap<String, Long>();
        counts.put("i~5~vc1", 2L);
        counts.put("j~6~vc3", 1L);
        assertEquals(counts, ai.unarchivedCountMap());
        counts.put("i~5~vc2", 1L);
        assertEquals(counts, ai.unindexedCountMap());
        assertEquals(1, ai.numberOfIndexedEntries("i", 5, "vc1"));
        assertEquals(2, ai.numberOfUnindexedEntries("i", 5, "vc1"));
        assertEquals(0, ai.numberOfIndexedEntries("i", 5, "none"));
        ai.commitTransaction();
    }
}
