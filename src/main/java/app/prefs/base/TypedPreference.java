/*
 * Public abstract subclass of package-private PreferenceLayer, adding no members.
 */
package app.prefs.base;

public abstract class TypedPreference extends PreferenceLayer {

}
