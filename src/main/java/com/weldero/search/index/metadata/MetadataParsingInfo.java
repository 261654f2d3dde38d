/*
 * Holds two sets of tag names that steer the metadata parser: names whose content may hold nested
 * tags, and names whose values are dropped. MetadataFieldValueList uses one shared instance of
 * this class. doPersist writes the sets in one format, and doHydrate reads either of two formats,
 * adding to whatever the sets already hold.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
  Holds information used for parsing metadata
 */

public class MetadataParsingInfo {

    /**
     * HashSet ignores duplicate names and has no fixed order, so persisted names may come out in
     * any order.
     */
    private HashSet nestedTagNames = new HashSet();
    private HashSet dropTagNames   = new HashSet();

    public MetadataParsingInfo() {
    }

    public void clear() {
        if (FieldMap.sDoLogging)
            Log.log.write("Clearing nested and drop tags.", 4);
        nestedTagNames.clear();
        dropTagNames.clear();
    }

    public void addDrop(String s) {
        if (FieldMap.sDoLogging)
            Log.log.write("Adding "+s+" as a drop tag.", 4);
        dropTagNames.add(s);
    }

    public void addNested(String s) {
        if (FieldMap.sDoLogging) {
            Log.log.write("Adding "+s+" as a nested tag.", 4);
        }
        nestedTagNames.add(s);
    }

    public boolean nestedContains(String s) {
        return nestedTagNames.contains(s);
    }

    public boolean dropContains(String s) {
        return dropTagNames.contains(s);
    }

    protected void doPersist(MetadataPersist.Output s, int type)
        throws IOException
    {
        // Only type 220 is written. Each set is written as its count followed by one UTF-8 byte
        // array per name, with the nested set before the drop set.
        switch (type) {
          case 220:
            // store Strings as UTF-8 byte arrays
            s.writeInt(nestedTagNames.size());
            Iterator iter = nestedTagNames.iterator();
            while (iter.hasNext()) {
                s.writeByteArray(UTF8.convert((String)iter.next()));
            }
            s.writeInt(dropTagNames.size());
            Iterator iter1 = dropTagNames.iterator();
            while (iter1.hasNext()) {
                s.writeByteArray(UTF8.convert((String)iter1.next()));
            }
            break;
          default:
            throw new SearchRuntimeException("Unknown type specified.");
        }
    }

    protected void doHydrate(MetadataPersist.Input s, int type)
        throws IOException, ClassNotFoundException
    {
        switch (type) {
          // This format holds names read with readString rather than as byte arrays. The order is
          // the same as in type 220: the nested count and names, then the drop count and names.
          case 212:
            {
                int size = s.readInt();
                // doHydrate adds names and never clears the sets, so callers wanting only the
                // stored names must call clear first.
                for (int i = 0; i < size; i++) {
                    addNested(s.readString());
                }
                size = s.readInt();
                for (int i = 0; i < size; i++) {
                    addDrop(s.readString());
                }
            }
            break;
          case 220:
            {
                int size = s.readInt();
                for (int i = 0; i < size; i++) {
                    addNested(UTF8.convert(s.readByteArray()));
                }
                size = s.readInt();
                for (int i = 0; i < size; i++) {
                    addDrop(UTF8.convert(s.readByteArray()));
                }
            }
            break;
          default:
            throw new SearchRuntimeException("Unknown type specified.");
        }
    }
}
