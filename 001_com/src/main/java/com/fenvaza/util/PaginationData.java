/*
 * Holds one page of items together with the total item count and the request that produced it,
 * from which the page count is derived.
 */
package com.fenvaza.util;

import java.io.Serializable;
import java.util.List;

public class PaginationData<T> implements Serializable {
    private static final long serialVersionUID = -4049323389310800493L;

    private List<T> data;

    private int totalItems;

    private PageRequest pageRequest;

    public PaginationData(PageRequestFace pageRequest, List<T> data, int totalItems) {
        super();
        this.data = data;
        this.totalItems = totalItems;

        // Stored as a PageRequest copy, so later changes to the caller's request do not alter this
        // page's metadata.
        this.pageRequest = new PageRequest(pageRequest);
    }

    public List<T> getData() {
        return data;
    }

    public int getTotalItems() {
        return totalItems;
    }

    /**
     * Rounds up, and a totalItems of 0 gives 0 pages.
     */
    public int getTotalPages() {
        return PageRequestFace.Util.calculateTotalPages(getTotalItems(), pageRequest);
    }

    public PageRequest getPageRequest() {
        return pageRequest;
    }
}
