/*
 * Declares an empty helper class with no members.
 */
package com.dornevia.whitebox;

public class LocationHelper  {

}
