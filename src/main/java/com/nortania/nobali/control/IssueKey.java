package com.nortania.nobali.control;

/**
 * 通过 WatchedImp 发出的事件
 */
public enum IssueKey {
    /*活动弹框数据加载完成*/
    POP_LOAD_SUCCESS,
    /*弹出睡眠监测设备提示框*/
    POP_SBSC_DIALOG,
    LOGIN_SUCCESS,
    REGISTER_SUCCESS,
    /*微信授权返回，数据为code*/
    WECHAT_LOGIN_SUCCESS,
    /*问卷上一页 / 下一页*/
    PROBLEM_SURVEY_BACK,
    PROBLEM_SURVEY_FORWARD,
    /*播放录音*/
    PCM_PLAY,
    /*继续录音 / 结束录音 / 关闭录音页面*/
    RECORDING_CONTINUE,
    RECORDING_FINISH,
    RECORDING_PAGE_FINISH,
    /*分析完成 / 分析失败，在分析线程中发出*/
    ANALYSIS_COMPLETE,
    ANALYSIS_ERROR
}
