/*
 * Unchecked failure whose message carries only the numeric code, as "beauty error code: N".
 */
package com.alipay.android.multimediaext.filter.exception;

/**
 * 美颜处理失败，code 为 ImageBeautyFilter 中列出的错误码
 */
public class BeautyRuntimeException extends RuntimeException {

    public BeautyRuntimeException(int code) {
        super("beauty error code: " + code);
    }
}
