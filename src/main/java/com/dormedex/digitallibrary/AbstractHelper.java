/*
 * Declares an empty abstract base class with no members.
 */
package com.dormedex.digitallibrary;

public abstract class AbstractHelper {
}
