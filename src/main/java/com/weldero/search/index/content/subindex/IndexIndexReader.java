package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.search.index.content.WordIterForContent;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;
import com.weldero.util.UTF8StringRange;

/** This class generates Words for every IndexIndex depth, from the passed-in Core
  *
  */
public class IndexIndexReader implements WordIterForContent
{
    /**
     * Reader over the on-disk index at the current depth; at depth 0 it stays open and supplies
     * the following words.
     */
    private SearchReader sr;
    private CoreOrOther coo;
    private byte[] startWord;
    private UTF8StringRange range;
    private boolean bFoundStartWord;
    private boolean bFirstAccess;

    private int indexIntoInMemoryIndexIndex;

    // the current index depth we're working on
    private int currentDepth;


    // the current word is where the cursor is pointing
    // and we've loaded all the data for it
    private boolean bHasCurrentWord;
    /**
     * Word buffers hold null-terminated words of at most 255 bytes plus the terminator.
     */
    private byte[] currentWord = new byte[256];
    private long objectFilePos = 0L;     // file position (indexDepth 0) or offset (indexDepth > 0)
    private long offsetFilePos = 0L;
    private long skipFilePos = 0L;
    private long numberOfSkipEntries = 0L;
    private long nObjects = 0L;
    private long nOccurrences = 0L;
    private long indexIndexPos = 0L;


    // the next word is filled, and if currentword is requested
    // the nextword gets copied to the current word
    private boolean bHasNextWord;
    private byte[] nextWord = new byte[256];
    private long nextObjectFilePos = 0L;     // file position (indexDepth 0) or offset (indexDepth > 0)
    private long nextOffsetFilePos = 0L;
    private long nextSkipFilePos = 0L;
    private long nextNumberOfSkipEntries = 0L;
    private long nextNObjects = 0L;
    private long nextNOccurrences = 0L;
    private long nextIndexIndexPos = 0L;

    // SearchReaders over the object, skip and offset files
    private SearchReader objectSearchReader;
    private SearchReader skipSearchReader;
    private SearchReader offsetSearchReader;

    /**
     * Positions the cursor on the last indexed word not greater than the range's lower bound. The
     * three data-file readers are opened only if such a word exists, so their getters may return
     * null.
     */
    public IndexIndexReader( CoreOrOther coo, UTF8StringRange range )
    {
        this.coo = coo;
        this.range = range;
        startWord = range.getLower().getBytesNullTerminated();
        bHasCurrentWord = false;
        bHasNextWord = false;
        bFoundStartWord = false;
        bFirstAccess = true;
        indexIntoInMemoryIndexIndex = -1;
        if( coo.indexindexExists() )
        {
            handleSearchForStartingWord();
            // only open the searchreaders if there's a current word
            if( bHasCurrentWord )
            {
                objectSearchReader = new SearchReader( coo.obj, coo.objName,-1 );
                skipSearchReader = new SearchReader( coo.skip, coo.skipName, -1 );
                offsetSearchReader = new SearchReader( coo.off, coo.offName, -1 );
            }
        }
    }

    /**
     * Descends from the in-memory index through each on-disk depth down to 0. Each level narrows
     * the position handed to the next one through indexIndexPos.
     */
    private void handleSearchForStartingWord()
    {
        // load the startingword, descending through the on-disk depths
        // unless the in-memory index is the base index
        currentDepth = coo.depthOfInMemoryIndex();
        searchForWordInMemoryIndex();
        if( !(coo.useInMemoryIndexAsBaseIndex() ) )
        {
            currentDepth--;
            // Stops early if a level yields no word; the remaining depths are then never read.
            while( bHasCurrentWord && (currentDepth >= 0) )
            {
                findWordInSubIndexIndexOnDisk();
                currentDepth--;
            }
        }
        if( bHasCurrentWord )
        {
            // An exact hit is recorded separately, because the cursor may instead rest on a
            // smaller word.
            if( UTF8String.compare( startWord, currentWord) == 0 )
            {
                bFoundStartWord = true;
            }
        }

    }

    /**
     * Leaves the cursor on the greatest in-memory word that is less than or equal to the start
     * word, with the following entry prefilled as next.
     */
    private void searchForWordInMemoryIndex()
    {
        // create start and end point and call the find algorithm.
        // start at the smallest index (but still log time via spread
        // to improve performance
        int start = initStartPoint(startWord, coo.indexIntoWord );
        int end = initEndPoint(startWord, coo.indexIntoWord,
                               coo.c.numberOfWords[ currentDepth ] );
        // the found position becomes the current word; next is prefilled below
        indexIntoInMemoryIndexIndex =
            find(  startWord, start, end, coo.word );
        // if the word found is greater than the number of words in the
        // index, no word was found greater than or equal to, in this index
        if( indexIntoInMemoryIndexIndex > coo.c.numberOfWords[ currentDepth ] )
        {
            // cursor is pointing at the end
            nextObjectFilePos = coo.objFileSize;
            bHasNextWord = false;
            return;
        }

        // -1 means the start word sorts before word[start]; the cursor restarts at entry 0.
        if( indexIntoInMemoryIndexIndex < 0 )
            indexIntoInMemoryIndexIndex = 0;

        // set current word
        bHasCurrentWord = true;
        UTF8String.nullTermCopy(currentWord, coo.word[indexIntoInMemoryIndexIndex]);
        objectFilePos = coo.objfileOffset[indexIntoInMemoryIndexIndex];
        offsetFilePos = coo.offsetFileOffset[indexIntoInMemoryIndexIndex];
        skipFilePos = coo.skipFileOffset[indexIntoInMemoryIndexIndex];
        numberOfSkipEntries = coo.numberOfSkipEntries[indexIntoInMemoryIndexIndex];
        nObjects = coo.nObjects[indexIntoInMemoryIndexIndex];
        nOccurrences = coo.nOccurrences[indexIntoInMemoryIndexIndex];

        // Only a non-base depth stores where its entry begins in the index one depth below.
        if ( currentDepth > 0 )
            indexIndexPos = coo.prevIndexFileOffset[indexIntoInMemoryIndexIndex];

        // prefill next
        populateNextUsingInMemoryIndex( indexIntoInMemoryIndexIndex + 1 );

    }

    /**
     * Opens this depth at the position the upper level gave, whose first entry must be the upper
     * level's current word. It then scans forward to the last entry not greater than the start
     * word.
     */
    private void findWordInSubIndexIndexOnDisk()
    {

        // create a search reader for this particular index
        // on that index, start at the offset found in the previous section
        sr = new SearchReader( coo.indexes[ currentDepth ], coo.indexesName[ currentDepth ], indexIndexPos );
        // on this index, we know the previous word, so we know the maxprefix
        // which should encapsulate the current word, so we must start from the
        // beginning
        sr.readCompressedWord( nextWord, currentWord );
        // double-check -- if this fails, assumptions above are broken...
        if ( 0 != UTF8String.compare( nextWord, currentWord ) )
            throw new SearchRuntimeException("Didn't find same word in indexIndex! " +
                    "Looking for " + UTF8.convert( currentWord, 0, UTF8String.nullTermLength( currentWord ) ) +
                    " found " + UTF8.convert( nextWord, 0, UTF8String.nullTermLength( nextWord ) ));

        // populate the next variables with the current (current == our maxPrefix from previous index)
        nextObjectFilePos = objectFilePos;
        nextOffsetFilePos = offsetFilePos;
        nextSkipFilePos = skipFilePos;
        nextNumberOfSkipEntries = numberOfSkipEntries;
        nextNObjects =  nObjects;
        nextNOccurrences = nOccurrences;

        // read the rest
        sr.readByteCompressed();
        sr.readByteCompressed();
        sr.readByteCompressed();
        sr.readByteCompressed();
        sr.readByteCompressed();
        sr.readByteCompressed();
        if( currentDepth > 0 )
            nextIndexIndexPos = sr.readByteCompressed();



        // then use usual find algorithm to advance until startword is
        // greater than or equal to the current word
        bHasNextWord = true;
        // The start word is below the first entry only after the clamp to entry 0 above; one step
        // makes that entry current.
        if ( UTF8String.compare( startWord, nextWord ) < 0 )
        {
            moveNextToCurrentAndFillNext();
        }
        else
        {
            // Ends with current as the last word not greater than the start word and next as the
            // first word greater.
            while( bHasNextWord && (UTF8String.compare( startWord, nextWord ) >= 0) )
            {
                moveNextToCurrentAndFillNext();
            }
        }
        // done with search reader, close it, don't need for subsequent depth;
        // at depth 0 it stays open for iterating further words
        if( currentDepth > 0 )
        {
            sr.done();
            sr = null;
        }
    }

    /**
     * Positions are stored as deltas added to the previous entry's values; the counts are
     * absolute. At the end of the index, next positions become the file sizes, bounding the last
     * word's data.
     */
    private void moveNextToCurrentAndFillNext()
    {
        moveNextToCurrent();

        if( -1 == sr.readCompressedWord( nextWord ) )
        {
            bHasNextWord = false;
            nextObjectFilePos = coo.objFileSize;
            nextOffsetFilePos = coo.offFileSize;
            nextSkipFilePos = coo.skipFileSize;
        }
        else
        {
            nextObjectFilePos += sr.readByteCompressed();
            nextOffsetFilePos += sr.readByteCompressed();
            nextSkipFilePos += sr.readByteCompressed();
            nextNumberOfSkipEntries = sr.readByteCompressed();
            nextNObjects = sr.readByteCompressed();
            nextNOccurrences = sr.readByteCompressed();
            if( currentDepth > 0 )
                nextIndexIndexPos = sr.readByteCompressed();
        }
    }

    /** called by find**/
    protected static int initStartPoint( byte [] searchWord, int[] indexIntoWord )
    {
        // indexIntoWord is indexed by a word's first byte (masked to 0..255), and -1 marks a first
        // byte with no words. The nearest lower first byte that has words gives the start, so a
        // smaller preceding word stays in range. Example: first byte 0x62 checks 0x61 and below;
        // none gives 0.
        for ( int index = (searchWord[0] & 0x0ff) -  1; index >= 0; index-- )
            if ( indexIntoWord[index] != -1 )
                return indexIntoWord[index];

        return 0;
    }

    /** called by find**/
    protected static int initEndPoint( byte [] searchWord, int[] indexIntoWord, long indexesNumberOfWordsAtChosenDepth )
    {
        // Nearest higher first byte that has words; otherwise the last word at this depth.
        for ( int index = (searchWord[0] & 0x0ff) + 1; index < 256; index ++ )
            if ( indexIntoWord[index] != -1 )
                return indexIntoWord[index];

        return (int)indexesNumberOfWordsAtChosenDepth-1;
    }

    /** find beginning with psuedo binary search **/
    protected static int find( byte [] searchWord, int start, int end, byte [][] word )
    {
        while( start <= end )
        {
            // mid never excludes itself, so the loop must stop once start and end are adjacent, or
            // it would not shrink further.
            if( start >= end -1 )
            {

                int ret;
                if ((ret = UTF8String.compare( searchWord, word[start] )) < 0 )
                    return -1 ;
                else if ( ret > 0 )
                {
                    if ( (ret = UTF8String.compare(searchWord, word[end]) ) < 0  )
                        return start;
                    else
                        return end;
                }
                return start;
            }
            else
            {
                // put at centre
                int mid = ( start + end )/2;
                int ret;
                if( ( ret = UTF8String.compare( searchWord, word[mid] )  ) < 0 )
                {
                    end = mid;
                }
                else if ( ret > 0 )
                {
                    start = mid;
                }
                else
                {
                    return mid;
                }
            }
        }

        // Reached only when start > end on entry, for example with no words at this depth.
        return -1;
    }

    /** WordIterForContent iteration over the words within the range
     **/
    public boolean nextWord()
    {
        // The first call returns the word positioned by the constructor without advancing.
        if( bFirstAccess )
            bFirstAccess = false;
        else
            moveToNext();
        while ( bHasCurrentWord && (!range.matchesLower( currentWord )) )
            moveToNext();
        // Words are sorted, so the first word past the upper bound ends the iteration.
        if( bHasCurrentWord )
            if( ! range.matchesUpper( currentWord ) )
                bHasCurrentWord = false;
        return bHasCurrentWord;
    }

    private void moveToNext()
    {
        // move the next word to the currentword
        if( moveNextToCurrent() )
        {
            if( coo.useInMemoryIndexAsBaseIndex() )
            {
                // With the in-memory index as base, entries are addressed by array position;
                // otherwise the depth-0 reader sr continues.
                populateNextUsingInMemoryIndex( ++indexIntoInMemoryIndexIndex + 1 );
            }
            else
            {
                populateNextUsingOnDiskIndex();
            }
        }
    }

    private boolean moveNextToCurrent()
    {
        // Clears the current word so repeated calls past the end keep reporting no word.
        if( !bHasNextWord )
        {
            // just in case they ask for it again...
            bHasCurrentWord = false;
            return false;
        }
        // copyit around
        UTF8String.nullTermCopy( currentWord, nextWord );
        objectFilePos = nextObjectFilePos;
        offsetFilePos = nextOffsetFilePos;
        skipFilePos = nextSkipFilePos;
        numberOfSkipEntries = nextNumberOfSkipEntries;
        nObjects = nextNObjects;
        nOccurrences = nextNOccurrences;
        indexIndexPos = nextIndexIndexPos;
        bHasCurrentWord = true;
        return true;
    }

    // if we're at the last word, it will have already been filled
    private void populateNextUsingInMemoryIndex( int i )
    {
        if( i < coo.c.numberOfWords[ currentDepth ] )
        {
            UTF8String.nullTermCopy( nextWord, coo.word[i]);
            nextObjectFilePos = coo.objfileOffset[i];
            nextOffsetFilePos = coo.offsetFileOffset[i];
            nextSkipFilePos = coo.skipFileOffset[i];
            nextNumberOfSkipEntries = coo.numberOfSkipEntries[i];
            nextNObjects = coo.nObjects[i];
            nextNOccurrences = coo.nOccurrences[i];
            bHasNextWord = true;
        }
        else
        {
            nextObjectFilePos = coo.objFileSize;
            nextOffsetFilePos = coo.offFileSize;
            nextSkipFilePos = coo.skipFileSize;
            bHasNextWord = false;
        }
    }

    // reads the next word from the on-disk base index; at the end of the
    // index the next positions are set to the file sizes
    private void populateNextUsingOnDiskIndex()
    {
        if( -1 == sr.readCompressedWord( nextWord ) )
        {
            nextObjectFilePos = coo.objFileSize;
            nextOffsetFilePos = coo.offFileSize;
            nextSkipFilePos = coo.skipFileSize;
            bHasNextWord = false;
            return;
        }
        nextObjectFilePos += sr.readByteCompressed();
        nextOffsetFilePos += sr.readByteCompressed();
        nextSkipFilePos += sr.readByteCompressed();
        nextNumberOfSkipEntries = sr.readByteCompressed();
        nextNObjects = sr.readByteCompressed();
        nextNOccurrences = sr.readByteCompressed();
        // indexIndexPos does not exist at end -- we never use it
    }
    // ---------- getters
    public boolean hasCurrentWord()
    {
        return bHasCurrentWord;
    }
    public boolean foundStartWord()
    {
        return bFoundStartWord;
    }
    /**
     * Returns the internal buffer, which later moves overwrite; callers must copy it to keep a
     * word.
     */
    public byte[] getCurrentWord()
    {
        return currentWord;
    }
    public long getObjectFilePos()
    {
        return objectFilePos;
    }
    public long getOffsetFilePos()
    {
        return offsetFilePos;
    }
    public long getSkipFilePos()
    {
        return skipFilePos;
    }
    public long getNumberOfSkipEntries()
    {
        return numberOfSkipEntries;
    }
    public long getNextObjectFilePos()
    {
        return nextObjectFilePos;
    }
    public long getNOccurrences()
    {
        return nOccurrences;
    }
    public long getNObjects()
    {
        return nObjects;
    }
    public String getSubIndexNumber()
    {
        return coo.sici.subIndexName;
    }
    /** Get the reader over this subindex's object file. */
    public SearchReader getObjectSearchReader()
    {
        return objectSearchReader;
    }

    public SearchReader getSkipSearchReader()
    {
        return skipSearchReader;
    }

    public SearchReader getOffsetSearchReader()
    {
        return offsetSearchReader;
    }

    /**
     * Safe to call more than once; each reader is nulled after closing.
     */
    public void done()
    {
        // clean up  all search readers -- may be null (closed), don't warn
        if( sr != null )
        {
            sr.done();
            sr = null;
        }

        if( objectSearchReader!= null )
        {
            objectSearchReader.done();
            objectSearchReader = null;
        }
        if( skipSearchReader != null )
        {
            skipSearchReader.done();
            skipSearchReader = null;
        }
        if( offsetSearchReader != null )
        {
            offsetSearchReader.done();
            offsetSearchReader = null;
        }
    }

    /**
     * The three data-file readers are passed as the same objects this reader holds, so done() here
     * closes them for the returned info as well. nextObjectFilePos bounds the current word's
     * object data.
     */
    public IndexIndexInfo getIndexIndexInfo()
    {
        IndexIndexInfo iii = new IndexIndexInfo();
        iii.addIndexIndexInfo( currentWord, objectFilePos, nextObjectFilePos,
                               offsetFilePos, skipFilePos, numberOfSkipEntries,
                               nObjects, nOccurrences, coo.sici.subIndexName,
                               objectSearchReader, skipSearchReader, offsetSearchReader
                             );
        return iii;
    }
}
