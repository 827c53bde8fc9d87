/*
 * Supplies report items as a raw map that callers cast to the types they expect.
 */
package com.nortania.bali.analysis.report;

import java.util.HashMap;

/**
 * 报告功能提供者
 */
public interface ReportProvider {
    HashMap getReportItems();
}
