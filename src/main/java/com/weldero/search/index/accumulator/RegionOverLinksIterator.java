/*
 * Keeps only matches of one LinksIterator that lie inside a region from another, meaning a start
 * at or after the region start and an end at or before the region end. Both are walked forward
 * together, assuming ascending positions. The constructor and reset prime the first region.
 */
package com.weldero.search.index.accumulator;

public class RegionOverLinksIterator implements LinksIterator {

    LinksIterator fRegionIter;
    LinksIterator fIter;
    int fCurrentRegionStart;
    int fCurrentRegionEnd;
    int fCurrentStart;
    int fCurrentEnd;

    public RegionOverLinksIterator(LinksIterator regionIter, LinksIterator iter) {
        fIter = iter;
        fRegionIter = regionIter;
        getNextRegion();
    }

    public void reset() {
        fRegionIter.reset();
        fIter.reset();
        getNextRegion();
    }

    private boolean getNextRegion() {
        if(fRegionIter.next()) {
            fCurrentRegionStart = fRegionIter.getCurrentLinkIndexStart();
            fCurrentRegionEnd = fRegionIter.getCurrentLinkIndexEnd();
            return true;
        } else {
            fCurrentRegionStart = -1;
            fCurrentRegionEnd = -1;
            return false;
        }
    }

    public boolean next() {

        if(fCurrentRegionStart == -1) return false;
        // Each call first moves past the match returned last time.
        if(! fIter.next()) return false;
        while(true) {
            fCurrentStart = fIter.getCurrentLinkIndexStart();
            if(fCurrentStart >= fCurrentRegionStart) {
                fCurrentEnd = fIter.getCurrentLinkIndexEnd();
                if(fCurrentEnd <= fCurrentRegionEnd) {
                    return true;
                } else {
                    // A match starting at or past the region's end belongs to a later region, so
                    // the region advances and the same match is retested. With region (10, 20), a
                    // match (18, 25) is skipped, but (22, 22) moves on.
                    if(fCurrentStart >= fCurrentRegionEnd) {
                        if(! getNextRegion()) return false;
                    } else {
                        if(! fIter.next()) return false;
                    }
                }
            } else {
                if(! fIter.next()) return false;
            }
        }

    }

    public int getCurrentLinkIndexStart() {
        return fCurrentStart;
    }

    public int getCurrentLinkIndexEnd() {
        return fCurrentEnd;
    }

}
