/*
 * Adds no members; it is a package-private step extending PreferenceBase.
 */
package app.prefs.base;

abstract class PreferenceLayer extends PreferenceBase {

}
