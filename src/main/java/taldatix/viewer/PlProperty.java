/*
 * Named value that marks itself changed and passes the change up to its owning set. Observers hear
 * of a change only when notifyListeners runs, because Observable notifies only after setChanged.
 */
package taldatix.viewer;

import java.io.Serializable;
import java.util.Observable;

/**
 Base class for properties.
 */
public class PlProperty extends Observable implements Serializable {
    public PlProperty(String name) {
        super();
        myName = name;
    }

    protected void setParent(PlPropertySet parent) {
        myParent = parent;
    }

    public void setName(String name) {
        myName = name;
        changed();
    }

    /**
     * This only sets flags; observers are called later, by notifyListeners.
     */
    public void changed() {
        setChanged();

        if (myParent != null)
            myParent.changed();
    }

    public String getName() {
        return myName;
    }

    /**
     * Removes this property by name from its parent; with no parent it does nothing.
     */
    public void remove() {
        if (myParent != null)
            myParent.remove(myName);
    }

    public void notifyListeners() {
        notifyObservers();
    }

    public String toString() {
        return myName;
    }

    private PlPropertySet myParent = null;
    private String myName = null;
}
