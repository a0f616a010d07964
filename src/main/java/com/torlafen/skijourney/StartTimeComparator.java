/*
 * Orders segments by StartTime, returning -1, 0 or 1, so sorting with it puts the earliest segment
 * first.
 */
package com.torlafen.skijourney;

import java.util.Comparator;

class StartTimeComparator implements Comparator<SkiSegment> {
    public int compare(SkiSegment o1, SkiSegment o2) {
        int returnVal = 0;

        if(o1.StartTime < o2.StartTime){
            returnVal = -1;
        }else if(o1.StartTime > o2.StartTime){
            returnVal = 1;
        }else if(o1.StartTime == o2.StartTime){
            returnVal = 0;
        }
        return returnVal;
    }
}
