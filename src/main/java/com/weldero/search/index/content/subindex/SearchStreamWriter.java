package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class writes the new SearchStreams to an output file.
 * It simply uses the NIO to push the files to FileChannels and does maintain
 * the checksum for the entire file
 * 
 */
public class SearchStreamWriter implements IndexConstants {
	/** This sum is used for actual check sumed for the current stream */
	private SearchCheckSum sum;
	/** This is the file for which we are writing the stream */
	private FileChannel fc;	// shared channel from the ResourceCache
	/** This is the bb used to write pieces of the file */
	private ByteBuffer bb;	// used for writing
	/* This is the file's name */
	private String fileName;
	/** the posintion in file where the next write is going */
	private long pos;	// position in the file where we are writing
	
	// these are used during NybleCompress
	/** The current byte, only used during NybbleCompress */
	private int currentByte=0;
	/** the top of the byte, only used during NybbleCompress */
	private boolean bTopUsed=false;
	/** bottom half, only used during NybbleCompress */
	private int bottom;
	
	// These are used for the encoding of words
	/** This is the static length of the word to be encoded */
	private int wordLength;
	/** This is the temporary word used for encoding */
	private byte[] prevWord;
	/** This is the temporary word length used for encoding */
	private int prevWordLength;

	// These are members used in preWrite
	/** This is the preWriteBuffer */
	private int[] preWriteBuffer;
	/** This is the size of total preWrites already written */
	private int preWriteBufferSize;
	/** used in flushPreWrite, position in prewrite buffer */
	private int i;

	

	/**
	 * The file is opened or created through the shared cache and truncated, so earlier contents
	 * are lost for every holder of that channel. The pre-write array holds
	 * (maxNumberOfBufferedWrites+1)*10 bytes between calls to flushPreWrite.
	 */
	public SearchStreamWriter(String fileName, int maxNumberOfBufferedWrites) {		
		// initialize the checksum
		sum= new SearchCheckSum();			
		prevWord=new byte[1024];
		
		// save the filename
		this.fileName=fileName;

		// start it at zero
		this.pos=0;
		
		// grab a buffer and clear it, a cached buffer may still hold flipped info
		bb=ResourceCache.rc.getBuffer();
		
		bb.clear();
		
		// Open the file channel, shared through the ResourceCache
		fc=ResourceCache.rc.getFileChannel(fileName);
				
		// zero length regular files
		 try {
				// truncate also moves a channel position that lies past the end back to 0, so the
				// relative writes in flushbb start at the beginning of the file.
				fc.truncate(0);
		} catch (IOException e) {
				throw new SearchRuntimeException("Can't reset file to length 0",e);
		}
		
		// Prebuffer only (maxNumberOfBufferedWrites+1) * 10 integers
		preWriteBuffer = new int[(maxNumberOfBufferedWrites+1)*10];
		 
					 
		 sum.reset();

	}

	public void writeCompressed(long a, boolean bUseNyble) {
		if (a<0) throw new SearchRuntimeException("Can't write negative longs ("+a+").");
		if (!bUseNyble) writeByteCompressed(a,false);
		else writeNybleCompressed(a,false);
	}

	/**
	 * The WithBuffer variants only queue bytes. They reach the file, the checksum and pos when
	 * flushPreWrite runs.
	 */
	public void writeCompressedWithBuffer(long a, boolean bUseNyble) {
		if (a<0) throw new SearchRuntimeException("Can't write negative longs ("+a+").");
		if (!bUseNyble) writeByteCompressed(a,true);
		else writeNybleCompressed(a,true);
	}
	
	public void writeByteCompressed(long a) {
		if (a<0) throw new SearchRuntimeException("Can't write negative longs ("+a+").");
		writeByteCompressed(a,false);
	}

	public void writeByteCompressedWithBuffer(long a) {
		if (a<0) throw new SearchRuntimeException("Can't write negative longs ("+a+").");
		writeByteCompressed(a,true);
	}

	public void writeNybleCompressed(long a) {
		if (a<0) throw new SearchRuntimeException("Can't write negative longs ("+a+").");
		writeNybleCompressed(a,false);
	}
	
	public void writeNybleCompressedWithBuffer(long a) {
		if (a<0) throw new SearchRuntimeException("Can't write negative longs ("+a+").");
		writeNybleCompressed(a,true);
	}
	
	public void writeCompressedWord(byte[] word) {
		writeCompressedWord(word, false);
	}
	
	public void writeCompressedWordWithBuffer(byte[] word) {
		writeCompressedWord(word, true);
	}
	
	public long getPreWriteBufferSize() {
		return preWriteBufferSize; 
	}
	
	public void flushPreWrite() {
		 // Queued bytes go through the direct path in queue order, so they are checksummed and
		 // counted in pos now.
		 for(i = 0; i < preWriteBufferSize ; i++) {
			 write(preWriteBuffer[i], false);	 
		 }
		 preWriteBufferSize=0;
	}

	/**
	 * The pending half byte joins the pre-write queue instead of going to the file. Use this when
	 * the nybles before it were queued too.
	 */
	public void alignPreWrite() {
		 // if top nybble is used, write it and align
		if (bTopUsed) {
			write(currentByte,true);
			bTopUsed=false;
		}
	}

	// align writes the current byte, if it is not aligned
	public void align() {
		 // if top nybble is used, write it and align
		if (bTopUsed) {
			write(currentByte,false);
			bTopUsed=false;
		}
	}
	
	/**
	 * Call flushPreWrite before this, because queued bytes are not written here. The order is:
	 * half byte, then buffer flush, then force, and only then are the buffer and channel handed
	 * back.
	 */
	public void done() {
		try {
			// if top nybble is used, write it and align
			if (bTopUsed) write(currentByte,false);
			
			// if we have any data left, write it to disk and clear the buffer
			if (bb.position()!=0) {
				flushbb();
			}
			
			// force a sync to disk of the new file
			fc.force(true);

			// return the ByteBuffer
			ResourceCache.rc.returnBuffer(bb);

			// close the fc channel
			ResourceCache.rc.closeFileChannel(fileName);
			
		} catch(IOException e) {
			throw new SearchRuntimeException("Can't sync and close file "+fileName,e, 1);
		}
	}
	
	public long getCheckSum() { return sum.getValue(); }
	
	public long currentPos() {
		return pos;
	}
	
		
	/**
	 * Same byte format that readByteCompressed decodes. Example: 300 is written as 0xAC then 0x02,
	 * and zero is written as the single byte 0x00.
	 */
	private void writeByteCompressed(long a, boolean bUseBuffer) {
		// loop on bytes, writing 7 bits at a time
		while(true) {
			// all but top bottom is in use
			// bottom gets last 7 bits
			bottom=(int) (a & 0x7F);
			// shift over 7 bits for next bytes
			a>>=7;
			// if no more data write and break
			if(a==0) {
				write(bottom,bUseBuffer);
				return;
			}
			// otherwise write | 0x80 (top bit is set)
			else write(0x80 | bottom,bUseBuffer);
		}
	}
	
	/**
	 * The last nyble may be left pending in currentByte. Only the next nyble, align, alignPreWrite
	 * or done writes it. Example: 10 gives nybles 0xA and 0x1, packed into the byte 0xA1.
	 */
	private void writeNybleCompressed(long a, boolean bUseBuffer) {
		// loop on nybles, writing 3 bits at a time
		while(true) {
			// all but top bottom is in use
			// bottom gets last 3 bits
			bottom=(int) (a & 0x07);
			// shift over 3 bits for next bytes
			a>>=3;
			// if no more data write and break
			if(a==0) {
				writeNyble(bottom,bUseBuffer);
				return;
			}
			// otherwise write | 0x08 (top bit is set)
			else writeNyble(0x08 | bottom,bUseBuffer);
		}
	}
	
	private void writeNyble(int n, boolean bUseBuffer) {
		// top nyble already used: add the bottom nyble, write the byte, clear bTopUsed
		if (bTopUsed) {
			write(currentByte | n,bUseBuffer);
			bTopUsed=false;
		}
		// store as top nyble, set bTopUsed
		else {
			currentByte=n << 4;
			bTopUsed=true;
		}
		
	}
	
	/**
	 * Both word and the previous word are zero-terminated. Example: after "cab", the word "cac" is
	 * written as 0x82 then 0x00.
	 */
	private void writeCompressedWord(byte[] word, boolean bUseBuffer) {
		// get the length of this prefix
		wordLength=0;
		
		// get the delta first
		while(wordLength<1023 && word[wordLength]==prevWord[wordLength]) 
			wordLength++;
		
		// measure the full word before any byte is written
		int end=wordLength;
		if (word[end]-prevWord[end]==1) end++;
		while (end<1024 && word[end]!=0) end++;
		if (end>127) throw new SearchRuntimeException(
				"Attempted to write a compressed word longer than 127 bytes");
		
		// see if the byte after that is exactly one greater
		if (word[wordLength]-prevWord[wordLength]==1) {
			// 0x80 marks that the next byte is the previous word's byte plus one, so that byte
			// itself is not written.
			write(0x80 | wordLength,bUseBuffer);
			wordLength++;
		}
		// otherwise just write the word length
		else write(wordLength,bUseBuffer);
		
		// continue while the word still has more bytes
		while (wordLength<1024 && word[wordLength]!=0) write(word[wordLength++],bUseBuffer);
		
		// write the zero byte to the file
		write(0,bUseBuffer);
				
		// set the start of the new word to be the prefix word
		copyWord(word);

	}
	
	/** copyWord: copy a given word into this prevWord */
	private void copyWord(byte[] word) {
		prevWordLength=0;
		while(prevWordLength<1024 && word[prevWordLength]!=0) {
			prevWord[prevWordLength]=word[prevWordLength];
			prevWordLength++;
		}
		prevWord[prevWordLength]=0;
	}
	
	/** The method used throughout this class to write a byte 
	 *  to the underlying byte buffer
	 */
	private void write(int b, boolean bUseBuffer) {		
		
		// Direct bytes are checksummed and counted as they enter bb. A full bb is flushed at once,
		// so there is always room for the next put.
		if (!bUseBuffer) {
			
			bb.put ((byte) b);
			
			sum.update(b);
			
			// if we have no more room, flush the bb to disk and clear it
			if (bb.remaining()==0) 
				flushbb();  
			
			pos++;
		}
		else {
			// No bounds check here; the array size set in the constructor is the limit.
			preWriteBuffer[preWriteBufferSize++]=b;
		}

	}
	
	private void flushbb() {
		 try {
				// Writes until drained, because one write call may take fewer than all remaining
				// bytes.
				bb.flip();
				while(bb.hasRemaining()) {
					fc.write(bb);
				}
				bb.clear();
		 	} 
		 	catch (IOException e) {
		 		throw new SearchRuntimeException("Can't write to file "+fileName, e, 1);
			}
	}
}
