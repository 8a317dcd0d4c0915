/*
 * Boolean property whose setter flags the change on itself and its parent set; toString gives the
 * name with the value in parentheses, such as "grid(true)".
 */
package taldatix.viewer;

/**
 A boolean property.
 */
public class PlPropertyBool extends PlProperty {
    /**
     * The constructor is package-private, so only classes in this package can create one.
     */
    PlPropertyBool(String name, boolean value) {
        super(name);
        myValue = value;
    }

    public void setValue(boolean value) {
        myValue = value;
        changed();
    }

    public boolean getValue() {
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

    private boolean myValue;
}
