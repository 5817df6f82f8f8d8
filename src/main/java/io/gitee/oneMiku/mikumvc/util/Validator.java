/*
 * Static guard helpers that turn a failed condition into a thrown unchecked exception carrying a
 * message, a cause, a row number or a parameter name. Named checks negate their boolean and
 * delegate to error(boolean, String), which throws BaseException; rowError and paramError do the
 * same with RowException and ParamException. emptyValidate builds on ifPresent: it first rejects a
 * null object, then reads a bean's properties and throws ParamException for the first listed field
 * whose value is null or a blank string.
 */
package io.gitee.oneMiku.mikumvc.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * 校验器
 *
 */
public class Validator {
    public static final String KEY_PARAMETERS_IS_EMPTY = "关键参数为空";
    public static final String PARAMETERS_FORMAT_ERROR = "参数格式错误";
    public static final String NO_PERMISSION_READ_THE_DATA = "无权访问此数据";
    public static final String THE_OBJECT_COULD_NOT_FOUND = "目标对象不存在";
    public static final String THE_FILE_COULD_NOT_FOUND = "目标文件不存在";
    public static final String THE_FILE_NAME_IS_BLANK = "文件名空白";

    /**
     * 为空检测的复用方法
     */
    public static <T> void ifPresent(Optional<T> entity, Consumer<T> command) {
        // Throwing before ifPresent means an empty Optional fails loudly instead of silently
        // skipping the command.
        theObjectCouldNotFoundValidate(entity.isPresent());
        entity.ifPresent(command);
    }

    /**
     * 判空
     * 注意 该动作是浅检测；如果对象fields 是个子对象那么沉睡的对象里面的字段是否为空 该方法不会校验
     *
     * @param entity       待检测的对象
     * @param targetFields 目标字段检测
     */
    public static void emptyValidate(Object entity, String... targetFields) {
        ifPresent(Optional.ofNullable(entity), v -> {
                    // Non-bean values, such as a plain String or Integer, pass after the null
                    // check without any field checks.
                    final boolean isBean = BeanUtil.isBean(v.getClass());
                    if (isBean) {
                        BeanUtil.beanToMap(v).forEach((k, fieldValue) -> {
                            // Iteration runs over the bean's properties, so a listed name that is
                            // not a property is ignored, and empty targetFields checks nothing.
                            if (ArrayUtil.contains(targetFields, k)) {
                                // Example: property "name" holding "  " is blank, so
                                // ParamException is thrown with KEY_PARAMETERS_IS_EMPTY and
                                // "name"; a null value also fails, while a non-string such as 0
                                // never does.
                                paramError(StrUtil.isBlankIfStr(fieldValue), Validator.KEY_PARAMETERS_IS_EMPTY, k);
                            }
                        });
                    }
                }
        );
    }

    /**
     * 无权访问此数据
     *
     * @param isHas 是否已经拥有该数据
     */
    public static void noPermissionReadTheDataValidate(boolean isHas) {
        if (!isHas) {
            error(NO_PERMISSION_READ_THE_DATA);
        }
    }

    /**
     * 目标对象不存在
     *
     * @param isHasTheObject 是否有
     */
    public static void theObjectCouldNotFoundValidate(boolean isHasTheObject) {
        // A false argument becomes error(true, ...) and throws; true returns normally.
        error(!isHasTheObject, THE_OBJECT_COULD_NOT_FOUND);
    }

    /**
     * 目标文件不存在
     *
     * @param isHasTheFile 是否有目标文件
     */
    public static void theFileCouldNotFoundValidate(boolean isHasTheFile) {
        error(!isHasTheFile, THE_FILE_COULD_NOT_FOUND);
    }

    /**
     * 关键参数为空
     *
     * @param isNotEmpty 是否不为空
     */
    public static void keyParametersIsEmptyValidate(boolean isNotEmpty) {
        error(!isNotEmpty, KEY_PARAMETERS_IS_EMPTY);
    }

    /**
     * 文件名空白
     *
     * @param isNotBlank 文件名是否不空白
     */
    public static void theFileNameIsBlankValidate(boolean isNotBlank) {
        error(!isNotBlank, THE_FILE_NAME_IS_BLANK);
    }


    /**
     * 错误抛出的复用方法
     */
    public static void error(String msg) {
        // The unconditional overloads simply pass true to the conditional ones.
        error(true, msg);
    }

    public static void error(Throwable exception) {
        error(true, exception);
    }

    public static void error(boolean isError, String msg) {
        if (isError) {
            // The message-only form leaves the cause null.
            throw new BaseException(msg, null);
        }
    }

    public static void error(boolean isError, Throwable exception) {
        if (isError) {
            // The cause-only form leaves the message null.
            throw new BaseException(null, exception);
        }
    }

    public static void rowError(String msg, int row) {
        rowError(true, msg, row);
    }

    public static void rowError(int row, Throwable exception) {
        rowError(true, row, exception);
    }

    public static void rowError(boolean isError, String msg, int row) {
        if (isError) {
            // The row index is passed through unchanged into the exception.
            throw new RowException(msg, null, row);
        }
    }

    public static void rowError(boolean isError, int row, Throwable exception) {
        if (isError) {
            throw new RowException(null, exception, row);
        }
    }

    public static void paramError(String msg, String param) {
        paramError(true, msg, param);
    }

    /**
     * The parameter name comes first here, while in rowError the row precedes the exception.
     */
    public static void paramError(String param, Throwable exception) {
        paramError(true, param, exception);
    }

    public static void paramError(boolean isError, String msg, String param) {
        if (isError) {
            throw new ParamException(msg, param);
        }
    }

    public static void paramError(boolean isError, String param, Throwable exception) {
        if (isError) {
            // The message is left null, so the cause and the parameter name carry the detail.
            throw new ParamException(null, exception, param);
        }
    }
}
