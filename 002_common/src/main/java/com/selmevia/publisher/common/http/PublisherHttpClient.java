package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.client.CommonsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * A RestTemplate whose requests go through one commons HttpClient, so a session cookie kept by
 * that client after a login goes with every later call.
 */
public class PublisherHttpClient extends RestTemplate
{
    protected HttpClient httpClient;

    public PublisherHttpClient(HttpClient hc)
    {
        super(new CommonsClientHttpRequestFactory(hc));
        this.httpClient = hc;
    }

    public HttpClient getHttpClient()
    {
        return httpClient;
    }

    /**
     * Null keeps the default converters.
     */
    @Override
    public void setMessageConverters(List<HttpMessageConverter<?>> mc)
    {
        if (mc != null)
        {
            super.setMessageConverters(mc);
        }
    }
}
