/*
 * Wraps a SolrJ CommonsHttpSolrServer so that adds, commits, queries and deletes are each
 * attempted up to retry times. It logs in through PublisherLogin on the server's own HttpClient
 * first, and again when a failure looks like an expired session. Every request fetches the server
 * through getCommonsHttpSolrServer, which logs in lazily while isAuthenticated is false, and each
 * failed attempt goes to processException, which re-logs in, logs, or rethrows. The String-based
 * query overloads delegate down to the nine-argument form, which builds a SolrQuery and hands it
 * to query(SolrQuery, boolean), where the shards parameter and the retry loop live.
 * setCommonsHttpSolrServer must be called before any login or request.
 */
package com.selmevia.publisher.common.solr;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.selmevia.publisher.common.http.PublisherLogin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;

public class PublisherSolrServerAdapter implements SolrServerAdapter
{
	protected Log logger = LogFactory.getLog(getClass());

	protected CommonsHttpSolrServer commonsHttpSolrServer = null;

	/**
	 * Set from the result of the lazy login in getCommonsHttpSolrServer. The re-login in
	 * processException does not touch it, so once true it stays true unless setAuthenticated
	 * clears it.
	 */
	protected boolean isAuthenticated = false;

    /**
     * Default login page on the local host; login(String, String) hands it to PublisherLogin
     * together with the Solr server's HttpClient.
     */
    protected String loginUrl = "http://localhost:8180/las/login.htm";
    
    /**
     * Total number of attempts, not extra retries. With 2, each request loop runs at most twice;
     * with 0 or less, no request is sent at all.
     */
    protected int retry = 2;
    
    /**
     * Passed to setCommitWithin by add and batchAdd, asking Solr to commit within one second
     * rather than needing an explicit commit call.
     */
    static final protected int COMMIT_WITHIN_MILLISECONDS = 1000;
    
    protected PublisherLogin publisherLogin = null;

    /**
     * Sent as the shards request parameter by query(SolrQuery, boolean), but only when it is
     * non-blank and the caller asked for shards.
     */
    protected String shards = null;
    
    /**
     * Static, so credentials set through any instance are shared by all instances; the no-argument
     * login reads them.
     */
    private static String username = null;
    
    private static String password = null;
        
	@Override
	public CommonsHttpSolrServer getCommonsHttpSolrServer()
	{
        // The lazy login is checked on each call while not authenticated. A failed login (false)
        // means the next call tries again before its request goes out.
        if (!isAuthenticated)
        {
            isAuthenticated = login();
        }

        return this.commonsHttpSolrServer;
	}
	
	@Override
	public void setCommonsHttpSolrServer(CommonsHttpSolrServer server)
	{
		commonsHttpSolrServer = server;
	}

	@Override
    public boolean isAuthenticated()
    {
        return isAuthenticated;
    }

    @Override
    public void setAuthenticated(boolean b)
    {
        this.isAuthenticated = b;
    }

    public void init()
    {
    }

    public boolean login()
    {
        return login(username, password);
    }

    @Override
    public boolean login(String username, String password)
    {
        // Runs the login on the same HttpClient that carries the Solr requests. It throws
        // NullPointerException if no server has been set yet.
        HttpClient client = commonsHttpSolrServer.getHttpClient();

        PublisherLogin login = new PublisherLogin(this.loginUrl, client);

        return login.login(username, password);
    }
    
    /**
     * Checks if the exception is an expired session exception (code 302 or 401,
     * or a "Moved Temporarily" / "Unauthorized" message).
     * If so, logs back in again. Non-Solr exceptions are rethrown.
     */
    @Override
    public void processException(Exception e)
    {
        Throwable t = null;
        String msg = null;
        String solrMsg = null; 
        SolrException se = null;   
        
        // Only SolrException and SolrServerException are examined. Anything else is printed and
        // rethrown unchecked, which ends the caller's retry loop at once, for example an
        // IOException from UpdateRequest.process.
        if (e instanceof SolrException || e instanceof SolrServerException)
        {
            msg  = e.getMessage();
            t = e.getCause() ;
                
            // A SolrException cause takes precedence for the code and message checks. With a cause
            // of another type, se stays null and only the outer message is tested.
            if (t != null && t instanceof SolrException)
            {
            	se =  (SolrException) t;         
            	solrMsg = se.getMessage();
            } else if (t == null && e instanceof SolrException) 
            {
            	se =  (SolrException)e; 
            	solrMsg = se.getMessage();
            }
        }
        else
        {
            e.printStackTrace();
            
            throw new RuntimeException(e);
           
        }

        // Session expiry is recognised by a 302 or 401 code, or by the redirect or unauthorized
        // text in either message. For example, a SolrServerException wrapping a SolrException with
        // code 401 triggers login().
        if ((msg != null && msg.contains("Moved Temporarily")) || (se != null && (se.code() == 302 || se.code() == 401)) || 
        		(solrMsg != null && ((solrMsg.contains("Moved Temporarily") || solrMsg.contains("Unauthorized")))))
        {
            logger.info("Auth session expired. need to re-login.");
         
            // The login result is discarded and isAuthenticated is left as it is; the caller's
            // loop simply makes its next attempt.
            login();       
        } 
        
        else
        {
            // Other Solr errors are only logged, so callers still retry them until the retry
            // attempts are used up.
            logger.error("Solr Exception ", e);
        }       
    }

    /**
     * Adds a document to Solr and commits the changes within
     * the given number of milliseconds
     *   
     */
    @Override
    public UpdateResponse add(SolrInputDocument sdoc)
    {
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;
               
        // num is incremented after the comparison. With retry = 2 the body runs for num = 1 and
        // num = 2, and then 2 < 2 ends the loop.
        while (num++ < retry)
        {     
            try
            {
                SolrServer server = getCommonsHttpSolrServer();
                
                UpdateRequest up = new UpdateRequest();
                                              
                up.add(sdoc);
                up.setCommitWithin(COMMIT_WITHIN_MILLISECONDS);

                response = up.process(server);                             
                
                logger.warn("add(..): response status = " + response.getStatus());             
           
                break;
            }
            
            //login and re-try
            catch(Exception e)
            {
               exception = e;
               // Throws for non-Solr exceptions, leaving the loop without further attempts.
               processException(e);
            }
            
        }
        
        // Thrown only when every attempt failed. If retry <= 0, nothing was tried and null is
        // returned.
        if (response == null && exception != null)
        {
            throw new RuntimeException(exception);
        }

        return response;
    }

    public UpdateResponse commit()
    {
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;

        while (num++ < retry)
        {
            try
            {
                // An explicit commit, separate from the commitWithin used by add and batchAdd,
                // with the same retry and rethrow handling as add.
                response = getCommonsHttpSolrServer().commit();
     
                logger.warn("commit(): committed. response status = " + response.getStatus());
                
                break;
            }
            
            //login and re-try
            catch(Exception e)
            {
               exception = e;
               processException(e);
            }
        }
        
        if (response == null && exception != null)
        {
            throw new RuntimeException(exception);
        }
       
        return response;
    }
    
    /**
     * Query solr with field names, without a filter query.
     */
    @Override
    public SolrDocumentList query(String queryStr, List<String> responseFields, List<String> sortFields,
            boolean reverse, int offset, int maximumNumberOfDocuments)
    {
        return query(queryStr, null, responseFields, sortFields, reverse,
                offset, maximumNumberOfDocuments);
    }
    
    @Override
    public SolrDocumentList query(String queryStr, String filterQuery, List<String> responseFields, List<String> sortFields,
            boolean reverse, int offset, int maximumNumberOfDocuments)
    {
        return query(queryStr, filterQuery, responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, true);
    }
    
    @Override
    public SolrDocumentList query(String queryStr, String filterQuery, List<String> responseFields, List<String> sortFields,
            boolean reverse, int offset, int maximumNumberOfDocuments, boolean useShards)
    {
        return query(queryStr, filterQuery, null, responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, useShards);
    }

    /**
     * As the form above, with extra parameters (such as a spatial filter) added to the query.
     */
    @Override
    public SolrDocumentList query(String queryStr, String filterQuery, SolrParams extraParams, List<String> responseFields,
            List<String> sortFields, boolean reverse, int offset, int maximumNumberOfDocuments, boolean useShards)
    {
        SolrDocumentList sdList = null;
        QueryResponse response = null;
        Exception exception = null;
        
        SolrQuery query = new SolrQuery();
        
        if (filterQuery != null)
        {
            query.addFilterQuery(filterQuery);
        }
        if (responseFields != null)
        {
           // Each name is added to the field list, which limits the fields returned for every
           // document.
           for (String responseFieldName: responseFields)
           {
               query.addField(responseFieldName);
           }        
        }
        // Appended after the filter query and field list, so an extra fq sits beside filterQuery
        // rather than replacing it.
        if (extraParams != null)
        {
            addParams(query, extraParams);
        }
        query.setQuery(queryStr);
        query.setStart(offset);
        query.setRows(maximumNumberOfDocuments);
        
        if (sortFields != null)
        {
            for (String f: sortFields)
            {
                // reverse applies to every sort field. With sortFields [date, title] and reverse
                // true, both sort descending, date first.
                if (reverse)
                {
                    query.addSortField(f, SolrQuery.ORDER.desc);                 
                } else
                {
                    query.addSortField(f, SolrQuery.ORDER.asc);
                }
            }
        }
             
        // Retries, shards and rethrowing of failures all happen inside query(SolrQuery, boolean).
        response = query(query, useShards);
        
        logger.debug("query response =  " + response);
                                 
        // A null response arrives here only when no attempt ran (retry <= 0), since failed
        // attempts already throw inside query(SolrQuery, boolean).
        if (response == null)
        {
            throw new RuntimeException(exception);
        }
        
        sdList = response.getResults();
        
        if (logger.isDebugEnabled())
        {
            long numFound = sdList.getNumFound();
            
            logger.debug("found the number of documents: " + numFound);
        }

        return sdList;
    }
    

    /**
     * Facet counts only: rows documents (usually 0) with the facet parameters and an optional
     * spatial filter. Shards are not used.
     */
    @Override
    public List<FacetField> facetQuery(String queryStr, String filterQuery, SolrParams spatialParams, SolrParams facetParams,
            int rows)
    {
        SolrQuery query = new SolrQuery(queryStr);
        if (filterQuery != null)
        {
            query.addFilterQuery(filterQuery);
        }
        if (spatialParams != null)
        {
            addParams(query, spatialParams);
        }
        if (facetParams != null)
        {
            addParams(query, facetParams);
        }
        // rows limits the documents returned alongside the facet counts; 0 returns the counts
        // only.
        query.setRows(rows);

        // null when no attempt was made (retry <= 0), as with query(SolrQuery)
        QueryResponse response = query(query, false);
        return response == null ? null : response.getFacetFields();
    }

    /**
     * Appends each of params' values beside those the query already has, so an extra fq keeps
     * the filter query (ModifiableSolrParams.add(SolrParams) would replace it).
     */
    private static void addParams(SolrQuery query, SolrParams params)
    {
        Iterator<String> names = params.getParameterNamesIterator();
        while (names.hasNext())
        {
            String name = names.next();
            // getParams returns every value for the name, so multi-valued parameters are carried
            // over whole.
            query.add(name, params.getParams(name));
        }
    }

    //uses shards as default
    @Override
    public QueryResponse query(SolrQuery query)
    {
        // The id lookups in query(String[], int, int) go through here, so they use the configured
        // shards.
        return query(query, true);
    }
    
    /**
     * Query solr. useShards = true: shard information is used in this query. 
     */
    public QueryResponse query(SolrQuery query, boolean useShards)
    {
        logger.debug("query(): query = " + query.toString());
        QueryResponse response = null;
        Exception exception = null;
        
        if (useShards && StringUtils.isNotBlank(shards))
        {
            // Sets the parameter on the caller's SolrQuery object, so it remains set after this
            // call returns.
            query.set("shards", shards);
        }
        
        int num = 0;
        // Counts attempts the same way as add: retry = 2 allows one repeat, logged as Retry #1.
        while (num++ < retry)
        {
            try
            {
                if (num > 1)
                {
                    logger.warn("query(..): Retry #" + (num - 1));
                }
                logger.debug("query(..): sends a query to solr and waiting: query =  " + query);
                
        		// POST carries the query parameters in the request body rather than in the URL.
        		response = getCommonsHttpSolrServer().query(query, SolrRequest.METHOD.POST);
        		
        		logger.debug("query(..): solrj response = " + response);
                break;
                                
            } catch (Exception e)
            {
                exception = e;
                processException(e);
            }          
        }
        
        if (response == null && exception != null)
        {
            logger.error("query(..): message = " + exception.getMessage() + ": Check the URL and the server: " + commonsHttpSolrServer.getBaseURL());
            throw new RuntimeException(exception);
        }

        // Null only when retry <= 0.
        return response;
    }
    
    /**
     * Query solr with a list of ids, one query per id in the
     * range [offset, offset + maximumNumberOfDocuments).
     */
    @Override
    public List<SolrDocument> query(String[] docIds, int offset, int maximumNumberOfDocuments)
    {
        List<SolrDocument> solrDocs = new ArrayList<SolrDocument>();
        
        if (docIds != null && docIds.length > 0)
        {
            int i = offset;
            int end = offset + maximumNumberOfDocuments;
            // Example: offset 2, maximumNumberOfDocuments 5 and 4 ids give end = 7, clipped to 4,
            // so the ids at indexes 2 and 3 are looked up. An offset at or past the array length
            // yields an empty list.
            if (end > docIds.length) end = docIds.length;
            
            for (; i < end; i++)
            {
                SolrQuery query = new SolrQuery();
                // escape '~' so it is not parsed as a fuzzy query operator
                String id = docIds[i].replaceAll("\\~",  "\\\\~");
                // The escaped id, for example a\~1 for a~1, is matched against the id field, with
                // one request per id.
                query.setQuery("id:" + id);
                
                QueryResponse rsp = query(query);
                
                if (rsp != null)
                {
                    SolrDocumentList docs = rsp.getResults();
                    // Only the first match is kept, and ids with no match are skipped. The result
                    // can therefore be shorter than the range, and its positions need not line up
                    // with docIds.
                    if (docs.size() > 0)
                    {
                        SolrDocument d = docs.get(0);
                        
                        if (d != null)
                        {
                            solrDocs.add(d);
                        }
                    }
                }
            }
        }
        
        return solrDocs;
    }
    
   /**
    * Given a list of Ids, delete the Solr Documents.
    */
    @Override
    public void deleteById(List<String> idList)
    {
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;
        // Removes null ids from the caller's list in place before sending, so the caller sees the
        // list without nulls afterwards.
        Iterables.removeIf(idList, Predicates.isNull());
        while (num++ < retry)
        {
            try
            {
                response = getCommonsHttpSolrServer().deleteById(idList);
      
                logger.warn("deleteById(..): response status = " + response.getStatus());
                
                break;
            }
            
            //login and re-try
            catch(Exception e)
            {
               // Logged for every failed attempt, including attempts that are then retried.
               logger.error("deleteById(): Failed to delete", e);
               
               exception = e;
               processException(e);
            }
        }
        
        // Unlike add, nothing is returned; a successful response is only logged.
        if (response == null && exception != null)
        {
            throw new RuntimeException(exception);
        }
    }
    
    /**
     * Adds a list of documents to Solr and commits the changes within
     * the given number of milliseconds.
     */
    public UpdateResponse batchAdd(List<SolrInputDocument> sdocs)
    {
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;
        
        while (num++ < retry)
        {            
            try
            {
                SolrServer server = getCommonsHttpSolrServer();

                UpdateRequest up = new UpdateRequest();
                                              
                // One UpdateRequest carries all the documents, so a failed attempt resends the
                // whole list.
                up.add(sdocs);
                up.setCommitWithin(COMMIT_WITHIN_MILLISECONDS); 

                response = up.process(server);                          
                
                logger.debug("batchAdd(..): response status = " + response.getStatus());
                
                break;              
            }
            
            catch(Exception e)
            {
               exception = e;
               processException(e);
            }
            
        }
        
        if (response == null && exception != null)
        {
            throw new RuntimeException(exception);
        }

        return response;
    }
    
    @Override
    public UpdateResponse deleteByQuery(String queryStr)
    {
        logger.debug("deleteByQuery(): queryStr = " + queryStr);
        UpdateResponse response = null;
        Exception exception = null;
        
        int num = 0;
        while (num++ < retry)
        {
            try
            {
                if (num > 1)
                {
                    logger.warn("deleteByQuery(..): Retry #" + (num - 1));
                }
                logger.debug("deleteByQuery(..): sends a query to solr and waiting: query =  " + queryStr);
                
                // Retries and rethrows exactly as query(SolrQuery, boolean) does, including the
                // retry log from the second attempt on.
                response = getCommonsHttpSolrServer().deleteByQuery(queryStr);
                
                logger.debug("deleteByQuery(..): solrj response = " + response);
                break;
                                
            } catch (Exception e)
            {
                exception = e;
                processException(e);
            }          
        }
        
        if(response == null && exception != null)
        {
            logger.error("deleteByQuery(..): message = " + exception.getMessage() + ": Check the URL and the server: " + commonsHttpSolrServer.getBaseURL());
            throw new RuntimeException(exception);
        }

        return response;
    }

    @Override
    public String getLoginUrl()
    {
        return loginUrl;
    }

    @Override
    public void setLoginUrl(String url)
    {
        loginUrl = url;
    }

    public void setUsername(String u)
    {
    	// Writes the static field, changing the credentials used by every instance.
    	username = u;
    }

    public void setPassword(String p)
    {
    	password = p;
    }    
    
    public int getRetry()
    {
        return retry;
    }

    public void setRetry(int i)
    {
        // With 0 or less, every request method skips the Solr call entirely.
        retry = i;
    }

    public void setShards(String shards)
    {
        // Read on each query(SolrQuery, boolean) call, so a change applies to later queries.
        this.shards = shards;
    }
}
