/*
 * Builds a seven-annotation index before each test and checks which annotation ids each
 * SolrAnnotationDAO lookup, count and delete returns. index() maps each DATA row to fixed field
 * names plus uris derived from its id, media and collection, then saves all seven in one call. In
 * find with criteria, findAnnotations, findMediaIdsByAnnotation and findClosestByImageCoordinate,
 * anyone sees group 0 annotations, but others only reach the user whose id equals their userId. A
 * media id list narrows the results further.
 */
package com.selmevia.publisher.common.dao;

import static org.junit.Assert.*;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationSearchResult;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.solr.SolrTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.Before;
import org.junit.Test;

public class SolrAnnotationDAOTest {

    /** id, mediaId, mgid, userId, text, imgCoord, collection, title; mgid 0 is public. */
    private static final String[][] DATA = {
        {"a1", "m~1", "0", "1", "red fox", "10,10", "c1", "b"},
        {"a2", "m~1", "0", "1", "blue fox", "10.05,10", "c1", "a"},
        {"a3", "m~2", "0", "1", "red owl", "10,10", "c1", "c"},
        {"a4", "m~2", "7", "5", "red cat", "10,10", "c2", "d"},
        {"a5", "m~3", "8", "6", "red hen", "10,10", "c2", "e"},
        {"a6", "m~1", "0", "1", "far fox", "10.3,10", "c1", "f"},
        {"a7", "m~1", "9", "6", "red ant", "10.01,10", "c2", "g"}};

    private final SolrAnnotationDAO dao = new SolrAnnotationDAO();

    @Before
    public void index() throws Exception {
        dao.setSolrServerAdapter(SolrTestSupport.emptyAdapter("http://localhost:1/las/login.htm"));
        dao.getSolrServerAdapter().setAuthenticated(true);
        List<PublisherAnnotation> as = new ArrayList<PublisherAnnotation>();
        for (String[] d : DATA) {
            PublisherAnnotation a = new PublisherAnnotation();
            // Column i of a DATA row goes to names[i], so the text column is searched as
            // annotationSearchField and the collection and title columns become the two sortable
            // fields; reordering DATA columns means reordering this array.
            String[] names = {"id", "mediaId", "mgid", "userId", "annotationSearchField", "imgCoord", "mediaCollectionId_sortable", "title_sortable"};
            for (int i = 0; i < names.length; i++) {
                a.addField(names[i], d[i]);
            }
            // geo repeats the imgCoord column, so each annotation has the same point in both
            // fields.
            a.addField("geo", d[5]);
            // Only a2 is marked "user" and the rest "insight", which the source-based deletes in
            // countsAndDeletes rely on.
            a.addField("source", d[0].equals("a2") ? "user" : "insight");
            // Each uri embeds the row's id, media id or collection, so m~2's manifest uri matches
            // a3 and a4 and c2's collection uri matches a4, a5 and a7.
            a.addField("annotationUri", "http://a/" + d[0]);
            a.addField("manifestUri", "http://m/" + d[1]);
            a.addField("canvasUri", "http://c/" + d[1]);
            a.addField("collectionUri", "http://col/" + d[6]);
            as.add(a);
        }
        dao.save(as);
    }

    /**
     * A null user searches anonymously and null mediaIds sets no media limit; each value becomes
     * one annotationSearchField term, and with none every group-0 annotation matches.
     */
    private static MediaSearchCriteria criteria(User user, List<String> mediaIds, String... values) {
        MediaSearchCriteria c = new MediaSearchCriteria();
        c.setAuthenticable(user);
        c.setSpecificMediaIds(mediaIds);
        for (String v : values) {
            c.getSearchFieldValues().add(new SearchFieldValue("annotationSearchField", new SearchStringValue(v)));
        }
        return c;
    }

    /**
     * A TreeSet sorts the ids and merges duplicates, so a string such as "[a1, a2, a6, a7]" is the
     * same whatever order the DAO returns.
     */
    private static String ids(List<PublisherAnnotation> as) {
        TreeSet<Object> ids = new TreeSet<Object>();
        for (PublisherAnnotation a : as) {
            ids.add(a.getFieldValue("id"));
        }
        return ids.toString();
    }

    @Test
    public void findByMediaId() {
        // All four m~1 rows come back, a7 of group 9 included, so this lookup applies no
        // visibility filter.
        assertEquals("[a1, a2, a6, a7]", ids(dao.findByMediaId("m~1")));
    }

    @Test
    public void findByCriteriaShowsPublicAndOwnAnnotationsOfTheListedMedia() {
        assertNull(dao.find((MediaSearchCriteria) null));
        // "red" matches a1, a3, a4, a5 and a7; an anonymous search keeps only the group-0 ones.
        assertEquals("[a1, a3]", ids(dao.find(criteria(null, null, "red"))));
        // User 5 also sees a4, whose userId is 5; a5 and a7 belong to user 6.
        assertEquals("[a1, a3, a4]", ids(dao.find(criteria(new User(5), null, "red"))));
        assertEquals("[a3, a4]", ids(dao.find(criteria(new User(5), Arrays.asList("m~2", "m~3"), "red"))));
        assertEquals("[a1, a3, a4]", ids(dao.find(criteria(new User(5), Arrays.asList("m~1", "m~2"), "red"))));
    }

    @Test
    public void findByCriteriaPaged() {
        assertEquals("[a1, a2, a3, a6]", ids(dao.find(criteria(null, null), 0, 10)));
        assertEquals(2, dao.find(criteria(null, null), 1, 2).size());
        assertEquals("[a1, a3, a4]", ids(dao.find(criteria(new User(5), null, "red"), 0, 10)));
        assertEquals("[a1, a3]", ids(dao.find(criteria(null, Arrays.asList("m~1", "m~2"), "red"), 0, 10)));
    }

    @Test
    public void findAnnotations() {
        // totalCount 3 counts the public fox annotations a1, a2 and a6, and each hit carries its
        // stored mediaId.
        LuceneAnnotationSearchResult r = (LuceneAnnotationSearchResult) dao.findAnnotations(criteria(null, null, "fox"), 0, 10);
        assertEquals(3, r.getTotalCount());
        assertEquals("[a1, a2, a6]", new TreeSet<String>(r.getIds()).toString());
        assertEquals("m~1", r.getHits().get(0).get("mediaId"));
        // a fuzzy value, and ids with tildes in them
        r = (LuceneAnnotationSearchResult) dao.findAnnotations(criteria(null, Arrays.asList("m~1"), "fix~"), 0, 10);
        // "fix" is one letter from "fox", so the fuzzy term still finds all three fox annotations
        // on m~1.
        assertEquals("[a1, a2, a6]", new TreeSet<String>(r.getIds()).toString());
        // the list narrows the visibility filter: a7 is private
        r = (LuceneAnnotationSearchResult) dao.findAnnotations(criteria(null, Arrays.asList("m~1"), "red"), 0, 10);
        assertEquals("[a1]", new TreeSet<String>(r.getIds()).toString());
        MediaSearchCriteria near = criteria(null, null, "fox");
        // With the place set at 10, 10, 10, a6 at 10.3,10 drops out while a1 at 10,10 and a2 at
        // 10.05,10 stay.
        near.setPlace(10, 10, 10);
        r = (LuceneAnnotationSearchResult) dao.findAnnotations(near, 0, 10);
        assertEquals("[a1, a2]", new TreeSet<String>(r.getIds()).toString());
        // the place filter keeps the visibility filter: a4, a5 and a7 are private
        near = criteria(null, null, "red");
        near.setPlace(10, 10, 10);
        r = (LuceneAnnotationSearchResult) dao.findAnnotations(near, 0, 10);
        assertEquals("[a1, a3]", new TreeSet<String>(r.getIds()).toString());
        assertEquals(Arrays.asList("m~1", "m~2"), dao.findMediaIdsByAnnotation(near));
        near.setAuthenticable(new User(6));
        r = (LuceneAnnotationSearchResult) dao.findAnnotations(near, 0, 10);
        assertEquals("[a1, a3, a5, a7]", new TreeSet<String>(r.getIds()).toString());
        assertEquals(0, ((LuceneAnnotationSearchResult) dao.findAnnotations(criteria(null, null, "zebra"), 0, 10)).getTotalCount());
    }

    @Test
    public void findMediaIdsByAnnotation() {
        assertEquals(Arrays.asList("m~2"), dao.findMediaIdsByAnnotation(criteria(null, null, "owl")));
        // "cat" is only on a4, in group 7, so an anonymous search gets an empty list while its
        // owner, user 5, gets m~2.
        assertEquals(Collections.emptyList(), dao.findMediaIdsByAnnotation(criteria(null, null, "cat")));
        assertEquals(Arrays.asList("m~2"), dao.findMediaIdsByAnnotation(criteria(new User(5), null, "cat")));
        assertEquals(Arrays.asList("m~1"), dao.findMediaIdsByAnnotation(criteria(null, Arrays.asList("m~1"), "red")));
    }

    @Test
    public void findMediaIdsByAnnotationUsingParentDoc() {
        // With both "red" and "fox" only m~1 comes back, although m~2's public a3 matches "red",
        // so the values are not joined by OR.
        assertEquals(Arrays.asList("m~1"), dao.findMediaIdsByAnnotationUsingParentDoc(criteria(null, null, "red", "fox"), 0, 10).getIds());
        MediaSearchCriteria c = criteria(null, null, "red");
        MediaCollection c1 = new MediaCollection();
        c1.setId("c1");
        c.setCollectionLimit(Arrays.asList(c1));
        c.getSortFields().add("title");
        // The red annotations in c1 are a1 on m~1 titled b and a3 on m~2 titled c, so the title
        // sort puts m~1 first.
        assertEquals(Arrays.asList("m~1", "m~2"), dao.findMediaIdsByAnnotationUsingParentDoc(c, 0, 10).getIds());
        c.setSortOrder(true);
        assertEquals(Arrays.asList("m~2", "m~1"), dao.findMediaIdsByAnnotationUsingParentDoc(c, 0, 10).getIds());
        MediaCollection c2 = new MediaCollection();
        c2.setId("c2");
        c.setCollectionLimit(Arrays.asList(c1, c2));
        // Adding c2 brings in a4 (d, m~2), a5 (e, m~3) and a7 (g, m~1); descending titles g, e, d
        // give m~1, m~3, m~2.
        assertEquals(Arrays.asList("m~1", "m~3", "m~2"), dao.findMediaIdsByAnnotationUsingParentDoc(c, 0, 10).getIds());
    }

    @Test
    public void findByUris() {
        assertEquals("m~2", dao.findByAnnotationUri("http://a/a3").getFieldValue("mediaId"));
        assertNull(dao.findByAnnotationUri("http://a/none"));
        assertEquals("[a3, a4]", ids(dao.findByManifestUri("http://m/m~2")));
        assertEquals("[a5]", ids(dao.findByCanvasUri("http://c/m~3")));
        assertEquals("[a4, a5, a7]", ids(dao.findByCollectionUri("http://col/c2")));
        // more annotations on one manifest than Solr's default page of ten
        List<PublisherAnnotation> more = new ArrayList<PublisherAnnotation>();
        for (int i = 0; i < 10; i++) {
            PublisherAnnotation a = new PublisherAnnotation();
            a.addField("id", "b" + i);
            a.addField("manifestUri", "http://m/m~2");
            more.add(a);
        }
        dao.save(more);
        // a3 and a4 plus the ten new ones make 12, so the lookup has to go past a first page of
        // ten.
        assertEquals(12, dao.findByManifestUri("http://m/m~2").size());
    }

    @Test
    public void findAll() {
        assertEquals(7, dao.findAll(0, 10).size());
        assertEquals(2, dao.findAll(0, 2).size());
        assertEquals(1, dao.findAll(6, 10).size());
    }

    @Test
    public void findClosestByImageCoordinate() {
        // An anonymous search gets a1 at distance 0 and then a2 at 0.05, nearest first; a6 at 10.3
        // is too far and a7 is private.
        assertEquals(Arrays.asList("a1", "a2"), dao.findClosestByImageCoordinate("m~1", "10,10", 10, 10, null).getIds());
        // User 6 also gets its own a7 at 10.01, which falls between a1 and a2.
        assertEquals(Arrays.asList("a1", "a7", "a2"), dao.findClosestByImageCoordinate("m~1", "10,10", 10, 10, new User(6)).getIds());
        assertEquals(Arrays.asList("a2"), dao.findClosestByImageCoordinate("m~1", "10,10", 10, 10, null, Arrays.asList("blue", "owl")).getIds());
        assertNull(dao.findClosestByImageCoordinate("m~1", "40,40", 10, 10, null));
    }

    @Test
    public void findAndFacetsBySolrQuery() {
        // The backslash escapes the tilde in query syntax; a raw SolrQuery gets no visibility
        // filter, since private a4 comes back.
        assertEquals("[a3, a4]", ids(dao.find(new SolrQuery("mediaId:m\\~2"))));
        SolrQuery q = new SolrQuery("annotationSearchField:owl");
        q.addFacetField("_luna_fct_mediaId", "mediaId");
        q.setFacetMinCount(0);
        assertEquals(Arrays.asList("m~2"), dao.facets(q));
    }

    @Test
    public void countsAndDeletes() {
        // c1 holds a1, a2, a3 and a6; m~1 holds a1, a2, a6 and a7.
        assertEquals(4, dao.getCountByCollectionId("c1"));
        assertEquals(4, dao.getCountByMediaId("m~1"));
        dao.deleteByMediaIdAndSource("m~1", "user", false);
        dao.deleteByMediaIdAndSource("m~1", " ");
        // The count stays 4 until commitTransaction, so these deletes are not seen before it.
        assertEquals(4, dao.getCountByMediaId("m~1"));
        dao.commitTransaction();
        // After the commit only a2, the one "user" annotation, is gone; the blank-source call
        // removed nothing.
        assertEquals("[a1, a3, a4, a5, a6, a7]", ids(dao.findAll(0, 10)));
        dao.deleteByMediaIdAndSource("m~2", "insight");
        assertEquals("[a1, a5, a6, a7]", ids(dao.findAll(0, 10)));
        dao.deleteByMediaGroupId(0L);
        dao.deleteByMediaGroupId(8L);
        dao.deleteByUriList(Arrays.asList("http://a/a6"));
        // a5 (group 8) and a6 (by uri) are gone, while a1 stays after the group-0 call.
        assertEquals("[a1, a7]", ids(dao.findAll(0, 10)));
        dao.deleteByCollectionId("c2");
        assertEquals("[a1]", ids(dao.findAll(0, 10)));
        dao.deleteByMediaId("m~1");
        assertEquals(0, dao.findAll(0, 10).size());
    }
}
