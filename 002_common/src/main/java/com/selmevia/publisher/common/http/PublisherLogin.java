package com.selmevia.publisher.common.http;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs in to the login page on the given client. The session cookie the page sets stays in the
 * client's state, so later requests on that client are authenticated.
 */
public class PublisherLogin
{
    protected Log logger = LogFactory.getLog(getClass());

    protected String loginUrl;

    protected HttpClient client;

    public PublisherLogin(String loginUrl, HttpClient client)
    {
        this.loginUrl = loginUrl;
        this.client = client;
    }

    /**
     * True when the page answers 2xx, or redirects somewhere other than back to a login page.
     * False on refusal or when nothing answers.
     */
    public boolean login(String username, String password)
    {
        PostMethod post = new PostMethod(loginUrl);
        try
        {
            post.addParameter("username", username == null ? "" : username);
            post.addParameter("password", password == null ? "" : password);
            int status = client.executeMethod(post);
            if (status >= 200 && status < 300)
            {
                return true;
            }
            Header location = post.getResponseHeader("Location");
            return status >= 300 && status < 400 && location != null && !location.getValue().contains("login");
        }
        catch (Exception e)
        {
            logger.warn("login(..): no answer from " + loginUrl + ": " + e.getMessage());
            return false;
        }
        finally
        {
            post.releaseConnection();
        }
    }
}
