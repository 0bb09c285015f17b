/*
 * Disposable status source that returns its content as a String and a StudyCalcResult.
 */
package com.lanvofen.jmaf.contentmanagement;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.util.Disposable;

public interface ContentProvider extends StatusSource, Disposable {
    public String getContent();
    public StudyCalcResult getCalcResult();
}
