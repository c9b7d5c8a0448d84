/*
 * Indexes 1001 media in collection big and 3 in small into the shared test Solr, once for the
 * class. It then checks the media DAO's lookup by id, lookups by URI list, paging through a
 * collection, facet queries, and deletes by URI list and by collection. The URI list collects
 * every indexed URI except those of the gone collection, which only the delete test adds and
 * removes.
 */
package com.selmevia.publisher.common.dao;

import static org.junit.Assert.*;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.SolrTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.solr.client.solrj.response.FacetField;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolrMediaDAOTest {

    private static final SolrMediaDAO dao = new SolrMediaDAO();
    private static final List<String> uris = new ArrayList<String>();

    /** 1001 media in collection big, 3 in small. */
    @BeforeClass
    public static void index() throws Exception {
        dao.setSolrServerAdapter(SolrTestSupport.emptyAdapter("http://localhost:1/las/login.htm"));
        // Marked authenticated up front, since nothing answers the login URL on port 1.
        dao.getSolrServerAdapter().setAuthenticated(true);
        dao.save(media("big", 1001));
        dao.save(media("small", 3));
    }

    private static List<PublisherMedia> media(String coll, int n) {
        List<PublisherMedia> ms = new ArrayList<PublisherMedia>();
        for (int i = 0; i < n; i++) {
            PublisherMedia m = new PublisherMedia();
            String id = "inst~" + coll + "~1~" + i + "~" + i, uri = "http://x/" + coll + "/" + i;
            m.addField("id", id);
            m.addField("id_sortable", id);
            m.addField("uri", uri);
            m.addField("uri_sortable", uri);
            m.addField("mediaCollectionId_sortable", coll);
            ms.add(m);
            if (!coll.equals("gone")) {
                uris.add(uri);
            }
        }
        return ms;
    }

    @Test
    public void findByMediaId() {
        // The media id looked up is the full document id; one that was never indexed gives null.
        assertEquals("http://x/small/2", dao.findByMediaId("inst~small~1~2~2").getFieldValue("uri"));
        assertNull(dao.findByMediaId("inst~small~1~9~9"));
    }

    @Test
    public void findByUriListQueriesInChunks() {
        // All 1004 come back, though the list is longer than the 1000 given.
        assertEquals(1004, dao.findByUriList(uris, 1000).size());
        // Five URIs with a last argument of 2 still give all five records.
        assertEquals(5, dao.findByUriList(uris.subList(0, 5), 0, 2).size());
    }

    @Test
    public void findByCollectionIdPagesThroughAll() {
        List<PublisherMedia> found = dao.findByCollectionId("big");
        HashSet<Object> ids = new HashSet<Object>();
        for (PublisherMedia m : found) {
            ids.add(m.getFieldValue("id"));
        }
        // A set of 1001 distinct ids shows that no record was lost across pages.
        assertEquals(1001, ids.size());
        assertEquals(1001, dao.getCountByCollectionId("big"));
        assertTrue(dao.findByCollectionId("none").isEmpty());
    }

    @Test
    public void facetsQuery() {
        FacetField ff = dao.facetsQuery("*:*", null, Arrays.asList("mediaCollectionId_sortable"), null).getFacetField("mediaCollectionId_sortable");
        // Facet values print as value (count).
        assertEquals("[big (1001), small (3)]", ff.getValues().toString());
        // With s as the last argument only small is left; big is dropped.
        ff = dao.facetsQuery("*:*", null, Arrays.asList("mediaCollectionId_sortable"), "s").getFacetField("mediaCollectionId_sortable");
        assertEquals("[small (3)]", ff.getValues().toString());
        // A filter entry comes back as a facet query count, keyed by its own text.
        assertEquals(Integer.valueOf(3), dao.facetsQuery("*:*", Arrays.asList("mediaCollectionId_sortable:small"), null, null)
                .getFacetQuery().get("mediaCollectionId_sortable:small"));
    }

    @Test
    public void deletesByUriListAndCollection() {
        List<PublisherMedia> gone = media("gone", 3);
        dao.save(gone);
        // Null URI lists and null collection ids delete nothing, as the counts after them show.
        dao.deleteByUriList(null);
        dao.deleteByUriList(Arrays.asList("http://x/gone/0", "http://x/gone/1"));
        assertEquals(1, dao.getCountByCollectionId("gone"));
        dao.deleteByCollectionId(null);
        dao.deleteByCollectionId("gone");
        assertEquals(0, dao.getCountByCollectionId("gone"));
        assertEquals(1004, dao.getCountByCollectionId("big") + dao.getCountByCollectionId("small"));
    }
}
