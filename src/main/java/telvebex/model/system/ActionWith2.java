/*
 * A callback that takes two values, of types T1 and T2, with no result.
 */
package telvebex.model.system;

/**
 * 带两个参数的回调动作
 */
public interface ActionWith2<T1, T2> {
    void doAction(T1 t1, T2 t2);
}
