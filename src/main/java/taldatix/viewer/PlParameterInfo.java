/*
 * Holds display settings for one parameter: a value range, a color, a description, and alias names
 * that identify it regardless of case. Min and max start as NaN, the color as black and the alias
 * list empty until they are set. The class is Serializable, so these fields can be saved with it.
 */
package taldatix.viewer;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 Used to maintain various aspects of a parameter.
 */

public class PlParameterInfo implements Serializable {

    public PlParameterInfo() {
    }

    public PlParameterInfo(float min, float max, Color color) {
        myMin = min;
        myMax = max;
        myColor = color;
    }

    public PlParameterInfo(float min, float max, Color color, String[] aliases) {
        myMin = min;
        myMax = max;
        myColor = color;
        setAliases(aliases);
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show up here; the
     * String[] form copies names into the existing list instead.
     */
    public PlParameterInfo(float min, float max, Color color, ArrayList aliases) {
        myMin = min;
        myMax = max;
        myColor = color;
        myAliases = aliases;
    }

    public float getMin() {
        return myMin;
    }

    public float getMax() {
        return myMax;
    }

    public Color getColor() {
        return myColor;
    }

    public ArrayList getAliases() {
        return myAliases;
    }

    public String getDescription() {
        return myDescription;
    }

    /**
     * Each alias is cast to String and compared ignoring case, so the list must hold only strings.
     */
    public boolean isAlias(String id) {
        int i;

        for (i = 0; i < myAliases.size(); i++)
            if (id.equalsIgnoreCase((String) myAliases.get(i)))
                return true;

        return false;
    }

    public void setMin(float min) {
        myMin = min;
    }

    public void setMax(float max) {
        myMax = max;
    }

    public void setColor(Color color) {
        myColor = color;
    }

    public void setAliases(ArrayList aliases) {
        myAliases = aliases;
    }

    /**
     * Clears and refills the current list in place, so a list passed earlier through
     * setAliases(ArrayList) or the constructor changes too.
     */
    public void setAliases(String[] aliases) {
        int i;

        myAliases.clear();

        for (i = 0; i < aliases.length; i++)
            myAliases.add(aliases[i]);
    }

    public void setDescription(String description) {
        myDescription = description;
    }

    /**
     * A default instance prints as ((java.awt.Color[r=0,g=0,b=0]) min(NaN) max(NaN) aliases[] and
     * the description is left out.
     */
    public String toString() {
        StringBuffer buff;

        buff = new StringBuffer();

        buff.append("((");
        buff.append(myColor);
        buff.append(") min(");
        buff.append(myMin);
        buff.append(") max(");
        buff.append(myMax);
        buff.append(") aliases");
        buff.append(myAliases.toString());

        return buff.toString();
    }

    private float myMin = Float.NaN, myMax = Float.NaN;
    private Color myColor = Color.black;
    private ArrayList myAliases = new ArrayList();
    private String myDescription = new String();
}
