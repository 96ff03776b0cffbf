/*
 * Supplies a PageReader with the page count, page views and page content. Pages are identified by
 * id, and errors reach the reader only once one is set.
 */
package com.alderix.otg.utils.ext.utils.reader;

public abstract class PageAdapter {
    protected PageReader mPageReader;

    public abstract int getPageCount();

    public abstract PageContent createContentView(PageReader pageReader);

    public abstract boolean loadContent(PageContent pageContent, int id);

    public void preparePage(int id) {

    }

    public void onClearContent(PageContent pageContent) {

    }

    void setReader(PageReader reader) {
        mPageReader = reader;
    }

    public void notifyError(int id, int error) {
        // Errors reported before setReader() are dropped.
        if (mPageReader != null)
            mPageReader.notifyPageError(id, error);
    }

}
