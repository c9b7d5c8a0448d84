/*
 * Turns a field name, a minimum count and a value limit into Solr facet parameters, to be merged
 * into a query.
 */
package com.selmevia.publisher.common.solr;

import org.apache.solr.common.params.FacetParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

/**
 * Facet counts over one field, with a minimum count and a limit on the number of values.
 */
public class AnnotationFacetQueryParams
{
    protected String field;
    protected int minCount;
    /**
     * Passed to Solr unchanged; no range is checked here.
     */
    protected int limit;

    public AnnotationFacetQueryParams(String field, int minCount, int limit)
    {
        this.field = field;
        this.minCount = minCount;
        this.limit = limit;
    }

    public SolrParams getSolrParams()
    {
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.add(FacetParams.FACET, "true");
        params.add(FacetParams.FACET_FIELD, field);
        params.add(FacetParams.FACET_MINCOUNT, Integer.toString(minCount));
        // e.g. field tag, minCount 1 and limit 10 give facet=true, facet.field=tag,
        // facet.mincount=1 and facet.limit=10.
        params.add(FacetParams.FACET_LIMIT, Integer.toString(limit));
        return params;
    }
}
