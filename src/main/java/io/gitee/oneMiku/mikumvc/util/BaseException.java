/*
 * Unchecked base exception that takes the cause's message when it is given a null message and a
 * non-null cause.
 */
package io.gitee.oneMiku.mikumvc.util;

/**
 * 基础异常
 * <p>
 * 未给出信息时沿用原因的信息
 */
public class BaseException extends RuntimeException {

    public BaseException(String message, Throwable cause) {
        super(message == null && cause != null ? cause.getMessage() : message, cause);
    }
}
