/*
 * Holds one cashier reply; the setters fill it, and isDefaultBizSuccess checks the code.
 */
package telvebex.model.system;

/**
 * 收银接口(CashierRequestApi)返回结果：code / msg / val，code 为 1 时成功
 */
public class RsltCs<T> {

    private int code;

    private String msg;

    private T val;

    /**
     * Any code other than 1 counts as failure, including the default 0 when the code was never
     * set.
     */
    public boolean isDefaultBizSuccess() {
        return 1 == this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getVal() {
        return val;
    }

    public void setVal(T val) {
        this.val = val;
    }
}
