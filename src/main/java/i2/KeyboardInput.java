package i2;

/**
 * The manual pay keypad's amount: keys in, the amount as typed and as a number. Changes are
 * reported to KeyboardInputListener.
 */
public interface KeyboardInput {
    void onNumberOrDotClick(String key);

    void onBackspacingClick();

    void onClearAllClick();

    boolean isEmpty();

    String getRealTotalRaw();

    double getRealTotalVal();

    void onDestroy();
}
