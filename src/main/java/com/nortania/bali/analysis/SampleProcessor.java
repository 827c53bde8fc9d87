/*
 * A per-step hook that SnoreAnalyzer calls with itself, so implementations can read and change its
 * state.
 */
package com.nortania.bali.analysis;

/**
 * 样本处理接口
 */
interface SampleProcessor {
    void process(SnoreAnalyzer analyzer);
}
