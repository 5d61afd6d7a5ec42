/*
 * An empty public class with no fields or methods.
 */
package de.evlavik.android;

public class adapter {
}
