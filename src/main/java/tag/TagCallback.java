package tag;

import java.util.List;

/**
 * Called by TagConstraintHelper when a tag is tapped: the tapped view and its data, the index,
 * the views and data constrained with it, and the matching view and data found among them.
 */
public interface TagCallback<V, D> {
    void callback(TagCallback self, V view, D data, int index, List<V> views, List<D> datas, V adjView, D adjData);

    /**
     * The form callers hand to TagConstraintHelper.notifyChanged.
     */
    abstract class TagCallbackAdapter<V, D> implements TagCallback<V, D> {
    }
}
