package order;

import com.telvebex.core.domain.Rslt;

/**
 * A piece of background work run by AsyncTaskRunner. Its result is a Rslt; T names the result's
 * data (callers write either BizTask<Data> or BizTask<Rslt<Data>>).
 */
public abstract class BizTask<T> {

    public abstract Rslt<?> executeTask();
}
