package header;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * A list adapter that gives each row a section header, for StickyListHeadersListView.
 */
public interface HeaderProvider extends StickyListHeadersAdapter {
}
