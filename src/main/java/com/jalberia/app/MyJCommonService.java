package com.jalberia.app;

import cn.jpush.android.service.JCommonService;

/**
 * 继承 JPush 的 JCommonService。
 */
public class MyJCommonService extends JCommonService {
}
