package com.nortania.bali.analysis;

/**
 * 录音文件路径配置
 */
public class PathConfig {
    /**
     * 当前录音文件存储路径
     */
    public static String currentPath = "";
}
