/*
 * Raw-typed list whose final size and remove(int) delegate to computeSize and removeElementAt;
 * subclasses must still supply get(int), which AbstractList leaves abstract.
 */
package app.collections;

import java.util.AbstractList;
import java.util.List;

public abstract class AbstractRemovableList extends AbstractList implements List, markers.MutableListMarker {

    protected AbstractRemovableList() {
    }

    public abstract int computeSize();
    public abstract Object removeElementAt(int i);

    @Override
    public final Object remove(int i) {
        return removeElementAt(i);
    }

    @Override
    public final int size() {
        return computeSize();
    }

}
