/*
 * Exercises the Solr adapter against one real embedded Solr and the LasServer login stub. It
 * covers login, single and batch adds, commit, queries with field lists, sorting, paging, filters,
 * shards and id lookups, and deletes by id and by query. Another test shows that Solr calls
 * succeed with no login. The last answers every Solr call with one status, to show that 401 and
 * 302 bring a fresh login on each failed attempt and 500 does not.
 */
package com.selmevia.publisher.common.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

import stubs.LasServer;

public class PublisherSolrServerAdapterTest
{
    private static SolrInputDocument doc(String id, String title)
    {
        SolrInputDocument d = new SolrInputDocument();
        d.setField("id", id);
        d.setField("title_sortable", title);
        return d;
    }

    private static List<String> ids(List<SolrDocument> docs)
    {
        List<String> ids = new ArrayList<String>();
        for (SolrDocument d : docs)
        {
            ids.add((String) d.getFieldValue("id"));
        }
        return ids;
    }

    @Test
    public void logsInAndWritesAndQueriesTheRealSolr() throws Exception
    {
        // Port 0 lets the stub take a free port, and the login URL is then built from that port.
        LasServer las = new LasServer(0, "admin", "secret").start();
        try
        {
            // emptyAdapter clears the shared index, so the counts below see only what this test
            // adds.
            PublisherSolrServerAdapter adapter = SolrTestSupport.emptyAdapter("http://localhost:" + las.getPort() + "/las/login.htm");
            assertTrue(adapter.login("admin", "secret"));
            assertFalse(adapter.login("admin", "wrong"));

            adapter.add(doc("inst~1~1~1~1", "b"));
            adapter.batchAdd(Arrays.asList(doc("inst~1~1~1~2", "a"), doc("inst~1~1~1~3", "c")));
            // Nothing added is searchable until this commit.
            adapter.commit();

            List<String> fields = Arrays.asList("id");
            List<String> sort = Arrays.asList("title_sortable");
            // Ascending titles a, b, c put id 2 first, then 1, then 3.
            assertEquals(Arrays.asList("inst~1~1~1~2", "inst~1~1~1~1", "inst~1~1~1~3"), ids(adapter.query("*:*", fields, sort, false, 0, 10)));
            // The true flag turns the order to c, b, a; start 1 and rows 1 then leave only b's
            // document, id 1.
            assertEquals(Arrays.asList("inst~1~1~1~1"), ids(adapter.query("*:*", fields, sort, true, 1, 1)));
            assertEquals(Arrays.asList("inst~1~1~1~3"), ids(adapter.query("*:*", "title_sortable:c", fields, sort, false, 0, 10)));
            // With the field list holding just id, each returned document carries that one field.
            assertEquals(1, adapter.query("*:*", fields, null, false, 0, 10).get(0).getFieldNames().size());
            adapter.setShards("localhost:" + adapter.getCommonsHttpSolrServer().getBaseURL().replaceAll(".*:", ""));
            // The count is 3 whichever value the last flag takes.
            assertEquals(3, adapter.query("*:*", null, fields, sort, true, 0, 10, true).getNumFound());
            assertEquals(3, adapter.query("*:*", null, fields, sort, true, 0, 10, false).getNumFound());
            assertEquals(2, adapter.query(new SolrQuery("title_sortable:a OR title_sortable:b")).getResults().getNumFound());
            adapter.setShards(null);

            // With start 0 and rows 3 the result is ids 3 and 2, in the order asked. Id 1, fourth
            // in the array, is left out, and the unknown id matches nothing.
            assertEquals(Arrays.asList("inst~1~1~1~3", "inst~1~1~1~2"),
                    ids(adapter.query(new String[] { "nothing~here", "inst~1~1~1~3", "inst~1~1~1~2", "inst~1~1~1~1" }, 0, 3)));

            // A null among the ids does not stop the real one from being deleted.
            adapter.deleteById(new ArrayList<String>(Arrays.asList("inst~1~1~1~1", null)));
            adapter.deleteByQuery("title_sortable:c");
            adapter.commit();
            SolrDocumentList left = adapter.query("*:*", fields, null, false, 0, 10);
            // Both deletes take effect at the one commit, leaving only the document titled a.
            assertEquals(Arrays.asList("inst~1~1~1~2"), ids(left));
        }
        finally
        {
            las.stop();
        }
    }

    @Test
    public void solrCallsGoThroughWithoutALogin() throws Exception
    {
        // Nothing listens on port 1, so no login could succeed here.
        PublisherSolrServerAdapter adapter = SolrTestSupport.emptyAdapter("http://localhost:1/las/login.htm");
        adapter.add(doc("x", "x"));
        adapter.commit();
        assertFalse(adapter.isAuthenticated());
        assertEquals(1, adapter.query("*:*", null, null, false, 0, 10).getNumFound());
    }

    /**
     * A Solr answering with the given status on every call, counting calls and logins.
     */
    private static HttpServer failingSolr(final int status, final AtomicInteger solrCalls, final AtomicInteger logins) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/solr", ex -> {
            solrCalls.incrementAndGet();
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.createContext("/las/login.htm", ex -> {
            logins.incrementAndGet();
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void expiredSessionsLogInAgainAndFailingCallsAreRetriedThenThrown() throws Exception
    {
        // 401 and 302 act as an expired session; 500 is a plain failure.
        for (int status : new int[] { 401, 302, 500 })
        {
            AtomicInteger solrCalls = new AtomicInteger();
            AtomicInteger logins = new AtomicInteger();
            HttpServer server = failingSolr(status, solrCalls, logins);
            try
            {
                String base = "http://localhost:" + server.getAddress().getPort();
                PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
                adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer(base + "/solr"));
                adapter.setLoginUrl(base + "/las/login.htm");
                // Three attempts in all: the query must reach Solr exactly three times.
                adapter.setRetry(3);
                try
                {
                    adapter.query(new SolrQuery("*:*"));
                    fail("a call that keeps failing is thrown");
                }
                catch (RuntimeException e)
                {
                    // The Solr failure sits two causes deep in the thrown exception.
                    assertTrue(e.getCause().getCause() instanceof SolrException);
                }
                assertEquals(3, solrCalls.get());
                // the first login is the lazy one; an expired session adds one per failed attempt
                assertEquals(status == 500 ? 1 : 4, logins.get());
            }
            finally
            {
                server.stop(0);
            }
        }

        PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
        try
        {
            // A non-Solr exception is wrapped as the direct cause of a RuntimeException.
            adapter.processException(new IOException("not Solr"));
            fail();
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
