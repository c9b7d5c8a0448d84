package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.converter.HttpMessageConverter;

/**
 * Makes publisher HTTP clients, each over its own or a given commons HttpClient.
 */
public interface HttpClientFactory<T extends PublisherHttpClient>
{
    public T newInstance();

    public T newInstance(HttpClient hc);

    public void setMessageConverters(List<HttpMessageConverter<?>> mc);

    public void setConnectionManagerTimeout(long t);
}
