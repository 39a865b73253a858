/*
 * Immutable page size and zero-based page index, with start and end offsets computed by
 * PageRequestFace.Util.
 */
package com.fenvaza.util;

import java.io.Serializable;

public class PageRequest implements PageRequestFace, Serializable {
    private static final long serialVersionUID = 3807533574712793331L;

    private final int pageSize;

    private final int page;

    /**
     * Copies both values out of p, so later changes to p do not affect this object.
     */
    public PageRequest(PageRequestFace p) {
        this(p.getPageSize(), p.getPage());
    }

    public PageRequest(int pageSize, int page) {
        this.pageSize = pageSize;
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPage() {
        return page;
    }

    public int getStart() {
        return PageRequestFace.Util.getStart(this);
    }

    public int getEnd() {
        return PageRequestFace.Util.getEnd(this);
    }

    /**
     * The end is exclusive: with pageSize 10 and page 2, indexes 20 to 29 are in range.
     */
    public boolean inRange(int index) {
        return getStart() <= index && index < getEnd();
    }

}
