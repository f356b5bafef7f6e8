package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象工具：null、空字符串、空数组、空集合与空Map为空
 */
public class BeanUtils extends ObjectUtil {
}
