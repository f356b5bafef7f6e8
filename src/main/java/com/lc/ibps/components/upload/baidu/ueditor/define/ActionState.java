package com.lc.ibps.components.upload.baidu.ueditor.define;

/**
 * 响应状态
 *
 */
public enum ActionState {
    /**
     * 未知异常
     */
    UNKNOW_ERROR
}
