package com.weldero.search.index.metadata;

import com.weldero.search.util.IntVector;
import com.weldero.util.ExternalizeUtils;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Map of field names to lists of values. The parser is meant to read the metadata stream
 * from a document.
 */
public class MetadataFieldValueList implements Externalizable
{
    public static final long serialVersionUID = 8187561361216947406L;

// for populating from the metadata stream...
    public static MetadataParsingInfo parsingInfo = new MetadataParsingInfo();

    protected static void resetTagNameSets() { parsingInfo.clear(); }

    protected static void addNestedTagName(String name) { parsingInfo.addNested(name); }

    protected static boolean isNestedTagName(String name) { return parsingInfo.nestedContains(name); }

    protected static void addDropTagName(String name) { parsingInfo.addDrop(name); }

    protected static boolean isDropTagName(String name) { return parsingInfo.dropContains(name); }

    /**
     * Layout is a var-int count, then for each value a var-int byte length and its UTF-8 bytes.
     * This is the version 2 form that readStringList expects.
     */
    public static void writeStringList(ObjectOutput out, List list) throws IOException {
        ExternalizeUtils.writeVarInt(out, list.size());
        Iterator li = list.iterator();
        while (li.hasNext()) {
            byte[] b = UTF8.convert((String) li.next());
            ExternalizeUtils.writeVarInt(out, b.length);
            out.write(b);
        }
    }

    /**
     * Version 1 values were stored with writeUTF and are read back with readUTF. Version 2 uses
     * the var-int length plus UTF-8 bytes from writeStringList. Any other version throws
     * IOException.
     */
    public static List readStringList(ObjectInput in, int version) throws IOException {
        int length;
        List list;
        switch (version) {
          case sExternalizeVersion1:
            length = ExternalizeUtils.readVarInt(in);
            list = new LinkedList();
            for (int i = 0; i < length; i++) {
                list.add(in.readUTF());
            }
            return list;

          case sExternalizeVersion2:
            length = ExternalizeUtils.readVarInt(in);
            list = new LinkedList();
            for (int i = 0; i < length; i++) {
                byte[] b = new byte[ExternalizeUtils.readVarInt(in)];
                in.readFully(b);
                list.add(UTF8.convert(b));
            }
            return list;
        }
        throw(new IOException("Invalid input version " + version));
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	// Always writes version 2 first, and readExternal picks the value reader from it. Keys always
	// use writeUTF and the entry count is a fixed 4-byte int, in both versions.
	ExternalizeUtils.writeVarInt(out, MetadataFieldValueList.sExternalizeVersion2);
	Set set = map.entrySet();
	Iterator i = set.iterator();
	out.writeInt(set.size());
	while (i.hasNext()) {
	    Map.Entry entry = (Map.Entry) i.next();
	    out.writeUTF((String) entry.getKey());
	    writeStringList(out, (List) entry.getValue());
	}
    }
    public void readExternal(ObjectInput in) throws IOException {
        int version = ExternalizeUtils.readVarInt(in);
        map = new TreeMap();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
	    String key = in.readUTF();
	    map.put(key, readStringList(in, version));
	}
    }

    /**
     * For streams that carry no leading version number. The caller must already know the data is
     * version 1.
     */
    public void readExternalVersion1(ObjectInput in) throws IOException {
        map = new TreeMap();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
	    String key = in.readUTF();
	    map.put(key, readStringList(in, sExternalizeVersion1));
	}
    }

    public static final int sExternalizeVersion1 = 1;
    public static final int sExternalizeVersion2 = 2;
    

    public void dump() {
	FVLIterator iter = getIterator();
	while (iter.next()) {
	    Iterator iter2 = iter.fValue.iterator();
	    while (iter2.hasNext()) {
		System.out.print(iter.fName);
		System.out.print("=");
		System.out.println((String)iter2.next());
	    }
	}
    }

    /**
     * Sums String.length(), so this counts UTF-16 units, not bytes.
     */
    public int getRawDataSizeInChars() {
        int size = 0;
	FVLIterator iter = getIterator();
	while (iter.next()) {
	    Iterator iter2 = iter.fValue.iterator();
	    while (iter2.hasNext()) {
                String v = (String)iter2.next();
                size += v.length();
            }
        }
        return size;
    }

    private TreeMap map;
    private boolean fDropWhitespaceValues = true;

    public MetadataFieldValueList() {
	map = new TreeMap();
    }

    public MetadataFieldValueList(boolean dropWhitespaceValues) {
	map = new TreeMap();
        fDropWhitespaceValues = dropWhitespaceValues;
    }

    /**
     * Only the map is copied. Both objects share the value lists, so adding a value to an existing
     * name through either one changes both.
     */
    public MetadataFieldValueList(MetadataFieldValueList fvl) {
	map = new TreeMap(fvl.map);
	fDropWhitespaceValues = fvl.fDropWhitespaceValues;
    }

    public String toString() {
        return map.toString();
    }

    /**
     * Returns the stored list itself, or null when the name is absent.
     */
    public List get(String name) {
	return (List) map.get(name);
    }

    public String getFirst(String name) {
	List list = (List) map.get(name);
	if (list == null || list.size() <= 0) {
	    return null;
	}
	return (String) list.get(0);
    }

    /**
     * Replaces the whole list as given, with no null or blank filtering.
     */
    public void put(String name, List values) {
	map.put(name, values);
    }
    /**
     * True for an empty string too. Only space, CR, LF, tab and '?' count as blank here, which is
     * a narrower set than Character.isWhitespace.
     */
    private static final boolean isEmpty(String s) {
        int length = s.length();
        for (int i=0;i<length;i++) {
            if (" \r\n\t?".indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends to the name's list in arrival order and keeps duplicates. A null name or value is
     * ignored. Blank values are dropped only when fDropWhitespaceValues is set.
     */
    public void put(String name, String value) {
	if (name == null) return;
	if (value == null) return;
        if (fDropWhitespaceValues && isEmpty(value)) return;

	List list = (List) map.get(name);
	if (list == null) {
	    list = new LinkedList();
	    map.put(name, list);
	}
	list.add(value);
    }

    public void remove(String name) {
	map.remove(name);
    }

    public boolean isEmpty() {
	return map.isEmpty();
    }

    public void clear() {
	map.clear();
    }
    public int size() {
        return map.size();
    }

    /**
     * When UTF8.interpret yields null, the existing entries are kept, not cleared.
     */
    public MetadataFieldValueList parse(byte[] buffer, int start, int length) {
        String b = UTF8.interpret(buffer, start, length);
        if (b != null) parse(b);
	return this;
    }
    public MetadataFieldValueList parse(byte[] buffer) {
        String b = UTF8.interpret(buffer);
        if (b != null) parse(b);
	return this;
    }


    /**
     * Replaces all previous entries, except that a null buffer leaves them untouched.
     */
    public MetadataFieldValueList parse(String buffer) {
	if (buffer == null) return this;
	map.clear();
	doParse(buffer);
        return this;
    }

    /**
     * Call next() before reading fName or fValue. At the end it returns false and leaves the last
     * pair in place.
     */
    public static class FVLIterator {

        Iterator fI;
        String   fName;
        List     fValue;

        protected FVLIterator(Map map) {
            fI = map.entrySet().iterator();
        }

        public boolean hasNext() {
            return fI.hasNext();
        }

        public boolean next() {
            if (!fI.hasNext()) return false;
            Map.Entry entry = (Map.Entry)fI.next();
            fName = (String)entry.getKey();
            fValue = (List)entry.getValue();
            return true;
        }

        public String getName() {
            return fName;
        }

        public List getValue() {
            return fValue;
        }
    }

    public FVLIterator getIterator() {
        return new FVLIterator(map);
    }

    /**
     * A tag is '<', a name with no whitespace, then '>'. Anything with attributes is skipped.
     * stack holds the (left, right) bounds of enclosing open tags, pushed left then right. The
     * current open tag's name is buffer[lastStartLeft, lastStartRight).
     */
    protected void doParse(String buffer) {
	IntVector stack = new IntVector.Basic(200);
	int maxI = buffer.length();
	// some utility iteration variables
	// for skipping over nested content
	// the top level starts as nested
	boolean lastIsNested = true;
	int lastStartLeft = -1;
	int lastStartRight = -1;
	// we use the 'processedUpTo'
	// variable to make sure we don't
	// have leading/trailing cruft
	int processedUpTo = 0;
	//--
	// we do our own iteration here in
	// order to handle bad stuff
	for (int i = 0; i < maxI; i++) {
	    char c = buffer.charAt(i);
	    // we only care when we see a
	    // starting tag
	    if (c != '<') {
		continue;
	    }
	    // scan ahead for the closing '>'
	    int start = i+1;
	    int end = i+1;
	    while (true) {
		// easy test that we
		// don't handle
		if (end >= maxI) {
		    // A tag left unterminated at the end returns at once, without the trailing-text log
		    // below.
		    return;
		}
		c = buffer.charAt(end);

		if (c == '>') {
		    // "<>" is not a tag; the scan restarts at the next '<'.
		    if (end == start) {
			// <> : skip ahead to the next '<'
			do {
			    if (++end >= maxI) {
				return;
			    }
			    c = buffer.charAt(end);
			} while (c != '<');
			start = end+1;
			end++;
			continue;
		    }
		    // ok we're here, then we have
		    // either an end tag or a start tag
		    if (end < maxI && buffer.charAt(start) == '/') {
			// possible end-tag case
			// before assuming this
			// test for the same name
			// as the we were previously
			// working on.
			if ((end - start) == (lastStartRight - lastStartLeft+1)) {

			    // The name length has already matched, since end-start counts the '/'. This
			    // compares the characters of "/name" with the open tag's name.
			    int s = lastStartLeft;
			    int e = start+1; // skip over the slash
			    if (s > 0 && e > 0) {
				// should be true, but let's be really sure
				while (e < end && buffer.charAt(s) == buffer.charAt(e)) {
				    s++;
				    e++;
				}
			    }
			    if (e >= end) {
				// we have an end-tag
				String tagName = buffer.substring(lastStartLeft, lastStartRight);
				// if we have an end tag, then we know if
				// we were processing a nested tag we
				// have a legitimate end tag
				if (lastIsNested && processedUpTo > (lastStartRight+1)) {
				    // however we may have dumped 
				    // previous data if the new stuff '
				    // isn't nested, we won't get 
				    // a chance to write the data 
				    // for the previous tag so we need 
				    // to drop it.  if there's non white 
				    // space chars between processedUpTo
				    // and start-1 then we throw out
				    // the previous tag's data
				    for (int j = processedUpTo; j < start-1; j++) {
					if (!Character.isWhitespace(buffer.charAt(j))) {
					    Log.log.write("Dropping metadata information at index " + processedUpTo + " which equals '" + buffer.substring(processedUpTo, start-1) + "'", 3);
					    break;
					}
				    }
				    // processedUpTo isn't updated
				} else {
				    // put the result
				    // don't save the name of the tag
				    // if it is supposed to be dropped
				    if (!parsingInfo.dropContains(tagName)) {
					// For a tag that is not nested, inner markup was never parsed, so
					// "<A><B>x</B></A>" gives A="<B>x</B>".
					String value = buffer.substring(lastStartRight+1, start-1);
					put(tagName, value);
				    }
				    // now, if the next tag isn't nested
				    // we can just ignore it...
				    // so reset this
				    lastIsNested = true;
				}
				// pop off the stack
				if (!stack.isEmpty()) {
				    // Pops in reverse push order to restore the enclosing tag. lastIsNested is
				    // true on both paths here.
				    lastStartRight = stack.pop();
				    lastStartLeft  = stack.pop();
				} else {
				    lastStartRight = -1;
				    lastStartLeft  = -1;
				}
				// yeah, we have a great tag
				// with really nested stuff in between
				processedUpTo = end+1;
			    }
			}
		    } else {
			// possible start-tag case

			// if lastIsNested is false
			// we can't have a complex
			// subtag, so we can
			// skip this test
			if (lastIsNested) {
			    // If we have just started
			    // or if all the characters
			    // between processedUpTo
			    // and start-1
			    // are white space then we
			    // can assume a new section
			    // we are assuming an end tag already,
			    // so it's ok not to be whitespace.
			    // The case of not having an end tag
			    // already is if we have
			    // lastStartLeft == -1.
			    // otherwise just skip
			    boolean bProcessTag = true;
			    // Inside an open nested tag, text before a child tag makes that child be ignored.
			    // At top level (lastStartLeft == -1), that text is only logged and the tag is
			    // still processed.
			    for (int j = processedUpTo; j < start-1; j++) {
				if (!Character.isWhitespace(buffer.charAt(j))) {
				    if (lastStartLeft == -1) {
					Log.log.write("Dropping metadata information at index " + processedUpTo + " which equals '" + buffer.substring(processedUpTo, start-1) + "'", 3);
				    } else {
					bProcessTag = false;
				    }
				    break;
				}
			    }
			    if (bProcessTag) {
				String tagName = buffer.substring(start, end);
				// Content is not pushed. Its value runs to the last "</Content>" in the whole
				// buffer, so inner tags are not parsed. Without a "</Content>" after it, only the
				// open tag is skipped.
				if (buffer.charAt(start) == 'C' &&
				    tagName.equals("Content")) {
				    // the special Content section
				    // we'll look for the last </Content> tag
				    // ourselves
				    int lastContent = buffer.lastIndexOf("</Content>");
				    if (lastContent > end) {
					if (!parsingInfo.dropContains("Content")) {
					    String value = buffer.substring(end+1, lastContent);
					    put("Content", value);
					}
					// skip over the end tag, too
					end = lastContent + 9;
				    }
				} else {
				    if (lastStartLeft != -1) {
					stack.push(lastStartLeft);
					stack.push(lastStartRight);
				    }
				    lastStartLeft  = start;
				    lastStartRight = end;
				    lastIsNested = parsingInfo.nestedContains(tagName);
				}
				// yes, we have a nice start tag
				// yes that means we're skipping the
				// characters between processedUpTo
				// and start-1, we're ok with that,
				// we keep moving
				processedUpTo = end+1;
			    }
			}
		    }
		    // The for loop's i++ resumes just past the '>'.
		    i = end;
		    break;
		}// END: case we found '>'
		// A second '<' restarts the name, so "<a<b>" reads tag "b".
		if (c == '<') {
		    // a new '<' restarts the tag
		    start = end+1;
		}
		// Whitespace means this was not a tag name. The scan resumes at the next '<'.
		if (Character.isWhitespace(c)) {
		    // whitespace inside a tag: skip ahead to the next '<'
		    while (true) {
			if (end >= maxI) {
			    return;
			}
			c = buffer.charAt(end);
			if (c == '<') {
			    start = end+1;
			    break;
			}
			end++;
		    }
		}
		end++;
	    }
	}// END: for each character
        // Trailing text after the last processed tag is logged, never stored.
        for (int j = processedUpTo; j < maxI; j++) {
            if (!Character.isWhitespace(buffer.charAt(j))) {
                Log.log.write("Dropping metadata information at index " + processedUpTo + " which equals '" + buffer.substring(processedUpTo, maxI) + "'", 3);
                break;
            }
        }
    }// END: doParse
}
