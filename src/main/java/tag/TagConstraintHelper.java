package tag;

import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.view.widget.CusTagTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds taste tag views to their tastes. Tastes of one category are constrained with each other,
 * so a tapped tag is handed to the callback together with the other tags of its category.
 */
public class TagConstraintHelper {
    private final List<CusTagTextView> views = new ArrayList<>();
    private final List<TasteInfo> tastes = new ArrayList<>();

    public void addConstraintBetween(CusTagTextView view, TasteInfo taste) {
        views.add(view);
        tastes.add(taste);
    }

    public void clearAll() {
        views.clear();
        tastes.clear();
    }

    /**
     * Calls back with the tapped view and its taste, changeType as given, the other views and
     * tastes of the same category, and the first of them that is selected (null when none is).
     * A view that was not added is ignored.
     */
    @SuppressWarnings("unchecked")
    public void notifyChanged(int changeType, CusTagTextView view, TagCallback.TagCallbackAdapter callback) {
        int index = views.indexOf(view);
        if (index < 0 || callback == null) {
            return;
        }
        TasteInfo taste = tastes.get(index);
        List<CusTagTextView> otherViews = new ArrayList<>();
        List<TasteInfo> otherTastes = new ArrayList<>();
        CusTagTextView selectedView = null;
        TasteInfo selectedTaste = null;
        for (int i = 0; i < views.size(); i++) {
            TasteInfo other = tastes.get(i);
            if (i == index || !sameCategory(taste, other)) {
                continue;
            }
            otherViews.add(views.get(i));
            otherTastes.add(other);
            if (selectedTaste == null && other.IsSelected) {
                selectedView = views.get(i);
                selectedTaste = other;
            }
        }
        callback.callback(callback, view, taste, changeType, otherViews, otherTastes, selectedView, selectedTaste);
    }

    private static boolean sameCategory(TasteInfo a, TasteInfo b) {
        return a.TasteCatNo == null ? b.TasteCatNo == null : a.TasteCatNo.equals(b.TasteCatNo);
    }
}
