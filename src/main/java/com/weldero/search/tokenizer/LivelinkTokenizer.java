/*
 * Supplies the parts that split text into word and non-word tokens: a regex or scanning breaker, a
 * LivelinkPartitionBuilder that collects tokens, and block factories that rebuild partitions, or
 * their strings, from stored bytes. Words go through the mapper from getMapper and non-words
 * through the whitespace/punctuation dictionary. main prints the index words of each line read
 * from standard input.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.index.Index;
import com.weldero.search.util.store.BlockFactory;
import com.weldero.util.Dictionary;
import com.weldero.util.StringIterator;
import com.weldero.util.UTF8Dictionary;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
<p>
A Tokenizer in the form used by Livelink Search.
Tokens are blocked into word and nonword partitions.
</p>
*/
public class LivelinkTokenizer extends BaseTokenizer
{
    /**
     * Static, so one value serves every instance; while it is null, regex breakers use
     * RegExBreaker.create(text) with no file. main sets it from -tokenizerfile.
     */
    public static String sRegExTokenizerFile = null;
    static final boolean sDefaultUseRegEx = true;
    boolean fUseRegEx;
    /**
     * Used both to parse the arguments and to print the usage line.
     */
    static final String usageArgs = " [-TokenizerOptions TokenizerOptions] [-tokenizerfile tokenizerfile]";


    public LivelinkTokenizer()
    {
        this( sDefaultUseRegEx );
    }

    public LivelinkTokenizer( Dictionary tokenDict, Dictionary wspunctDict, Dictionary mappingDict )
    {
        this( sDefaultUseRegEx, tokenDict, wspunctDict, mappingDict );
    }

    public LivelinkTokenizer( boolean useRegEx )
    {
        // Each of the three dictionaries gets its own new UTF8Dictionary.
        this( useRegEx, new UTF8Dictionary(), new UTF8Dictionary(), new UTF8Dictionary() );
    }


    private LivelinkTokenizer( boolean useRegEx, Dictionary tokenDict, Dictionary wspunctDict,
                               Dictionary mappingDict )
    {
        super( tokenDict, wspunctDict, mappingDict );
        fUseRegEx = useRegEx;
    }

    public BlockFactory getPartitionStringFactory()
    {
        // Same factory as getPartitionFactory, but wrapped so that create returns the partition's
        // toString() instead of the partition.
        return new PartitionStringFactory( new PartitionFactory( fWSPunctDict, getMapper() ) );
    }

    public BlockFactory getPartitionFactory()
    {
        return new PartitionFactory( fWSPunctDict, getMapper() );
    }

    public Breaker getBreaker( String text )
    {
        if ( fUseRegEx ) {
            return ( ( sRegExTokenizerFile == null )
                     ? RegExBreaker.create( text )
                     : RegExBreaker.create( text, sRegExTokenizerFile ) );
        } else
            return new ScanningBreaker( text );
    }

    public PartitionBuilder createPartitionBuilder( int expectedLength )
    {
        // The whitespace/punctuation dictionary also serves as the non-word dictionary. initialize
        // must run before any token is added, and it raises lengths below 10 to 10.
        PartitionBuilder partitionBuilder = new LivelinkPartitionBuilder( getMapper(), fWSPunctDict );
        partitionBuilder.initialize( expectedLength );
        return partitionBuilder;
    }
    
    
    public static void main( String[] args ) throws Exception
    {
        try {
            ArgumentUtil autil = new ArgumentUtil( usageArgs );
            autil.storeArgs( args );
            // Sets a static on Index, so the value holds for the whole process; it defaults to 0.
            Index.sTokenizerOptions = autil.getIntArg( "TokenizerOptions", 0 );
            if ( autil.argExists( "tokenizerfile" ) ) 
                sRegExTokenizerFile = autil.getStringArg( "tokenizerfile" );
            
            BufferedReader r = new BufferedReader( new InputStreamReader( System.in ) );
            Tokenizer tok = new LivelinkTokenizer();
            while ( true ) {
                String line = r.readLine();
                // readLine returns null at end of input, which ends the program.
                if ( line == null ) return;
                StringIterator iter = tok.getIndexWordIterator( line );
                while ( iter.hasNext() ) System.out.println( iter.next() );
            }
            
        } catch (InvalidArgumentsException e) {
            System.out.println ( "Usage: " + LivelinkTokenizer.class.getName() + usageArgs );
        }
    }
}
