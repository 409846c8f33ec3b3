/*
 * Receives the shop's locate info with a success flag and message.
 */
package presenter;

import com.telvebex.core.domain.PosLocateInfo;

public interface LocateView {
    void getPosLocateInfoCallback(boolean success, String msg, PosLocateInfo locateInfo);
}
