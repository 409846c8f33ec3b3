package contract;

/**
 * The taste screen's side of the taste list lookup.
 */
public interface TasteListView extends ITasteListView {
}
