package com.selmevia.publisher.common.dao;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Annotations stored in a Solr index. Every delete commits at once, and documents are mapped only
 * through fields that PublisherMedia.isSerializableFields accepts.
 */
public class SolrAnnotationDAO extends SolrDAO<PublisherAnnotation, Long> implements AnnotationDAO {

    @Override
    public PublisherAnnotation findByPrimaryKey(Long id) {
        return null;
    }

    @Override
    public List<PublisherAnnotation> findByMediaId(String mediaId) {

        List<PublisherAnnotation> pas = new ArrayList<>();
        SolrQuery      query      = new SolrQuery();
        // Escaping makes characters such as ':' or spaces match literally instead of being read as
        // query syntax.
        String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);

        query.setQuery(queryStr);

        // Any failure is logged and swallowed, so callers get an empty list rather than an
        // exception.
        try{
            QueryResponse rsp = solrServerAdapter.query(query);
            SolrDocumentList docs = rsp.getResults();
            if(docs != null && docs.size() >0 ) {
                for(SolrDocument sDoc : docs) {
                    PublisherAnnotation pa = new PublisherAnnotation();
                    prepareSerialization(pa, sDoc);
                    pas.add(pa);
                }
            }

        }catch (Exception e) {
            logger.error("Solr Query failed", e);
        }
        return pas;
    }

    /**
     * Returns null only for null criteria. Otherwise it returns a list, which stays empty when
     * parsing fails or a parameter is rejected.
     */
    public List<PublisherAnnotation> find( MediaSearchCriteria criteria) {
        if(criteria == null)
            return null;

        List<PublisherAnnotation> pas = new ArrayList<>();

        try {
            SolrQuery sq = new SolrQuery();
            Authenticable auth = criteria.getAuthenticable();
            // public annotations, plus the user's own ones when a user is logged in
            String filterQuery = "mgid:0";
            if(auth instanceof User)
                filterQuery += ( " OR userId:" + ((User)auth).getId());

            sq.addFilterQuery(filterQuery);

            // Solr ANDs filter queries together, so a list of specific ids narrows the visibility
            // filter above rather than widening it.
            List<String> idList = criteria.getSpecificMediaIds();
            if(idList != null) {
                filterQuery = "";
                for(String id : idList) {
                    filterQuery += ((StringUtils.isBlank(filterQuery) ?  "" : "OR") + " mediaId" + ":" +
                            ClientUtils.escapeQueryChars(id));
                }
                sq.addFilterQuery(filterQuery);
            }

            // The criteria are parsed into a Lucene query, and its text form is reused as the Solr
            // query string.
            Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);
            String qq = query.toString();
            // The parser emits the media field id_sortable, but annotations are matched by
            // mediaId.
            qq = StringUtils.replace(qq, "id_sortable", "mediaId");
            // A bare ~ would be read as a fuzzy or proximity operator, so it is escaped to match
            // literally.
            qq = StringUtils.replace(qq, "~", "\\~");
            sq.setQuery(qq);

            QueryResponse rsp = solrServerAdapter.query(sq);
            SolrDocumentList docs = rsp.getResults();
            if(docs != null && docs.size() >0 ) {
                for(SolrDocument sDoc : docs) {
                    PublisherAnnotation pm = new PublisherAnnotation();
                    prepareSerialization(pm, sDoc);
                    pas.add(pm);
                }
            }

        }catch (InvalidParameterException e) {
            logger.error(e);
        }catch (ParseException e) {
            logger.error(e);
        }

        return pas;

    }

    @Override
    public PublisherAnnotation findByAnnotationUri(String uri){

        List<String> uriList = new ArrayList<String>();
        uriList.add(uri);
        // With rows 0, Solr's default row count applies. Only the first hit is returned, or null
        // when there is none.
        List<PublisherAnnotation> pas = findByUriList(uriList, PublisherAnnotation.ANNOTATION_URI, 0);
        return ((pas == null || pas.isEmpty()) ? null : pas.get(0));
    }

    public List<PublisherAnnotation> findByManifestUri(String uri){
        List<String> uriList = new ArrayList<String>();
        uriList.add(uri);
        return findByUriList(uriList, PublisherAnnotation.MANIFEST_URI, 0);
    }

    public List<PublisherAnnotation> findByCanvasUri(String uri){
        List<String> uriList = new ArrayList<String>();
        uriList.add(uri);
        return findByUriList(uriList, PublisherAnnotation.CANVAS_URI, 0);
    }

    public List<PublisherAnnotation> findByCollectionUri(String uri){
        List<String> uriList = new ArrayList<String>();
        uriList.add(uri);
        return findByUriList(uriList, PublisherAnnotation.COLLECTION_URI, 0);
    }

    public List<PublisherAnnotation> findByUriList(List<String> uriList, String fieldName, int rows){

        // Each request carries at most 1000 OR clauses.
        return findByUriList(uriList, fieldName, rows, 1000);

    }

    /**
     * Chunk results are concatenated in order, and duplicates across chunks are kept. Example:
     * 2500 uris with maxClauseCount 1000 give three queries of 1000, 1000 and 500 clauses.
     * ListUtils.partition throws on a null list or a maxClauseCount below 1.
     */
    public List<PublisherAnnotation> findByUriList(List<String> uriList, String fieldName, int rows, int maxClauseCount){
        List<PublisherAnnotation> pms = new ArrayList<>();
        List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
        logger.info("****************************************************************************");
        logger.info("uriList.size(): " + uriList.size() + " # of partitiions: "  + uriLists.size());
        logger.info("****************************************************************************");
        for(List<String> _uriList : uriLists) {
            List<PublisherAnnotation> pmList = _findByClauses(_uriList, fieldName, rows);
            if (pmList != null)
                pms.addAll(pmList);
        }

        logger.info("****************************************************************************");
        logger.info("Total pms: " + pms.size());
        logger.info("****************************************************************************");

        return pms;
    }

    /**
     * Builds "field:term OR field:term ...". A null or empty list returns an empty list without
     * querying.
     */
    private List<PublisherAnnotation> _findByClauses(List<String> clauses, String fieldName, int rows){
        long startTime = System.currentTimeMillis();
        List<PublisherAnnotation> pms = new ArrayList<>();
        if(clauses == null || clauses.size() == 0)
            return pms;

        SolrQuery query = new SolrQuery();
        String queryStr = "";
        int i =0;
        for(String term : clauses) {
            if(i > 0)
                queryStr += " OR ";
            queryStr += fieldName + ":" + ClientUtils.escapeQueryChars(term);;
            i++;
        }
        query.setQuery(queryStr);
        // Only a positive rows value sets the page size. Otherwise Solr's default applies, which
        // can return fewer documents than match.
        if (rows > 0)
            query.setRows(rows);
        QueryResponse rsp = solrServerAdapter.query(query);
        SolrDocumentList docs = rsp.getResults();
        if(docs != null && docs.size() >0 ) {
            for(SolrDocument sDoc : docs) {
                PublisherAnnotation pm = new PublisherAnnotation();
                prepareSerialization(pm, sDoc);
                pms.add(pm);
            }
        }
        logger.info("_findByTermList():" + (System.currentTimeMillis() - startTime) +"ms " + "#ofDocs:" + docs.size() + " termList:" + clauses.size() );

        return pms;
    }

    @Override
    public List<PublisherAnnotation> findAll(int startIndex, int fetchSize) {

        SolrQuery query = new SolrQuery();
        List<PublisherAnnotation> pms = new ArrayList<>();

        String queryStr = "*:*";

        query.setQuery(queryStr);
        if(fetchSize > 0)
            query.setRows(fetchSize);

        QueryResponse rsp = solrServerAdapter.query(query);
        SolrDocumentList docs = rsp.getResults();
        if(docs != null && docs.size() >0 ) {
            for(SolrDocument sDoc : docs) {
                PublisherAnnotation pm = new PublisherAnnotation();
                prepareSerialization(pm, sDoc);
                pms.add(pm);
            }
        }

        return pms;
    }

    @Override
    public List<PublisherAnnotation> findByExample(PublisherAnnotation exampleInstance, String[] excludeProperty) {
        return null;
    }

    /**
     * Fields not accepted by PublisherMedia.isSerializableFields are dropped. A null or empty
     * document leaves the annotation unchanged.
     */
    protected void prepareSerialization(PublisherAnnotation m, SolrDocument sDoc) {
        if(sDoc == null || sDoc.size() == 0)
            return;

        Collection<String> fields = sDoc.getFieldNames();
        for (String fieldName : fields) {

            logger.debug("name = " + fieldName + ", value = " + sDoc.getFieldValue(fieldName));
            if(PublisherMedia.isSerializableFields(fieldName) )
                m.addField(fieldName, sDoc.getFieldValue(fieldName));
        }

    }

    @Override
    public void deleteByCollectionId(String collectionId) {

        // A null id deletes nothing.
        if (collectionId == null)
            return;
        String queryStr = PublisherAnnotation.MEDIA_COLLECTION_ID + ":" + ClientUtils.escapeQueryChars(collectionId);
        solrServerAdapter.deleteByQuery(queryStr);
        // The commit makes the removal visible to later searches.
        commitTransaction();
    }

    @Override
    public void deleteByMediaId(String mediaId) {

        if (mediaId == null)
            return;
        String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);
        solrServerAdapter.deleteByQuery(queryStr);
        commitTransaction();
    }

    @Override
    public void deleteByMediaGroupId(Long mgid) {
        // A group id of 0 or below deletes nothing.
        if (mgid <= 0)
            return;
        // The id is numeric, so it needs no escaping.
        String queryStr = PublisherAnnotation.MEDIA_GROUP_ID + ":" + mgid;
        solrServerAdapter.deleteByQuery(queryStr);
        commitTransaction();
    }

    @Override
    public void deleteByUriList(List<String> uriList){
        deleteByUriList(uriList, 1000);
    }

    /**
     * A null list is ignored. Each chunk of at most maxClauseCount uris is deleted and committed
     * on its own, so a failure midway leaves earlier chunks already deleted.
     */
    public void deleteByUriList(List<String> uriList, int maxClauseCount){
        if(uriList == null)
            return;

        List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
        logger.info("****************************************************************************");
        logger.info("uriList.size(): " + uriList.size() + " # of partitiions: " +uriLists.size());
        logger.info("****************************************************************************");
        for(List<String> _uriList : uriLists){
            _deleteByUriList(_uriList);
            logger.info("****************************************************************************");
            logger.info("Total _uriList: " + _uriList.size());
            logger.info("****************************************************************************");
        }
    }


    /**
     * ListUtils.partition never yields an empty chunk, so the delete query always has at least one
     * clause.
     */
    private void _deleteByUriList(List<String> uriList) {
        String queryStr = "";
        int i =0;
        for(String uri : uriList) {
            if(i > 0)
                queryStr += " OR ";
            queryStr += PublisherAnnotation.ANNOTATION_URI  + ":" + ClientUtils.escapeQueryChars(uri);
            i++;
        }
        solrServerAdapter.deleteByQuery(queryStr);
        commitTransaction();
    }

    @Override
    public long getCountByCollectionId(String collectionId) {

        // String.valueOf turns a null id into the text "null" instead of throwing.
        String queryStr = PublisherAnnotation.MEDIA_COLLECTION_ID + ":" + ClientUtils.escapeQueryChars(String.valueOf(collectionId));
        SolrQuery query = new SolrQuery();
        query.setFields(PublisherAnnotation.ANNOTATION_ID);
        // Only numFound is read. One row with a single field keeps the response small, and running
        // the match as a filter query lets Solr cache it.
        query.setRows(1);
        query.setQuery("*:*");
        query.addFilterQuery(queryStr);
        QueryResponse rsp = solrServerAdapter.query(query);
        SolrDocumentList docs = rsp.getResults();

        return docs.getNumFound();
    }

    @Override
    public long getCountByMediaId(String mediaId) {
        String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(String.valueOf(mediaId));
        SolrQuery query = new SolrQuery();
        query.setFields(PublisherAnnotation.ANNOTATION_ID);
        query.setRows(1);
        query.setQuery("*:*");
        query.addFilterQuery(queryStr);
        QueryResponse rsp = solrServerAdapter.query(query);
        SolrDocumentList docs = rsp.getResults();

        return docs.getNumFound();
    }

    @Override
    public List<PublisherAnnotation> findByUriList(List<String> uriList, int rows) {
        return null;
    }
}
