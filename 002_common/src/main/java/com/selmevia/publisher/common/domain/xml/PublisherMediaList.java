/*
 * Carries a list of media records as one request body. The no-argument constructor starts with an
 * empty list; a list given to the other constructor or to the setter is held itself, not copied.
 */
package com.selmevia.publisher.common.domain.xml;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Media records sent to a server in one request.
 */
public class PublisherMediaList
{
    private List<PublisherMedia> publisherMedia = new ArrayList<PublisherMedia>();

    public PublisherMediaList()
    {
    }

    public PublisherMediaList(List<PublisherMedia> publisherMedia)
    {
        this.publisherMedia = publisherMedia;
    }

    public List<PublisherMedia> getPublisherMedia()
    {
        return publisherMedia;
    }

    public void setPublisherMedia(List<PublisherMedia> publisherMedia)
    {
        this.publisherMedia = publisherMedia;
    }
}
