/*
 * Adapts the FindSmallerOrEqual search to a McTimeSeries by comparing each element's session date
 * with a target date, so setTarget must run before any search.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FindSmallerOrEqual;

final class FinderSmallerOrEqual extends FindSmallerOrEqual
{
    private ConstDateTime target;
    private McTimeSeries series;


    FinderSmallerOrEqual(McTimeSeries series)
    {
        this.series = series;
    }

    /**
     * Returns 1 when element n's session date is earlier than the target, 2 when it is later and 0
     * when it is equal, comparing millisecond values.
     */
    @Override
    protected final int compareAt(int n)
    {
        ConstDateTime date = series.getSeriesElement(n).sessionDate;
        if( date.millis < target.millis )
            return 1;
        else
            if( date.millis > target.millis )
                return 2;
            else
                return 0;
    }

    public final void setTarget(ConstDateTime date)
    {
        if( Debug.assertsEnabled )
            Debug.assertTrue( date != null );
        target = date;
    }

}
