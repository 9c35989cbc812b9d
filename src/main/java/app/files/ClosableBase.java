/*
 * Package-private abstract subclass of BaseFragment that adds no members.
 */
package app.files;

abstract class ClosableBase extends BaseFragment {

}
