/*
 * Exposes the questionnaire weights as a typed map taken from a DefaultReportItems instance.
 */
package com.nortania.bali.help;

import com.nortania.bali.analysis.DefaultReportItems;
import com.nortania.bali.analysis.report.ReportProvider;

import java.util.HashMap;

/**
 * 问卷各项的权重，取自报告功能提供者
 */
public class ScoreTool {
    private final ReportProvider reportProvider = new DefaultReportItems();

    @SuppressWarnings("unchecked")
    public HashMap<String, Integer> getScoreMap() {
        // The cast is unchecked, so an entry of another type only fails when it is read as
        // Integer.
        return (HashMap<String, Integer>) reportProvider.getReportItems();
    }
}
