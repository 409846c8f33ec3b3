/*
 * A callback with no arguments and no result, run through doAction.
 */
package telvebex.model.system;

/**
 * 无参数的回调动作
 */
public interface Action {
    void doAction();
}
