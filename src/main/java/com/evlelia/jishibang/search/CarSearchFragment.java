package com.evlelia.jishibang.search;

/**
 * 搜索相关Fragment实现的标记接口
 */
public interface CarSearchFragment {

}
