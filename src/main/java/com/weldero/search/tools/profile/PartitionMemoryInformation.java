package com.weldero.search.tools.profile;

import java.io.Serializable;

/**
 * Class to hold memory informations about an index partition.
 *
 */
public class PartitionMemoryInformation implements Serializable {
    
	private static final long serialVersionUID = -8399890741113455797L;
	
	/**
	 * Lookup caches that are filled the first time PartitionMemoryInformationReport is
	 * initialised.
	 */
	static Class textFieldStorageDiskClass;

	static Class textFieldStorageMemoryClass;

	/**
     * Holds information about the memory allocation of a field
     */
    public static class FieldInfo implements Serializable {
		private static final long serialVersionUID = -3810151152117548929L;
		private final String fFieldName;
        private final long fSizeInMemory;
        private final long fSizeOnDisk;
        private final boolean fMoveableToDisk;
        
        
        /**
         * Immutable once constructed.
         */
        public FieldInfo (String name, long sizeInMem, long sizeOnDisk, boolean moveableToDisk) {
            fFieldName = name;
            fSizeInMemory = sizeInMem;
            fSizeOnDisk = sizeOnDisk;
            fMoveableToDisk = moveableToDisk; 
        }

        /** @return true if this field can be moved to disk */
        public boolean isMoveableToDisk () {
            return fMoveableToDisk;
        }


        /**
         * @return the field name
         */
        public String getFieldName () {
            return fFieldName;
        }
        
        /**
         * @return how much memory the field occupies
         */
        public long getSizeInMemory () {
            return fSizeInMemory;
        }

        /**
         * @return how much memory the field may occupy on disk
         */
        public long getSizeOnDisk () {
            return fSizeOnDisk;
        }

        /**
         * Merges two FieldInfos into a new one.
         * 
         * @param fi The other FieldInfo
         * @return A new FieldInfo with the same Name, MoveableToDisk set
         * and the sums of the sizes of the two FieldInfos
         */
        public FieldInfo merge(FieldInfo fi) {
            // Keeps this field's name and moveable flag without checking the other's name, and
            // sums both sizes. For example, 100 + 50 in memory and 10 + 20 on disk give 150 and
            // 30.
            return new FieldInfo(getFieldName(), 
                    getSizeInMemory() + fi.getSizeInMemory(), 
                    getSizeOnDisk() + fi.getSizeOnDisk(), 
                                isMoveableToDisk());
        }
    }
    
    
    /**
     * The name of the index this partition is part of.
     */
    private final String fIndexName;
    
    /**
     * The disposition of the partition.
     */
    private final String fPartitionMode;
    
    /**
     * All fields in the partition and their memory usage.
     */
    private final FieldInfo[] fFieldInfo;
    
    /**
     * Constructor
     * 
     * @param indexName - The complete name of the index, this partition is part of
     * @param partitionMode - The disposition of the partition.
     * @param fields - Information about the memory usage of the fields in this partition
     * @param fieldCount - The amount of valid elements in the <code>fields</code> array.
     * 				       If set to -1 then the whole array is used.
     */
    public PartitionMemoryInformation (String indexName, String partitionMode, FieldInfo[] fields, int fieldCount) {
        fIndexName = indexName;
        fPartitionMode = partitionMode;
        
        
        // A count of -1 takes the whole array, or 0 when fields is null. A larger count than
        // fields.length makes arraycopy throw. With null fields and a positive count, the array is
        // left with that many null slots.
        if (fieldCount == -1)
            fieldCount = fields == null ? 0 : fields.length;
                
        fFieldInfo = new FieldInfo[fieldCount];
        if (fields != null)
            System.arraycopy (fields, 0, fFieldInfo, 0, fieldCount);
    }
    
    
    /** @return A clone of the internal "fields" array */
    public FieldInfo[] getFieldInfo () {
        // Shallow copy. Callers cannot change this array, but they share the FieldInfo objects,
        // which are immutable.
        return fFieldInfo.clone();
    }
    
    
    /**
     * @return The index name
     */
    public String getIndexName () {
        return fIndexName;
    }
    
    
    /**
     * @return The PartitionMode (=disposition) 
     */
    public String getPartitionMode () {
        return fPartitionMode;
    }
    

    /**
     * Profiles a given {@link Profileable partition} and returns memory information in the form
     * of a {@link com.weldero.search.tools.profile.PartitionMemoryInformation PartitionMemoryInformation} object.
     * 
     * @param partition - the partition to be profiled
     * 
     * @return The memory usage of this partition
     */
    static public PartitionMemoryInformation getMemoryInformation (Profileable partition) {
        // Combines the MEMORY and CONVERSION types so that both current usage and the conversion
        // guess are collected, at FIELDS level.
        ProfileType profileType = new ProfileType("GET_MEMORY_INFORMATION", new ProfileType[] {ProfileType.MEMORY,
                ProfileType.CONVERSION });

        Profiler profiler = new DefaultProfiler(profileType, ProfileLevel.FIELDS);

        profiler.profile(partition);

        PartitionMemoryInformationReport report = new PartitionMemoryInformationReport();
        profiler.report(report);

        return report.getMemoryInfo();
    }
    
    /**
     * Private class that analyzes a profile
     */
    private static class PartitionMemoryInformationReport implements Report {
        
        /**
         * Class names are resolved when the class is initialised. If either class is absent, first
         * use fails with NoClassDefFoundError.
         */
        private static final String TEXTFIELDINMEMORY_CLASSID = 
        	(textFieldStorageMemoryClass == null ? (textFieldStorageMemoryClass = classForName("com.weldero.search.index.metadata.TextFieldStorageMemory")) : textFieldStorageMemoryClass).getName ();
        private static final String TEXTFIELDONDISK_CLASSID = 
        	(textFieldStorageDiskClass == null ? (textFieldStorageDiskClass = classForName("com.weldero.search.index.metadata.TextFieldStorageDisk")) : textFieldStorageDiskClass).getName ();
            
        PartitionMemoryInformation fMemInfo = null;


        /**
         * Extracts memory informations from a profile and stores them in
         * an internal variable.
         * 
         * @param profile - The profile from which the memory informations should be extracted
         */
        public void consumeProfile(Profile profile) {
            String indexName = profile.getStringValue("indexName");
            String partitionMode = profile.getStringValue("partitionMode");
            // The profile must hold a "metadata" sub-profile with "field" sub-profiles. Otherwise
            // getSubProfile returns null and this throws NullPointerException.
            Profile metadataProfile = profile.getSubProfile("metadata")[0];
            Profile[] fieldProfiles = metadataProfile.getSubProfile("field");
            
            FieldInfo[] fieldInfos = new FieldInfo[fieldProfiles.length];
            int fieldCount = 0;
            for (int i = 0; i < fieldProfiles.length; i++) {
                String name = fieldProfiles[i].getName();
                String fieldType = fieldProfiles[i].getClassId();
                long currentMemUsage = fieldProfiles[i].getLongValue("memoryAllocated");
                long convertedMemUsage = fieldProfiles[i].getLongValue("convertedGuess");
                
                // For an in-memory text field, the conversion guess is the size on disk. For an
                // on-disk one, the two are swapped. For example, memoryAllocated 4000 and
                // convertedGuess 9000 give 9000 in memory and 4000 on disk. Other fields are not
                // moveable and get 0 on disk.
                if (TEXTFIELDINMEMORY_CLASSID.equals(fieldType))
                    fieldInfos[fieldCount ++] = new FieldInfo (name, currentMemUsage, convertedMemUsage, true);
                else if (TEXTFIELDONDISK_CLASSID.equals(fieldType))
                    fieldInfos[fieldCount ++] = new FieldInfo (name, convertedMemUsage, currentMemUsage, true);
                else 
                    fieldInfos[fieldCount ++] = new FieldInfo (name, currentMemUsage, 0, false);
            }
            // fieldCount always equals the array length here, because every field is added.
            fMemInfo = new PartitionMemoryInformation (indexName, partitionMode, fieldInfos, fieldCount);
        }
        
        public PartitionMemoryInformation getMemoryInfo () {
            return fMemInfo;
        }
    }


	/**
	 * Turns a missing class into NoClassDefFoundError, keeping the ClassNotFoundException as its
	 * cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
		}
	}

}
