package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.IndexUtils;
import com.weldero.search.index.content.CommonUtilsAndSettings;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;

import java.io.File;

/**
 * All work happens in the constructor. Settings, file creation, posting processing, finalizing and
 * size calculation run in that fixed order.
 */
public class SubIndexMaker implements IndexConstants
{
  public SubIndexCommonInfo sici;
  public String[] oldIndexes; /**  names of the indexes that the subindex is comprised of (null if no old indexes.)*/
  public String words;
  /**
   * A boolean variable which is true if the subIndex generated has at least 1 posting and false otherwise.
   */
  public boolean bSubIndexHasPostings = false;
  private SubIndexIterator subIndexIterator;
  
  private String subIndexName;
  private PostingFiles corePostings;
  private PostingFiles otherPostings;
  private PostingFiles regionPostings;  
  private byte[] word;
  private byte[] prevWord = new byte[1024]; // previous word, so can test for out of order.
  private IniSection indexMakerSection;
  private Tokenizer contentTokenizer;
  private String reason;
  
  public SubIndexMaker(IniSection indexMakerSection, String indexDir,String subIndexName,SubIndexIterator subIndexIterator, String reason, Tokenizer contentTokenizer)
  {
    this(indexMakerSection,indexDir,subIndexName,subIndexIterator,reason,null,contentTokenizer);
  }

  public SubIndexMaker(IniSection indexMakerSection, String indexDir,String subIndexNameIn, SubIndexIterator subIndexIterator, String reason, String[] oldIndexes, Tokenizer contentTokenizer)
  {
   //Setup sici
    sici = new SubIndexCommonInfo(indexDir);
    sici.setSubIndexName(subIndexNameIn);

    this.subIndexIterator = subIndexIterator;
    this.oldIndexes = oldIndexes;
    this.indexMakerSection = indexMakerSection;
    this.contentTokenizer = contentTokenizer;

    // Settings must be in sici before the PostingFiles are created, because they receive sici.
    getIniSettings(reason);
    initializeSubIndex();
    processSII();
    finalizeSubIndex(reason);
    //call calculateSubindexSize and store value in sici
    sici.subIndexSize = calculateSubIndexSize(subIndexName);
  }
  
  private void getIniSettings(String reason)
  {
      sici.objectSkip = indexMakerSection.getPositiveInteger("ObjectSkip", 32);
      sici.bObjectUseRLE = indexMakerSection.getBoolean("ObjectUseRLE", true);
      sici.bObjectUseNyble = indexMakerSection.getBoolean("ObjectUseNyble", true);
      sici.offsetSkip = indexMakerSection.getPositiveInteger("OffsetSkip", 16);
      // An odd value such as 15 is rejected. The default 16 passes.
      if( (sici.offsetSkip % 2) != 0)
      {
    		throw new SearchRuntimeException("OffsetSkip must be divisible by 2",1);
      }
      sici.bOffsetUseRLE = indexMakerSection.getBoolean("OffsetUseRLE", true);
      sici.bOffsetUseNyble = indexMakerSection.getBoolean("OffsetUseNyble", true);
      // Accepts 32768 to 1073741822 bytes, with a default of 1048576.
      sici.targetIndexIndexSize = (long)indexMakerSection.getIntegerInInclusiveRange("SmallestIndexIndexSizeInBytes", 32768, 1073741822, 1048576);
      sici.indexIndexPartitionFactor = indexMakerSection.getIntegerInInclusiveRange("IndexingPartitionFactor", 2, Integer.MAX_VALUE, 256);                               
      
      if (null == oldIndexes)
      {
        // no old indexes so just log the standard stuff
        Log.log.write(
        "SubIndexMaker", 
        new StringBuffer().append("SubIndex:").append(sici.subIndexName).append(":ObjectSkip:")
          .append(String.valueOf(sici.objectSkip)).append(":ObjectUseRLE:")
          .append(String.valueOf(sici.bObjectUseRLE)).append(":ObjectUseNyble:")
          .append(String.valueOf(sici.bObjectUseNyble)).append(":OffsetSkip:")
          .append(String.valueOf(sici.offsetSkip)).append(":OffsetUseRLE:")
          .append(String.valueOf(sici.bOffsetUseRLE)).append(":OffsetUseNyble:")
          .append(String.valueOf(sici.bOffsetUseNyble)).append(":TargetIndexIndexSize:")
          .append(String.valueOf(sici.targetIndexIndexSize)).append(":IndexIndexPartitionFactor:")
          .append(String.valueOf(sici.indexIndexPartitionFactor)).append(":")
          .append(reason).toString(),
          4
        );
      }
      else
      {
        int i = 0;
        StringBuffer inputIndexes = new StringBuffer(255);
        // The loop stops one short, so the last name is appended without a trailing ';'. For
        // {"3","7"} this gives "3;7". At least one name is required.
        for(i = 0; i < oldIndexes.length - 1 ; i++)
        {
          inputIndexes.append(oldIndexes[i]).append(";");
        }
        inputIndexes.append(oldIndexes[i]);
        
        Log.log.write(
        "SubIndexMaker", 
        new StringBuffer().append("SubIndex:").append(sici.subIndexName).append(":ObjectSkip:")
          .append(String.valueOf(sici.objectSkip)).append(":ObjectUseRLE:")
          .append(String.valueOf(sici.bObjectUseRLE)).append(":ObjectUseNyble:")
          .append(String.valueOf(sici.bObjectUseNyble)).append(":OffsetSkip:")
          .append(String.valueOf(sici.offsetSkip)).append(":OffsetUseRLE:")
          .append(String.valueOf(sici.bOffsetUseRLE)).append(":OffsetUseNyble:")
          .append(String.valueOf(sici.bOffsetUseNyble)).append(":TargetIndexIndexSize:")
          .append(String.valueOf(sici.targetIndexIndexSize)).append(":IndexIndexPartitionFactor:")
          .append(String.valueOf(sici.indexIndexPartitionFactor)).append(":InputIndexes:")
          .append(inputIndexes.toString()).append(":")
          .append(reason).toString(),
         4
        );
      }  
  }
  
  private void initializeSubIndex()
  {
    // This field is the subindex directory path with a trailing separator. It differs from
    // sici.subIndexName, which is only the number.
    subIndexName = new StringBuffer().append(sici.indexDir).append(sici.fs).append(sici.subIndexName).append(sici.fs).toString(); 
    createSubDirectory();       
    openFiles();   
  }

  private void createSubDirectory()
  {
    IndexUtils.ensureDirectoryExists(subIndexName);
  }

  private void openFiles()
  {
    //words file construction
    corePostings = new PostingFiles(new StringBuffer().append(subIndexName).append("core").toString(),subIndexIterator,sici, sici.core,false);
    otherPostings = new PostingFiles(new StringBuffer().append(subIndexName).append("other").toString(),subIndexIterator,sici, sici.other,false);
    // Only the region files are opened with the flag set to true.
    regionPostings = new PostingFiles(new StringBuffer().append(subIndexName).append("region").toString(),subIndexIterator,sici, sici.region,true);    
  }

 
  private void processSII()
  {
    sici.baseOffset = subIndexIterator.getBaseId();
    if (sici.baseOffset < 0)
    {
      // each context offset must be >= 0.
      // using unsigned long coding, a negative value becomes an unimaginably large value
      // and would break the deltas
      throw new SearchRuntimeException("Baseoffset is less than 0!",1);
    }

    processWordPostings();
    processRegionPostings();
    subIndexIterator.done();
  }

  private void processWordPostings()
  {
    while (subIndexIterator.nextWord())
    {
      word = subIndexIterator.getCurrentWord();      
      // A rejected word is skipped without updating prevWord, so the next word is still checked
      // against the last accepted one.
      if ((reason = testWord(word, contentTokenizer, prevWord, false)) != null)
      {
        subIndexIterator.skipCurrentWord(reason);
        continue;
      }
      bSubIndexHasPostings = true;
      // Each accepted word goes to exactly one of the other or core files.
      if (CommonUtilsAndSettings.testOtherness(word))
        otherPostings.processSII(word);
      else
        corePostings.processSII(word);
    }
  }

  private void processRegionPostings()
  {
    // Region names are order-checked as their own sequence, independent of the last word seen.
    prevWord = new byte[1024];
    while (subIndexIterator.nextRegion())
    {
      word = subIndexIterator.getCurrentRegionName();
      if ((reason = testWord(word, contentTokenizer, prevWord,true)) != null)
      {
        subIndexIterator.skipCurrentRegion(new StringBuffer().append("<Region> ").append(reason).toString());
        continue;
      }
      bSubIndexHasPostings = true;
      regionPostings.processSII(word);
    }
  }

  /**
   * Do some tests on the word (must be in UTF8).
   * If successful returns null, otherwise the reason for rejection is returned as a string.
   * Throws if the word is not after prevWord; on success the word is copied into prevWord.
   */
  public static String testWord(byte[] word, Tokenizer tokenizer,byte[] prevWord,boolean bRegionPostings)
  {
    // The word is null-terminated. Only bytes before the first 0 count.
    int wordLength = UTF8String.nullTermLength(word);
    String wordAsString;

    if ((wordAsString = UTF8.convert(word, 0, wordLength)) == null)
      return "NotUTF8";
    // The limit is 127 UTF-8 bytes, not characters. It keeps every accepted word well inside the
    // 1024-byte prevWord buffer.
    if (wordLength > 127)
      return new StringBuffer().append("Word longer than 127 bytes: ").append(wordAsString).toString();
    String[] phrase = tokenizer.getIndexWords(wordAsString);
    if (phrase.length == 0)
      return new StringBuffer().append("OT6SpecificToken ").append(wordAsString).toString();
        if(bRegionPostings==false)
        {
          if (phrase.length != 1 ||  // no spaces - can be only 1 word
             (phrase[0].compareTo(wordAsString) != 0))
          {
            // something got lexized: so word contains OT6 specific characters
            return new StringBuffer().append("OT6SpecificToken ").append(wordAsString).append(" ").append(phrase[0]).toString();
          }
        }
        else
        {
          // A region name may split into two parts only when it contains ':'. For words, exactly
          // one part identical to the input is required.
          if (phrase.length > 2 ||  // region names: at most 2 parts, and 2 only with a ':'
             (phrase.length == 2 && (wordAsString.indexOf(":") == -1)))
          {
            // something got lexized: so word contains OT6 specific characters
            return new StringBuffer().append("OT6SpecificToken ").append(wordAsString).append(" ").append(phrase[0]).toString();
          }
        }
    // Equal words also fail, so duplicates are treated as out of order.
    if (UTF8String.compare(prevWord, word) >= 0)
    {
      // out of order: report both words as byte values
      StringBuffer buff = new StringBuffer();
      int i;
      // Bytes are printed as signed decimal values, so bytes above 0x7F appear negative.
      for (i=0;i<word.length && word[i] != 0;i++)
      {
        buff.append(word[i]);
        buff.append(",");
      }
      buff.append(" - ");
      for (i=0;i<prevWord.length && prevWord[i] != 0;i++)
      {
        buff.append(prevWord[i]);
        buff.append(",");
      }
      
      throw new SearchRuntimeException(
        new StringBuffer().append("Word is out of order in subIndexMaker:").append(buff).toString(),
        1);
    }
    // Reached only when every test passes; the next word is compared against this one.
    UTF8String.nullTermCopy(prevWord, word);
    return null;
  }

  private void finalizeSubIndex(String reason)
  {
    // This version number is written into the map file.
    sici.versionNumber = 1;
    
    //*****************************************************
    //Step 1: finalize sici values and write-out

    if (reason.compareTo("Migration") == 0)
        sici.bMigratedIndex = true;
    else
        sici.bMigratedIndex = false;

    //close the posting files
    corePostings.done();
    otherPostings.done();
    regionPostings.done();

    //calculate sici.nextBaseOffset and sici.lastObjectId
    long nextBaseOffsetDelta = Math.min(corePostings.getSmallestObjId(),Math.min(otherPostings.getSmallestObjId(),regionPostings.getSmallestObjId()));  
    // A minimum of Long.MAX_VALUE keeps nextBaseOffset at baseOffset instead of overflowing the
    // sum. Otherwise, for example, base 1000 plus delta 5 gives 1005.
    if(nextBaseOffsetDelta == Long.MAX_VALUE)
      {
      sici.nextBaseOffset = sici.baseOffset;
      }
    else
      {
      sici.nextBaseOffset = sici.baseOffset + nextBaseOffsetDelta;
      }
    // Ids are stored as deltas from baseOffset. Base 1000 with a largest delta of 40 gives 1040.
    sici.lastObjectId =   sici.baseOffset + Math.max(corePostings.getLargestObjId(),Math.max(otherPostings.getLargestObjId(),regionPostings.getLargestObjId()));
    sici.numberOfPostings = corePostings.getNumberOfPostings() + otherPostings.getNumberOfPostings() + regionPostings.getNumberOfPostings();
    
    // create indexindex files
    corePostings.makeIndexIndexes();
    otherPostings.makeIndexIndexes();
    regionPostings.makeIndexIndexes();

    sici.writeToMapFile();     
  }

  
  /** Calculate subindex size. This is done by going to the subindex directory and files under it and adding up their sizes.
	* @param subIndexName is the fully qualified name of the subindex in the filesystem.
  */
  public static long calculateSubIndexSize(String subIndexName)
  {
	  File f = new File(subIndexName);
	  // listFiles returns null when the path is not a readable directory, and the loop then
	  // throws. Only the immediate entries of the directory are summed.
	  File[] files = f.listFiles();
	  long size = 0L;
	  for (int i = 0; i < files.length; i++)
	  {
		  size = size + files[i].length(); 
	    }
	  return size;
  }

  
}
