/*
 * Receives the reason list lookup: a success flag, a message and the ReasonInfo entries.
 */
package contract;

import com.telvebex.core.domain.ReasonInfo;

import java.util.List;

public interface ReasonCallback {
    void getReasonListCallback(boolean success, String msg, List<ReasonInfo> reasonList);
}
