/*
 * Property holding any object as given, with no copy; its setter flags the change on itself and
 * its parent set. toString appends the object's own text, or "null", after the name.
 */
package taldatix.viewer;

/**
 An generic property that maintains an object.
 */
public class PlPropertyObj extends PlProperty {
    /**
     * Unlike the other property types, this constructor is public.
     */
    public PlPropertyObj(String name, Object value) {
        super(name);
        myValue = value;
    }

    public void setValue(Object value) {
        myValue = value;
        changed();
    }

    public Object getValue() {
        return myValue;
    }

    public String toString() {
        StringBuffer buff;

        buff = new StringBuffer(getName());
        buff.append('(');
        buff.append(myValue);
        buff.append(')');

        return buff.toString();
    }

    private Object myValue;
}
