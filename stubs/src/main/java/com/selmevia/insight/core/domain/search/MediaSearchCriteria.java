package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the insight platform's MediaSearchCriteria: what a search looks for (field values,
 * specific media, a place), for whom, within which collections and in which order.
 */
public class MediaSearchCriteria {

    private Authenticable authenticable;
    private List<SearchFieldValue> searchFieldValues = new ArrayList<SearchFieldValue>();
    private List<String> specificMediaIds;
    private List<MediaCollection> collectionLimit;
    private List<String> sortFields = new ArrayList<String>();
    private boolean sortOrder;
    private double latitude;
    private double longtitude;
    private double distanceInKm;

    public Authenticable getAuthenticable() {
        return authenticable;
    }

    public void setAuthenticable(Authenticable authenticable) {
        this.authenticable = authenticable;
    }

    public List<SearchFieldValue> getSearchFieldValues() {
        return searchFieldValues;
    }

    /**
     * null: any media.
     */
    public List<String> getSpecificMediaIds() {
        return specificMediaIds;
    }

    public void setSpecificMediaIds(List<String> specificMediaIds) {
        this.specificMediaIds = specificMediaIds;
    }

    /**
     * null: any collection.
     */
    public List<MediaCollection> getCollectionLimit() {
        return collectionLimit;
    }

    public void setCollectionLimit(List<MediaCollection> collectionLimit) {
        this.collectionLimit = collectionLimit;
    }

    public List<String> getSortFields() {
        return sortFields;
    }

    /**
     * true: descending.
     */
    public boolean getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(boolean sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * A search is spatial once it has a distance around its point.
     */
    public boolean isSpatialSearch() {
        return distanceInKm > 0;
    }

    public void setPlace(double latitude, double longtitude, double distanceInKm) {
        this.latitude = latitude;
        this.longtitude = longtitude;
        this.distanceInKm = distanceInKm;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public double getDistanceInKm() {
        return distanceInKm;
    }
}
