/*
 * Reads a collection distribution stored as a folder of Java-serialised objects. Entry names come
 * from the folder listing, sorted once and kept. Reads find an entry by name, by position among
 * the non-collection entries, or by file, and deserialise it. When an institution id has been set,
 * each read overwrites the entry's ids with the ones held here, so set the ids before reading.
 */
package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A collection distribution in a folder: each entry is a file holding one Java-serialised object,
 * the MediaCollection in the file whose name starts with "collection", a PublisherMedia in each
 * other file. Once an institution id is set, what is read takes the ids set here in place of its
 * own.
 */
public class FolderCollectionDistribution implements CollectionDistribution
{
    protected File folder;

    protected String institutionId;

    protected long collectionId;

    protected long uniqueCollectionId;

    /**
     * Null until initInput runs; entryNames() fills it on first use and keeps it, so files added
     * to the folder later are not seen.
     */
    protected List<String> entryNames;

    public FolderCollectionDistribution(File folder)
    {
        this.folder = folder;
    }

    @Override
    public void setInstitutionId(String institutionId)
    {
        this.institutionId = institutionId;
    }

    @Override
    public void setCollectionId(long collectionId)
    {
        this.collectionId = collectionId;
    }

    @Override
    public void setUniqueCollectionId(long uniqueCollectionId)
    {
        this.uniqueCollectionId = uniqueCollectionId;
    }

    @Override
    public void initInput()
    {
        String[] names = folder.list();
        // File.list returns null when the path is not a directory or cannot be read.
        if (names == null)
        {
            throw new IllegalStateException("not a readable folder: " + folder);
        }
        entryNames = new ArrayList<String>(Arrays.asList(names));
        Collections.sort(entryNames);
    }

    @Override
    public List<String> entryNames()
    {
        if (entryNames == null)
        {
            initInput();
        }
        return entryNames;
    }

    @Override
    public MediaCollection readMediaCollection()
    {
        for (String name : entryNames())
        {
            if (name.startsWith("collection"))
            {
                MediaCollection mc = (MediaCollection) read(new File(folder, name));
                // The institution id is the only switch: the collection id is written even if
                // never set, in which case it is 0.
                if (institutionId != null)
                {
                    mc.setId(String.valueOf(collectionId));
                    mc.setCollectionId(collectionId);
                }
                return mc;
            }
        }
        return null;
    }

    @Override
    public PublisherMedia readMediaRecord(String entryName)
    {
        return readMediaRecord(new File(folder, entryName));
    }

    @Override
    public PublisherMedia readMediaRecord(int index)
    {
        // Only non-collection entries count, so for entries collection, r1, r2 index 1 reads r2;
        // an index past the end throws IndexOutOfBoundsException.
        List<String> records = new ArrayList<String>();
        for (String name : entryNames())
        {
            if (!name.startsWith("collection"))
            {
                records.add(name);
            }
        }
        return readMediaRecord(records.get(index));
    }

    @Override
    public PublisherMedia readMediaRecord(File file)
    {
        PublisherMedia pm = (PublisherMedia) read(file);
        if (institutionId != null)
        {
            // The record's own id field is removed before the three ids are added; the unique
            // collection id goes in as a long, the collection id as a string.
            pm.getFields().remove(PublisherMedia.ID);
            pm.addField(PublisherMedia.INSTITUTION_ID, institutionId);
            pm.addField(PublisherMedia.COLLECTION_ID, String.valueOf(collectionId));
            pm.addField(PublisherMedia.UNIQUE_COLLECTION_ID, uniqueCollectionId);
        }
        return pm;
    }

    protected Object read(File file)
    {
        // Any failure, a missing file or an unknown class alike, comes out as
        // IllegalStateException naming the file, and the stream is closed either way.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return in.readObject();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("cannot read distribution entry " + file, e);
        }
    }
}
