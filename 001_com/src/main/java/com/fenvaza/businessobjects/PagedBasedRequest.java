/*
 * Contract for requests that ask for one page of results, giving the page size and the page
 * number.
 */
package com.fenvaza.businessobjects;

public interface PagedBasedRequest
{
	int getRecordsPerPage();

	int getPageNumber();
}
