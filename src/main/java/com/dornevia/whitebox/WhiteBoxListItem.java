/*
 * An empty public class with no fields or methods.
 */
package com.dornevia.whitebox;

public class WhiteBoxListItem {}
