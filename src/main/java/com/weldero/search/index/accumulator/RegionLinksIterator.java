/*
 * Turns the accumulator's start-tag and end-tag link chains into regions, each a start link paired
 * with a later end link in the same object. Multi combines several Unary walkers, with the last
 * one innermost, and reports only innermost regions that some region of every other walker
 * contains. create returns a plain Unary when only one pair of chain heads is given.
 */
package com.weldero.search.index.accumulator;

public class RegionLinksIterator {

    public interface WithObjectIndex extends LinksIterator {
        public int getCurrentObjectIndex();
    }

    public static WithObjectIndex create(Accumulator acc, int startRegionLinksIndex, int endRegionLinksIndex) {
        return new Unary(acc,startRegionLinksIndex,endRegionLinksIndex);
    }

    public static WithObjectIndex create(Accumulator acc,int[] startRegionLinksIndex, int[] endRegionLinksIndex) {
        if(startRegionLinksIndex.length == 1) {
            return create(acc,startRegionLinksIndex[0],endRegionLinksIndex[0]);
        }
        return new Multi(acc,startRegionLinksIndex,endRegionLinksIndex);
    }

    public static class Unary implements WithObjectIndex {

        Accumulator fAcc;
        /**
         * Heads of the start-tag and end-tag chains.
         */
        int fStartRegion;
        int fEndRegion;
        /**
         * -2 before the first next and -1 once a chain is exhausted; otherwise the current link in
         * each chain.
         */
        int fCurrentStartRegion;
        int fCurrentEndRegion;
        int fCurrentObjectIndex;

        private Unary(Accumulator acc, int startRegionLinksIndex, int endRegionLinksIndex) {
            fAcc = acc;
            fStartRegion = startRegionLinksIndex;
            fEndRegion = endRegionLinksIndex;
            reset();
        }

        public void reset() {
            fCurrentStartRegion = -2;
            fCurrentEndRegion = -2;
            fCurrentObjectIndex = 0;
        }

        public boolean next() {

            while (true) {

                // scan for the start of a region

                while (true) {
                    if (fCurrentStartRegion == -1 || fCurrentEndRegion == -1) return false;
                    if (fCurrentStartRegion == -2) {
                        fCurrentStartRegion = fStartRegion;
                    } else {
                        fCurrentStartRegion=fAcc.fLinks[fCurrentStartRegion];
                    }
                    if(fCurrentStartRegion == -1) return false;
                    // The fExtractRegions bit is checked for every start; a start in an
                    // unflagged object is dropped.
                    if(fCurrentStartRegion >= fAcc.fObjectEnds[fCurrentObjectIndex]) {
                        // The start has left the current object, so look it up from the current
                        // index. An index out of range ends iteration.
                        fCurrentObjectIndex = fAcc.getObjectIndex(fCurrentStartRegion, fCurrentObjectIndex);
                        if (fCurrentObjectIndex < 0 || fCurrentObjectIndex >= fAcc.fNObjects) { return false; }
                        if (fAcc.fExtractRegions.get(fCurrentObjectIndex)) 
                            break;
                    } else if (fAcc.fExtractRegions.get(fCurrentObjectIndex)) {
                        break;
                    }
                }

                // scan for the end of the region on same object

                int endOfObject = fAcc.getObjectEnd(fCurrentObjectIndex);
                // The end chain resumes after the last end used. So starts 2 and 4 with ends 8 and
                // 15 yield regions (2, 8) and (4, 15).
                int end = (fCurrentEndRegion == -2 ? fEndRegion : fAcc.fLinks[fCurrentEndRegion]);
                if (end == -1) return false;

                while (fCurrentStartRegion >= end) {
                    fCurrentEndRegion = end;
                    end = fAcc.fLinks[end];
                    if(end==-1) return false;
                }
                // The first end after the start must fall inside the start's object; otherwise
                // this start is dropped.
                if (end < endOfObject) {
                    fCurrentEndRegion = end;
                    return true;
                }

                // give up on this region, and go back and look for
                // another.  We still have to keep fCurrentEndRegion
                // going since if we don't we won't look for any
                // regions after the start of the next region...

            }

        }

        public int getCurrentObjectIndex() {
            return fCurrentObjectIndex;
        }

        public int getCurrentLinkIndexStart() {
            return fCurrentStartRegion;
        }

        public int getCurrentLinkIndexEnd() {
            return fCurrentEndRegion;
        }

    }

    public static class Multi implements WithObjectIndex {

        Unary[] fIters;

        private Multi(Accumulator acc,int startRegionLinksIndex[], int endRegionLinksIndex[]) {
            fIters = new Unary[startRegionLinksIndex.length];
            for(int i=0; i < fIters.length; i++) {
                fIters[i] = new Unary(acc,startRegionLinksIndex[i],endRegionLinksIndex[i]);
            }
        }

        public void reset() {
            for(int i=0; i < fIters.length; i++) {
                fIters[i].reset();
            }
        }

        public boolean next() {
            int max=fIters.length-1;
            outer:
            while(fIters[max].next()) {
                int start = fIters[max].getCurrentLinkIndexStart();
                int end = fIters[max].getCurrentLinkIndexEnd();
                for(int i=max-1;i>=0;i--) {
                    // Outer walkers move forward until their region ends at or after the inner
                    // start. If one runs out, the whole walk ends.
                    while(fIters[i].getCurrentLinkIndexEnd() < start) {
                        if(! fIters[i].next()) return false;
                    }
                    // the innermost region must lie inside every enclosing one
                    if(fIters[i].getCurrentLinkIndexStart() > start || fIters[i].getCurrentLinkIndexEnd() < end) continue outer;
                }
                return true;
            }
            return false;
        }

        public int getCurrentObjectIndex() {
            // Unary regions never cross an object end, so a contained region shares its
            // container's object.
            return fIters[0].getCurrentObjectIndex();
        }

        public int getCurrentLinkIndexStart() {
            return fIters[fIters.length-1].getCurrentLinkIndexStart();
        }

        public int getCurrentLinkIndexEnd() {
            return fIters[fIters.length-1].getCurrentLinkIndexEnd();
        }

    }

}
