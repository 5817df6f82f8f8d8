/*
 * Unchecked exception that also carries the name of the parameter the failure concerns, read back
 * through getParam.
 */
package io.gitee.oneMiku.mikumvc.util;

/**
 * 存在参数的异常
 */
public class ParamException extends BaseException {
    String param;


    public ParamException(String message, String param) {
        // There is no cause here, so the message stays exactly as given, even when it is null.
        this(message, null, param);
    }

    public ParamException(String message, Throwable cause, String param) {
        super(message, cause);
        this.param = param;
    }

    public String getParam() {
        return param;
    }
}
