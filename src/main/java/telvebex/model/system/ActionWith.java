/*
 * A callback that takes one value of type T and returns nothing.
 */
package telvebex.model.system;

/**
 * 带一个参数的回调动作
 */
public interface ActionWith<T> {
    void doAction(T t);
}
