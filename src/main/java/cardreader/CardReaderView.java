/*
 * Shows tips and the outcome of reading a member card id.
 */
package cardreader;

public interface CardReaderView {
    void showTip(String tip);

    void onReadCardIdSuccess(String cardId);

    void onReadCardIdFailed();
}
