/*
 * Reads and deletes publisher media stored in Solr, each lookup building an escaped query string,
 * sending it through the inherited solrServerAdapter and copying allowed fields of each returned
 * document into a new PublisherMedia via prepareSerialization. Large URI lists are split into
 * partitions of at most maxClauseCount entries, each run as its own OR query, and collection
 * lookups page through results in fixed blocks. The facetsQuery overloads narrow down to one
 * method that builds a rows-zero facet request. Deletions call commitTransaction after each delete
 * query.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrMediaDAO extends SolrDAO<PublisherMedia, Long> implements MediaDAO {

    @Override
    public PublisherMedia findByPrimaryKey(Long id) {
        return null;
    }

    @Override
    public PublisherMedia findByMediaId(String mediaId) {
        // Stays null when nothing matches or the query throws, since the failure is logged rather
        // than rethrown.
        PublisherMedia publisherMedia = null;
        SolrQuery      query      = new SolrQuery();

        String queryStr = "id_sortable:" + ClientUtils.escapeQueryChars(mediaId);
        query.setQuery(queryStr);

        try{
            QueryResponse rsp = solrServerAdapter.query(query);
            SolrDocumentList docs = rsp.getResults();
            if(docs != null && docs.size() >0 ) {
                // Only the first match is used even if several documents share the id_sortable
                // value.
                SolrDocument sDoc = docs.get(0);
                publisherMedia = new PublisherMedia();
                prepareSerialization(publisherMedia, sDoc);
            }

        }catch (Exception e) {
            logger.error("Solr Query failed", e);
        }
        return publisherMedia;
    }

    @Override
    public List<PublisherMedia> findByUriList(List<String> uriList, int rows){

        // With the default limit of 1000, a list of 2500 URIs runs three queries of 1000, 1000 and
        // 500 clauses.
        return findByUriList(uriList, rows, 1000);
    }
        

    public List<PublisherMedia> findByUriList(List<String> uriList, int rows, int maxClauseCount){
        List<PublisherMedia> pms = new ArrayList<>();
        // ListUtils.partition yields consecutive sublists of maxClauseCount entries with a shorter
        // last one, and an empty list yields no partitions, so no query runs.
        List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
        logger.debug("uriList.size(): " + uriList.size() + " # of partitiions: "  + uriLists.size());
        for(List<String> _uriList : uriLists) {
            // The rows limit applies to each partition separately, so the merged list can hold
            // more than rows entries.
            List<PublisherMedia> pmList = _findByUriList(_uriList, rows);
            if (pmList != null)
                pms.addAll(pmList);
        }

        logger.debug("Total pms: " + pms.size());

        return pms;
    }

    private List<PublisherMedia> _findByUriList(List<String> uriList, int rows){
        long startTime = System.currentTimeMillis();
        List<PublisherMedia> pms = new ArrayList<>();
        // An empty partition returns an empty list without querying Solr.
        if(uriList == null || uriList.size() == 0)
            return pms;

        SolrQuery query = new SolrQuery();
        String queryStr = "";
        int i =0;
        for(String uri : uriList) {
            if(i > 0)
                queryStr += " OR ";
            // Each URI is escaped so Solr reads characters such as a colon or space as part of the
            // value; the clauses are joined as uri:a OR uri:b.
            queryStr += "uri:" + ClientUtils.escapeQueryChars(uri);
            i++;
        }
        query.setQuery(queryStr);
        // A rows value of zero or below leaves Solr's default row count in place.
        if (rows > 0)
            query.setRows(rows);
        QueryResponse rsp = solrServerAdapter.query(query);
        SolrDocumentList docs = rsp.getResults();
        if(docs != null && docs.size() >0 ) {
            for(SolrDocument sDoc : docs) {
                PublisherMedia pm = new PublisherMedia();
                prepareSerialization(pm, sDoc);
                pms.add(pm);
            }
        }
        logger.info("findByUri():" + (System.currentTimeMillis() - startTime) +"ms " + "#ofDocs:" + docs.size() + " uriList:" + uriList.size() );

        return pms;
    }

    @Override
    public List<PublisherMedia> findByCollectionId(String collectionId){

        PublisherMedia publisherMedia = null;
        SolrQuery      query         = null;
        QueryResponse  rsp           = null;
        // Page size: a collection with 2500 matches is read at offsets 0, 1000 and 2000, and the
        // loop stops because 3000 is not below 2500.
        final int ROW_NUM = 1000;
        List<PublisherMedia> foundMedia = new ArrayList<PublisherMedia>();

        String queryStr = "mediaCollectionId_sortable:" + ClientUtils.escapeQueryChars(collectionId);

        int     offset       = 0;
        boolean hasMore      = true;

        // page through the results ROW_NUM documents at a time
        while(hasMore) {
            query = new SolrQuery();
            query.setRows(ROW_NUM);
            query.setQuery(queryStr);
            // Only the id field is fetched, so each returned PublisherMedia holds at most that
            // field.
            query.setFields("id");
            query.setStart(offset);

            rsp = solrServerAdapter.query(query);

            SolrDocumentList docs = rsp.getResults();
            if(docs != null && docs.size() > 0 ) {
                for(SolrDocument sDoc : docs) {
                    publisherMedia = new PublisherMedia();
                    prepareSerialization(publisherMedia, sDoc);
                    foundMedia.add(publisherMedia);
                }
            }

            // numFound is the total match count across all pages, not the size of the current
            // page, which is why it decides whether another page exists.
            if( (offset + ROW_NUM) < docs.getNumFound()) {
                offset += ROW_NUM;
            } else {
                hasMore = false;
            }

        }

        return foundMedia;
    }

    @Override
    public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
        return null;
    }

    @Override
    public List<PublisherMedia> findByExample(PublisherMedia exampleInstance, String[] excludeProperty) {
        return null;
    }

    /**
     * Copies fields into m only when PublisherMedia.isSerializableFields accepts the name; a null
     * or empty document leaves m unchanged.
     */
    protected void prepareSerialization(PublisherMedia m, SolrDocument sDoc){
        if(sDoc == null || sDoc.size() == 0)
            return;

        Collection<String> fields = sDoc.getFieldNames();
        for (String fieldName : fields) {

            logger.debug("name = " + fieldName + ", value = " + sDoc.getFieldValue(fieldName));
            if(PublisherMedia.isSerializableFields(fieldName) )
                m.addField(fieldName, sDoc.getFieldValue(fieldName));
        }

    }

    protected QueryResponse facetsQuery(String qs, List<String> facetQueries, List<String> facetFields, String facetPrefix) {
        // Defaults are no facet limit (the -1 fails the positive check below), sorting by count
        // and a minimum count of 0.
        return facetsQuery( qs, facetQueries, facetFields, facetPrefix, -1, "count", 0);
    }

    protected QueryResponse facetsQuery(String qs, List<String> facetQueries, List<String> facetFields, String facetPrefix, int facetLimit, String sortOption, int minCount) {
        return facetsQuery( qs, null, facetQueries, facetFields, facetPrefix, facetLimit, sortOption, minCount);
    }


    protected QueryResponse facetsQuery(String qs, String filterQuery, List<String> facetQueries, List<String> facetFields, String facetPrefix,  int facetLimit, String sortOption, int minCount) {
        QueryResponse  response = null;
        SolrQuery      query    = new SolrQuery(qs);
        // Rows of zero means the response carries facet counts and numFound but no documents.
        query.setRows(0);
        query.setFacetMinCount(minCount);
        query.setFacetSort(sortOption);
        if(filterQuery != null)
            query.addFilterQuery(filterQuery);

        if(facetQueries != null) {
            // SolrJ turns faceting on for facet fields alone, so facet queries turn it on here.
            query.setFacet(true);
            for(String q : facetQueries) {
                // The value after the field name is escaped, so the field separator stays one.
                int separator = q.indexOf(':');
                q = q.substring(0, separator + 1) + ClientUtils.escapeQueryChars(q.substring(separator + 1));
                query.addFacetQuery(q);
            }
        }
        if(facetFields != null) {
            for(String q : facetFields) {
                query.addFacetField(q);
            }
        }

        if(facetPrefix != null)
            query.setFacetPrefix(facetPrefix);

        // Zero or a negative limit leaves Solr's own facet limit in place.
        if( facetLimit >0 )
            query.setFacetLimit(facetLimit);

        try {

            long start = 0;
            if(logger.isDebugEnabled()) {
                logger.debug("facetsQuery(..): facetsQuery = " + query);
                start = System.currentTimeMillis();
            }

            response = solrServerAdapter.query(query);

            if(logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                // Dividing by 1000.0 logs the elapsed time in seconds, not milliseconds.
                logger.debug("facetsQuery took: " + ((end - start)/1000.0));
            }

            return response;
        } catch (Exception e){
            // Unlike findByMediaId, failures here reach the caller, wrapped as an unchecked
            // exception.
            throw new RuntimeException(e);
        }

    }
    @Override
    public void deleteByCollectionId(String collectionId) {

        // A null collection id deletes nothing and skips the commit.
        if (collectionId == null)
            return;

        String queryStr = "mediaCollectionId_sortable:" + ClientUtils.escapeQueryChars(collectionId);
        solrServerAdapter.deleteByQuery(queryStr);
        commitTransaction();
    }

    @Override
    public long getCountByCollectionId(String collectionId) {

        String queryStr = "mediaCollectionId_sortable:" + ClientUtils.escapeQueryChars(collectionId);
        SolrQuery query = new SolrQuery();
        query.setFields("id_sortable");
        query.setRows(1);
        // Matching all documents and restricting them with a filter query gives the same count as
        // a direct query; only numFound is read, so the single requested row only keeps the
        // response small.
        query.setQuery("*:*");
        query.addFilterQuery(queryStr);
        QueryResponse rsp = solrServerAdapter.query(query);
        SolrDocumentList docs = rsp.getResults();

        return docs.getNumFound();

    }

    @Override
    public void deleteByUriList(List<String> uriList){
        deleteByUriList(uriList, 1000);
    }

    public void deleteByUriList(List<String> uriList, int maxClauseCount){
        // A null list is ignored; an empty list produces no partitions and so no delete.
        if(uriList == null)
            return;

        List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
        logger.debug("uriList.size(): " + uriList.size() + " # of partitiions: " +uriLists.size());
        for(List<String> _uriList : uriLists){
            // Each partition is deleted and committed on its own, so partitions already processed
            // stay deleted if a later one fails.
            _deleteByUriList(_uriList);
            logger.debug("Total _uriList: " + _uriList.size());
        }
    }

    private void _deleteByUriList(List<String> uriList) {
        String queryStr = "";
        int i =0;
        for(String uri : uriList) {
            if(i > 0)
                queryStr += " OR ";
            // Deletion matches on uri_sortable, while findByUriList queries the uri field.
            queryStr += "uri_sortable:" + ClientUtils.escapeQueryChars(uri);
            i++;
        }
        solrServerAdapter.deleteByQuery(queryStr);
        commitTransaction();
    }
}
