/*
 * Loads one subindex for reading. The constructor builds the subindex directory path, reads the
 * map file into the shared SubIndexCommonInfo, and only then creates the core, other and region
 * parts, so each part receives its already-loaded Cor block. done() closes all three parts.
 */
package com.weldero.search.index.content.subindex;

/**
 * Class to be used for most info on subindex.
 */
public class SubIndex
{
  public int referenceCount = 0;
  public SubIndexCommonInfo sici;
  public CoreOrOther core;
  public CoreOrOther other;
  public CoreOrOther regions;
  private String fullyQualifiedName;
  
  public SubIndex(SubIndexCommonInfo sici)
  {
    this.sici = sici;
    fullyQualifiedName = 
      new StringBuffer().append(sici.indexDir).append(System.getProperty("file.separator")).append(sici.subIndexName).append(System.getProperty("file.separator")).toString();
    sici.readfromMapFile();    
    core = 
      new CoreOrOther("core",sici,sici.core, fullyQualifiedName);  
    other = 
      new CoreOrOther("other",sici,sici.other, fullyQualifiedName);  
    regions = 
      new CoreOrOther("region",sici,sici.region, fullyQualifiedName);     
  }
  
  public void done()
  {
    core.close();
    other.close();
    regions.close();     
  }
}
