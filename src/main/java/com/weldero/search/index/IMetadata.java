package com.weldero.search.index;

import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.search.otsql.ISearchable;
import com.weldero.search.tools.index.MaintenanceOperation;

import java.util.Collection;

/**
 * An object that can be searched using Online Text SQL.
 */
public interface IMetadata extends ISchema, ISearchable {
    /**
     * Get the value of a field.
     * @param docId the <code>DocId</code> of a document.
     * @param fieldName the name of a <code>Field</code>.
     * @return the value of the <code>Field</code> in document <code>DocId</code>.
     */
    public String getFieldValue(int docId, String fieldName);
    
    /**
     * Get the number of a field, for use with {@link #getFieldValue(int,int)}
     * @param fieldName the name of a field.
     * @return the number assigned to a field.
     */
    public int getFieldIndex(String fieldName);
    
    /**
     * Translate a list of field names into an integer array of field indices.
     * @param fieldNames list of names to translate.
     * @return an array containing the field indices.
     */
    public int[] getFieldList(String[] fieldNames);
    
    /**
     * Get the value of a field.
     * @param docId the <code>DocId</code> of a document.
     * @param fieldNumber the number returned by {@link #getFieldIndex(String)}.
     * @return the value of the <code>Field</code> in document <code>DocId</code>.
     */
    public String getFieldValue(int docId, int fieldNumber);

    /**
     * Get field values for a document.
     * @param docId the <code>DocId</code> of a document.
     * @param fieldNumbers the numbers returned by {@link #getFieldIndex(String)}.
     * @return the values of the fields in document <code>DocId</code>.
     */
    public String[] getFieldValues(int docId, int fieldNumbers[]);

    /**
     * Get the names of the fields that are indexed.
     * @return the field names.
     */
    public Collection getFieldNames();
        
    /**
     * Get internal id corresponding to external id.
     * @param externalID external id to translate
     * @return internal id for externalID
     */
    public int getInternalID(String externalID);

    /**
     * Get external id corresponding to internal id.
     * @param internalId internal id to translate
     * @return external id for internalid
     */
    public String getExternalID(int internalId);

    /**
     * Get all names of global fields
     * @return sequence of names of all global fields
     */
    public Collection getGlobalFieldNames();

    /**
     * Get the type of a field; one of the type constants below.
     */
    public int getFieldType(int fieldIndex);
    /**
     * Type codes returned by getFieldType. UnknownType is -1 so it cannot collide with a real type
     * code, which starts at 0.
     */
    static final int UnknownType = -1;
    static final int StringType = 0;
    static final int IntType = 1;
    static final int DateType = 2;
    static final int TimeType = 3;

    /**
     * Save the number of tokens that will be used for scoring this document
     * @param internalId id of document to count tokens for
     * @param numberOfTokens number of token
     */
    public void setTokenCount(int internalId, int numberOfTokens);
    
    /**
     * Get the number of tokens that will be used for scoring this document
     * @param internalId id of document to count tokens for
     * @return number of tokens in the document
     */
    public int getTokenCount(int internalId);
    /**
     * The amount of space used by the underlying file segments
     */
    public long getSpace();

    /**
     * Perform maintenance operations
     */
    public void doMaintenance(MaintenanceOperation operation);

    /**
     * Get a DocId for a new document
     */
    public int addID(String externalID);

    /**
     * the given document has the given metadata. reuse
     * the existing DocId, if any, or create a new DocId for this document,
     */    
    public int setFieldValues(MetadataFieldValueList metadataTokens);

    /**
     * the given document has the given metadata. Assign the given
     * DocId to the document.
     */    
    public int setFieldValues(int DocId, MetadataFieldValueList metadataTokens, boolean deleteFirst);

    /**
     * Given a external document id, mark the document deleted.
     */
    public void delete(String externalID);

    /**
     * Given a internal document id, mark the document deleted.
     */
    public void delete(int internalID);

    /**
     * Flush state to disk.
     */
    public void doCheckpoint(Config config);

    /**
     * Set the list of default field names.
     * @param fieldNames The names of metadata fields.
     */
    public void setDefaultFields(String fieldNames[]);
    /**
     * Returns the default field list as a Collection, while setDefaultFields takes an array.
     */
    public Collection getDefaultFields();

}
