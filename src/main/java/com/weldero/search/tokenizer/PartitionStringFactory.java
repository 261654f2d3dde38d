/*
 * Delegates partition creation to another factory and hands back the result's string form.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.BlockIterator;

import java.io.Serializable;

/**
    Wrap around another BlockFactory, and toString() the output.
*/
class PartitionStringFactory implements BlockFactory,Serializable
{
    private BlockFactory fSubFactory;
    
    public PartitionStringFactory( BlockFactory subFactory )
    {
        fSubFactory = subFactory;
    }

    public Object create( BlockIterator block )
    {
        // Callers get a String rather than the sub-factory's object, such as a Partition from
        // PartitionFactory.
        return fSubFactory.create( block ).toString();
    }    
}
