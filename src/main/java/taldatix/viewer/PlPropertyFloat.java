/*
 * Float property whose setter flags the change on itself and its parent set; toString gives the
 * name with the value in parentheses, such as "scale(1.5)".
 */
package taldatix.viewer;

/**
 A Float Property.

 */
public class PlPropertyFloat extends PlProperty {
    /**
     * The constructor is package-private, so only this package creates these.
     */
    PlPropertyFloat(String name, float value) {
        super(name);
        myValue = value;
    }

    public float getValue() {
        return myValue;
    }

    public void setValue(float value) {
        myValue = value;
        changed();
    }

    public String toString() {
        StringBuffer buff;

        buff = new StringBuffer(getName());
        buff.append('(');
        buff.append(myValue);
        buff.append(')');
        return buff.toString();
    }

    private float myValue;
}
