/*
 * Read-only view of a paging request, plus static helpers that turn it into item offsets and page
 * counts.
 */
package com.fenvaza.util;

import java.io.Serializable;

public interface PageRequestFace extends Serializable {
    public int getPageSize();

    public int getPage();

    public static class Util {

        public static int calculateTotalPages(int totalItems, PageRequestFace p) {
            return calculateTotalPages(totalItems, p.getPageSize());
        }

        public static int calculateTotalPages(int totalItems, int pageSize) {
            // Float division rounded up: 25 items at 10 per page give 3 pages. A pageSize of 0
            // gives Integer.MAX_VALUE, or 0 when there are 0 items.
            return (int) Math.ceil(totalItems * 1f / pageSize);
        }

        public static int getStart(PageRequestFace p) {
            // Page 0 starts at offset 0, so pages are zero-based.
            return p.getPageSize() * p.getPage();
        }

        public static int getEnd(PageRequestFace p) {
            return getStart(p) + p.getPageSize();
        }
    }
}
