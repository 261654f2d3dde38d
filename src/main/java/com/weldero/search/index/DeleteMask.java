package com.weldero.search.index;

import com.weldero.search.iterators.ObjectIterator;

/**
 * This interface is implemented by objects that determine whether an id is marked for deletion
 */
public interface DeleteMask
{
    /** 
     * Determine if IID has been deleted
     * @param iid the file internal identifier
     */
    public boolean isDeleted(int iid);

    /** get an iterator over all deleted iids */
    public ObjectIterator getIterator();
}
