// Stands in for com.lkl.cloudpos.aidl.system.AidlMerListener (Lakala POS system SDK): a small replacement
// written from the app's calls.
package com.lkl.cloudpos.aidl.system;

import android.os.RemoteException;

public interface AidlMerListener {

    void onSuccess(String merId, String termId) throws RemoteException;

    void onFail(int errorCode) throws RemoteException;

    abstract class Stub implements AidlMerListener {
    }
}
