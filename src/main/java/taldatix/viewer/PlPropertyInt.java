/*
 * Integer property whose setter flags the change on itself and its parent set; toString gives the
 * name with the value in parentheses, such as "count(3)".
 */
package taldatix.viewer;

/**
 An integer property.
 */
public class PlPropertyInt extends PlProperty {
    /**
     * The constructor is package-private, so only this package creates these.
     */
    PlPropertyInt(String name, int value) {
        super(name);
        myValue = value;
    }

    public void setValue(int value) {
        myValue = value;
        changed();
    }

    public int getValue() {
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

    private int myValue;
}
