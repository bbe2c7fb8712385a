/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.dornevia.whitebox.core.utilities;

public class Task {
}
