package com.lorvebex.fantasy.webview;

/**
 * 文件缓存映射的值
 */
public class Photo {
}
