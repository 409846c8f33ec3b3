/*
 * Maps the two request states to integer codes: Error is 0 and Success is 1.
 */
package telvebex.model.system;

/**
 * 请求状态值
 */
public enum RsltAccessCode {
    Error(0),
    Success(1);

    private final int value;

    RsltAccessCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
