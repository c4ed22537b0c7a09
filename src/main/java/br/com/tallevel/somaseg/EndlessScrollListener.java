package br.com.tallevel.somaseg;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled near its end, at most once each time the list grows.
 * It starts waiting for a first growth: a list that opens holding only its loading footer (count
 * 1) asks for the first page at once, while an empty list whose first page the screen asks for
 * itself is not asked twice. When the list shrinks (footer removed after the last page) it stays
 * idle.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // Rows left below the visible ones when the next page is asked for
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    /**
     * Asks for the next page; return true while that page is loading.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // After a shrink the smaller count becomes the baseline, so the next growth is detected.
        // While loading is true no new request is made until that growth.
        if (totalItemCount < previousTotalItemCount) {
            previousTotalItemCount = totalItemCount;
        }

        // Growth ends the load and advances the page. For example, 1 item growing to 21 makes
        // currentPage 1.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // With 10 rows above, 8 visible, a threshold of 5 and 22 in total: 10 + 8 + 5 = 23 >= 22,
        // so the next page is asked for.
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            // Returning false lets the next scroll event ask again.
            loading = onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
