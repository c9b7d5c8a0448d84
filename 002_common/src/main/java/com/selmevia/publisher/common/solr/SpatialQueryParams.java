/*
 * Builds the Solr parameters for a geofilt filter, which reads its field, centre point and radius
 * from sfield, pt and d.
 */
package com.selmevia.publisher.common.solr;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

/**
 * A geofilt filter: documents whose location field lies within distanceKm of lat,lon.
 */
public class SpatialQueryParams
{
    /** The location field used when none is given. */
    public static final String DEFAULT_FIELD = "geo";

    protected String field;
    protected double latitude;
    protected double longitude;
    protected double distanceKm;

    public SpatialQueryParams(String field, double latitude, double longitude, double distanceKm)
    {
        this.field = field == null ? DEFAULT_FIELD : field;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distanceKm = distanceKm;
    }

    public SolrParams getSolrParams()
    {
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.add("fq", "{!geofilt}");
        params.add("sfield", field);
        // Latitude comes first, and Java's double text gives 51.5,-0.1 for 51.5 and -0.1.
        params.add("pt", latitude + "," + longitude);
        // Double.toString keeps a decimal point, so a 5 km radius is sent as 5.0.
        params.add("d", Double.toString(distanceKm));
        return params;
    }
}
