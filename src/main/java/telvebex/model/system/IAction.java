/*
 * Groups the one- and two-argument callbacks as the nested With1 and With2 interfaces.
 */
package telvebex.model.system;

/**
 * 回调动作，按参数个数分为 With1 / With2
 */
public interface IAction {

    interface With1<T> {
        void doAction(T t);
    }

    interface With2<T1, T2> {
        void doAction(T1 t1, T2 t2);
    }
}
