/*
 * Turns a field definition from a metadata schema into its runtime form for a MetadataPart. The
 * static typeMap registers eleven type names in a fixed order, and the index that lookup returns
 * is compared against the integer constants. create() validates the definition's flags for that
 * type and then either builds a Field, copies the definition's internal and discard flags onto it
 * and adds it to the part, or only records a drop tag, nested tag or key name on the part.
 * haveMatchingTypes() checks whether an existing Field is the kind create() would build for a
 * definition. The instance's FieldModes decides whether text fields use memory storage, so
 * setFieldModes() has to be called before create() for the modes to take effect.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.FieldDefn;
import com.weldero.search.util.StringHashSet;

/**
 * Creates and manages different types of Fields. This provides a centralized
 * point to create Fields of the different types that exist.
 * 
 *
 */
public class FieldFactory
{
        /**
         * Mapping between field types and field defining strings in a MetaData schema
         */
        protected static StringHashSet typeMap = new StringHashSet.Basic();

        /**
         * Drop (0) and nested (9) produce no Field object, which is why create() and
         * haveMatchingTypes() treat them apart from the other types.
         */
        protected static final int      dropType      = 0;
        protected static final int      textType      = 1;
        protected static final int      integerType   = 2;
        protected static final int      longType      = 3;
        protected static final int      dateTimeType  = 4;
        protected static final int      userType      = 5;
        protected static final int      enumType      = 6;
        protected static final int      booleanType   = 7;
        protected static final int      keyType       = 8;
        protected static final int      nestedType    = 9;
        protected static final int      rankType      = 10;

        /**
         * Register the type names; the index of each matches its type constant
         */
        static
        {
                typeMap.add("drop");     // 0
                typeMap.add("text");     // 1
                typeMap.add("integer");  // 2
                typeMap.add("long");      // 3
                typeMap.add("datetime"); // 4
                typeMap.add("user");     // 5
                typeMap.add("enum");     // 6
                typeMap.add("boolean");  // 7
                typeMap.add("key");      // 8
                typeMap.add("nested");   // 9
                typeMap.add("rank");     // 10
        }

        /**
         * Field modes deciding which fields use memory storage.
         */
        private FieldModes fFieldModes = FieldModes.sDefaultFieldModes;
                
        /**
         * Compares ignoring case, so "DROP" and "Drop" both return true; null returns false.
         */
        public static boolean isDropFieldType(String fieldType)
        {
                boolean retVal = false;
                if (fieldType != null)
                {
                        retVal = fieldType.equalsIgnoreCase("drop");
                }
                
                return retVal;
        }
        
        /**
         * Same rules as isDropFieldType, but for "nested"; null returns false.
         */
        public static boolean isNestedFieldType(String fieldType)
        {
                boolean retVal = false;
                if (fieldType != null)
                {
                        retVal = fieldType.equalsIgnoreCase("nested");
                }
                
                return retVal;
        }
        
        /**
         * Drop and nested definitions match only when there is no field, so a non-null f gives
         * false. Every other known type requires f to be an instance of the class that create()
         * builds; for example, "datetime" needs DateTimeField.DateField, not just DateTimeField.
         * An unregistered type name gets index -1 and falls to the default branch, which compares
         * type strings ignoring case. A null f with any non-drop, non-nested type gives false.
         */
        public static boolean haveMatchingTypes(FieldDefn d, Field f)
        {
        	boolean retVal = false;
                
                int index = typeMap.getIndex(d.fType);
                
                if (index == dropType ||
                    index == nestedType)
                {
        	        retVal = f == null;
                }
                else if (f != null)
                {
                        switch (index)
                        {
                        case textType:
                                retVal = f instanceof TextField;
                                break;
                        case integerType:
                                retVal = f instanceof IntegerField;
                                break;
                        case booleanType:
                                retVal = f instanceof BooleanField;
                                break;
                        case keyType:
                                retVal = f instanceof KeyField;
                                break;
                        case enumType:
                                retVal = f instanceof EnumField;
                                break;
                        case longType:
                                retVal = f instanceof LongField;
                                break;
                        case dateTimeType:
                                retVal = f instanceof DateTimeField.DateField;
                                break;
                        case userType:
                                retVal = f instanceof UserField.UserIDField;
                                break;
                        case rankType:
                                retVal = f instanceof GlobalRankField;
                                break;
                        default: // custom field
                                retVal = f.fType.equalsIgnoreCase(d.fType);
                        }
                }
                
                return retVal;
        }
        
        /**
         * @param fieldModes the set of modes for the fields 
         */
        public void setFieldModes( FieldModes fieldModes ){
        	// The modes are read inside each create() call, so fields built before this call keep
        	// the storage they were created with.
        	assert fieldModes != null;
        	this.fFieldModes = fieldModes;
        }
        public FieldModes getFieldModes()
        {
                return this.fFieldModes;
        }
        
        /**
         * Given a field definition, create a field of the appropriate
         * type and register it with the MetadataPart.
         * 
         * @param f
         *            Description of the new field
         * @param mp
         *            MetadataPart for the field
         */
        public void create(FieldDefn f, MetadataPart mp)
        {
                int index;
                Field theField = null;
                
                // A name that was never added to typeMap returns -1. For example, "float" fails
                // here, before the MetadataPart is changed at all.
                index = typeMap.getIndex(f.fType);
                if(index ==-1) {
                    throw new SearchRuntimeException("Unknown field type " +
                                                     f.fType +  
                    				     " for arguments " +
                    				     f.fArguments);
                }

                String theFieldName = f.getFieldName();
                // The mode is looked up by the definition's field name, but only the text branch
                // below uses it.
                boolean useMemoryStorage = (this.fFieldModes.getMode(theFieldName) ==  FieldModes.MODE_RAM);

                switch (index)
                {
                // Only the tag name is recorded; theField stays null, so nothing reaches addField.
                case dropType:
                        mp.addDropTagName(f.fArguments);
                        break;
                case integerType:
                        if (f.fIsMultiple)
                        {
                                throw new SearchRuntimeException(
                                                "Multi-valued IntegerField is not supported.");
                        }
                        theField = new IntegerField(f.fArguments);
                        break;
                case booleanType:
                        if (f.fIsMultiple)
                        {
                                throw new SearchRuntimeException(
                                                "Multi-valued BooleanFieldFactory is not supported.");
                        }
                        theField = new BooleanField(f.fArguments);
                        break;
                case longType:
                        if (f.fIsMultiple)
                        {
                                throw new SearchRuntimeException(
                                "Multi-valued LongField is not supported.");
                        }
                        // A long field must be single-valued, internal and non-sparse; each failed
                        // check throws before any object is built.
                        if (!f.fIsInternal)
                        {
                                throw new SearchRuntimeException(
                                "Non internal LongField is not supported.");
                        }
                        if (f.fIsSparse)
                        {
                                throw new SearchRuntimeException(
                                    	"Sparse LongField is not supported.");
                        }
                        theField = new LongField(f.fArguments);
                        break;
                // A key must be single-valued, external, non-sparse and non-discardable. It is
                // registered only as the part's key name, not as a Field.
                case keyType:
                        if (f.fIsMultiple)
                        {
                                throw new SearchRuntimeException("Key field can't have multiple values.");
                        }
                        if (f.fIsInternal)
                        {
                                throw new SearchRuntimeException(
                                                "Internal KeyField is not supported.");
                        }
                        if (f.fIsSparse)
                        {
                                throw new SearchRuntimeException("Key field can't be sparse.");
                        }
                        if (f.fDiscard)
                        {
                                throw new SearchRuntimeException(
                                                "Key field can't be discardable.");
                        }
                        mp.setKeyName(f.fArguments);
                        break;
                case nestedType:
                        mp.addNestedTagName(f.fArguments);
                        break;
                case textType:
                        // Text is the only type that takes the storage choice, and it is the only
                        // built type that has no single-value check here.
                        theField = new TextField(f.fArguments, mp.fMOD, useMemoryStorage);
                        break;
                case enumType:
                        if (f.fIsMultiple)
                        {
                                throw new SearchRuntimeException("Multi-valued EnumField is not supported.");
                        }
                        // Enum fields receive the part's fMOD, as text fields do; multiple values
                        // are rejected.
                        theField = new EnumField(f.fArguments, mp.fMOD);
                        break;
                case dateTimeType:
                        if (f.fIsMultiple)
                        {
                                throw new SearchRuntimeException("Multi-valued DateTimeField is not supported.");
                        }
                        if (f.fIsInternal)
                        {
                                throw new SearchRuntimeException("Internal DateTimeField is not supported.");
                        }
                        if (f.fDiscard)
                        {
                                throw new SearchRuntimeException("DateTimeFields can't be discardable.");
                        }
                        // Unlike the branches above, the new object is not assigned to theField,
                        // so the flag copy and addField at the end are skipped for it.
                        new DateTimeField(f.fArguments, mp);
                        break;
                case userType:
                        if (f.fIsMultiple)
                        {
                                throw new SearchRuntimeException("Multi-valued UserField is not supported.");
                        }
                        if (f.fIsInternal)
                        {
                                throw new SearchRuntimeException("Internal UserField is not supported.");
                        }
                        if (f.fDiscard)
                        {
                                throw new SearchRuntimeException("UserFields can't be discardable.");
                        }
                        // Like the date-time branch, this object is not assigned to theField, so
                        // the final block does not apply to it.
                        new UserField(f.fArguments, mp);
                        break;
                case  rankType:
                    // Rank fields get no flag checks, so any combination of multiple, internal,
                    // sparse or discard is accepted.
                    theField = new GlobalRankField(f.fArguments);
                    break;
                    
                default:
                        // Each index from 0 to 10 has a case above, so this line is reached only
                        // if typeMap gains a name that has no matching case.
                        throw new SearchRuntimeException("Unhandled field type "+f.fType +
                                        " with arguments "+ f.fArguments);
                }
                // The Field constructor always sets fIsInternal and fDiscard to false, so the
                // definition's flags have to be copied here, before the field is added to the
                // part.
                if (theField != null)
                {
                        theField.fIsInternal = f.fIsInternal;
                        theField.fDiscard = f.fDiscard;
                        mp.addField(theField);
                }
                return;
        }
}
