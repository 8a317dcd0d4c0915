/*
 * Holds a log as labelled columns of float samples, with column 0 as time and each column's min
 * and max kept alongside. Callers set the labels once, then fill columns with setSamples; the
 * first filled column fixes the sample count that every later column must match. Time lookups
 * binary-search column 0 for the nearest sample, which assumes the times rise in order.
 * addParameter adds a column after loading and reuses the existing column arrays.
 */
package taldatix.viewer;

/**
 Basic log structure.

 */
public class PlLog implements PlLogInterface {
    public final String getLogName() {
        return myName;
    }

    public void setLogName(String name) {
        myName = name;
    }

    public final String[] getLabels() {
        return myLabels;
    }

    /**
     * Labels can be set only once, and the first must be exactly "Time" (case-sensitive), while
     * lookups by name ignore case.
     */
    public void setLabels(String labels[]) throws Exception {
        if (!(labels[0].equals("Time")))
            throw new Exception("Parameter 0 must be Time, not " + labels[0]);

        if (myLabels != null)
            throw new Exception("Labels have already been configured");

        myLabels = labels;
        myNumParams = myLabels.length;
    }

    /**
     * This is a linear, case-insensitive scan, so with duplicate labels the lowest index wins.
     */
    public int getParameterIndex(String name) throws Exception {
        int index;

        for (index = 0; index < myNumParams; index++)
            if (myLabels[index].equalsIgnoreCase(name))
                return index;

        throw new Exception("Invalid parameter label");
    }

    public void setSamples(int parameterIndex, float[] samples)
            throws Exception {
        int i;

        if ((myLabels == null) || (parameterIndex >= myNumParams))
            throw new Exception("Invalid label index");

        // The first call allocates storage for every column, so its array length becomes the
        // sample count for all columns.
        if (mySamples == null) {
            myNumSamples = samples.length;
            mySamples = new float[myNumParams][myNumSamples];
            myMin = new float[myNumParams];
            myMax = new float[myNumParams];
        }

        if (samples.length != myNumSamples)
            throw new Exception(
                    "Number of samples does not match existing data");

        // The samples are copied, so later changes to the caller's array do not reach the log.
        System.arraycopy(samples, 0, mySamples[parameterIndex], 0,
                myNumSamples);

        // Min and max start at the first sample and widen in one pass; for example, {3, 1, 5}
        // gives min 1 and max 5.
        myMin[parameterIndex] = samples[0];
        myMax[parameterIndex] = myMin[parameterIndex];

        for (i = 1; i < myNumSamples; i++) {
            if (samples[i] > myMax[parameterIndex])
                myMax[parameterIndex] = samples[i];
            if (samples[i] < myMin[parameterIndex])
                myMin[parameterIndex] = samples[i];
        }
    }

    public void setSamples(String parameterName, float[] samples)
            throws Exception {
        int i;

        i = getParameterIndex(parameterName);
        setSamples(i, samples);
    }

    public final int getNumParams() {
        return myNumParams;
    }

    public final int getNumSamples() {
        return myNumSamples;
    }

    /**
     * These are the min and max of column 0, which are the first and last times only when the
     * times rise.
     */
    public final float getMinTime() {
        return myMin[0];
    }

    public final float getMaxTime() {
        return myMax[0];
    }

    public final float getMin(String parameterName) throws Exception {
        int pi;

        pi = getParameterIndex(parameterName);
        return myMin[pi];
    }

    public float getMin(int parameterIndex) throws Exception {
        if (parameterIndex >= myNumParams)
            throw new Exception("Invalid parameter index");

        return myMin[parameterIndex];
    }

    public final float getMax(String parameterName) throws Exception {
        int pi;

        pi = getParameterIndex(parameterName);
        return myMax[pi];
    }

    public float getMax(int parameterIndex) throws Exception {
        if (parameterIndex >= myNumParams)
            throw new Exception("Invalid parameter index");

        return myMax[parameterIndex];
    }

    /**
     * Returns one value per column, taken from the row whose time is nearest the given time.
     */
    public final float[] getSamples(float time) {
        int timeIndex, i;
        float[] ret;

        timeIndex = timeToIndex(time);

        ret = new float[myNumParams];

        for (i = 0; i < myNumParams; i++)
            ret[i] = mySamples[i][timeIndex];

        return ret;
    }

    public final float[] getSamples(String parameterName) throws Exception {
        int i;

        i = getParameterIndex(parameterName);
        // Returns the stored column itself, so changes made by the caller alter the log without
        // updating min and max.
        return mySamples[i];
    }

    public float[] getSamples(int parameterIndex) throws Exception {
        if ((parameterIndex < 0) || (parameterIndex >= myNumParams))
            throw new Exception("Invalid parameter index");

        return mySamples[parameterIndex];
    }

    public final float getClosestTime(float time) {
        int timeIndex;
        timeIndex = timeToIndex(time);
        return mySamples[0][timeIndex];
    }

    /**
     * Both ends snap to their nearest rows and the range is inclusive; for example, with times
     * 0,1,2,3, a start of 2.6 and an end of 0.4 give rows 3 and 0, which swap to 0..3 and return
     * four values.
     */
    public float[] getSamples(int parameterIndex, float startTime,
            float endTime) throws Exception {
        float[] ret;
        int size, i, end;

        if ((parameterIndex < 0) || (parameterIndex >= myNumParams))
            throw new Exception("Invalid parameter index");

        i = timeToIndex(startTime);
        end = timeToIndex(endTime);

        if (i > end) {
            // Swap
            int t;
            t = i;
            i = end;
            end = t;
        }

        size = end - i + 1;
        ret = new float[size];
        System.arraycopy(mySamples[parameterIndex], i, ret, 0, ret.length);
        return ret;
    }

    /**
     * Times at or beyond either end clamp to the first or last row. Otherwise the loop narrows min
     * and max until they are adjacent around the time, then picks the closer row, and a tie goes
     * to max. For example, with times 0,2,4,6 and time 3: mid 1 sets min to 1, then mid 2 sets max
     * to 2; 3-2 is not less than 4-3, so row 2 is returned.
     */
    private final int timeToIndex(float time) {
        int max, min, mid;

        max = myNumSamples - 1;
        min = 0;

        if (time <= mySamples[0][0])
            return 0;
        else if (time >= mySamples[0][myNumSamples - 1])
            return myNumSamples - 1;

        while ((max - min) > 1) {
            mid = (max + min) / 2;

            if (time > mySamples[0][mid])
                min = mid;
            else
                max = mid;
        }

        if ((time - mySamples[0][min]) < (mySamples[0][max] - time))
            return min;
        else
            return max;
    }

    /**
     * The length check compares against the current sample count, so columns must already be
     * loaded. The old column arrays are placed into the new outer array as they are, old ranges
     * are copied, and setSamples fills the new last column and its range.
     */
    public final void addParameter(String name, float[] samples)
            throws Exception {
        String[] newLabels;
        float[][] newSamples;
        float[] newMins, newMaxes;
        int i;

        if (samples.length != myNumSamples)
            throw new Exception(
                    "Number of samples does not match existing data");

        // The count grows first, so myNumParams - 1 is both the old count and the new column's
        // index.
        myNumParams++;

        newLabels = new String[myNumParams];
        System.arraycopy(myLabels, 0, newLabels, 0, myNumParams - 1);
        newLabels[myNumParams - 1] = name;
        myLabels = newLabels;

        newSamples = new float[myNumParams][myNumSamples];
        newMaxes = new float[myNumParams];
        newMins = new float[myNumParams];

        for (i = 0; i < myNumParams - 1; i++)
            newSamples[i] = mySamples[i];

        System.arraycopy(myMax, 0, newMaxes, 0, myNumParams - 1);
        System.arraycopy(myMin, 0, newMins, 0, myNumParams - 1);
        mySamples = newSamples;
        myMax = newMaxes;
        myMin = newMins;
        setSamples(myNumParams - 1, samples);
    }

    private String myName = "Empty";
    private String[] myLabels = null;
    private float[][] mySamples = null;
    private int myNumParams = 0, myNumSamples = 0;
    private float[] myMin = null, myMax = null;
}
