/*
 * Callbacks for moving to the first, previous or next page.
 */
package app.highlight;

public interface PageListener {
    void onFirstPage();
    void onPreviousPage();
    void onNextPage();
}
