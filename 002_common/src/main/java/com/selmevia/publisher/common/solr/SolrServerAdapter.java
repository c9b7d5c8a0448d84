/*
 * Declares what callers use to work with a Solr server through an adapter: the underlying SolrJ
 * server, login state and login URL, exception handling, and add, query, facet and delete
 * requests. PublisherSolrServerAdapter implements it by wrapping each request in retries, with
 * re-login when a session expires.
 */
package com.selmevia.publisher.common.solr;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;

public interface SolrServerAdapter 
{
	/**
	 * Implementations may log in before handing back the server, as PublisherSolrServerAdapter
	 * does while it is not authenticated.
	 */
	public CommonsHttpSolrServer getCommonsHttpSolrServer();
	
	public void setCommonsHttpSolrServer(CommonsHttpSolrServer server);
	
	public boolean isAuthenticated();
	
	public void setAuthenticated(boolean authenticated);
	
	public boolean login(String username, String password);

	public String getLoginUrl();

    public void setLoginUrl(String url);
	
    /**
     * Receives each failed request's exception. PublisherSolrServerAdapter logs in again on
     * session expiry, logs other Solr errors, and rethrows non-Solr exceptions.
     */
    public void processException(Exception e);
    /**
     * Add to solr.
     * @return this is for getting solr response status. If the response status not 0, it's not good.
     */
    public UpdateResponse add(SolrInputDocument sdoc);
    
    public SolrDocumentList query(String queryStr, List<String> responseFields, List<String> sortFields,
            boolean reverse, int offset, int maximumNumberOfDocuments);
    
    //Search with filterQuery
    public SolrDocumentList query(String queryStr, String filterQuery, List<String> responseFields, List<String> sortFields,
    				boolean reverse, int offset, int maximumNumberOfDocuments);
    
    public SolrDocumentList query(String queryStr, String filterQuery, List<String> responseFields, List<String> sortFields,
            boolean reverse, int offset, int maximumNumberOfDocuments, boolean useShards);

    public SolrDocumentList query(String queryStr, String filterQuery, SolrParams extraParams, List<String> responseFields,
            List<String> sortFields, boolean reverse, int offset, int maximumNumberOfDocuments, boolean useShards);

    public List<FacetField> facetQuery(String queryStr, String filterQuery, SolrParams spatialParams, SolrParams facetParams,
            int rows);

    /**
     * Looks up each id in the given range with its own request and returns the matching documents
     * that were found.
     */
    public List<SolrDocument> query(String [] docIds, int offset, int maximumNumberOfDocuments);
    
    /**
     * PublisherSolrServerAdapter adds its configured shards to this query when they are non-blank.
     */
    public QueryResponse query(SolrQuery query);
    
    public void deleteById(List<String> idList);
    
    public UpdateResponse deleteByQuery(String queryStr);
}
