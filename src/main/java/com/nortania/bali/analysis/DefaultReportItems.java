/*
 * Builds a new map on each call, from report item name to a fixed integer, six entries including
 * BMI; the map is raw-typed, so values come out as Object.
 */
package com.nortania.bali.analysis;

import com.nortania.bali.analysis.report.ReportProvider;

import java.util.HashMap;

/**
 * 报告功能提供者
 */
public class DefaultReportItems implements ReportProvider {
    @Override
    public HashMap getReportItems() {
        /**返回各项被激活的功能
         * Score  综合评分   5
         * Tired 疲劳程度 18
         * Pause 暂停 23
         * Hypertension 高血压 18
         * Neck 颈围 18
         */
        HashMap items = new HashMap();
        items.put("Score", 5);
        items.put("Tired", 18);
        items.put("Pause", 23);
        items.put("Hypertension", 18);
        items.put("Neck", 18);
        items.put("BMI", 18);

        return items;
    }
}
