package taldatix.modules.PlModuleGraph;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Arrays;

import taldatix.viewer.PlLogInterface;

/**
 * One curve of a graph view: a log column against the Time column, drawn through the transform
 * that PlGraph.computeTransforms sets (seconds and value to pixels).
 */
class PlGraphParameter
{
	private float[] myTimes = null;
	private float[] myValues = null;
	private float myMinY;
	private float myMaxY;
	private AffineTransform myTransform = new AffineTransform();

	PlGraphParameter(PlLogInterface log, String label) throws Exception
	{
		myTimes = log.getSamples(0);
		myValues = log.getSamples(log.getParameterIndex(label));
		myMinY = log.getMin(label);
		myMaxY = log.getMax(label);
	}

	public float getMinY() {
		return myMinY;
	}

	public float getMaxY() {
		return myMaxY;
	}

	public void setTransform(AffineTransform transform) {
		myTransform = transform;
	}

	/**
	 * Draws the samples from fromTime to toTime, plus the one on each side so the line reaches
	 * the edges, in the colour and stroke already set on g.
	 */
	public void draw(Graphics2D g, float fromTime, float toTime)
	{
		// The search gives the sample at fromTime, or the insertion point; one before that is
		// the left neighbour.
		int first = Arrays.binarySearch(myTimes, fromTime);
		if (first < 0)
			first = Math.max(-first - 2, 0);

		GeneralPath path = new GeneralPath();
		path.moveTo(myTimes[first], myValues[first]);
		for (int i = first + 1; i < myTimes.length; i++) {
			path.lineTo(myTimes[i], myValues[i]);
			// The first sample past toTime is the right neighbour.
			if (myTimes[i] > toTime)
				break;
		}
		g.draw(path.createTransformedShape(myTransform));
	}

	public void destroy() {
		myTimes = null;
		myValues = null;
	}
}
