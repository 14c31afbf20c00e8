/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.ralnevik.hamdastm;

public abstract class ReservedC {
}
