/*
 * Wraps an IndexManager and the IndexObject it hands out, and forwards postings, proximity and
 * word-range requests to that object. The constructor acquires an IndexObject for the index's own
 * config. setNewConfig releases the current object before acquiring one for the new config, and
 * done releases it without acquiring another. makeNewIndex is a static setup step that prepares an
 * index directory with empty starting files.
 */
package com.weldero.search.index.content;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Config;
import com.weldero.search.index.Index;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.IndexUtils;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.WordIter;
import com.weldero.util.FileUtils;
import com.weldero.util.UTF8StringRange;

import java.io.File;

public class ContentPart implements IndexConstants {
    public IndexManager im;
    public IndexObject io;

    public ContentPart(Index idx) {
        im = new IndexManager(idx);
        io = im.getIndex(idx.getConfig());
    }

    public void setNewConfig(Config cfg) {
        im.releaseIndex(io);
        io = im.getIndex(cfg);
    }

    public void done() {
        im.releaseIndex(io);
    }

    public ObjectIterator getIterator(Term t,int maxInternalObjectID) {
        return io.getPostingsIterator(t,maxInternalObjectID);
    }

    public ObjectIterator getIterator(Term t, Term t2,int dist,int maxInternalObjectID,boolean bHasDirection) {
        return io.getPostingsIterator(t,t2,dist,maxInternalObjectID,bHasDirection);
    }

    public WordIter getPostingsWordIterator(UTF8StringRange range) {
        return io.getPostingsWordIterator(range,true);
    }

    // building the iterator fills the term's occurrence counts, which are summed here
    public int getTokenCount(String word,int maxInternalObjectID) {
	// The term carries only the word, so the count covers every field, and the iterator built next
	// is never advanced.
	Term t = new Term(null,null,null,new String[]{word});
        io.getPostingsIterator(t,maxInternalObjectID);
	long result = 0;
        for(int iTemp = 0; iTemp < t.fNOccurrencesCWI.length; iTemp++)
            result += t.fNOccurrencesCWI[iTemp];
	// The sum is kept as a long and narrowed only on return, so a total above Integer.MAX_VALUE
	// wraps when cast to int.
	return (int)result;
    }

    public void delete(int iInternalID) {
    }

    public static void makeNewIndex(Index index) {
        String idxDirectory = index.getIndexDirectory();

        IndexUtils.ensureDirectoryExists(idxDirectory);
 		File[] f = new File(idxDirectory).listFiles();
	
		for ( int i = 0; i < f.length; i++ ) {
			String name = f[i].getName();
			// indexOf matches ".ctl" anywhere in the name, so a name such as "a.ctl.old" also
			// stops the build before any file is created.
			if ( name.indexOf(".ctl") >= 0 )
    	       			throw new SearchRuntimeException("Target index directory "+idxDirectory+" contains a .ctl file ("+
				       					f[i].getName()+").", 
						       			1);
    	   	}
 		// The three starting files are created only after the directory check passes, each named
 		// with the ".0" suffix.
 		IndexUtils.createNewFile(idxDirectory+FileUtils.fs+"accumLog"+".0");
 		IndexUtils.createNewFile(idxDirectory+FileUtils.fs+"metaLog"+".0");
 		IndexUtils.createNewFile(idxDirectory+FileUtils.fs+"checkpoint"+".0");
    }
}
