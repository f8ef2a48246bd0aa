package com.mitetix.admixerssp.ads;

/**
 * 프리로드 엔트리가 취할 수 있는 상태입니다.
 *
 * <ul>
 *   <li>{@link #LOADING} — 로드 진행 중.</li>
 *   <li>{@link #READY}   — 로드 완료.</li>
 *   <li>{@link #FAILED}  — 로드 실패.</li>
 * </ul>
 */
public enum PreloadState { LOADING, READY, FAILED }
