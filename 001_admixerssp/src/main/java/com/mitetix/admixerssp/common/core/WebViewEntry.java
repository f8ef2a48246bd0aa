package com.mitetix.admixerssp.common.core;

/**
 * WebView 로딩 상태 엔트리
 */
public final class WebViewEntry
{
    public AdWebView view;
    /**
     * AdWebViewClient checks only these two values; both error and success end at 3.
     */
    public int state;  // 2: 에러, 3: 처리 완료
}
