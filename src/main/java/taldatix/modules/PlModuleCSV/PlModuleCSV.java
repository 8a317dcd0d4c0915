package taldatix.modules.PlModuleCSV;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlOutputFilter;
import taldatix.viewer.PlRegistryInterface;

/** This module implements a loader and writer for PocketLOGGER comma-separated ASCII files (.csv).
  * The file has the following format:
  * <pre> title,line,,
  *header1,header2,header3,...
  *0:00.00,value11,value12,... 
  *0:00.xx,value21,value22,…
  * </pre>
  * Consecutive commas may indicate missing values for those columns.
  *
**/

public class PlModuleCSV implements PlInputFilter, PlOutputFilter
{
  private static String[] myTypes={"csv"};
  private static String myDescription="PocketLOGGER log files (.csv)";

  /** Register the input/output filters **/
  public static void Register(PlRegistryInterface r, String[] args) throws Exception
  {
    // One instance serves as both the reader and the writer for the same extension.
    PlModuleCSV m=new PlModuleCSV();
    r.addInputFilter(m,myTypes,myDescription);
    r.addOutputFilter(m,myTypes,myDescription);
  }

  /** Nothing to unregister **/
  public static void Unregister(PlRegistryInterface r)
  {
  }

  public PlLogInterface inputLog(InputStream is) throws Exception
  {
    PlLog log=new PlLog();
    // A LineNumberReader lets parse errors report how far into the file reading got.
    LineNumberReader reader=new LineNumberReader(new InputStreamReader(is));
    try {
      loadName(reader, log);
      loadLabels(reader, log);
      loadData(reader, log);
    } catch (Exception e) {
      // Any parse failure becomes a plain Exception whose message ends with " at line N", N being
      // the count of lines read so far.
      throw new Exception(e.getMessage()+" at line "+reader.getLineNumber());
    }
    return log;
  }

  public void outputLog(OutputStream os, PlLogInterface o) throws Exception
  {
    // Output format: the log name, then the comma-separated labels, then one row per sample.
    PrintWriter pw=new PrintWriter(new BufferedOutputStream(os));
    pw.println(o.getLogName());
    String[] headers=o.getLabels();
    // Column 0 is time in seconds; every other column is read with the same row index, so each
    // needs at least data[0].length samples.
    float[][] data=new float[headers.length][];

    for (int i=0; i<data.length; ++i) {
      data[i]=o.getSamples(i);
      if (i>0)
	pw.print(',');
      pw.print(headers[i]);
    }
    pw.println();

    // Output the data, converting to PocketLOG time format:
    DecimalFormat twoDigits=new DecimalFormat();
    twoDigits.setMaximumFractionDigits(0);
    twoDigits.setMinimumIntegerDigits(2);
    int numSamples=data[0].length;
    int minutes, seconds, hundredths;
    for (int i=0; i<numSamples; ++i) {
      // Worked example: 75.25 s gives minutes 1, seconds 15 and fraction 25, printed as
      // "01:15.25". The time is counted in whole hundredths first, so 59.999 s prints as "01:00.00".
      hundredths=Math.round(data[0][i]*100.0f);
      minutes=hundredths/6000;
      seconds=hundredths/100%60;
      hundredths%=100;
      pw.print(twoDigits.format(minutes));
      pw.print(':');
      pw.print(twoDigits.format(seconds));
      pw.print('.');
      pw.print(twoDigits.format(hundredths));
      for (int j=1; j<data.length; ++j) {
	pw.print(',');
	pw.print(data[j][i]);
      }
      pw.println();
    }

    // Closing the PrintWriter also closes the caller's stream.
    pw.flush(); pw.close();
    //FIXME: end marks??
  }

  /**
   * The first non-blank line, trimmed, becomes the log name. Reaching the end of input before one
   * appears is an error.
   */
  private static void loadName(BufferedReader br, PlLog log) throws Exception
  {
    String line;
    String temp;

    do {
      if ((line=br.readLine())==null)
	throw new Exception("No title line found");

      temp=line.trim();
    } while (temp.length()==0);
    
    log.setLogName(temp);
  }

  /**
   * Reads the first non-blank line as the column labels. The first label must be "Time" in any
   * case and is stored as "Time".
   */
  private static void loadLabels(BufferedReader br, PlLog log) throws Exception
  {
    // Find a non-blank line:
    String line;
    String temp;

    do {
      if ((line=br.readLine())==null)
	throw new Exception("No header line found - expecting column names");
      else
	temp=line.trim();
    } while (temp.length()==0);
      
    // Extract the column names:
    StringTokenizer tok=new StringTokenizer(temp, ",", false);
    // Delimiters are not returned, so consecutive commas in the header produce no empty labels.
    int numParams=tok.countTokens();
    if (!tok.nextToken().trim().equalsIgnoreCase("Time"))
      throw new Exception("Missing header labels");
    
    String[] labels=new String[numParams];
    labels[0]="Time";
    for (int i=1; i<numParams ; ++i)
      labels[i]=tok.nextToken().trim();

    // TODO: validate column names?

    log.setLabels(labels);
  }

  private static void loadData(BufferedReader br, PlLog log) throws Exception
  {
    // Read the subsequent data points (one per line):
    int numParams=log.getNumParams();
    ArrayList[] result=new ArrayList[numParams];
    for (int i=0; i<numParams; ++i)
      result[i]=new ArrayList();
    
    String line=br.readLine();
    while(line!=null) {
      if ((line=line.trim()).length()>0) {
	// Delimiters are returned as tokens so an empty field shows up as a "," token straight after a
	// separator.
	StringTokenizer tok=new StringTokenizer(line, ",", true);
	// The time field is "m:ss.xx" and is stored as minutes*60+seconds, e.g. "1:15.25" becomes
	// 75.25.
	String field=tok.nextToken().trim();
	int n=field.indexOf(":");
	if (n==-1)
	  throw new Exception("Invalid time format - missing ':'");
	else
	  result[0].add(new Float(Float.parseFloat(field.substring(0, n))*60.0f+Float.parseFloat(field.substring(n+1))));
	// Consumes the comma after the time field.
	tok.nextToken(); // skip separator
	for (int i=1; i<numParams; ++i) {
	  // A row that ends in a comma has no token left for its empty last field.
	  field=(i==numParams-1 && !tok.hasMoreTokens()) ? "," : tok.nextToken().trim();
	  if (field.length()==0) // no more data for this line
	    throw new Exception("Missing data");
	  else if (field.charAt(0)==',') // no data
	    result[i].add(new Float(0.0f));
	  else {
	    // A value is followed by its separator, except in the last column.
	    if (i!=numParams-1)
	      tok.nextToken();
	    result[i].add(Float.valueOf(field));
	  }
	}
      }
      line=br.readLine();
    }

    // organize...
    float[] t=new float[result[0].size()];
    for (int i=0; i<numParams; ++i) {
      for (int j=0; j<result[i].size(); ++j)
	t[j]=((Float)result[i].get(j)).floatValue();
      log.setSamples(i, t);
    }
  }
}
