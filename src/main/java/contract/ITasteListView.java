/*
 * Receives the taste list lookup result: a success flag, a message and the TasteCateAndInfo
 * entries.
 */
package contract;

import com.telvebex.core.domain.TasteCateAndInfo;

import java.util.List;

public interface ITasteListView {
    void getAllTasteListCallback(boolean ok, String msg, List<TasteCateAndInfo> datasource);
}
