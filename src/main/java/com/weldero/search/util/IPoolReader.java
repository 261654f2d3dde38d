package com.weldero.search.util;

import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.util.FileUtils;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

/** 
 * 
 * IPoolReader 
 * 
 * 
 *  
 *  This class is used to read content and meta information from IPool
 * 
 */
public class IPoolReader implements IPoolConstants
{    
    public static final String sOperation_AddOrReplace  = "AddOrReplace";
    public static final String sOperation_Delete  = "Delete";
    public static final String sOperation_Add  = "Add"; 
    public static final String sOperation_Replace  = "Replace";
    public static final String sOperation_Modify = "Modify";
    public static final String sOperation_AddOrModify = "AddOrModify";            
    
    private IPool fIPool = null;    
    private boolean fhaveOpenObject = false;
    private int fTruncationSize = 0;
    private int fMaxNumberObjectsInTransaction = 10;    
    private int fNumberObjectsInTransaction = 0;    
    private byte[] fObjectID = null;
    private String fOperation = null;
    private byte[] fMetaData = new byte[]{};
    private byte[] fContent = new byte[]{};
    
        
    public IPoolReader( int pTransactiontruncationSize )
    {
        fTruncationSize = pTransactiontruncationSize;   
        fIPool = new IPool( pTransactiontruncationSize );
    }

    public int startConnection( String ipoolIdentifierUrl, String IPoolSubAreaID ) throws IPoolException
    {
        return fIPool.connect( ipoolIdentifierUrl, IPoolSubAreaID );
    }
    
    public int endConnection( ) throws IPoolException
    {
        return fIPool.disconnect( );
    }

    public boolean startTransaction( long aPollCount) throws IPoolException
    {
        int status = -1;

        // Start transaction
        status = fIPool.startTransaction( );
        fNumberObjectsInTransaction = 0; 
        if (0 == status )
        {
            
            // Open the first available update object for read
            fhaveOpenObject = false;
            status = fIPool.openObject( true );
            if (ETOTIPoolStatusWarningNoPendingObjects == status)
            {
                // This is not a exception; just no objects to process for now
                // Log every 60th time
                if ( (aPollCount % 60) == 0 )
                    Log.log.write(  "Start Transaction", "No pending objects in ipool:" + fIPool.getIPoolURL() + " and readarea: " + fIPool.getSubArea(), 5 );
                fIPool.endTransaction(true);
                return false;
            }                
            else if (status == 0 )
            {
                fhaveOpenObject = true;
                // Log that the transaction start succeeded
                Log.log.write( IndexEngineLogAnalyzer.transactionStartedString, 5 );
                return true;
            }
            else
            {
                Log.log.write( "openObject returned status " + status, 0 );
                fIPool.endTransaction(true);
                throw new IPoolException(status);
            }
        }
        else
        {
            throw new IPoolException(status);
        }
    }
    
    public int endTransaction( boolean aCommitTransaction ) throws IPoolException
    {
        fNumberObjectsInTransaction = 0;
        return fIPool.endTransaction( aCommitTransaction );
    }
    
    private void closeObject( ) throws IPoolException
    {
        fhaveOpenObject = false;
        fIPool.closeObject( );
        fNumberObjectsInTransaction++;
    }

    private void clear( )                         
    {
        fObjectID = null;
        fOperation = null;
        fMetaData = new byte[]{};
        fContent = new byte[]{};
    }    

    /**
     * read the next update from IPool and process the data.
     * if this is the last update to be read from the transaction, then return false
     * 
     * if application cannot handle these exceptions, they should differentiate between them using
     * isFatalError()
     * 
     * @return  true in case of success, otherwise false
     * @throws IPoolException
     */
    public boolean getNextUpdateRequest( ) throws IPoolException
    {
        byte[] value = null;
        String key = null;
        int readWarning = 0;
        boolean bHasOperation = false;
        boolean bHasObjId = false;
        clear();
        
        // if retrieved enough objects from the transaction, return that we did not have an update
        if ( fNumberObjectsInTransaction >= fMaxNumberObjectsInTransaction)
        {
            return false;
        }
        
        // Only open a new object if none is currently open
        if ( fhaveOpenObject == false )
        {
            // Open the next available update object for read            
            int ret = fIPool.openObject( true );
            if (ret == ETOTIPoolStatusWarningNoPendingObjects)
            {
                fhaveOpenObject = false;
                return false;
            }
            fhaveOpenObject = true;
        }
        
         //  This loop reads all key/value pairs in one object and builds to the extracted key value information
        while (true)
        {           
            // Read an entry            
            readWarning = fIPool.readEntry( fTruncationSize );      

            // A null key is logged and skipped unless the read reported an error or the end of the object
            key = fIPool.getKey( );           
            if( key == null )
            {
                Log.log.write( "Null Key found", 2 );
                if(ETOTIPoolStatusSuccess != readWarning && ETOTIPoolStatusWarningNoMoreObjectEntries != readWarning)
                    throw new IPoolException( readWarning );
                if( ETOTIPoolStatusWarningNoMoreObjectEntries != readWarning )
                    continue;
            }
            
            if( "".equals( key ) )
            {
                return bHasObjId && bHasOperation;
            }
                
            if( ETOTIPoolStatusWarningNoMoreObjectEntries == readWarning )
            {       
                closeObject( );
                if (bHasObjId && bHasOperation)
                    return true; // End of object found
                else
                {
                    // Empty entry set found. Skip it.
                    Log.log.write("IpoolReader found empty entry set (terminated by object terminus)... skipping", 3);
                    return getNextUpdateRequest();                
                }
            }
            if( ETOTIPoolStatusSuccess != readWarning )
            {
                closeObject( );
                throw new IPoolException( readWarning );
            }      
            if( 0 == key.compareToIgnoreCase(IPoolConstants.IPoolSentinel) )
            {       
                if (bHasObjId && bHasOperation)
                    return true; // End of object found
                else
                {
                    // Empty entry set found. Skip it.
                    Log.log.write("IpoolReader found empty entry set (terminated by sentinel)... skipping", 3);
                    return getNextUpdateRequest();                
                }
            }
            
            // this is for the first part of each key
            if( 0 == key.compareToIgnoreCase(IPoolConstants.IPoolObjID) )
            {
                fObjectID = fIPool.getValue( );
                if (fObjectID.length > 0)
                    bHasObjId = true;
            }
            else
            {
                // this determines what kind of operation should be done with the update
                if( 0 == key.compareToIgnoreCase(IPoolConstants.IPoolOperation) )
                {
                    fOperation = UTF8.convert( fIPool.getValue( ) );
                    if (fOperation.length() > 0)
                        bHasOperation = true;
                }
                // these are for the second part of each key (Metadata and Content)
                else
                {
                    // Extract value from IPool
                    value = fIPool.getValue( );
                    
                    // Was this field an external reference to content?  If so, we will have
                    // read the filename.  Read in the contents of the referenced file.
                    if( 0 == key.compareToIgnoreCase(IPoolConstants.IPoolContentReference) )
                    {
                        // Read in the encoded file path
                        String Content_Reference = UTF8.convert( value );

                        // Replace the value with the contents of the referenced file
                        value = FileUtils.fileToBytes(Content_Reference);
                    }
                                        
                    // Append to the data already collected for this key
                    if( 0 == key.compareToIgnoreCase(IPoolConstants.IPoolMetaData) )
                    {
                        value = UTF8.concatenateByteArrays(fMetaData, value, fTruncationSize);     
                        if( value.length > 0) 
                            fMetaData = value;
                    }
                    else
                    {
                        value = UTF8.concatenateByteArrays(fContent, value, fTruncationSize);
                        if( value.length > 0)
                            fContent = value;
                    }
                }
            }
        }
    }       
    public byte[] getUpdateObjectId()
    {
        return fObjectID;
    }
    
    public String getUpdateOperation()
    {
        return fOperation;
    }

    public byte[] getUpdateMetadata()
    {
        return fMetaData;
    }

    public byte[] getUpdateContent()
    {
        return fContent;
    }
    
}
