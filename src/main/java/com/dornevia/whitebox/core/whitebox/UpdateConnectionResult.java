/*
 * Four result codes carrying no data: OK, ERROR, PENDING_REGISTRATION and EXCEPTION.
 */
package com.dornevia.whitebox.core.whitebox;

public enum UpdateConnectionResult {
	OK,
	ERROR,
	PENDING_REGISTRATION,
	EXCEPTION
}
