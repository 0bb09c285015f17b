/*
 * Session facet that looks up an ActiveRecord for a RawSymbolName. Overloads add boolean options.
 * Separate methods return a countable snapshot record, or a historic record selected by
 * aggregation, bar count, starting date and volume.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.jmaf.util.DateTime;

public interface ActiveRecordSession extends SessionFacet {
	
            ActiveRecord getActiveRecordFor(RawSymbolName symbol);
            ActiveRecord getActiveRecordFor(RawSymbolName symbol, boolean aap);
            ActiveRecord getActiveRecordFor(RawSymbolName symbol, boolean onDemand, boolean createSnapshot);
            ActiveRecord getHistoricRecordFor(RawSymbolName rsn, Aggregation aggregarion,
                                              int bars, DateTime startingDate, int volume);
            ActiveRecord getCountableSnapshotRecordFor(RawSymbolName symbol);
}
