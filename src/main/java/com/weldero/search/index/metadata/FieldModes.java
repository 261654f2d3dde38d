package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents the fieldmode settings: a default mode and
 * the fields whose mode differs from it.
 * 
 *  
 */
public class FieldModes implements MetadataPersist.Persistable {
	/** Enum value for RAM mode. */
	public static final int MODE_RAM = 0;
	/** Enum value for DISK mode. */
	public static final int MODE_DISK = 1;
	/**
	 * This shared instance has RAM as default and no exceptions. FieldFactory uses it until
	 * setFieldModes is called.
	 */
	public static final FieldModes sDefaultFieldModes = new FieldModes();
	
	/** The mode set as default: either MODE_RAM or MODE_DISK */
	private int fDefaultMode;
	/** All fields with a mode that differs from the default mode */
	private Set fNonDefaultFields;
	
	/**
	 * Protected constructor. Use this only to have access to <code>sDefaultFieldModes</code>
	 */
	protected FieldModes() {
		this.fNonDefaultFields = new HashSet();
		this.fDefaultMode = MODE_RAM;
	}
	
	
	/**
	 * Constructor: parse the given sections to determine
	 * default and non-default field mode for each field.
	 * @param partitionSection IniSection for the partition to process
	 * @param fieldModeDefinitions Ini with the section of a fieldmode file
	 */
	public FieldModes(IniSection partitionSection, Ini fieldModeDefinitions) {
		// fDefaultMode starts at Java's 0, which is MODE_RAM; init relies on this as the fallback
		// before any default is read.
		this.fNonDefaultFields = new HashSet();
		this.init(partitionSection, fieldModeDefinitions);
	}
	
	/**
	 * Hydrate the persistent file.
	 * 
	 * @param in
	 *            an open persitency input streqam
	 * @param type
	 *            the type of data to hydrate (see
	 *            {@link MetadataPersist MetadataPersist} for valid types)
	 * @exception SearchRuntimeException
	 *                if there is error hydrating
	 * @exception IOException
	 *                if there is error accessing file
	 *  
	 */
	public void doHydrate(MetadataPersist.Input in, int type) throws IOException, ClassNotFoundException {
		int numNonDefaultField;
		byte[] b;
		
		// Only persistence type 230 is handled, both here and in doPersist.
		if (type != 230){
			throw new SearchRuntimeException("Unknown type specified.");
		}
		
		// The read order must match doPersist: default mode, count, then each name as a UTF-8 byte
		// array.
		this.fDefaultMode = in.readInt();
		numNonDefaultField = in.readInt();
		while (numNonDefaultField-- > 0){
			b = in.readByteArray();
			// Names are added to the existing set, which is not cleared first.
			this.fNonDefaultFields.add(UTF8.convert(b));
		}
	}
	
	/**
	 * Persist the data structure.
	 * 
	 * @param out
	 *            an open persistency output stream
	 * @param type
	 *            the type of data to persist written to (see
	 *            {@link MetadataPersist MetadataPersist} for valid types)
	 * @exception SearchRuntimeException
	 *                if there is error persisting
	 * @exception IOException
	 *                if there is error accessing file
	 */
	public void doPersist(MetadataPersist.Output out, int type) throws IOException {
		if (type != 230){
			throw new SearchRuntimeException("Unknown type specified.");
		}
		
		out.writeInt(this.fDefaultMode);
		// The count comes first so doHydrate knows how many names follow. Set iteration order is
		// not fixed, which equals tolerates because it compares sets.
		out.writeInt(this.fNonDefaultFields.size());
		Iterator iterator = this.fNonDefaultFields.iterator();
		while ( iterator.hasNext() ){
			out.writeByteArray(UTF8.convert( (String)iterator.next() ));
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final FieldModes other = (FieldModes) obj;
		if (this.fDefaultMode != other.fDefaultMode)
			return false;
		if (!this.fNonDefaultFields.equals(other.fNonDefaultFields))
			return false;
		return true;
	}
	
	private String dump() {
		StringBuffer sb = new StringBuffer();
		sb.append( "defaultmode=" + this.fDefaultMode + " nondefault=" );
		
		Iterator iter = this.fNonDefaultFields.iterator();
		while ( iter.hasNext() ){
			String s = (String) iter.next();
			sb.append( s );
			sb.append(",");
		}
		
		return sb.toString();
	}
	
	/**
	 * Provide the mode for the field with the given name.
	 * @param fieldName the name of the field, may be null
	 * @return the mode for the field determined by its name
	 */
	public int getMode(String fieldName) {
		int fieldMode = this.fDefaultMode;
		
		// A null name always gets the default mode.
		if ( fieldName!=null && this.fNonDefaultFields.contains(fieldName) ){
			//The fieldname contains only one possible other mode
			fieldMode = (this.fDefaultMode == MODE_RAM) ? MODE_DISK : MODE_RAM;
		}
		
		return fieldMode;
	}
	

	/**
	 * Parse the given fieldModeDefinitions section 
	 * to determine default and non-default field mode for each field.
	 * @param partitionSection IniSection for the partition to process
	 * @param fieldModeDefinitions Ini with the section of a fieldmode file
	 */
	private void init(IniSection partitionSection, Ini fieldModeDefinitions) {		
		// The partition mode, "ReadWrite" when unset, is both the key looked up in [general] and
		// the name of the section listing per-field modes. For example, ReadWrite=disk under
		// [general] makes DISK the default.
		String partitionMode = partitionSection.getString("PartitionMode", "ReadWrite");
				
		/*
		 * get the default mode
		 */
		IniSection defaultSection = fieldModeDefinitions.getSectionOrNull("general");
		if ( defaultSection != null ){
			String defaultMode = defaultSection.getStringOrNull( partitionMode );
			if ( defaultMode != null ){
				this.fDefaultMode = this.parseModeString( defaultMode );
			} else {
				//couldn't find the default mode -> use default
				Log.log.write(
					new StringBuffer().append("No default fieldmode for partitionmode ")
					.append(partitionMode).append(" specified. ")
					.append("Defaulting to RAM").toString(), 3);
			}
		} else {
			//no default section -> use default
			Log.log.write("No default section for the fieldmodes specified. Defaulting to RAM", 3);
		}
		
		/*
		 * gather all field names with a non-default mode
		 */
		IniSection partitionModeSection = fieldModeDefinitions.getSectionOrNull( partitionMode );
		if ( partitionModeSection != null ) {
			Iterator keyIterator = partitionModeSection.getKeyIterator();
			while ( keyIterator.hasNext() ) {
				String fieldName = (String) keyIterator.next();
				 // The default must be settled before this loop. A missing or unknown value parses
				 // to the default, and only fields whose mode differs from it are recorded.
				 int fieldMode = this.parseModeString( partitionModeSection.getStringOrNull(fieldName) );
				 if ( fieldMode != this.fDefaultMode ){
				 	this.fNonDefaultFields.add(fieldName);
				 }
			}
		} else {
			//there are no non-default fields -> use default
			Log.log.write( new StringBuffer().append("No section for partitionmode ")
					.append( partitionMode ).append( " found." ).toString(), 3 );
		}
	}
	
	/**
	 * Determine the int value for a given string
	 * @param modeName "ram" or "disk", in any case
	 * @return The int value used for the given string, or the default mode
	 */
	private int parseModeString(String modeName) {
		int modeId = this.fDefaultMode;
		// The comparison ignores case. A null or any other text is logged, and the current default
		// is returned.
		if ( modeName != null && "ram".compareToIgnoreCase(modeName) == 0 ){
			modeId = MODE_RAM;
		} else if ( modeName != null && "disk".compareToIgnoreCase(modeName) == 0 ){
			modeId = MODE_DISK;
		} else {
			Log.log.write(
				new StringBuffer().append("Unknown fieldmode ")
				.append( modeName ).append( " specified. " )
				.append( "Using default fieldmode.").toString(), 3 );
		}
		
		return modeId;
	}
}
