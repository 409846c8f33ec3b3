package presenter;

/**
 * Loads the shop's categories, desks and rooms for the locate setting.
 */
public interface LocatePresenter {
    void getPosLocateInfo(String dogNo);

    void onDestroy();
}
