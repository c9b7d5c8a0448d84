package com.selmevia.publisher.common.solr;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;

import stubs.SolrRunner;

/**
 * One real Solr for the whole test run, started on a free port on first use.
 */
public class SolrTestSupport
{
    private static JettySolrRunner solr;

    public static synchronized String solrUrl() throws Exception
    {
        if (solr == null)
        {
            solr = SolrRunner.start(0);
        }
        return "http://localhost:" + solr.getLocalPort() + "/solr";
    }

    /**
     * An adapter on that Solr, its index emptied, logging in to loginUrl.
     */
    public static PublisherSolrServerAdapter emptyAdapter(String loginUrl) throws Exception
    {
        PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
        adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer(solrUrl()));
        adapter.setLoginUrl(loginUrl);
        adapter.deleteByQuery("*:*");
        adapter.commit();
        return adapter;
    }
}
