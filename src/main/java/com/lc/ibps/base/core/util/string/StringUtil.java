package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public class StringUtil extends StrUtil {
}
