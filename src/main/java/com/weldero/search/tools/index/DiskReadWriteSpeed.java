/*
 * Benchmarks disk throughput by writing and then reading seven files in the target directory, each
 * through a different Java I/O route: RandomAccessFile, FileOutputStream or FileInputStream, and
 * FileChannels taken from a stream or from a RandomAccessFile, both in sequence and at random
 * block offsets. The constructor runs the whole sequence. Each write method deletes and recreates
 * its own numbered file, forces it to disk and passes the elapsed time and byte count to report.
 * Each read method reopens the file of the same number that an earlier write produced. The
 * transfer methods share fBlock, fBB and ran, so the order of calls decides fBB's position and
 * limit.
 */
package com.weldero.search.tools.index;

import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

public class DiskReadWriteSpeed {
	private String fTargetDirectory;

	/**
	 * Expects a mode and a directory. Read mode opens file1 to file7 left by an earlier write run,
	 * and the usage text asks for a reboot between the two runs.
	 */
	public static void main (String args[]) {
		if (args.length != 2) {
			System.out.println ("usage: [write/read/both] directory");
			System.out.println ("Do write first, then reboot and do read");
			System.exit (-1);
		}
		new DiskReadWriteSpeed (args[0], args[1]);
	}
	/**
	 * This class is used to read and write to disk using various media
	 */
	public DiskReadWriteSpeed (String readOrWrite, String targetDirectory) {
		fTargetDirectory = targetDirectory;
		// Fills both buffers before any test runs. Afterwards fBB's position equals its capacity,
		// and the first channel writer undoes that with rewind.
		setBuffers ();
		System.out.println ("Testing " + targetDirectory);
		// A mode other than write, read or both runs no test and only prints the Testing line. In
		// both mode the reads follow the writes at once, with no reboot in between.
		if (readOrWrite.equals ("write") || readOrWrite.equals ("both")) {
			doStreamWriteUsingRandomAccessFile ();
			doStreamWriteUsingFileOutputStream ();
			doStreamWriteUsingNIO1 ();
			doStreamWriteUsingNIO2 ();
			doRandomWriteUsingRandomAccessFile ();
			doRandomWriteUsingNIO1 ();
			doRandomWriteUsingNIO2 ();
		}
		if (readOrWrite.equals ("read") || readOrWrite.equals ("both")) {
			doStreamReadUsingRandomAccessFile ();
			doStreamReadUsingFileInputStream ();
			doStreamReadUsingNIO1 ();
			doStreamReadUsingNIO2 ();
			doRandomReadUsingRandomAccessFile ();
			doRandomReadUsingNIO1 ();
			doRandomReadUsingNIO2 ();
		}
	}
	/**
	 * Standard byte buffer for writing
	 */
	private static int fBlockSize = 1024 * 8;
	/**
	 * Number of blocks to write (for 8k block size, this is 256 megabytes)
	 */
	private static int fLoopSize = 1024 * 32;
	/**
	 * The single 8 KB block that every array-based call writes or reads. It only ever holds zeros.
	 */
	private byte [] fBlock = new byte [fBlockSize];
	/**
	 * A buffer of the same size used by every channel call. Its position and limit carry over from
	 * one method to the next.
	 */
	private ByteBuffer fBB = ByteBuffer.allocate (fBlockSize);
	/**
	 * Picks block numbers for the random tests. It is unseeded, so each run hits different
	 * offsets.
	 */
	private Random ran = new Random ();
	/**
	 * Writes zero into each of the fBlockSize slots of both buffers. The relative put advances
	 * fBB's position, so this may run only once on a fresh buffer, or the puts would overflow it.
	 */
	private void setBuffers () {
		for (int i = 0; i < fBlockSize; ++i) {
			fBlock[i] = 0;
			fBB.put ((byte)0);
		}
	}
	private void doStreamWriteUsingRandomAccessFile () {
		RandomAccessFile raf = null;
		try {
			long startTime = GeneralUtils.getTime ();
			// A RandomAccessFile opened in rw mode keeps an existing file's length and content, so
			// deleting first makes every run start from an empty file.
			FileUtils.deleteFile (new File (fTargetDirectory + FileUtils.fs + "file1"));
			raf = new RandomAccessFile (
					fTargetDirectory + FileUtils.fs + "file1", "rw");
			// 32,768 writes of 8,192 bytes give 268,435,456 bytes, the count passed to report.
			// That int product stays below 2^31.
			for (int i = 0; i < fLoopSize; ++i) {
				raf.write (fBlock);
			}
			// Syncing before the clock stops puts the time to reach the device into the
			// measurement, not just the copy into the operating system's cache.
			raf.getFD ().sync ();
			raf.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream write using randomaccessfile", totalTime, fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream write using randomaccessfile threw an exception " +
					e.getMessage ());
		}
		finally {
			if (raf != null) {
				try {
					raf.close ();
				}
				catch (Exception e) {
				}
			}
		}
	}
	private void doStreamWriteUsingFileOutputStream () {
		FileOutputStream fos = null;
		try {
			long startTime = GeneralUtils.getTime ();
			FileUtils.deleteFile (new File (fTargetDirectory + FileUtils.fs + "file2"));
			fos = new FileOutputStream (
					fTargetDirectory + FileUtils.fs + "file2");
			for (int i = 0; i < fLoopSize; ++i) {
				fos.write (fBlock);
			}
			fos.flush ();
			fos.getFD ().sync ();
			fos.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream write using fileoutputstream", totalTime, fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream write using fileoutputstream threw an exception " +
					e.getMessage ());
		}
		finally {
			if (fos != null) {
				try {
					fos.close ();
				}
				catch (Exception e) {
				}
			}
		}
	}
	private void doStreamWriteUsingNIO1 () {
		FileChannel fc = null;
		try {
			long startTime = GeneralUtils.getTime ();
			FileUtils.deleteFile (new File (fTargetDirectory + FileUtils.fs + "file3"));
			fc = new FileOutputStream (fTargetDirectory + 
					FileUtils.fs + "file3").getChannel ();
			// Undoes the advance left by setBuffers, setting position to 0 with limit at capacity,
			// so the first block is written in full.
			fBB.rewind ();
			for (int i = 0; i < fLoopSize; ++i) {
				// A channel write may take fewer bytes than remain, so this loops until the whole
				// block is written.
				while (fBB.hasRemaining ()) {
					fc.write (fBB);
				}
				// After a full write, position, limit and capacity are equal. flip therefore sets
				// position to 0 and keeps the limit, acting as a rewind for the next block.
				fBB.flip ();
			}
			// force(true) flushes data and metadata before timing stops, like sync in the stream
			// writers.
			fc.force (true);
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream write using NIO1 (FileOutputStream base)", totalTime, fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream write using NIO1 (FileOutputStream base)" +
					" threw an exception " + e.getMessage ());
		}
		finally {
			if (fc != null) {
				try {
					fc.close ();
				}
				catch (Exception e) {
				}
			}
		}
	}
	private void doStreamWriteUsingNIO2 () {
		FileChannel fc = null;
		try {
			long startTime = GeneralUtils.getTime ();
			FileUtils.deleteFile (new File (fTargetDirectory + FileUtils.fs + "file4"));
			fc = new RandomAccessFile (fTargetDirectory + 
					FileUtils.fs + "file4", "rw").getChannel ();
			// There is no rewind here. This relies on the channel writer before it having left fBB
			// at position 0 with limit at capacity, which the constructor's order provides.
			for (int i = 0; i < fLoopSize; ++i) {
				while (fBB.hasRemaining ()) {
					fc.write (fBB);
				}
				fBB.flip ();
			}
			fc.force (true);
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream write using NIO2 (RandomAccessFile base)", totalTime, 
					fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream write using NIO2 (RandomAccessFile base)" +
					" threw an exception " + e.getMessage ());
		}
		finally {
			if (fc != null) {
				try {
					fc.close ();
				}
				catch (Exception e) {
				}
			}
		}
	}
	private void doRandomWriteUsingRandomAccessFile () {
		RandomAccessFile raf = null;
		try {
			long startTime = GeneralUtils.getTime ();
			FileUtils.deleteFile (new File (fTargetDirectory + FileUtils.fs + "file5"));
			raf = new RandomAccessFile (
					fTargetDirectory + FileUtils.fs + "file5", "rw");
			// fLoopSize / 128 is 256 blocks, so each random test moves 256 × 8,192 = 2,097,152
			// bytes.
			for (int i = 0; i < fLoopSize / 128; ++i) {
				// Picks one of 32,768 block slots. The largest offset, 8,192 × 32,767 =
				// 268,427,264, fits an int. Seeking past the end grows the file, so its length
				// ends at the highest block written, with gaps this loop never wrote.
				raf.seek (fBlockSize * ran.nextInt (fLoopSize));
				raf.write (fBlock);
			}
			raf.getFD ().sync ();
			raf.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Random write using randomaccessfile", totalTime, 
					fLoopSize / 128 * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("Random write using randomaccessfile threw an exception " +
					e.getMessage ());
		}
		finally {
			if (raf != null) {
				try {
					raf.close ();
				}
				catch (Exception e) {
				}
			}
		}
	}
	private void doRandomWriteUsingNIO1 () {
		FileChannel fc = null;
		try {
			long startTime = GeneralUtils.getTime ();
			FileUtils.deleteFile (new File (fTargetDirectory + FileUtils.fs + "file6"));
			fc = new FileOutputStream (fTargetDirectory +
					FileUtils.fs + "file6").getChannel ();
			for (int i = 0; i < fLoopSize / 128; ++i) {
				// Setting the position on a FileOutputStream's channel lets it write at any
				// offset, like the RandomAccessFile version.
				fc.position (fBlockSize * ran.nextInt (fLoopSize));
				while (fBB.hasRemaining ()) {
					fc.write (fBB);
				}
				fBB.flip ();
			}
			fc.force (true);
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Random write using NIO1 (FileOutputStream base)", totalTime, 
					fLoopSize / 128 * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("Random write using NIO1 (FileOutputStream base)" +
					" threw an exception " + e.getMessage ());
		}
		finally {
			if (fc != null) {
				try {
					fc.close ();
				}
				catch (Exception e) {
				}
			}
		}
	}
	private void doRandomWriteUsingNIO2 () {
		FileChannel fc = null;
		try {
			long startTime = GeneralUtils.getTime ();
			FileUtils.deleteFile (new File (fTargetDirectory + FileUtils.fs + "file7"));
			fc = new RandomAccessFile (fTargetDirectory +
					FileUtils.fs + "file7", "rw").getChannel ();
			for (int i = 0; i < fLoopSize / 128; ++i) {
				fc.position (fBlockSize * ran.nextInt (fLoopSize));
				while (fBB.hasRemaining ()) {
					fc.write (fBB);
				}
				fBB.flip ();
			}
			fc.force (true);
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Random write using NIO2 (RandomAccessFile base)", totalTime, 
					fLoopSize / 128 * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("Random write using NIO2 (RandomAccessFile base)" +
					" threw an exception " + e.getMessage ());
		}
		finally {
			if (fc != null) {
				try {
					fc.close ();
				}
				catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Turns elapsed milliseconds into bytes per second as numberOfBytes × 1000 / totalTime:
	 * 268,435,456 bytes in 2,000 ms gives 134,217,728. A zero time cannot be divided by, so the
	 * else branch prints the raw byte count in its place.
	 */
	private void report (String test, long totalTime, long numberOfBytes) {
		if (totalTime > 0) {
			System.out.println (test + ": " + totalTime + " milliseconds -- " +
				(numberOfBytes * 1000 / totalTime) + " bytes per second");
		}
		else {
			System.out.println (test + ": " + totalTime + " milliseconds -- " +
				(numberOfBytes) + " bytes per second");
		}
	}
	private int doStreamReadUsingRandomAccessFile () {
		int count = 0;
		try {
			long startTime = GeneralUtils.getTime ();
			RandomAccessFile raf = new RandomAccessFile (
					fTargetDirectory + FileUtils.fs + "file1", "r");
			// Reads until read returns -1 at end of file. count is the number of read calls made,
			// while report always gets the fixed write size rather than the bytes actually read.
			while (-1 != raf.read (fBlock)) {
				++count;
			}
			raf.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream read using randomaccessfile", totalTime, fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream read using randomaccessfile threw an exception " +
					e.getMessage ());
		}
		// Returns the reads counted before any exception, which is 0 if opening the file failed.
		return count;
	}
	private int doStreamReadUsingFileInputStream () {
		int count = 0;
		try {
			long startTime = GeneralUtils.getTime ();
			FileInputStream fis = new FileInputStream (
					fTargetDirectory + FileUtils.fs + "file2");
			while (-1 != fis.read (fBlock)) {
				++count;
			}
			fis.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream read using fileinputstream", totalTime, fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream read using fileinputstream threw an exception " +
					e.getMessage ());
		}
		return count;
	}
	private int doStreamReadUsingNIO1 () {
		int count = 0;
		try {
			long startTime = GeneralUtils.getTime ();
			FileChannel fc = new FileInputStream (
					fTargetDirectory + FileUtils.fs + "file3").getChannel ();
			// Clearing before each read leaves room for a full block. Without it a full buffer
			// makes read return 0 instead of -1, and the loop would never end.
			fBB.clear ();
			while (-1 != fc.read (fBB)) {
				fBB.clear ();
				++count;
			}
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream read using NIO1 (FileInputStream base)", totalTime, 
					fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream read using NIO1 (FileInputStream base)" +
					" threw an exception " + e.getMessage ());
		}
		return count;
	}
	private int doStreamReadUsingNIO2 () {
		int count = 0;
		try {
			long startTime = GeneralUtils.getTime ();
			FileChannel fc = new RandomAccessFile (
					fTargetDirectory + FileUtils.fs + "file4", "r").getChannel ();
			fBB.clear ();
			while (-1 != fc.read (fBB)) {
				fBB.clear ();
				++count;
			}
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Stream read using NIO2 (RandomAccessFile base)", totalTime, 
					fLoopSize * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("stream read using NIO2 (RandomAccessFile base)" +
					" threw an exception " + e.getMessage ());
		}
		return count;
	}
	private int doRandomReadUsingRandomAccessFile () {
		int count = 0;
		try {
			long startTime = GeneralUtils.getTime ();
			RandomAccessFile raf = new RandomAccessFile (
					fTargetDirectory + FileUtils.fs + "file5", "r");
			// Offsets span the full 32,768-block range, and the reported byte count assumes all
			// 256 reads moved a full block.
			for (int i = 0; i < fLoopSize / 128; ++i) {
				raf.seek (fBlockSize * ran.nextInt (fLoopSize));
				raf.read (fBlock);
				++count;
			}
			raf.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Random read using randomaccessfile", totalTime, 
					fLoopSize / 128 * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("Random read using randomaccessfile threw an exception " +
					e.getMessage ());
		}
		return count;
	}
	private int doRandomReadUsingNIO1 () {
		int count = 0;
		try {
			long startTime = GeneralUtils.getTime ();
			FileChannel fc = new FileInputStream (
					fTargetDirectory + FileUtils.fs + "file6").getChannel ();
			fBB.clear ();
			// The number of whole blocks in file6, which keeps the random offsets inside the file.
			// A file shorter than one block gives 0, and nextInt(0) throws
			// IllegalArgumentException, which the catch prints.
			long maxPosition = fc.size () / fBlockSize;
			for (int i = 0; i < fLoopSize / 128; ++i) {
				fc.position (fBlockSize * ran.nextInt ((int) maxPosition));
				fc.read (fBB);
				fBB.clear ();
				++count;
			}
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Random read using NIO1 (FileInputStream base)", totalTime, 
					fLoopSize / 128 * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("Random read using NIO1 (FileInputStream base)" +
					" threw an exception " + e.getMessage ());
		}
		return count;
	}
	private int doRandomReadUsingNIO2 () {
		int count = 0;
		try {
			long startTime = GeneralUtils.getTime ();
			FileChannel fc = new RandomAccessFile (
					fTargetDirectory + FileUtils.fs + "file7", "r").getChannel ();
			fBB.clear ();
			long maxPosition = fc.size () / fBlockSize;
			for (int i = 0; i < fLoopSize / 128; ++i) {
				// Uses the same bound on whole blocks as the NIO1 random read, applied to file7.
				fc.position (fBlockSize * ran.nextInt ((int) maxPosition));
				fc.read (fBB);
				fBB.clear ();
				++count;
			}
			fc.close ();
			long totalTime = GeneralUtils.getTimeDiff (startTime);
			report ("Random read using NIO2 (RandomAccessFile base)", totalTime, 
					fLoopSize / 128 * fBlockSize);
		}
		catch (Exception e) {
			System.out.println ("Random read using NIO2 (RandomAccessFile base)" +
					" threw an exception " + e.getMessage ());
		}
		return count;
	}
}
