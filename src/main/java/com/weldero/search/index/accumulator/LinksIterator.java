/*
 * Interface for a forward cursor over matches, each reported as a start link and an end link.
 */
package com.weldero.search.index.accumulator;

public interface LinksIterator {

    public void reset();

    public boolean next();

    public int getCurrentLinkIndexStart();

    public int getCurrentLinkIndexEnd();

}
