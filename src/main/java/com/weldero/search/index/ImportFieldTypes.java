package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.metadata.Field;
import com.weldero.search.index.metadata.FieldFactory;
import com.weldero.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Extract field types from a field definition file.
 */
public class ImportFieldTypes {
    /**
     * Import the field types from a file into the given index.
     *  @param fileName the file containing the field types.
     *  @param index the ISchema to import the declarations into
     */
    public static void importFieldTypes(String fileName, ISchema index) {
        // A null file name imports nothing and leaves the index untouched.
        if (fileName == null)    return;
        try {
            importFieldTypes(new FileReader(fileName), index, false);
        }
        catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing file also ends up here as an
            // unchecked SearchRuntimeException.
            throw new SearchRuntimeException(e);
        }
    }
    
    /**
     * Import the field types from a file into the given index.
     * However, fields only added if not already known.
     *  @param fileName the file containing the field types.
     *  @param index the ISchema to import the declarations into
     */
    public static void importNewFieldTypes(String fileName, ISchema index) {
        if (fileName == null)    return;
        try {
            importFieldTypes(new FileReader(fileName), index, true);
        }
        catch (IOException e) {
            throw new SearchRuntimeException(e);
        }
    }
    
    /**
     * Reads one field definition per line until end of input. Lines starting with '#' are
     * comments, and lines for which FieldDefn.create returns null are skipped. With onlyAddIfNew
     * set, a field the index already knows is never redefined: any type mismatch is only logged at
     * level 2.
     */
    private static void importFieldTypes(Reader r, ISchema index, boolean onlyAddIfNew) {
        try (BufferedReader in = new BufferedReader(r)) {
            for (;;) {
                String line = in.readLine();
                if (line == null) break;

                // Skip comments
                if (line.length()>0 && line.charAt(0) == '#')   continue;
            
                FieldDefn fd = FieldDefn.create(line);
                if (fd == null)  continue;

                if (onlyAddIfNew) {
                    String fieldName = fd.getFieldName();
                    // A dropped field is never re-added, even when the definition file still lists
                    // it. A warning is logged only if the file gives it a non-drop type.
                    if (index.isDroppedField(fieldName)) {
                    	if (!FieldFactory.isDropFieldType(fd.fType)) {
                    		Log.log.write("Field " + fd.getFieldName() +
                    			" is dropped in the index and exists in FieldDefs as type " + fd.fType, 2);
                    	}
                    	continue;
                    }
                    // A nested field is never added as a top-level field. A warning is logged only
                    // if the file gives it a non-nested type.
                    if (index.isNestedField(fieldName)) {
                    	if (!FieldFactory.isNestedFieldType(fd.fType)) {
                    		Log.log.write("Field " + fd.getFieldName() +
                    			" is a nested field in the index and exists in FieldDefs as type " + fd.fType, 2);
                    	}
                    	continue;
                    }

                    Field f =  index.getField(fieldName);
                    if (f == null) {
                        index.addField(fd);
                    } else {
                        // The existing field keeps its current type. A difference is logged but
                        // not applied.
                        if (!FieldFactory.haveMatchingTypes(fd, f)) {
                            Log.log.write("Field " + fd.getFieldName() + " exists in index as type " + 
                                f.fType + " and in FieldDefs as type " + fd.fType, 2);
                        }
                    }
                } else {
                    // Every parsed line is passed to addField, including fields the index already
                    // holds.
                    index.addField(fd);
                }
            }
        }
        catch (IOException e) {
            throw new SearchRuntimeException(e);
        }
    }
}
