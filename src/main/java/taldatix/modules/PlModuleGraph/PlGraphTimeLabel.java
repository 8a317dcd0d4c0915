package taldatix.modules.PlModuleGraph;

import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;

import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

/**
 * Shows the current graph time and, while a selection exists, its length, both as mm:ss.hh. It is
 * redrawn only when graph.currentTime changes.
 */
public class PlGraphTimeLabel extends JLabel
implements Observer
{
	private DecimalFormat myFormat = new DecimalFormat();
	private PlPropertyFloat myTime = null;
	private PlPropertyObj mySelection = null;
	
	PlGraphTimeLabel(PlRegistryInterface pri) throws Exception
	{
		// get graph properties
		
		myTime = pri.getProperties().getPropertyFloat("graph.currentTime");
		mySelection = pri.getProperties().getPropertyObj("graph.selection");
		myTime.addObserver(this);

		// two-digit whole number format
		
		myFormat.setMaximumFractionDigits(0);
		// No fraction digits and at least two integer digits: 7 prints as "07" and 123 prints as
		// "123". Minutes are not capped.
		myFormat.setMinimumIntegerDigits(2);

		// force a refresh
		
		update(myTime, null);
	}
	
	public void reset() {
		// a new log has been loaded
	}
	
	/**
	 * The source is cast to PlPropertyFloat, so it must be the time property.
	 */
	public void update(Observable source, Object arg)
	{
		// generates a message similar to:	" Time: 12:36.07 "

		float timeValue = ((PlPropertyFloat)source).getValue();
		// For 754.5 s this gives min 12, sec 34 and hundredths 50, shown as "12:34.50", counted in
		// whole hundredths first.
		int hundredths = Math.round(timeValue * 100);
		int min = hundredths / 6000;
		int sec = hundredths / 100 % 60;
		hundredths %= 100;
		
		StringBuffer textMsg = new StringBuffer();
		textMsg.append("Time: ");
		textMsg.append(myFormat.format(min));
		textMsg.append(':');
		textMsg.append(myFormat.format(sec));
		textMsg.append('.');
		textMsg.append(myFormat.format(hundredths));

		// add selection length
		
		float[] selection = (float[])mySelection.getValue();
		// A null selection means nothing is selected. Otherwise the array holds start and end in
		// either order, hence the abs.
		if (selection!=null) {
			float selTime = Math.abs(selection[1] - selection[0]);
			hundredths = Math.round(selTime * 100);
			min = hundredths / 6000;
			sec = hundredths / 100 % 60;
			hundredths %= 100;
			
			textMsg.append("    Selected: ");
			textMsg.append(myFormat.format(min));
			textMsg.append(':');
			textMsg.append(myFormat.format(sec));
			textMsg.append('.');
			textMsg.append(myFormat.format(hundredths));
		}
		
		setText(textMsg.toString());
	}
	
	public void destroy () {
		myTime.deleteObserver(this);
	}
	
	protected void finalize() {
		// removes the observers from the properties
		destroy();
	}

}
