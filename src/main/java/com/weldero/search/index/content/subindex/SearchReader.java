package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class wraps the NIO for reading files.
 * It simply reads bytes and allows for decode of compressed longs
 * It also has built in check summing which is optional for any stream.
 */
public class SearchReader implements IndexConstants {
	/** FileChannel being read from */
	private FileChannel fc;
	/** ByteBuffer from the ResourceCache used for I/O */
	private ByteBuffer buffer;
	/** Name of the file being read, for error handling */
	private String fileName;
	/** The position in the file of the first byte in the currently loaded buffer */
	private long posOfBufferInFile;
	/** This bool and this int are used to read half a byte 
	 * 	if the last Byte read was only half used, we keep track with this bool */
	private boolean bUseRemainingNyble;
	/** and keep track of the byte */
	private int currentByte;
	/** Initial position for the reader, used by reset */
	private long initialPosition;

	/** A SearchCheckSum object, used if we are checksuming */            
	private SearchCheckSum sum;                                     
	/**  bCalculateChecksum is On when we are checksumming, off otherwise */      
	private boolean bCalculateChecksum;
	/** bFirstRead delays the first read of the buffer until the first
	 *  read or seek, so the constructor and reset don't have to read
	 */
	private boolean bFirstRead;
	/** This is the previous word used when decoding compressed words */
	private byte[] prevWord;


	/** This simple constructor just makes a reader from the FileChannel,
	 *  grabs a ByteBuffer and makes a SearchCheckSum object.
	 *  Nothing is read until the first read or seek.
	 */
	public SearchReader(FileChannel fc,String fileName, long initialPosition) {
		// intialize the members
		sum=new SearchCheckSum();
		bCalculateChecksum=false;
		bFirstRead=true;
		prevWord=new byte[1024];
		
		
		// Save the file channel
		this.fc=fc;
		this.fileName=fileName;
		this.initialPosition=initialPosition;
		
		// grab a buffer
		buffer=ResourceCache.rc.getBuffer();
		posOfBufferInFile=initialPosition+1;
		// leave buffer empty
	}

	/**
	 * Returns the buffer to the shared cache but does not close the channel. Call it exactly once:
	 * an extra call can drive the cache count negative and throw.
	 */
	public void done() { 
		ResourceCache.rc.returnBuffer(buffer);
	}
	
	/* seek(): seeks to given pos in file and reads it in to buffer (if we haven't already read it)
	 * if the position is inside the currently loaded buffer, only the buffer position is moved
	 * */
	public void seek(long position) {
		// bFirstRead forces a file read, because the buffer holds nothing valid yet. In both
		// branches any half-used nyble is dropped.
		if (bFirstRead || position < posOfBufferInFile || position >= posOfBufferInFile+buffer.limit())
			seek2(position);
		else {
			// The difference is below buffer.limit(), so the cast to int cannot overflow.
			buffer.position((int) (position-posOfBufferInFile));
			bUseRemainingNyble=false;
		}
	}
	
	/** Do actual seek here */
	private void seek2(long position) {
		bFirstRead=false;		
		
		buffer.clear();					// get this buffer ready for reading from file
		try {
			// At end of file, read returns -1 and leaves the buffer empty. The flip then gives
			// limit 0, and the next readByte goes to loadBuffer.
			fc.read(buffer,position);	// read the file into the buffer	
		} catch(IOException e) {
			// The shared channel is closed first, so tryToRecoverFileChannel sees it closed and
			// reopens it instead of handing it back.
			try {fc.close();}
			catch(Exception ex) {throw new SearchRuntimeException("Can't close file for recovery "+
					fileName,ex,1);}
			// Only this reader's field is replaced. Other holders get the same reopened channel
			// when their own next call fails.
			fc=ResourceCache.rc.tryToRecoverFileChannel(fileName, e);
			
			// try this again, not using a loop so there won't
			// be more than 2 retries per read
			buffer.clear();
			try {
				fc.read(buffer, position);
			} catch (IOException ex) {
				throw new SearchRuntimeException("I/O error on file after recovery "+fileName, ex, 1);
			}
		}
		
		buffer.flip();					// flip the buffer, now ready for get operations
		posOfBufferInFile=position;		// record where this buffer is reading from
		bUseRemainingNyble=false;		// we will always lose this value when reseeking
	}

	/**
	 *	getPosition: get current position in file
	 *	based on the position of the first byte and how much is used of the current buffer
	 */
	public long getPosition() { 
		// Before the first read the buffer is empty, so the delayed seek runs here to give a real
		// position.
		if(bFirstRead)
			seek2(initialPosition);	
		return posOfBufferInFile+buffer.position(); 
	}

	/**
	 * readByteCompressed: Read bytes until the bytes we have read dont start with a 1,
	 * and Shift < a 64 bit long
	 */
	public long readByteCompressed() {
		// Base-128, low seven bits first, with the top bit set on every byte but the last.
		// Example: 300 is stored as 0xAC 0x02, which gives 44 + (2<<7) = 300. Returns -1 only when
		// the file ends before the first byte; an end inside a value throws.
		long result=0;
		int b, numberOfBits=0;
		
		// get first byte, return -1 if we are at EOF
		if ((b=readByte(false))==-1) return -1;
		
		while(true) {
			result |= (long)(b & 0x7F) << numberOfBits;
			// get the last thing first if MSB (top bit) is clear
			if ((b & 0x80)==0)  break;
				
			// read the next byte, which must exist at this point 
			b=readByte(true);
			
			// increment bit count
			numberOfBits+=7;
			// The tenth byte lands at bit 63. An eleventh continuation byte means corrupt data.
			if (numberOfBits>=64) throw new SearchRuntimeException("Read a bad byte encoded long from file "+fileName,1);
		}
		// Bits shifted into bit 63 give a negative result, which the writer never produces.
		if (result<0) throw new SearchRuntimeException("Read a negative byte from file "+fileName,1);
		return result;
	}

	/**
	 * readNybleCompressed: Read nybles until the nybles we have read dont start with a 1,
	 * and Shift < a 64 bit long
	 */
	public long readNybleCompressed() {
		// Same scheme, with 3 data bits per nyble and 0x08 as the continuation flag. Example: 10
		// is stored as nybles 0xA then 0x1, which gives 2 + (1<<3) = 10.
		long result=0;
		int b, numberOfBits=0;
		result=0; 
		numberOfBits=0;
		
		// get first nyble, return -1 if we are at EOF
		if ((b=readNyble(false))==-1) return -1;
		
		while(true) {
			result |= (long)(b & 0x07) << numberOfBits;
			// get the last thing first if top bit of the nyble is clear
			if ((b & 0x08)==0)  break;
				
			// read the next nyble, which must exist at this point 
			b=readNyble(true);
			
			// increment bit count
			numberOfBits+=3;
			// The 22nd nyble lands at bit 63, so one more continuation throws.
			if (numberOfBits>=64) throw new SearchRuntimeException("Read a bad byte encoded long from file "+fileName,1);
		}
		if (result<0) throw new SearchRuntimeException("Read a negative byte from file "+fileName,1);
		return result;
	}

	public long readCompressed(boolean bUseNyble) {
		if (bUseNyble) return readNybleCompressed();
		else return readByteCompressed();
	}
	
	/**
	 * Format: a prefix byte, then the remaining bytes, then a zero terminator. The prefix's low
	 * seven bits count bytes shared with the previous word, and its top bit means the next byte is
	 * the previous word's byte plus one. Example: after "cab", the bytes 0x82 0x00 decode to "cac"
	 * and return 3. Returns -1 if the file ends before the prefix.
	 */
	public int readCompressedWord(byte[] word) {
		int prefix, i=0;
		
		// Get first prefix, return -1 if we are at EOF
		if ((prefix=readByte(false))==-1) return -1;

		// get the prefix bytes first
		while(i<(prefix & 0x7F)) {
			// Java evaluates the left index before i++, so this copies position i to position i.
			word[i]=prevWord[i++];
		}
		
		// top bit set: next byte is one greater than in the previous word
		if ((prefix & 0x80)>0) {
			word[i]=(byte)(prevWord[i]+1);
			i++;
		}
		
		// continue loading the word
		while((word[i++]=(byte)readByte(true))!=0);
		
		// save this word for next time
		copyWord(word);

		// throw exceptions on bad word size
		if (i>128) throw new SearchRuntimeException("Read compressed word longer than 127 bytes");
		
		// return the true length of the base sting
		return i-1;
	}

	/**
	 * prevWord is overwritten with expectedWord first, so the shared prefix comes from it rather
	 * than from the last word read.
	 */
	public int readCompressedWord(byte[] word, byte[] expectedWord) {		
		int prefix, i=0;
		
		// copy the expected word to our prevWord
		this.copyWord(expectedWord);

		// Get first prefix, return -1 if we are at EOF
		if ((prefix=readByte(false))==-1) return -1;

		// get the prefix bytes first
		while(i<(prefix & 0x7F)) {
			word[i]=prevWord[i];
			i++;
		}
		
		// top bit set: take one more byte from the expected word
		if ((prefix & 0x80)>0) {
			word[i]=prevWord[i++];
		}
		
		// continue loading the word
		while((word[i++]=(byte)readByte(true))!=0);
		
		// save this word for next time
		copyWord(word);

		// throw exceptions on bad word size
		if (i>128) throw new SearchRuntimeException("Read compressed word longer than 127 bytes");
		
		// return the true length of the base sting
		return i-1;
	}
	
	/**
	 * Only bytes read after this call are summed. reset() replaces the sum but leaves
	 * bCalculateChecksum as it was.
	 */
	public void startCheckSum() {
		bCalculateChecksum=true;
		sum.reset();
	}
	
	public long getChecksum() { return sum.getValue(); }
	
	/** 
	 * This method simply makes the last nyble read force a new
     * byte read next, aligning our buffer
	 */
	public void align() {
		// Nothing is read or moved. The next nyble read simply starts a fresh byte.
		bUseRemainingNyble=false;
	}

	/** copyWord: copy a given zero terminated word into prevWord */
	private void copyWord(byte[] word) {
		// word must be zero-terminated within prevWord's 1024 bytes.
		int wordLength=0;
		while(word[wordLength]!=0) prevWord[wordLength]=word[wordLength++];
		prevWord[wordLength]=0;
	}

	/** readNyble: called by readNybleCompressed
	 * 	reads the low nyble of the current byte if its high nyble was already used, 
	 * 	otherwise reads a new byte and returns its high nyble
	 * */
	private int readNyble(boolean bMustExist) {
		// High nyble first, then low, matching the writer, which fills the top nyble first.
		if (bUseRemainingNyble) {
			bUseRemainingNyble=false;
			return currentByte & 0x0F;
		}
		currentByte=readByte(bMustExist);
		if (currentByte==-1) return -1;
		bUseRemainingNyble=true;
		return (currentByte & 0xF0) >> 4;
	}

	/** readByte: 
	 * 	get the next byte from the current buffer, if we are at the end, 
	 * 	we call loadBuffer, which reads the next buffer from disk
	 * */
	private int readByte(boolean bMustExist) {		
		int retVal;
		
		// do the delayed first read
		if(bFirstRead)
			seek2(initialPosition);

		// reload the buffer if there are no bytes remaining
		if (!buffer.hasRemaining()) {
			
			// End of file gives -1 here only when bMustExist is false; otherwise loadBuffer
			// throws.
			if (!loadBuffer(bMustExist)) return -1;
		} 
		
		// we always get a byte in the range 0-255, as an int
		retVal=((int)buffer.get()) & 0x00FF;
		// Every consumed byte is summed, including prefix and packed nyble bytes. Bytes passed
		// over by seek are not.
		if (bCalculateChecksum) 
			sum.update(retVal);
		return retVal;
	}
	
	/** loadBuffer:
	 * 	loads another buffer worth of bytes from posOfBufferInFile
	 * 	(moves it up with limit, clears, increments) and reads
	 * 	Note, two errors happen here: IOException or
	 * 	nothing read (end of file)
	 * */
	private boolean loadBuffer(boolean bMustExist) {
		// Advancing by limit() lands on the first byte after those already loaded, so consecutive
		// loads read the file in order.
		int retVal;
		
		// increment where we start in our file by the current buffer length
		posOfBufferInFile+=buffer.limit();
			
		buffer.clear();					// get this buffer ready for reading from file
		try {
			retVal=fc.read(buffer,posOfBufferInFile);	// read the file into the buffer
		} catch(IOException e1) {
			// close the file channel, prepare for retry
			try {fc.close();}
			catch(Exception ex) {throw new SearchRuntimeException("Can't close file for recovery "+
					fileName,ex,1);}
			fc=ResourceCache.rc.tryToRecoverFileChannel(fileName,e1);
			
			// now do the read, since I didn't use a while loop, we'll 
			// end up with 2 retries per read
			buffer.clear();
			try {
				retVal=fc.read(buffer,posOfBufferInFile);	// read the file into the buffer
			} catch(IOException e2) {
				throw new SearchRuntimeException("I/O Error during read of file after recovery "+
						fileName, e2, 1);
			}
		}
		buffer.flip();					// flip the buffer, now ready for get operations
		// Both -1 and 0 count as end of file.
		if (retVal<1) {		// nothing read, end of file
			if (bMustExist) throw new SearchRuntimeException(
					"End of file reached while decoding compressed data on file "+fileName,1);
			return false;
		}
		
		// true on success, else returns false
		return true;
	}
	
	/** resets reader to the given start position */
	public void reset(long initialPosition) {
		this.initialPosition=initialPosition;
		reset();
	}	
	
	/** resets reader to the start position */
	public void reset() {
		// initialPosition and bCalculateChecksum are kept. The next read or getPosition seeks
		// afresh, the word history becomes all zeros, and the checksum restarts.
		posOfBufferInFile=initialPosition+1;
		// reset class members
		sum=new SearchCheckSum();                    
		prevWord = new byte[1024];
		bFirstRead=true;
	}

}
