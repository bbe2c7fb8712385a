/*
 * Four result codes carrying no data: OK, PENDING, GENERIC_ERROR and EXCEPTION.
 */
package com.dornevia.whitebox.core.whitebox;

public enum ReqConnResult {
	OK,
	PENDING,
	GENERIC_ERROR,
	EXCEPTION
}
