package com.calbetra.m3u8Proxy.videocache;

/**
 * 检查工具类
 */
public final class Preconditions {

    /**
     * 检查一个对象是否空，如果为空，抛出异常
     * @param expression 检测对象
     * @param <T> 对象泛型
     * @return 检测对象
     */
    public static <T> T requireNonNull(T expression) {
        // Throws without a message; use the two-argument form when the failure needs explaining.
        if (expression == null) {
            throw new NullPointerException();
        }
        // Returning the argument lets a caller check and assign in one expression.
        return expression;
    }

    /**
     * 检查一个对象是否空，如果为空，带message的抛出异常
     * @param expression 检测对象
     * @param message 抛出异常信息
     * @param <T> 对象泛型
     * @return 检测对象
     */
    public static <T> T requireNonNull(T expression, String message) {
        if (expression == null) {
            throw new NullPointerException(message);
        }
        return expression;
    }

    /**
     * 根据条件expression，如果不满足就抛出Illegal参数异常
     * @param expression 条件
     * @param message 异常信息
     */
    public static void checkArgument(boolean expression, String message) {
        // The message is built by the caller before this call, so it costs the same whether or not
        // the check fails.
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

}
