/*
 * Holds one named string value for a property set; setValue only flags the change and notifies no
 * one itself.
 */
package taldatix.viewer;

public class PlPropertyString extends PlProperty
{
	/*package*/ PlPropertyString(String name, String value)
	{
		super(name);
		myValue = value;
	}

	public String getValue()
	{
		return myValue;
	}

	public void setValue(String value)
	{
		myValue = value;
		setChanged();
	}
	
	public String toString()
	{
		StringBuffer strb = new StringBuffer(getName());
		strb.append('(');
		strb.append(myValue);
		strb.append(')');
		return strb.toString();
	}

	private String myValue;
};
