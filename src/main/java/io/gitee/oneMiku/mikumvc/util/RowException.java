/*
 * Exception that carries a row number alongside its message and cause, read back through getRow;
 * Fields.row names that property as a string constant.
 */
package io.gitee.oneMiku.mikumvc.util;

/**
 * 存在行的异常
 */
public class RowException extends BaseException {
    Integer row;


    public RowException(String message, Throwable cause, Integer row) {
        super(message, cause);
        this.row = row;
    }

    public Integer getRow() {
        return row;
    }

    /**
     * 字段常量
     */
    public static final class Fields {
        public static final String row = "row";
    }
}
