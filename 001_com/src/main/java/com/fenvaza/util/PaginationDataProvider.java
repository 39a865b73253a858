/*
 * Takes a page request and returns the matching page data with totals.
 */
package com.fenvaza.util;

public interface PaginationDataProvider<T> {
    public PageRequestFace setPageRequest(PageRequestFace pageRequest);

    public PaginationData<T> getPageData() throws Exception;
}
