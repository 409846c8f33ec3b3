package keyboardimpl;

import i2.KeyboardInput;
import keyboard.KeyboardInputListener;
import util.StringUtils;

/**
 * The manual pay keypad's amount as typed: at most two decimals and one dot, a leading zero is
 * replaced by the next digit, and a key that would pass MAX_AMOUNT is refused with onOutOfRange.
 */
public class KeyboardInputImpl implements KeyboardInput {
    private static final double MAX_AMOUNT = 99999.99;

    private KeyboardInputListener listener;
    private String input = "";

    public KeyboardInputImpl(KeyboardInputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNumberOrDotClick(String key) {
        String next;
        if (".".equals(key)) {
            if (input.contains(".")) {
                return;
            }
            next = input.isEmpty() ? "0." : input + ".";
        } else {
            int dot = input.indexOf('.');
            if (dot >= 0 && input.length() - dot > 2) {
                return;
            }
            next = "0".equals(input) ? key : input + key;
        }
        if (StringUtils.parseToDouble(next, 0) > MAX_AMOUNT) {
            if (listener != null) {
                listener.onOutOfRange();
            }
            return;
        }
        setInput(next);
    }

    @Override
    public void onBackspacingClick() {
        if (!input.isEmpty()) {
            setInput(input.substring(0, input.length() - 1));
        }
    }

    @Override
    public void onClearAllClick() {
        setInput("");
    }

    /**
     * True while no amount above zero has been typed.
     */
    @Override
    public boolean isEmpty() {
        return getRealTotalVal() < 0.001;
    }

    /**
     * The amount as typed, without a trailing dot; "0" when nothing is typed.
     */
    @Override
    public String getRealTotalRaw() {
        String raw = input.endsWith(".") ? input.substring(0, input.length() - 1) : input;
        return raw.isEmpty() ? "0" : raw;
    }

    @Override
    public double getRealTotalVal() {
        return StringUtils.parseToDouble(getRealTotalRaw(), 0);
    }

    @Override
    public void onDestroy() {
        listener = null;
    }

    private void setInput(String value) {
        input = value;
        if (listener != null) {
            listener.onResultChanged(input);
        }
    }
}
