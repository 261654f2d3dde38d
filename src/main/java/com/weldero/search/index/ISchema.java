package com.weldero.search.index;

import com.weldero.search.index.metadata.Field;

/**
 * An index schema
 */
public interface ISchema {
    /**
     * Add an additional field
     */
    public void addField(FieldDefn fieldDefinition);
    
    /**
     * Retrieve information about a field
     */
    public Field getField(String name);
    
    /**
     * Is the specified field known to have been dropped prior to the current state of the index
     */
    public boolean isDroppedField(String fieldName);
    
    /**
     * Is the specified field a nested field of another field
     */
    public boolean isNestedField(String fieldName);
}
