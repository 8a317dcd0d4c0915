package taldatix.viewer;

import java.util.ArrayList;

/** A dynamic collection of PlProperties. The properties can be either PlPropertyInt's,
	float's, bool's, string's, object's or PlPropertySet's recursively.
	When specifying a path separate properties with the '.' character. */
	
public class PlPropertySet extends PlProperty
{
	/**
	 * A set starts empty; children are added through addProperty or checkProperty.
	 */
	public PlPropertySet(String name)
	{
		super(name);
	}
	
	/** Adds the property. Throws exception if there already exists a property with the
		same name */
	public synchronized PlProperty addProperty(PlProperty prop) throws Exception
	{
		// Names are unique only among direct children; the same name may appear in other subsets.
		int index = indexOf(prop.getName());
		if(index != -1)
			throw new Exception("Property already exists:  " + prop.getName());
		myProps.add(prop);
		prop.setParent(this);
		changed();
		return prop;
	}

	/**
	 * Adds prop under the set at path, creating any missing subsets on the way. Example: path
	 * "a.b" puts prop at "a.b.<name>".
	 */
	public synchronized PlProperty addProperty(String path, PlProperty prop) throws Exception
	{
		if((path == null) || (path.length() == 0))
			return addProperty(prop);
		
		String left = path;
		String right = "";
		int k = path.indexOf('.');
		// A path starting with '.' gives k == 0, so the whole path is used as a single set name.
		if(k > 0)
		{
			left = path.substring(0, k);
			right = path.substring(k+1, path.length());
		}
		int idx = indexOf(left);
		if(idx == -1)
		{
			// subset doesn't exist, add a new one
			PlPropertySet pset = new PlPropertySet(left);
			pset.setParent(this);
			myProps.add(pset);
			idx = myProps.size() - 1;
		}
		
		// propogates the call to the subset object
		PlProperty prp = (PlProperty)myProps.get(idx);
		if(prp instanceof PlPropertySet)
		{
			((PlPropertySet)prp).addProperty(right, prop);
			return prop;
		}
		else
			throw new Exception("Invalid property path: " + path);
	}

	/** Gets a reference to an actual property. */
	public synchronized PlProperty getProperty(String name)
	{
		// Returns null when any segment is missing or names a non-set. A name starting with '.'
		// also returns null.
		String left, right;
		// check for subsubset
		int k = name.indexOf('.');
		if(k > 0)
		{
			left = name.substring(0, k);
			int idx = indexOf(left);
			if(idx != -1)
			{
				PlProperty prp = (PlProperty)myProps.get(idx);
				if(prp instanceof PlPropertySet)
				{
					right = name.substring(k+1, name.length());
					return ((PlPropertySet)prp).getProperty(right);
				}
			}
		}
		else if(k == -1)
		{
			// A null name throws from indexOf because it calls name.equals.
			k = indexOf(name);
			if(k != -1)
			{
				return (PlProperty)myProps.get(k);
			}
		}
		
		return null;		// not found
	}

	// Returns reference to string property if exists, otherwise returns null
	public synchronized PlPropertyString getPropertyString(String name)
	{
		PlProperty prop = getProperty(name);
		if((prop != null) && (prop instanceof PlPropertyString))
			return (PlPropertyString)prop;
		return null;
	}

	// Returns reference to int property if exists, otherwise returns null
	public synchronized PlPropertyInt getPropertyInt(String name)
	{
		PlProperty prop = getProperty(name);
		if((prop != null) && (prop instanceof PlPropertyInt))
			return (PlPropertyInt)prop;
		return null;
	}

	// Returns reference to float property if exists, otherwise returns null
	public synchronized PlPropertyFloat getPropertyFloat(String name)
	{
		PlProperty prop = getProperty(name);
		if((prop != null) && (prop instanceof PlPropertyFloat))
			return (PlPropertyFloat)prop;
		return null;
	}

	// Returns reference to boolean property if exists, otherwise returns null
	public synchronized PlPropertyBool getPropertyBool(String name)
	{
		PlProperty prop = getProperty(name);
		if((prop != null) && (prop instanceof PlPropertyBool))
			return (PlPropertyBool)prop;
		return null;
	}

	// Returns reference to object property if exists, otherwise returns null
	public synchronized PlPropertyObj getPropertyObj(String name)
	{
		PlProperty prop = getProperty(name);
		if((prop != null) && (prop instanceof PlPropertyObj))
			return (PlPropertyObj)prop;
		return null;
	}

	/** Gets all the immediate sub-properties only. Returns an array of PlProperty's */
	public synchronized PlProperty[] getProperties()
	{
		// The returned array is separate from myProps, so callers cannot add or remove children
		// through it.
		PlProperty[] props = new PlProperty[myProps.size()];
		return (PlProperty[])myProps.toArray(props);
	}

	/** Checks if the PlPropertySet contains a property with a given path.
		If the property path exists but the types are different, throws an exception,
		New properties are created automatically. Returns reference to correct property. */
	public synchronized PlPropertyString checkProperty(String path, String value) throws Exception
	{
		// If the property already exists, value is ignored and the existing property is returned
		// unchanged.
		PlProperty existing = getProperty(path);
		PlPropertyString prop;
		if(existing != null)
		{
			// property exists.
			// but is it of the right type
			if(existing instanceof PlPropertyString)
				return (PlPropertyString)existing;
			throw new Exception("Named property of a different type already exists");
		}
		else
		{
			// create a new property
			int k = path.lastIndexOf('.');
			if(k == -1)
			{
				prop = new PlPropertyString(path, value);
				addProperty(prop);
			}
			else
			{
				String name = path.substring(k+1, path.length());
				prop = new PlPropertyString(name, value);
				String spath = path.substring(0, k);
				addProperty(spath, prop);
			}
		}
		
		return prop;
	}
	
	public synchronized PlPropertyInt checkProperty(String path, int value) throws Exception
	{
		PlProperty existing = getProperty(path);
		PlPropertyInt prop;
		if(existing != null)
		{
			// property exists.
			// but is it of the right type
			if(existing instanceof PlPropertyInt)
				return (PlPropertyInt)existing;
			throw new Exception("Named property of a different type already exists");
		}
		else
		{
			// create a new property
			int k = path.lastIndexOf('.');
			if(k == -1)
			{
				prop = new PlPropertyInt(path, value);
				addProperty(prop);
			}
			else
			{
				String name = path.substring(k+1, path.length());
				prop = new PlPropertyInt(name, value);
				String spath = path.substring(0, k);
				addProperty(spath, prop);
			}
		}
		
		return prop;
	}

	public synchronized PlPropertyFloat checkProperty(String path, float value) throws Exception
	{
		PlProperty existing = getProperty(path);
		PlPropertyFloat prop;
		if(existing != null)
		{
			// property exists.
			// but is it of the right type
			if(existing instanceof PlPropertyFloat)
				return (PlPropertyFloat)existing;
			throw new Exception("Named property of a different type already exists");
		}
		else
		{
			// create a new property
			int k = path.lastIndexOf('.');
			if(k == -1)
			{
				prop = new PlPropertyFloat(path, value);
				addProperty(prop);
			}
			else
			{
				String name = path.substring(k+1, path.length());
				prop = new PlPropertyFloat(name, value);
				String spath = path.substring(0, k);
				addProperty(spath, prop);
			}
		}
		
		return prop;
	}

	public synchronized PlPropertyBool checkProperty(String path, boolean value) throws Exception
	{
		PlProperty existing = getProperty(path);
		PlPropertyBool prop;
		if(existing != null)
		{
			// property exists.
			// but is it of the right type
			if(existing instanceof PlPropertyBool)
				return (PlPropertyBool)existing;
			throw new Exception("Named property of a different type already exists");
		}
		else
		{
			// create a new property
			int k = path.lastIndexOf('.');
			if(k == -1)
			{
				prop = new PlPropertyBool(path, value);
				addProperty(prop);
			}
			else
			{
				String name = path.substring(k+1, path.length());
				prop = new PlPropertyBool(name, value);
				String spath = path.substring(0, k);
				addProperty(spath, prop);
			}
		}
		
		return prop;
	}

	public synchronized PlPropertyObj checkProperty(String path, Object value) throws Exception
	{
		PlProperty existing = getProperty(path);
		PlPropertyObj prop;
		if(existing != null)
		{
			// property exists.
			// but is it of the right type
			if(existing instanceof PlPropertyObj)
				return (PlPropertyObj)existing;
			throw new Exception("Named property of a different type already exists");
		}
		else
		{
			// create a new property
			int k = path.lastIndexOf('.');
			if(k == -1)
			{
				prop = new PlPropertyObj(path, value);
				addProperty(prop);
			}
			else
			{
				String name = path.substring(k+1, path.length());
				prop = new PlPropertyObj(name, value);
				String spath = path.substring(0, k);
				addProperty(spath, prop);
			}
		}
		
		return prop;
	}

	/**
	 * Takes a direct child's name only; a dotted path is not resolved and removes nothing.
	 */
	public synchronized void remove(String name)
	{
		int idx = indexOf(name);
		if(idx != -1)
		{
			myProps.remove(idx);
			changed();
		}
	}

	/**
	 * Not synchronized, so observers run without the lock; the children are taken as one copy.
	 * Children are notified before this set's own observers.
	 */
	public void notifyListeners()
	{
		PlProperty[] props = getProperties();
		for(int i=0; i<props.length; i++)
			props[i].notifyListeners();
		
		super.notifyObservers();
	}
	
	public synchronized int indexOf(String name)
	{
		// This is a linear search in insertion order, and the first match wins.
		for(int i=0; i<myProps.size(); i++)
		{
			PlProperty prop = (PlProperty)myProps.get(i);
			if(name.equals(prop.getName()))
				return i;
		}
		return -1;
	}
		
	public synchronized String toString()
	{
		StringBuffer strb = new StringBuffer(getName());
		strb.append('[');
		// Children are appended with no separator, for example "s[a(1)b(x)]".
		for(int i=0; i<myProps.size(); i++)
		{
			strb.append(((PlProperty)myProps.get(i)).toString());
		}
		strb.append(']');
		return strb.toString();
	}
	
	private ArrayList myProps = new ArrayList();
};
