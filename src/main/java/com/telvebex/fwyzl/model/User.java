/*
 * Carries the logged-in user's account, password, name, mcToken and cashier, plus the
 * deviceTypeCheat flag, as plain fields with accessors. Only getDisplayName derives a value; every
 * other member reads or writes its field unchanged.
 */
package com.telvebex.fwyzl.model;

import com.telvebex.core.domain.PosCashier;

import util.StringUtils;

public class User {
    private String account;
    private String password;
    private String name;
    private String mcToken;
    private PosCashier cashier;
    private boolean deviceTypeCheat;

    public String getAccount() {
        return account;
    }

    public PosCashier getCashier() {
        return cashier;
    }

    /**
     * A null or blank name gives the account alone; otherwise the result is name followed by the
     * account in parentheses, so name "Front" with account "c01" gives "Front(c01)". A null
     * account returns null in the first case and becomes the text "null" in the second.
     */
    public String getDisplayName() {
        if (StringUtils.isNullOrTrimEmpty(this.name)) {
            return this.account;
        }
        return this.name + "(" + this.account + ")";
    }

    public String getMcToken() {
        return mcToken;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public boolean isDeviceTypeCheat() {
        return this.deviceTypeCheat;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCashier(PosCashier cashier) {
        this.cashier = cashier;
    }

    public void setDeviceTypeCheat(boolean deviceTypeCheat) {
        this.deviceTypeCheat = deviceTypeCheat;
    }

    public void setMcToken(String mctoken) {
        this.mcToken = mctoken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
