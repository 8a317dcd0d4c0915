/*
 * Read access to a log held as float columns, with column 0 being Time as the tests read it.
 * getSamples(int) gives one column, while getSamples(float) gives one row across every column, so
 * getSamples(100f) reads {100, 3000, 5.13, ...}.
 */
package taldatix.viewer;

/**
 Read access to a log, as the viewer and its modules use it.
 */
public interface PlLogInterface {
    public String getLogName();

    public String[] getLabels();

    public int getParameterIndex(String name) throws Exception;

    public int getNumParams();

    public int getNumSamples();

    public float getMinTime();

    public float getMaxTime();

    public float getMin(String parameterName) throws Exception;

    public float getMax(String parameterName) throws Exception;

    public float[] getSamples(float time);

    public float[] getSamples(int parameterIndex) throws Exception;

    public float[] getSamples(int parameterIndex, float startTime, float endTime) throws Exception;

    public float getClosestTime(float time);
}
