/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.dormedex.digitallibrary;

public abstract class SidebarBase {}
