package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.common.http.PublisherHttpClient;
import com.selmevia.publisher.common.http.PublisherLogin;

import org.apache.commons.httpclient.HttpClient;

/**
 * Stand-in for the insight platform's LunaHttpClient: the luna server's login and publisher media
 * calls. Records and collection templates go as JSON (the RestTemplate's converters); ids go as
 * the last path segment.
 */
public class LunaHttpClient extends PublisherHttpClient
{
    public LunaHttpClient(HttpClient hc)
    {
        super(hc);
    }

    public boolean login(String loginUrl, String username, String password)
    {
        return new PublisherLogin(loginUrl, httpClient).login(username, password);
    }

    public MediaCollection postForMediaCollection(String url, MediaCollection mediaCollection)
    {
        return postForObject(url, mediaCollection, MediaCollection.class);
    }

    public PublisherMedia postForMediaRecord(String url, PublisherMedia pm)
    {
        return postForObject(url, pm, PublisherMedia.class);
    }

    public PublisherMediaList postForMediaRecords(String url, PublisherMediaList pms)
    {
        return postForObject(url, pms, PublisherMediaList.class);
    }

    public void deleteCollection(String url, String collectionId)
    {
        delete(url + "/{id}", collectionId);
    }

    /**
     * One media id, or several joined by commas.
     */
    public void deleteRecord(String url, String mediaIds)
    {
        delete(url + "/{ids}", mediaIds);
    }

    public void deleteRecordsByCollection(String url, String collectionId)
    {
        delete(url + "/{id}", collectionId);
    }

    /**
     * Null when the server gives no count.
     */
    public Long getMediaCount(String url, String collectionId)
    {
        return getForObject(url + "/{id}", Long.class, collectionId);
    }
}
