/*
 * Builds PublisherHttpClient instances. Each newInstance call configures a commons-httpclient
 * HttpClient with the stored timeout, passes it to the subclass's createClient, and then gives the
 * result the stored message converters. The no-argument form supplies a client backed by a
 * MultiThreadedHttpConnectionManager.
 */
package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;

public abstract class PublisherHttpClientFactory<T extends PublisherHttpClient> implements HttpClientFactory<T>
{
    protected ClientHttpRequestFactory requestFactory = null;

    protected List<HttpMessageConverter<?>> messageConverters = null;

    /**
     * Milliseconds, default 240000 (four minutes). Changing it affects only instances created
     * afterwards.
     */
    protected long connectionManagerTimeout = 240000L;

    @Override
    public T newInstance()
    {
        return newInstance(new HttpClient(new MultiThreadedHttpConnectionManager()));
    }

    @Override
    public T newInstance(HttpClient hc)
    {
        // A fresh params object replaces any the passed client already had. The same value bounds
        // both the wait for a pooled connection and the socket read, narrowed to int for the
        // latter.
        HttpClientParams params = new HttpClientParams();
        params.setConnectionManagerTimeout(connectionManagerTimeout);
        params.setSoTimeout((int)connectionManagerTimeout);
        hc.setParams(params);

        T lhc = createClient(hc);
        lhc.setMessageConverters(messageConverters);

        return  lhc;
    }

    abstract public T createClient(HttpClient hc);

    public List<HttpMessageConverter<?>> getMessageConverters()
    {
        return messageConverters;
    }

    @Override
    public void setMessageConverters(List<HttpMessageConverter<?>> mc)
    {
        this.messageConverters = mc;
    }

    @Override
    public void setConnectionManagerTimeout(long t)
    {
        connectionManagerTimeout = t;
    }
}
