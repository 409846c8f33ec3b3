// Stands in for com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2 (the Sunmi pay hardware SDK's card
// reader; the device is not rebuilt): a small replacement written from the app's calls. It finds the
// card a run presents with presentCard(cardId): a MIFARE card whose block 4 holds the id's bytes. With
// no card, a check reports a timeout once its time is up. Answers arrive on the main thread.
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.AidlErrorCodeV2;

import java.nio.charset.StandardCharsets;

import nfc.CardCheckListener;

public class ReadCardOptV2 {

    private static final int BLOCK_SIZE = 16;
    private static final int ID_BLOCK = 4;

    private static String nextCardId;
    private static ReadCardOptV2 waiting;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CardCheckListener listener;
    private Runnable timeout;
    private String cardId;

    /** Puts a card on the reader: a check under way finds it, or else the next check does. */
    public static synchronized void presentCard(String cardId) {
        nextCardId = cardId;
        if (waiting != null) {
            waiting.findCard();
        }
    }

    public synchronized void checkCard(int cardType, CardCheckListener listener, int timeoutSeconds)
            throws RemoteException {
        cancelCheckCard();
        this.listener = listener;
        synchronized (ReadCardOptV2.class) {
            waiting = this;
            if (nextCardId != null) {
                findCard();
                return;
            }
        }
        timeout = new Runnable() {
            @Override
            public void run() {
                CardCheckListener l = takeListener();
                if (l != null) {
                    try {
                        l.onError(AidlErrorCodeV2.CHECK_CARD_TIMEOUT.getCode(), AidlErrorCodeV2.CHECK_CARD_TIMEOUT.getMsg());
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        // a remote failure of the caller's callback; nothing to report to
                    }
                }
            }
        };
        handler.postDelayed(timeout, timeoutSeconds * 1000L);
    }

    public synchronized void cancelCheckCard() throws RemoteException {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        listener = null;
        synchronized (ReadCardOptV2.class) {
            if (waiting == this) {
                waiting = null;
            }
        }
    }

    public synchronized void cardOff(int cardType) throws RemoteException {
        cardId = null;
    }

    /** 0 when the card is there and the key is a 6-byte MIFARE key, else an AidlErrorCodeV2 code. */
    public synchronized int mifareAuth(int keyType, int block, byte[] key) throws RemoteException {
        if (cardId == null) {
            return AidlErrorCodeV2.NO_CARD.getCode();
        }
        return key != null && key.length == 6 ? 0 : AidlErrorCodeV2.MIFARE_AUTH_FAILED.getCode();
    }

    /** Copies the block into data and returns its length, or an AidlErrorCodeV2 code. */
    public synchronized int mifareReadBlock(int block, byte[] data) throws RemoteException {
        if (cardId == null) {
            return AidlErrorCodeV2.NO_CARD.getCode();
        }
        byte[] content = new byte[BLOCK_SIZE];
        if (block == ID_BLOCK) {
            byte[] id = cardId.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(id, 0, content, 0, Math.min(id.length, BLOCK_SIZE));
        }
        System.arraycopy(content, 0, data, 0, Math.min(BLOCK_SIZE, data.length));
        return BLOCK_SIZE;
    }

    // Called with the class lock held.
    private void findCard() {
        final String found = nextCardId;
        nextCardId = null;
        waiting = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CardCheckListener l = takeListener();
                if (l == null) {
                    return;
                }
                synchronized (ReadCardOptV2.this) {
                    cardId = found;
                }
                try {
                    l.findRFCard(found);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    // a remote failure of the caller's callback; nothing to report to
                }
            }
        });
    }

    private synchronized CardCheckListener takeListener() {
        CardCheckListener l = listener;
        listener = null;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        return l;
    }
}
