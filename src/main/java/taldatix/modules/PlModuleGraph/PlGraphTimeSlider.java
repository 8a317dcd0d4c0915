package taldatix.modules.PlModuleGraph;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlRegistryInterface;

/**
 * The slider's value is graph.startTime in whole seconds. The maximum is pulled in so the last
 * visible window still ends at the log's end.
 */
public class PlGraphTimeSlider extends JSlider
implements ChangeListener, Observer
{
	private PlRegistryInterface myReg = null;
	private PlPropertyFloat myStartTime = null;
	private PlPropertyInt myGraphWidth = null;
	private PlPropertyInt myPixelRatio = null;
	
	public PlGraphTimeSlider(PlRegistryInterface pri) throws Exception
	{
		// get graph properties
		
		myReg = pri;
		
		myStartTime = pri.getProperties().getPropertyFloat("graph.startTime");
		myGraphWidth = pri.getProperties().getPropertyInt("graph.graphWidth");
		// Width and pixel ratio decide how many seconds are visible, so changes to either rescale
		// the slider.
		myPixelRatio = pri.getProperties().getPropertyInt("graph.pixelsPerSec");

		// reset doesn't get called automatically on a new slider
		
		reset();
		
		// observe graph properties to auto-adjust the time slider

		myStartTime.addObserver(this);
		myGraphWidth.addObserver(this);
		myPixelRatio.addObserver(this);
		
		// basic settings for the slider
		
		setSnapToTicks(true);
		setPaintTicks(true);
		setPaintLabels(false);
		
		setMajorTickSpacing(10);
		setMinorTickSpacing(2);
		
		// This listener is added last, so the setup calls above never write back to startTime.
		addChangeListener(this);
	}
	
	public void reset() {
		PlLogInterface currentLog = myReg.getCurrentLog();
		
		setMinimum((int) currentLog.getMinTime());
		setMaximum((int) currentLog.getMaxTime());
		// The cast truncates, so a fractional start time snaps down to its whole second.
		setValue((int) myStartTime.getValue());
		rescale();
	}

	public void stateChanged(ChangeEvent te)
	{
		// Without this check, setting startTime would call update, then setValue, then this method
		// again. A fractional start time within the thumb's second is left as it is.
		if ((int) myStartTime.getValue() != getValue()) {
			myStartTime.setValue(getValue());
			myReg.getProperties().notifyListeners();
		}
	}
	
	private void rescale()
	{
		float newMax;
		PlLogInterface currentLog = myReg.getCurrentLog();

		// Example: log end 100 s, width 600 and 16 px/s give 37.5 s visible, so newMax is 62.5.
		// After the +1 the slider maximum is 63.
		newMax = currentLog.getMaxTime() - ( (float) myGraphWidth.getValue() /
								myPixelRatio.getValue());
		
		// A log shorter than one window keeps the maximum at the log start.
		if (newMax < currentLog.getMinTime()) newMax = currentLog.getMinTime();
		newMax += 1;
		
		setMaximum((int) newMax);
		
		// If the current start lies past the new maximum, it is pulled back and the change is
		// announced.
		if (getValue() > newMax) {
			setValue((int) newMax);
			myStartTime.setValue((int) newMax);
			myReg.getProperties().notifyListeners();
		}
	}
	
	public void update(Observable source, Object arg)
	{
		// A start time change only moves the thumb. Any other observed property recomputes the
		// range.
		if (source.equals(myStartTime)) {
			setValue((int) myStartTime.getValue());
		}
		else rescale();
	}
	
	public void destroy () {
		// removes the observers from the properties
		
		myStartTime.deleteObserver(this);
		myGraphWidth.deleteObserver(this);
		myPixelRatio.deleteObserver(this);
	}

}
