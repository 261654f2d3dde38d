package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/** 
* Resource Cache 
* A set of ByteBuffers to be used by SearchWriters and SearchReaders
* so we don't waste a lot of time creating and garbage collecting 
* ByteBuffers.
* 
* This is global, not allocated per index.
*/
public class ResourceCache implements IndexConstants {

	/**
	 * Set by the constructor itself. Every reader, writer and skip reader here reaches the cache
	 * through this field, so initGlobalResourceCache must run before the first of them is built.
	 */
	public static ResourceCache rc=null;
	public static void initGlobalResourceCache(IniSection conf) {
		// A second call is ignored, so settings from a later IniSection never take effect.
		if (rc==null) rc=new ResourceCache(conf);
	}
	
	
	/** maximum number of direct buffer I/Os for this SearchLib instance */
	protected int maximumNumberOfDirectBuffers;
	/** size of direct buffers */
	protected int sizeOfDirectBuffers;
	/** use direct buffers */
	protected boolean bUseDirectBuffers;
	/** num. buffers used */
	protected int numberOfBuffers;
	public int getNumberOfBuffers() {return numberOfBuffers;}
	
	/** List of recently freed ByteBuffers */
	protected LinkedList linkedListOfByteBuffers=new LinkedList();
	
	/** Simply gets the variables from the inisections passed in 
	 *  Making them private forces you to use the globals and not
	 *  create a new resource cache
	 *  DEFAULTS:
	 *  	SizeInBytesIOBuffers 4096       ; size in bytes, as int 
     *  	MaximumNumberCachedIOBuffers 100 ; number of buffers we will cache 
     *  	UseSystemIOBuffers true ; use direct buffers
	 */ 
	private ResourceCache(IniSection conf) {
		// The maximum limits only the buffers kept in the free list. Buffers handed out are never
		// capped.
		maximumNumberOfDirectBuffers=conf.getNonZeroPositiveInteger("MaximumNumberCachedIOBuffers",100);							
		sizeOfDirectBuffers=	 	conf.getNonZeroPositiveInteger("SizeInBytesIOBuffers",4096);
		bUseDirectBuffers=			conf.getBoolean("UseSystemIOBuffers",true);		
		numberOfBuffers=0;
		rc=this;
	}
	

	/** Global getBuffer, looks for a recently freed ByteBuffer
	 *  in the list, if none available, allocates a new fresh ByteBuffer
	 */
	public synchronized ByteBuffer getBuffer() {
		// remember we have given out another buffer
		numberOfBuffers++;
		
		// An empty free list means a fresh allocation. numberOfBuffers has already counted the
		// buffer either way.
		if (linkedListOfByteBuffers.size()==0) { 
			if (bUseDirectBuffers)
				return ByteBuffer.allocateDirect(sizeOfDirectBuffers);
			else
				return ByteBuffer.allocate(sizeOfDirectBuffers);
		}
		// A cached buffer keeps the position and limit its last user left, so callers must clear
		// or seek before using it.
		return (ByteBuffer)linkedListOfByteBuffers.removeFirst();
	}


	/** global return buffer 
	 *  Add the recently freed buffer to the list
	 *  If we have too many buffers, throw this one away
	 */
	public synchronized void returnBuffer(ByteBuffer bb) {
		// A null return is ignored and does not lower the count.
		if (bb==null) return;
		// reduce number of buffers by one
		numberOfBuffers--;	
		// if we have too many, don't cache it
		if (linkedListOfByteBuffers.size()>=maximumNumberOfDirectBuffers) {
			// A dropped buffer is left to the garbage collector, but the count still goes down.
			bb=null; // remove
		}
		else {
			// good, we have some room, cache it
			linkedListOfByteBuffers.addFirst(bb);
		}
		// A negative count means there were more returns than getBuffer calls.
		if (numberOfBuffers<0) throw 
			new SearchRuntimeException("More I/O buffers were returned than put out");
	}
	
	/** 
	 * Shared FileChannels, one per file name, reference counted.
	 * Every caller asking for the same file gets the same FileChannel.
	 */

	public class HashMapEntry{
		public String fullyQualifiedFileName;
		public FileChannel fc;
		/**
		 * Starts at 1 for the caller that opened the channel. Each getFileChannel adds one and
		 * each closeFileChannel removes one.
		 */
		public int refCount;
		public HashMapEntry(String fqfn, FileChannel fc)
		{
			this.fullyQualifiedFileName=fqfn;
			this.fc=fc;
			this.refCount=1;
		}
	}
	
	// index is full filename, entry is a hmapentry
	protected HashMap fcHashMap=new HashMap();
	
	public int count=0;
	
	/**
	 * The same name returns the same channel and adds a reference, so each call must be matched by
	 * one closeFileChannel. Mode "rw" creates the file if it is missing.
	 */
	public synchronized FileChannel getFileChannel(String fullyQualifiedFileName) {
								
		// lookup the file name
		String key=fullyQualifiedFileName.intern();
		HashMapEntry hme=(HashMapEntry)fcHashMap.get(key);
		
		// if found return it
		if (hme!=null) {
			hme.refCount++;
			return hme.fc;
		}
		
		// not found, need to open channel on file
		try {
			// construct the entry
			RandomAccessFile raf = new RandomAccessFile (fullyQualifiedFileName, "rw");
	        hme=new HashMapEntry(fullyQualifiedFileName,raf.getChannel());
	        // put it into the hash 
	        fcHashMap.put(key,hme);        
			
		} catch (FileNotFoundException e) {
			// Because "rw" creates missing files, this fires only when the path cannot be opened
			// or created.
			throw new SearchRuntimeException("Can't find file "+fullyQualifiedFileName, e);
		}
		return hme.fc;
	}
	
	public synchronized void closeFileChannel(String fullyQualifiedFileName) {

		// Remove it and close it
		String key=fullyQualifiedFileName.intern();
		HashMapEntry hme=(HashMapEntry)fcHashMap.get(key);
		// An unknown name is ignored, so an extra close after the entry is gone does nothing.
		if (hme==null) return;
							
		// decrement reference count,  if zero left we delete it
		hme.refCount--;
		if (hme.refCount==0) {
			try {				
					// Close comes before remove, so if close throws, the entry stays in the map.
					hme.fc.close();
				    fcHashMap.remove(key);
			} catch (IOException e) {
				throw new SearchRuntimeException("I/O error closing file "+fullyQualifiedFileName,e);
			}
		}

	}
	
	/**
	 * Keeps the old reference count, so the holders' later closeFileChannel calls still balance on
	 * the reopened channel.
	 */
	public synchronized FileChannel tryToRecoverFileChannel(String fullyQualifiedFileName, Exception e) {

		String key=fullyQualifiedFileName.intern();
		HashMapEntry hme;
				
		// reference count to give the reopened channel
		int refCount=1;
		
		// no need to recover if it's already open and okay
		hme=(HashMapEntry)fcHashMap.get(key);
		if (hme!=null) {
			// If another holder has already reopened the channel, that channel is shared instead
			// of opening a second one.
			if (hme.fc.isOpen()) return hme.fc;
						
			// remember the previous refcount
			refCount=hme.refCount;
			
			// take it out!
			fcHashMap.remove(key);
		}
		
		// try this recover 10 times with a 1 second pause between fails
		for(int i=0;i<10;i++) {
			try {
				// only log for the first recovery
				if (0==i) Log.log.write("Attempting to recover file "+fullyQualifiedFileName+
						" from I/O Error",2);

				RandomAccessFile raf = new RandomAccessFile (fullyQualifiedFileName, "rw");
				FileChannel fc=raf.getChannel();
		        hme=new HashMapEntry(fullyQualifiedFileName, fc);
		        hme.refCount=refCount;
		        fcHashMap.put(key,hme);
		        return fc;	// return the recovered file channel
				} catch (Exception ex) {
					// wait one second
					try {
							// Up to 10 tries, about 10 seconds at worst. The sleep happens inside
							// this synchronized method, so every other cache call waits until it
							// finishes.
							Thread.sleep(1*1000);
					} catch (Exception exx) {
					}
				}
		}
		// The cause is the caller's original exception, not the last retry's.
		throw new SearchRuntimeException("Couldn't recover file "+fullyQualifiedFileName+
				" from I/O Error", e);
	}
	
	public synchronized void printOutCurrentOpenFileChannels() {
		Set keys=fcHashMap.keySet();
		Iterator iterator=keys.iterator();
		System.out.println("Open FileChannels");
		while(iterator.hasNext()) System.out.println((String)iterator.next());
	}
	
	public synchronized boolean allFilesReturned() {
		// True only when every channel has been closed down to a zero count.
		return (fcHashMap.size()<=0);
	}
	
}
