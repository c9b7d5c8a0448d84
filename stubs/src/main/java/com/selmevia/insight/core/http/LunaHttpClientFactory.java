package com.selmevia.insight.core.http;

import com.selmevia.publisher.common.http.PublisherHttpClientFactory;

import org.apache.commons.httpclient.HttpClient;

/**
 * Stand-in for the insight platform's factory of LunaHttpClients.
 */
public class LunaHttpClientFactory extends PublisherHttpClientFactory<LunaHttpClient>
{
    @Override
    public LunaHttpClient createClient(HttpClient hc)
    {
        return new LunaHttpClient(hc);
    }
}
