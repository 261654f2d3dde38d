/*
 * Holds the structural attributes of one subindex and moves them between three places: the
 * in-memory fields, the binary map file and lines in the config file. setSubIndexName or
 * readFromConfig must run before readfromMapFile or writeToMapFile, because only those two set
 * fullyQualifiedName, the indexDir/name/map path both map methods open. The map file is a fixed
 * sequence of byte-compressed values written by writeToMapFile and read back in exactly the same
 * order by readfromMapFile, with a trailing checksum. If the object was filled from the config,
 * that trailing checksum must equal the one the config recorded.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Config;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.search.util.StreamUTF8Writer;

/**
 * Stores subindex info that is used by multiple classes
 */
public class SubIndexCommonInfo 
{
  //general directory info
  public String indexDir;

  // number of subindex
  public String subIndexName;
  
  // subindex size
  public long subIndexSize;

  /**
   * Stored as 0 or 1 in the second map field, right after the version.
   */
  public boolean bMigratedIndex;

  // structural attributes - stored in the .map file
  public int versionNumber;
  public long baseOffset;
  public long lastObjectId;
  public int  objectSkip;
  public boolean bObjectUseRLE;
  public boolean bObjectUseNyble;
  public int  offsetSkip;
  public boolean bOffsetUseRLE;
  public boolean bOffsetUseNyble;
  public long targetIndexIndexSize;
  public int indexIndexPartitionFactor;
  public long nextBaseOffset;
  public long numberOfPostings;
  /**
   * Three per-part blocks, always written and read in the order core, other, region.
   */
  public Cor core             = new Cor();
  public Cor other            = new Cor();
  public Cor region           = new Cor();  
  /**
   * Checksum over every preceding map field. It comes from the config when readFromConfig ran,
   * otherwise from the map file itself.
   */
  public long mapFileCheckSum;
  // numeric form of subIndexName
  public long subIndexNumber;
  /**
   * Per-part file checksums and sizes plus one entry per index-index. Only the first
   * numberOfIndexIndexes slots of each array hold data, and a stored count above the array length
   * makes readSpecificInfo throw ArrayIndexOutOfBoundsException.
   */
  public class Cor
  {
    public long objCheckSum;
    public long objFileSize;
    public long skipCheckSum;
    public long skipFileSize;
    public long offCheckSum;
    public long offFileSize;
    public int numberOfIndexIndexes;
    public long realInMemorySize[] = new long[IndexFile.maximumNumberOfIndexIndexes+1];
    public long numberOfWords[] = new long[IndexFile.maximumNumberOfIndexIndexes+1];
    public long indexIndexCheckSum[] = new long[IndexFile.maximumNumberOfIndexIndexes+1];
    public long indexIndexFileSize[] = new long[IndexFile.maximumNumberOfIndexIndexes+1];
  }

  //file separator char.
  public String fs = System.getProperty("file.separator");
  
  //path of the map file
  public String fullyQualifiedName;
  //stores if indexDir should be written to the config or not
  private boolean bOverRideIndexDir;

  //if object is read from config instead of map file this is true.
  private boolean bReadInFromConfig;
  
  /**
   * Only indexDir is set here, so fullyQualifiedName stays null until a name is supplied.
   */
  public SubIndexCommonInfo(String indexDir)
  {
      this.indexDir = indexDir;    
      bOverRideIndexDir = false;
      bReadInFromConfig = false;
      bMigratedIndex = false;
  }

  public void setSubIndexName(String subIndexName)
  {
     this.subIndexName = subIndexName;
     // The name must be numeric, or Long.parseLong throws NumberFormatException. For example,
     // indexDir "/idx" and name "12" give "/idx/12/map" with a "/" separator.
     subIndexNumber = Long.parseLong(subIndexName);
     fullyQualifiedName = new StringBuffer().append(indexDir).append(fs).append(subIndexName).append(fs).append("map").toString(); 
  }

  /** reads info into object from a map file thats in the config file
   * Also sets indexDir and subIndexName to new value
   * @param sur the configfile
  */
  public void readFromConfig(StreamUTF8Reader sur)
  {
    // Makes readfromMapFile check the file's stored checksum against the config value instead of
    // adopting the file's value.
    bReadInFromConfig = true;
     //get the values
     subIndexName = Config.getValue("SubIndexName",sur);
     subIndexNumber = Long.parseLong(subIndexName);
     String configIndexDir = Config.getValue("SubIndexDir",sur);
     // An empty SubIndexDir keeps the constructor's indexDir and leaves the override flag false,
     // so writeInfoToConfig writes the directory back only when the config supplied one.
     if(configIndexDir.compareTo("") != 0)
     {
       indexDir = configIndexDir;
       bOverRideIndexDir = true;
     }
     //stuff relating to getting/making other files
     fullyQualifiedName = new StringBuffer().append(indexDir).append(fs).append(subIndexName).append(fs).append("map").toString(); 
     subIndexSize = Long.parseLong(Config.getValue("SubIndexSize",sur));
     mapFileCheckSum = Long.parseLong(Config.getValue("SubIndexCheckSum",sur));
  }

  /**
   * Writes the same four keys that readFromConfig looks up.
   */
  public void writeInfoToConfig(StreamUTF8Writer bw)
  {
      //all infomation about subIndex
      bw.write(new StringBuffer().append("SubIndexName ").append(subIndexName).toString());
      if (bOverRideIndexDir == true)
        bw.write(new StringBuffer().append("SubIndexDir ").append(indexDir).toString());
      else
        bw.write("SubIndexDir ");
      bw.write(new StringBuffer().append("SubIndexSize ").append(String.valueOf(subIndexSize)).toString());
      bw.write(new StringBuffer().append("SubIndexCheckSum ").append(String.valueOf(mapFileCheckSum)).toString());
  }
  
  public void readfromMapFile()
  {
      // The channel comes from the shared resource cache. The finally block releases both the
      // reader and the cached channel, even when a checksum mismatch throws.
      SearchReader sr = new SearchReader(ResourceCache.rc.getFileChannel(fullyQualifiedName),fullyQualifiedName,0);
      try
      {
        long tempCheckSum;
        // Checksumming starts before the first field, so it covers every value up to the stored
        // checksum.
        sr.startCheckSum();
        // The field order here must match writeToMapFile exactly, because the values carry no
        // keys.
        versionNumber = (int) sr.readByteCompressed();
        bMigratedIndex = readBoolean(sr);
        baseOffset = sr.readByteCompressed();
        lastObjectId = sr.readByteCompressed();
        objectSkip = (int) sr.readByteCompressed();
        bObjectUseRLE = readBoolean(sr);
        bObjectUseNyble = readBoolean(sr); 
        offsetSkip = (int) sr.readByteCompressed();
        bOffsetUseRLE = readBoolean(sr);
        bOffsetUseNyble = readBoolean(sr);
        targetIndexIndexSize = sr.readByteCompressed();
        indexIndexPartitionFactor = (int) sr.readByteCompressed();
        nextBaseOffset = sr.readByteCompressed();
        numberOfPostings = sr.readByteCompressed();
        readSpecificInfo(core,sr);
        readSpecificInfo(other,sr);
        readSpecificInfo(region,sr);
        // In the config case, only the stored value is compared with the config. The checksum
        // computed while reading is not checked.
        if(bReadInFromConfig == true)
        {
          tempCheckSum = sr.readByteCompressed();
          if(tempCheckSum != mapFileCheckSum)
          {
            throw new SearchRuntimeException(new StringBuffer().append("Checksum for subIndex ").append(fullyQualifiedName).append(" does not match checksum in config").toString());
          }
        }
        else
        {
          // Java evaluates the left operand first, so the computed checksum is taken before the
          // stored value is read and excludes it. mapFileCheckSum is assigned even when the
          // comparison fails.
          if(sr.getChecksum() != (mapFileCheckSum = sr.readByteCompressed()))
          {
            throw new SearchRuntimeException(new StringBuffer().append("Checksum for subIndex ").append(fullyQualifiedName).append(" does not match checksum calculated while reading mapfile").toString());
          }
        }
      }
      finally
      {
        sr.done();
        ResourceCache.rc.closeFileChannel(fullyQualifiedName); 
      }
  }
  /**
   * Reads six checksum and size values and the count, then four values per index-index,
   * interleaved per entry.
   */
  private void readSpecificInfo(Cor c, SearchReader sr)
  {
          int i;
          c.objCheckSum = sr.readByteCompressed();
          c.objFileSize = sr.readByteCompressed();
          c.skipCheckSum = sr.readByteCompressed();
          c.skipFileSize = sr.readByteCompressed();
          c.offCheckSum = sr.readByteCompressed();
          c.offFileSize = sr.readByteCompressed();
          c.numberOfIndexIndexes = (int) sr.readByteCompressed();
          for(i = 0; i < c.numberOfIndexIndexes; i++)
          {
            c.realInMemorySize[i] = sr.readByteCompressed();
            c.numberOfWords[i] = sr.readByteCompressed();
            c.indexIndexCheckSum[i] = sr.readByteCompressed();
            c.indexIndexFileSize[i] = sr.readByteCompressed();
          }
  }
  /**
   * Mirrors readfromMapFile field for field. The checksum is taken after the last region field and
   * then appended, which is the position where the reader compares it.
   */
  public void writeToMapFile()          
  {  
          SearchStreamWriter mapfile = new SearchStreamWriter(fullyQualifiedName,0);
           
          mapfile.writeByteCompressed(versionNumber);
          writeOneOrZero(bMigratedIndex, mapfile);
          mapfile.writeByteCompressed(baseOffset);
          mapfile.writeByteCompressed(lastObjectId);
          mapfile.writeByteCompressed(objectSkip);
	  writeOneOrZero(bObjectUseRLE, mapfile);
          writeOneOrZero(bObjectUseNyble, mapfile);
          mapfile.writeByteCompressed(offsetSkip);
	  writeOneOrZero(bOffsetUseRLE, mapfile);
          writeOneOrZero(bOffsetUseNyble, mapfile);
          mapfile.writeByteCompressed(targetIndexIndexSize);
          mapfile.writeByteCompressed(indexIndexPartitionFactor);
          mapfile.writeByteCompressed(nextBaseOffset);
          mapfile.writeByteCompressed(numberOfPostings);
          writeSpecificInfo(core,mapfile);
          writeSpecificInfo(other,mapfile);
          writeSpecificInfo(region,mapfile);
          mapFileCheckSum = mapfile.getCheckSum();
          mapfile.writeByteCompressed(mapFileCheckSum);
          mapfile.done();
  }
  private void writeSpecificInfo(Cor c, SearchStreamWriter mapfile)
  {
          int i;
          mapfile.writeByteCompressed(c.objCheckSum);
          mapfile.writeByteCompressed(c.objFileSize);
          mapfile.writeByteCompressed(c.skipCheckSum);
          mapfile.writeByteCompressed(c.skipFileSize);
          mapfile.writeByteCompressed(c.offCheckSum);
          mapfile.writeByteCompressed(c.offFileSize);
          mapfile.writeByteCompressed(c.numberOfIndexIndexes);
          for(i = 0; i < c.numberOfIndexIndexes; i++)
          {
            mapfile.writeByteCompressed(c.realInMemorySize[i]);
            mapfile.writeByteCompressed(c.numberOfWords[i]);
            mapfile.writeByteCompressed(c.indexIndexCheckSum[i]);
            mapfile.writeByteCompressed(c.indexIndexFileSize[i]);
          }
  }
          
        //writes a boolean as 0 or 1
  private void writeOneOrZero(boolean b,SearchStreamWriter ssw)
  {          
          // writeByteCompressed takes a long, so booleans become 1 or 0.
          if(b == true)
          {
            ssw.writeByteCompressed((long)1);
          }         
          else
          {
            ssw.writeByteCompressed((long)0);
          }
  }

  // reads a boolean written by writeOneOrZero
  private boolean readBoolean(SearchReader sr)
  {
          long l = sr.readByteCompressed();
          // Any nonzero value reads as true, not just 1.
          if(l == 0)
          {
            return false;
          }
          return true;
  }
}
