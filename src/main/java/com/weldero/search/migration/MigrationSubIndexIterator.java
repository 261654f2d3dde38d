package com.weldero.search.migration;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.DeleteMask;
import com.weldero.search.index.Index;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.content.subindex.SubIndexIterator;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * It only tracks IDs changing for stats, it doesn't do offsets.
 * <p>
 * This class reads a binary index from the specified BufferedInputStream, and converts it
 * into an iterator.
 */
public class MigrationSubIndexIterator implements SubIndexIterator, IndexConstants {
  /** the input index stream */
  private BufferedInputStream in;

  /** the index. Used to judge bad objects */
  private Index index;

  /** whether to log details on skipped words */
  private boolean bDetailedLogging;

  /** a buffer for the word whose id and offset deltas we are looking at */
  private byte[] word = new byte[1024];

  /** are we about to output the first posting for a word */
  private boolean bFirstPosting = true;

  /** are we outputting to a file */
  private boolean bOutputToFile = false;

  /** id delta */
  private long id;

  /** offset delta */
  private long off;

  /** the previous value for id */
  private long lastId;

  /** region id delta */
  private long regionId;

  /** offset start */
  private long startOffset;

  /** offset end */
  private long endOffset;

  /** the Serial StreamWriter, for when we are serialising the iterator */
  private StreamUTF8Writer ssw;

  /** the writer for outputting objects that need deleting during index making */
  private StreamUTF8Writer deletesWriter;

  /** the writer for outputting the size of objects */
  private StreamUTF8Writer objectSizeWriter;

  /** the actual number of bytes that made up the word */
  private int wordlength = 0;

  /** how many unique words have we seen in each object */
  private IntVector numberOfUniqueWordsInObject;

  /** how many words have we seen in each object. */
  private IntVector numberOfWordsInObject;

  /** the total length of words we've seen in each object */
  private IntVector lengthOfWordsInObject;

  /** the number of words read so far in the current index */
  private long numberOfWords = 0;

  /** the number of postings in the current index */
  private long numberOfPostings = 0;

  /** the number of postings skipped in the current index */
  private long numberOfSkippedPostings = 0;

  /** the number of words skipped for the current index */
  private long numberOfSkippedWords = 0;

  /** the total number of words in all indices read */
  private long totalNumberOfWords = 0;

  /** the total number of postings for all indices read */
  private long totalNumberOfPostings = 0;

  /** the total number of postings skipped for all indices read */
  private long totalNumberOfSkippedPostings = 0;

  /** the total number of words skipped for all indices read */
  private long totalNumberOfSkippedWords = 0;

  /** the base id of the current index part */
  private long baseId;

  // temporary variables
  private long result;
  /**
   * These scratch fields are shared by every call to readCompressedLong and readFromIn, so an
   * instance must be read from one thread at a time.
   */
  private int ret;
  private long b;
  private int numberOfBits;

  /**
   * Creates a new instance of MigrationSubIndexIterator
   *
   * @param index The index to link this iterator to
   * @param indexMakerSection The IniSection describing the details for the index maker
   * @param in The BufferedInputStream from which standard in has been piped
   * @param sw The StreamWriter for writing files out to
   * @param objectWriter The StreamWriter for writing objects out to
   */
  public MigrationSubIndexIterator(Index index, IniSection indexMakerSection,
      BufferedInputStream in, StreamUTF8Writer sw, StreamUTF8Writer objectWriter) {
    // Construction reads the directory header from the stream at once, so bytes are consumed
    // before any other method is called. bOutputToFile stays false here, so ssw is never used.
    init(index, indexMakerSection, in, sw, objectWriter);
  }

  /**
   * Creates a new instance of MigrationSubIndexIterator that also serialises what it reads
   *
   * @param index The index to link this iterator to
   * @param indexMakerSection The IniSection describing the details for the index maker
   * @param in The BufferedInputStream from which standard in has been piped
   * @param ssw The StreamWriter for file I/O through the serializer
   * @param sw The StreamWriter for writing files out to
   * @param objectWriter The StreamWriter for writing objects out to
   */
  public MigrationSubIndexIterator(Index index, IniSection indexMakerSection,
      BufferedInputStream in, StreamUTF8Writer ssw, StreamUTF8Writer sw,
      StreamUTF8Writer objectWriter) {
    // With this flag set, getBaseId, nextWord, nextPosting and nextRegionOffset all echo what they
    // read to ssw, so ssw must be non-null.
    bOutputToFile = true; // let the class know we're outputting to a file
    this.ssw = ssw; // setup the file output
    init(index, indexMakerSection, in, sw, objectWriter);
  }

  /**
   * The initialisation function.  By the time it's finished, bis will be set up and ready
   *
   * @param index The index to link this iterator to
   * @param indexMakerSection The IniSection describing the details for the index maker
   * @param in The BufferedInputStream from which standard in hopefully will be piped
   * @param sw The StreamWriter for writing files out to
   * @param objectWriter The StreamWriter for writing objects out to
   */
  private void init(Index index, IniSection indexMakerSection,
      BufferedInputStream in, StreamUTF8Writer sw, StreamUTF8Writer objectWriter) {
    // The fields are assigned before readDirectories runs, because it reads through readFromIn.
    // The stream must be positioned at the start of the dump.
    this.in = in;
    this.index = index;
    deletesWriter = sw;
    objectSizeWriter = objectWriter;

    // setup log options
    bDetailedLogging = indexMakerSection.getBoolean("DetailedLogging", true);

    // read the old directory structure
    readDirectories();
  }

  /**
   * Get the next BaseID
   *
   * @returns The BaseId to start counting from at the beginning of the index.
   */
  public long getBaseId() {
    // The stream stores the base one-based. An encoded 1 gives baseId 0, and object slot i is
    // later reported as i + baseId.
    baseId = readCompressedLong() - 1; // we need to take one off, because we have to start from zero in index maker
    if(bOutputToFile) ssw.write("B " + String.valueOf(baseId));
    return baseId;
  }

  /**
   * Advance to the beginning of the next index part
   *
   * @returns true if there are more index parts, false if otherwise
   */
  public boolean hasNextIndex() {
    // This call must come before the first posting of a part is read. It allocates the per-object
    // vectors that calcWordStats writes into, and on the first call those vectors are still null.
    OutputBadObjectsInPreviousIndex(); // output any objects from the previous index

    try {
      // Only one byte is peeked, so a mark limit of 1 is enough for the reset below.
      in.mark(1); // mark our spot for returning here

      // display stats for the previous part
      totalNumberOfWords += numberOfWords;
      // The per-part counters are folded in before they are logged. On the first call they are all
      // zero.
      totalNumberOfPostings += numberOfPostings;
      totalNumberOfSkippedWords += numberOfSkippedWords;
      totalNumberOfSkippedPostings += numberOfSkippedPostings;
      Log.log.write("Migration", "Number of words = " + String.valueOf(numberOfWords), 4);
      Log.log.write("Migration", "Number of postings = " + String.valueOf(numberOfPostings), 4);
      Log.log.write("Migration", "Number of skipped words = " + String.valueOf(numberOfSkippedWords), 4);
      Log.log.write("Migration", "Number of skipped postings = " + String.valueOf(numberOfSkippedPostings), 4);

      // now try to read a character from standard in, and check for eof, just to check
      // if there are any more indices to be read
      if(-1 == in.read()) {
        // display more stats for final index
        Log.log.write("Migration", "Final Statistics", 4);
        Log.log.write("Migration", "Total number of words = " + String.valueOf(totalNumberOfWords), 4);
        Log.log.write("Migration", "Total number of postings = " + String.valueOf(totalNumberOfPostings), 4);
        Log.log.write("Migration", "Total number of skipped words = " + String.valueOf(totalNumberOfSkippedWords), 4);
        Log.log.write("Migration", "Total number of skipped postings = " + String.valueOf(totalNumberOfSkippedPostings), 4);
        return false;
      } else {
        // clear stats from the previous part
        numberOfWords = 0;
        numberOfPostings = 0;
        numberOfSkippedWords = 0;
        numberOfSkippedPostings = 0;

        // This puts the peeked byte back, so the next read starts at the part's base id. At end of
        // stream no reset is needed.
        in.reset();
        return true;
      }
    } catch(IOException e) {
      throw new SearchRuntimeException("Couldn't read in bis for hasNextIndex", e, 1);
    }
  }

  /**
   * Output any objects which need deleting from the previous index part
   */
  private void OutputBadObjectsInPreviousIndex() {
    // On the first call the vectors are still null, so nothing is written. Output also needs both
    // writers.
    if(null != deletesWriter && null != objectSizeWriter && null != numberOfUniqueWordsInObject) {
      int nUniqueWords;
      int nWords;
      int nLengthOfWords;
      int result;

      // make sure that we could possibly have anything to output
      int numbObjects = numberOfUniqueWordsInObject.size();
      // Slot i is the object number relative to baseId. Slots with no posting seen are written to
      // neither file.
      for(int i = 0; i < numbObjects; i++) {
        // get the number of unique words
        if((nUniqueWords = numberOfUniqueWordsInObject.get(i)) > 0) { // if we're interested (i.e. we've seen at least one posting)
          // get the number of words and length of words
          nWords = numberOfWordsInObject.get(i);
          nLengthOfWords = lengthOfWordsInObject.get(i);

          // write the object size
          objectSizeWriter.write(String.valueOf(i + baseId) + "," + String.valueOf(nWords));

          // write the object to be deleted, if we need to
          if(0 != (result = index.fAccumulator.badObject(nUniqueWords, nWords, nLengthOfWords)))
            deletesWriter.write(String.valueOf(i + baseId) + "," + String.valueOf(result) + "," + String.valueOf(nUniqueWords) + "," + String.valueOf(nWords) + "," + String.valueOf(nLengthOfWords));
        }
      }
    }

    // create new vectors for this object
    numberOfUniqueWordsInObject = new IntVector.Block();
    // Fresh vectors are allocated for each part, because slots are relative to that part's base
    // id.
    numberOfWordsInObject = new IntVector.Block();
    lengthOfWordsInObject = new IntVector.Block();
  }

  /**
   * Advance to the next word.
   *
   * @returns true if there are more postings, false if otherwise
   */
  public boolean nextWord() {
    // clean up
    wordlength = 0;
    // nextPosting needs this so it can treat an immediate 0,0 end marker as the word's one
    // posting.
    bFirstPosting = true;

    // read in the word
    word[wordlength++] = (byte)readFromIn();
    // Setting -1 makes the first posting of a new word count as a new unique word for its object,
    // even when its id equals the previous word's last id.
    lastId = -1; // signal new word
    // Words are zero-terminated. A word plus its terminator must fit in the 1024-byte buffer.
    while(word[wordlength-1] != 0) {
      word[wordlength++] = (byte)readFromIn();
    }

    // check for whether this is the end of the list
    if(wordlength == 1) {
      // An empty word, which is the terminator alone, ends the word list for this part.
      return false; // If we read in just an empty word, then we're done
    } else {
      // output: if we have to
      if(bOutputToFile) {
        // The length excludes the terminating zero byte.
        String w = UTF8.convert(word, 0, wordlength - 1);
        if (w == null) {
          System.out.println("String conversion problem, not UTF8.");
          for (int k = 0; k < wordlength; k++)
            System.out.print(String.valueOf(word[k]) + " ");
          System.out.println();
        } else {
          ssw.write("W " + w);
        }
      }

      // quick progress report
      numberOfWords++;
      // Prints a running total across all parts every 2000 words.
      if((numberOfWords + totalNumberOfWords) % 2000 == 0)
        System.out.println(totalNumberOfWords + numberOfWords);

      return true;
    }
  }

  /**
   * Get the current word
   *
   * @returns  A byte array with the UTF-8 encoded bytes for a word
   */
  public byte[] getCurrentWord() {
    // This is the internal buffer. The next nextWord overwrites it, and bytes past the current
    // length are stale.
    return word;
  }

  /**
   * Get the current word length
   *
   * @return The number of bytes that contitute the word
   */
  public int getCurrentWordLength() {
    // The length includes the terminating zero byte, so "ab" gives 3.
    return wordlength;
  }

  /**
   * Skip the current word.
   *
   * @param reason A string describing why this word is being skipped.
   */
  public void skipCurrentWord(String reason) {
    if(bDetailedLogging) {
      Log.log.write("Migration", "Skipping " + reason, 5);
    }
    numberOfSkippedWords++;
    // Skipped postings still pass through nextPosting, so they feed the per-object stats and
    // numberOfPostings as well as the skip count.
    while(nextPosting()) {
      numberOfSkippedPostings++;
    }
  }

  /**
   * Advance to the next posting for the current word
   *
   * @returns true if there are more postings, false if otherwise
   */
  public boolean nextPosting() {
    // Each posting is two compressed values, and a 0,0 pair ends the word's list.
    id = readCompressedLong();
    off = readCompressedLong();
    if (id == 0 && off == 0) {
      if (bFirstPosting) { // an end marker as the first posting still counts as one posting for this word
        calcWordStats(); // let us count this
        bFirstPosting = false;
        numberOfPostings++;
        if (bOutputToFile) ssw.write("P " + String.valueOf(id) + " " + String.valueOf(off));
        return true; // report that the word has at least one posting
      }
      return false;
    }
    calcWordStats();
    bFirstPosting = false; // reset this
    numberOfPostings++;
    if(bOutputToFile) ssw.write("P " + String.valueOf(id) + " " + String.valueOf(off));
    return true;
  }

  /**
   * Get the id delta for the current posting
   *
   * @return The id delta for the current posting
   */
  public long getCurrentIdDelta() {
    return id;
  }

  /**
   * Get the offset delta for the current posting
   *
   * @return The offset delta for the current posting
   */
  public long getCurrentOffset() {
    return off;
  }

  /* ########################################### Region functions ########################################### */

  /**
   * Advance to the next region for the current index partition
   *
   * @returns true if there are more regions, false if otherwise
   */
  public boolean nextRegion() {
    return nextWord(); // region names are read the same way as words
  }

  /**
   * Get the name of the current region.
   *
   * @return the byte[] containing the region name
   */
  public byte[] getCurrentRegionName() {
    return getCurrentWord();
  }

  /**
   * Get the current region name length.
   *
   * @return The number of bytes that make up the current region name
   */
  public int getCurrentRegionNameLength() {
    return getCurrentWordLength();
  }

  /**
   * Skip the current region that we are on
   *
   * @param reason A string describing the reason for skipping this region
   */
  public void skipCurrentRegion(String reason) {
    if(bDetailedLogging) {
      Log.log.write("Migration", "Skipping " + reason, 5);
    }
    numberOfSkippedWords++;
    // Unlike skipped words, skipped region offsets do not touch the per-object stats.
    while(nextRegionOffset()) {
      numberOfSkippedPostings++;
    }
  }

  /**
   * Advance to the next region offset for a particular region value or advance
   * to the first region offset for a particular region name
   *
   * @return true if there are more offset sets, false if otherwise
   */
  public boolean nextRegionOffset() {
    // Each record holds an id, a start and a length. For example, start 10 with length 5 gives end
    // 15. Three zeros end the region.
    regionId = readCompressedLong();
    startOffset = readCompressedLong();
    endOffset = startOffset + readCompressedLong();
    if(regionId == 0 && startOffset == 0 && endOffset == 0) return false;
    numberOfPostings++;
    if(bOutputToFile) ssw.write("P " + String.valueOf(regionId) + " " + String.valueOf(startOffset) + " " + String.valueOf(endOffset));
    return true;
  }

  /**
   * Get the id delta for the current region
   *
   * @returns  The id delta for the current region
   */
  public long getCurrentRegionIdDelta() {
    return regionId;
  }

  /**
   * Get the offset start delta for current posting
   *
   * @returns  The offset start delta for the current posting
   */
  public long getCurrentRegionOffsetStart() {
    return startOffset;
  }

  /**
   * Get the offset end for current posting
   *
   * @returns  The offset end for the current posting
   */
  public long getCurrentRegionOffsetEnd() {
    return endOffset;
  }

  public DeleteMask getDeleteMask() {
    // Migration has no delete mask, so callers always get null.
    return null;
  }

  /**
   * Calculate stats for the word that we're on, using the current id delta
   */
  private void calcWordStats(){
    // lastId is reset for each word, so an object counts a word as unique once per run of
    // consecutive postings with its id.
    if (lastId != id) { // we've changed ids
      // The id is used directly, cast to int, as the slot in the per-object vectors.
      numberOfUniqueWordsInObject.set((int)id,numberOfUniqueWordsInObject.get((int)id) + 1); // increment the number of words seen for this object by 1
      lastId = id; // we've seen this id
    }

    // increment both the number of words seen + the length of them
    numberOfWordsInObject.set((int)id,numberOfWordsInObject.get((int)id) + 1);
    // wordlength includes the terminator, so a 2-byte word adds 3.
    lengthOfWordsInObject.set((int)id,lengthOfWordsInObject.get((int)id) + wordlength);
  }

  /**
   * Read a compressed long from input stream
   *
   * @return The value of the long read
   */
  public long readCompressedLong() {
    // The value is base-128 with the low 7 bits first, and a set high bit means another byte
    // follows. For example, bytes 0x96 0x01 give 22 | 1<<7 = 150.
    result = 0;
    b = readFromIn();
    for(numberOfBits = 0; numberOfBits < 64; numberOfBits += 7) {
      result |= (b & 0x7FL) << numberOfBits;
      if((b & 0x80L) == 0) break;
      b = readFromIn();
    }
    // This is reached only after ten bytes that all had the continuation bit set (shifts 0 to 63).
    if(numberOfBits >= 64) // this is an illegal encoding
      throw new SearchRuntimeException("Read a bad byte encoded int from standard in", 1);

    return result;
  }

  /**
   * Read a byte from input stream
   *
   * @return The byte read from the input stream
   */
  private int readFromIn() {
    try {
      ret = in.read();
    } catch (IOException e) {
      throw new SearchRuntimeException("Couldn't read from standard in", e, 1);
    }
    // End of stream inside a record is an error; only hasNextIndex tests for a clean end.
    if(ret == -1) throw new SearchRuntimeException("Unexpected end of data from standard in", 1);
    return ret;
  }

  /**
   * Read old directories from standard in
   */
  private void readDirectories() {
    // prepare our variables
    long mb = 0;

    // read in and print the old index structure
    System.out.println("Reading old Directory structure");
    // The header is a count, then for each directory a size and a zero-terminated name. It is only
    // printed, not kept.
    long numberOfDirs = readCompressedLong();
    System.out.println("There were " + String.valueOf(numberOfDirs) + " directories");
    while(numberOfDirs-- > 0) {
      mb = readCompressedLong(); // get the size of the index
      // This reuses the word buffer and wordlength, and nextWord resets both.
      wordlength = 0; // read in word
      word[wordlength++] = (byte)readFromIn(); // need get setup
      while(word[wordlength-1] != 0) {
        word[wordlength++] = (byte)readFromIn();
      }
      System.out.println("Index " + UTF8.convert(word, 0, wordlength - 1) + " has size " + String.valueOf(mb));
    }
  }

  /**
   * Nothing to clean up
   */
  public void done() {
  }

  /**
   * Get the next BaseID
   *
   * @returns The base id read by the last call to getBaseId
   */
  public long getNextBaseId() {
    // Nothing is read here; this returns the value set by the last getBaseId.
    return baseId;
  }
}
