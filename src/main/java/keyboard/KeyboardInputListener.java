/*
 * Receives KeyboardInputImpl's typed amount after each change, and refused keys.
 */
package keyboard;

public interface KeyboardInputListener {
    void onResultChanged(String result);

    void onOutOfRange();

    void negativeChanged(boolean isNegative);
}
