/*
 * An empty abstract base class that has no members.
 */
package com.dormedex.digitallibrary;

public abstract class BaseConstants {

}
