/*
 * Reuses the media record's field map and Solr document building for annotations, adding only the
 * names of the fields an annotation carries.
 */
package com.selmevia.publisher.common.domain;

/**
 * An annotation record in the same Solr index as the media it belongs to.
 */
public class PublisherAnnotation extends PublisherMedia
{
    private static final long serialVersionUID = 1L;

    /**
     * Same field name as the media ID, so id() reads an annotation's id from it.
     */
    public static final String ANNOTATION_ID = "id";
    public static final String MEDIA_GROUP_ID = "mgid";
    public static final String ANNOTATION_URI = "annotationUri";
    public static final String MANIFEST_URI = "manifestUri";
    public static final String CANVAS_URI = "canvasUri";
    public static final String COLLECTION_URI = "collectionUri";
    public static final String XPOS = "xpos";
    public static final String YPOS = "ypos";
    public static final String FWIDTH = "fwidth";
    public static final String FHEIGHT = "fheight";
    public static final String IMGWIDTH = "imgwidth";
    public static final String IMGHEIGHT = "imgheight";
    public static final String IMG_COORD = "imgCoord";
    /**
     * Same name as Solr's computed score, which isSerializableFields rejects.
     */
    public static final String DISTANCE_SCORE = "score";
}
