package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.StringHashSet;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles fields and field aliasing for a MetadataPart
 * 
 * 
 */
public class FieldMap
{
        /** When true, a line is written in the log for each field created.
         */
        public static boolean sDoLogging = true;
        
        
        /**
         * This is a collection of the field definitions for this part.  It is a
         * StringHashSet.Basic and is used as a hash from the name of a field to an
         * index in the fFieldIndexArray.  The fFieldIndexArray is used as
         * vector-like storage for the actual fields
         */
        private StringHashSet fFieldIndexMap;

        /**
         * Each slot sits at the position fFieldIndexMap gives the field's name; a removed field
         * leaves a null slot there.
         */
        private ObjectVector  fFieldIndexArray;
        
        /**
         * This is a container of the key-value pairs for field alias
         */
        private HashMap  fFieldAliases;
        
        /**
         * Default Constructor
         */
        public FieldMap() {
                fFieldIndexMap = new StringHashSet.Basic();
                fFieldIndexArray = new ObjectVector();
                clearFieldAliases();
        }
        
        /**
         * Remove all the alias definition (key-value)
         * defined by this class.
         */
        public void clearFieldAliases() {
                // A new map replaces the old one rather than emptying it, so an iterator taken
                // earlier from getAliasNameIterator still walks the old aliases.
                this.fFieldAliases = new HashMap();
        }
        
        /**
         * Add a new field alias.
         * 
         * @param aliasName the alias name that references actualFieldName.
         * @param actualFieldName the field to be referenced.
         * @exception SearchRuntimeException If this alias already exist for a different name
         */
        public void addFieldAlias(String aliasName, String actualFieldName) {
                // Adding the same alias for the same field again does nothing; pointing it at
                // another field throws. Neither the alias nor its target is checked against the
                // field names.
                String oldAlias = (String)this.fFieldAliases.get(aliasName);
                if (oldAlias == null)
                {
                        this.fFieldAliases.put(aliasName, actualFieldName);
                }
                else if (!oldAlias.equals(actualFieldName))
                {
                        throw new SearchRuntimeException("Alias already exists for "+aliasName+".");
                }
        }
        
        /**
         * Check to see if alias alreday exist for a particular name
         * @param name the name to check for an alias
         * @return True if name exist in the alias table, false otherwise
         */
        public boolean containsAlias(String name) {
                return this.fFieldAliases.containsKey(name);
        }
        
        /**
         * Get the names of the field aliases
         * @return A key iterator
         */
        public Iterator getAliasNameIterator() {
                return this.fFieldAliases.keySet().iterator();
        }
        
        /**
         * Adds a field to the field hashes
         * 
         * @param fi
         *            Field for which the interface is to be added
         * @exception com.weldero.search.exceptions.SearchRuntimeException
         *                The field already exists in the set of fields
         *                for this part.
         */
        public void addField(Field fi) {
                int index;
                String fieldName = fi.fName;

                // The duplicate check comes before logging and adding, so a duplicate leaves both
                // the map and the log untouched.
                if (this.fFieldIndexMap.getIndex(fieldName)!=-1) {
                        throw new SearchRuntimeException("Field "+fieldName + " already exists.");
                }

                if (sDoLogging) {
                        Log.log.write(
                        		new StringBuffer().append("Field ")
                            	.append(fieldName).append(" of type ")
                            	.append(fi.fType).append(" (")
                            	.append(fi.getStorageStrategyName()).append(") was created.").toString(),
                            5);
                }
                // The array slot is the index returned for the name, which keeps map and array in
                // step.
                index = this.fFieldIndexMap.add(fieldName);
                this.fFieldIndexArray.set(index,fi);
        }

        /**
         * Remove a particular field from the set of possible fields for this
         * part. The method is a no-op if the index doesn't exist.
         * 
         * @param name
         *            Name of the field
         */
        public void removeField(String name) {
                // Only the real field name is accepted here; aliases are not resolved. Aliases
                // that point at the removed field stay in place.
                int index = this.fFieldIndexMap.getIndex(name);
                if (index >= 0) {
                        this.fFieldIndexArray.set(index, null);
                        this.fFieldIndexMap.remove(name);
                }
        }

        /**
         * Retrieves the Field for a given field Index
         * 
         * @param fieldIndex
         *            The field index
         * @return Interface for the field
         */
        public Field getField(int fieldIndex) {
                // There is no alias lookup or range check; the slot of a removed field returns
                // null.
                return (Field)this.fFieldIndexArray.get(fieldIndex);
        }

        /**
         * Check whether field exists.
         * 
         * @param name
         *            Name of the field to be checked
         * @return True if the field is in the set of fields for this part
         */
        public boolean containsField(String name) {
                return this.fFieldIndexMap.contains(name);
        }
        
        /**
         * Retrieves an IntIterator that iterates over all the indices of all
         * fields within this Metadata Part. 
         * 
         * @return iteratator over the indices of all Fields
         */
        public IntIterator getFieldIndexIterator() {
                return fFieldIndexMap.indexIterator();
        }
        
        /**
         * Iterates through a FieldMap as a set of Fields
         * @return FieldIterator to iterator over the FieldMap
         */
        public FieldIterator getFieldIterator() {
                return new FieldIterator();
        }
        
        /** Iterate through fields
         * 
         *
         */
        public class FieldIterator {
                private IntIterator iter;
                
                FieldIterator() {
                        iter = getFieldIndexIterator();
                }
                
                public Field next(){
                        return getField(iter.next());
                }
                
                public boolean hasNext(){
                        return iter.hasNext();
                }
        }
        
        private class FieldNameIterator implements Iterator {
                FieldIterator iter;
                
                FieldNameIterator() {
                        iter = new FieldIterator();
                }
                public boolean hasNext() {
                        return iter.hasNext();
                }
                
                public Object next() {
                        Field field = iter.next();
                        // This yields real names only; aliases are never listed.
                        return field.fName;
                }
                
                public void remove() {
                        throw new UnsupportedOperationException();
                }
        }
        
        /**
         * Access the names of the fields in this map.
         * 
         * @return all field names
         */
        public Iterator getFieldNameIterator() {
                return new FieldNameIterator();
        }
        
        /**
         * Retrieves the index in the fFieldIndexArray for a given field
         * 
         * @param fieldName
         *            Name of the field, or an alias, to get the index from. The
         *            index denotes the position of the field in the
         *            fFieldIndexArray.
         * @return Position of the field in the fFieldIndexArray, if it exists,
         *         otherwise returns -1
         */
        public int getFieldIndex(String fieldName) {
                // An alias is resolved one level only and wins over a field of the same name. An
                // alias whose target does not exist gives -1.
                String key = (String)this.fFieldAliases.get(fieldName);
                if (key != null) return fFieldIndexMap.getIndex(key);
                return fFieldIndexMap.getIndex(fieldName);
        }

        /**
         * Retrieves the Field object for a given field name
         * 
         * @param fieldName
         *            Name of the field
         * @return Interface for the field
         */
        public Field getField(String fieldName)
        {
                int index = this.getFieldIndex(fieldName);
                if (index == -1) {
                	return null;
                }
                return (Field)this.fFieldIndexArray.get(index);
        }


        /**
         * Converts an array of strings into an array of field indices
         * 
         * @param fieldNames
         *            Array of field names to use to create the list of field
         *            indices
         * @return Array of field indices
         */
        public int[] getFieldIndexList(String[] fieldNames) {
                if (fieldNames==null) {
                    return null;
                }
                int z = fieldNames.length;
                int[] ret = new int[z];
                for(int i=0; i<z; i++) {
                    // Unknown names give -1 at the same position, so the result always has the
                    // input's length and order.
                    ret[i] = this.getFieldIndex(fieldNames[i]);
                }
                return ret;
        }
        
        /**
         * Returns an estimate of how much space is used by fields.
         * 
         * @return amount of space used by fields
         */
        public long getSpace() {
                long     size = 0;
                IntIterator iter = fFieldIndexMap.indexIterator();
                while (iter.hasNext()) {
                        Field f = (Field)fFieldIndexArray.get(iter.next());
                        // Report which field overflowed the stack while
                        // computing its space
			try {
			    size += f.getSpace();
			} catch (StackOverflowError e) {
			    throw new SearchRuntimeException (
					"Stack Overflow in getSpace method of Field " + f.fName,
					e,
					1
			    );
			}
                }
                return size;
        }
}
