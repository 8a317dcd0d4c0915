/*
 * Decodes RX7 PocketLOGGER PDB log images into a PlLog of labelled float columns. Register stores
 * the registry in a static field and registers one instance as the "pdb" input filter. The
 * constructor reads that field to seed default display settings for every known parameter and the
 * analog-1 sensor, so Register must run first. inputLog reads the whole stream and checks the
 * creator field, then loadRX7 parses the header, the sample index and the parameter list. It then
 * decodes each sample block into rows and transposes them into per-column arrays. The analog_1
 * fields are filled at the start of loadRX7 and read while decoding.
 */
package taldatix.modules.PlModuleRX7;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * Instances can only be created through Register, because the constructor is private.
 */
public class PlModuleRX7 implements PlInputFilter {

	/**
	 * Register sets this field, and the constructor and every load method read it, so nothing
	 * works until Register has run.
	 */
	private static PlRegistryInterface myReg = null;

	static private String myTypes[] = { "pdb" };

	static private String myDescription = "PocketLOGGER RX7 log files (.pdb)";

	// array of: 1, 10, 100, 1000, 10000, 100000, 1000000
	static private int myPowers[] = { 1, 10, 100, 1000, 10000, 100000, 1000000 };

	static public void Register(PlRegistryInterface reg, String args[])
			throws Exception {
		// This assignment must come before the constructor call on the next line, which reads
		// myReg.getProperties().
		myReg = reg;
		myReg.addInputFilter(new PlModuleRX7(), myTypes, myDescription);
	}

	static public void Unregister(PlRegistryInterface reg) {
	}

	/**
	 * Each default is added only when its key is absent, so entries already present in the
	 * "parameter" set are kept. When that set itself is missing, no parameter defaults are added,
	 * but the analog-1 sensor properties below are still checked.
	 */
	private PlModuleRX7() throws Exception {
		PlPropertySet props = myReg.getProperties();
		PlPropertySet set = (PlPropertySet) props.getProperty("parameter");
		if (set != null) {
			if (set.getProperty("TPS") == null)
				set
						.addProperty(new PlPropertyObj(
								"TPS",
								new PlParameterInfo(0, 100, Color.gray,
										new String[] { "TPS",
												"Throttle Position" })));

			if (set.getProperty("Rpm") == null)
				set.addProperty(new PlPropertyObj("Rpm", new PlParameterInfo(0,
						6500, Color.red, new String[] { "Rpm", "Revs" })));

			if (set.getProperty("O2") == null)
				set.addProperty(new PlPropertyObj("O2", new PlParameterInfo(0,
						1, Color.blue,
						new String[] { "O2", "Oxygen sensor" })));

			if (set.getProperty("Boost") == null)
				set.addProperty(new PlPropertyObj("Boost", new PlParameterInfo(
						-25, 16, Color.cyan, new String[] { "Boost" })));

			if (set.getProperty("Coolant") == null)
				set
						.addProperty(new PlPropertyObj(
								"Coolant",
								new PlParameterInfo(
										100,
										240,
										new Color(0, 153, 153),
										new String[] { "Coolant", "Coolant Temp" })));

			if (set.getProperty("Battery") == null)
				set.addProperty(new PlPropertyObj("Battery",
						new PlParameterInfo(8, 17, Color.red,
								new String[] { "Battery" })));

			if (set.getProperty("Barometer") == null)
				set.addProperty(new PlPropertyObj("Barometer",
						new PlParameterInfo(Float.NaN, Float.NaN, Color.green,
								new String[] { "Baro", "Barometer" })));

			if (set.getProperty("Intake Air Temp") == null)
				set.addProperty(new PlPropertyObj("Intake Air Temp",
						new PlParameterInfo(0, 140, Color.magenta,
								new String[] { "Intake Air Temp" })));

			if (set.getProperty("AFM Temp") == null)
				set.addProperty(new PlPropertyObj("AFM Temp",
						new PlParameterInfo(0, 140, Color.orange,
								new String[] { "AFM Temp" })));

			if (set.getProperty("Airflow") == null)
				set.addProperty(new PlPropertyObj("Airflow", new PlParameterInfo(
						0, 1000, new Color(255, 0, 255),
						new String[] { "Airflow" })));

			if (set.getProperty("IPW") == null)
				set.addProperty(new PlPropertyObj("IPW", new PlParameterInfo(0,
						14, new Color(255, 204, 0), new String[] { "IPW" })));

			if (set.getProperty("Primary IPW") == null)
				set.addProperty(new PlPropertyObj("Primary IPW",
						new PlParameterInfo(0, 14, new Color(255, 204, 0),
								new String[] { "Primary IPW" })));

			if (set.getProperty("Secondary IPW") == null)
				set.addProperty(new PlPropertyObj("Secondary IPW",
						new PlParameterInfo(0, 14, new Color(255, 204, 0),
								new String[] { "Secondary IPW" })));

			if (set.getProperty("Timing Leading") == null)
				set.addProperty(new PlPropertyObj("Timing Leading",
						new PlParameterInfo(0, 140, Color.cyan,
								new String[] { "Timing Leading", "Lead Timing" })));

			if (set.getProperty("Timing Trailing") == null)
				set
						.addProperty(new PlPropertyObj(
								"Timing Trailing",
								new PlParameterInfo(
										0,
										140,
										Color.darkGray,
										new String[] { "Timing Trailing",
												"Trailing Timing" })));

			if (set.getProperty("Timing Retard") == null)
				set.addProperty(new PlPropertyObj("Timing Retard",
						new PlParameterInfo(0, 140, Color.green,
								new String[] { "Timing Retard" })));

			if (set.getProperty("Secondaries") == null)
				set.addProperty(new PlPropertyObj("Secondaries",
						new PlParameterInfo(0, 140, Color.yellow,
								new String[] { "Secondaries" })));

			if (set.getProperty("AFC RPM Index") == null)
				set.addProperty(new PlPropertyObj("AFC RPM Index",
						new PlParameterInfo(0, 10, Color.red,
								new String[] { "AFC RPM Index" })));

			if (set.getProperty("AFC Boost Index") == null)
				set.addProperty(new PlPropertyObj("AFC Boost Index",
						new PlParameterInfo(0, 10, Color.cyan,
								new String[] { "AFC Boost Index" })));

			if (set.getProperty("Inj D/C") == null)
				set.addProperty(new PlPropertyObj("Inj D/C", new PlParameterInfo(
						0, 100, Color.green, new String[] { "Inj D/C" })));

			if (set.getProperty("Analog Input 1") == null)
				set
						.addProperty(new PlPropertyObj(
								"Analog Input 1",
								new PlParameterInfo(
										-0.1f,
										5.1f,
										Color.green,
										new String[] { "Analog Input 1",
												"Analog 1" })));

			if (set.getProperty("Timing RPM Index Low") == null)
				set
						.addProperty(new PlPropertyObj("Timing RPM Index Low",
								new PlParameterInfo(0, 13, Color.green,
										new String[] { "Timing RPM Index Low" })));

			if (set.getProperty("Timing RPM Index High") == null)
				set
						.addProperty(new PlPropertyObj("Timing RPM Index High",
								new PlParameterInfo(0, 7, Color.green,
										new String[] { "Timing RPM Index High" })));

			if (set.getProperty("Timing Load Index") == null)
				set
						.addProperty(new PlPropertyObj("Timing Load Index",
								new PlParameterInfo(0, 19, Color.green,
										new String[] { "Timing Load Index" })));

			if (set.getProperty("Wideband TPS") == null)
				set.addProperty(new PlPropertyObj("Wideband TPS",
						new PlParameterInfo(0, 100, Color.red,
								new String[] { "Wideband TPS" })));

			if (set.getProperty("Secondary Inj Ratio") == null)
				set.addProperty(new PlPropertyObj("Secondary Inj Ratio",
						new PlParameterInfo(0, 100, Color.cyan,
								new String[] { "Secondary Inj Ratio" })));
			if (set.getProperty("Primary Inj Ratio") == null)
				set.addProperty(new PlPropertyObj("Primary Inj Ratio",
						new PlParameterInfo(0, 100, Color.magenta,
								new String[] { "Primary Inj Ratio" })));

			if (set.getProperty("ATP Analog In") == null)
				set
						.addProperty(new PlPropertyObj("ATP Analog In",
								new PlParameterInfo(0, 5, Color.magenta,
										new String[] { "ATP Analog In" })));
		}

		// Analog 1 properties
		props.checkProperty("customSensors.Analog Input 1.logMin", 0f);
		props.checkProperty("customSensors.Analog Input 1.logMax", 255f);
		props.checkProperty("customSensors.Analog Input 1.displayMin", 0f);
		props.checkProperty("customSensors.Analog Input 1.displayMax", 5f);
		props.checkProperty("customSensors.Analog Input 1.displayName",
				"Analog 1");
		props.checkProperty("customSensors.Analog Input 1.decimalPlaces", 2);
	}

	/**
	 * The buffer is sized from available() and filled by a single read. If that read returns fewer
	 * bytes than available() reported, the load is aborted rather than parsing a partial image.
	 */
	public PlLogInterface inputLog(InputStream chan) throws Exception {
		PlLog log = new PlLog();
		int size = chan.available();
		byte data[] = new byte[size];
		if (chan.read(data) != size)
			throw new Exception("Failed to load log datafile into memory");

		String creator;
		// The creator is the 8 bytes at offset 60, decoded with the default charset and compared
		// case-insensitively. An image shorter than 68 bytes makes this String constructor throw
		// IndexOutOfBoundsException.
		creator = new String(data, 60, 8);
		myReg.logMessage("PDB creator: " + creator);
		if (creator.equalsIgnoreCase("DataRX7L"))
			loadRX7(data, log);
		else
			throw new Exception("Not an RX7 PocketLOGGER PDB file");
		return log;
	}

	/**
	 * The steps run in a fixed order: analog-1 mapping, log name, sample index, parameter list,
	 * sample blocks, then the transpose into columns. The analog_1 fields set first are used later
	 * in the VAR_RES case.
	 */
	public void loadRX7(byte data[], PlLog log) throws Exception {
		int i, j;

		// get voltage conversion info for analog 1
		PlPropertySet props = (PlPropertySet) myReg.getProperties().getProperty(
				"customSensors.Analog Input 1");
		float inMin = props.getPropertyFloat("logMin").getValue();
		float inMax = props.getPropertyFloat("logMax").getValue();
		float outMin = props.getPropertyFloat("displayMin").getValue();
		float outMax = props.getPropertyFloat("displayMax").getValue();
		// This is a straight line through (inMin,outMin) and (inMax,outMax). With the defaults 0,
		// 255, 0 and 5, m = -5/-255 ≈ 0.0196 and c = 0, so raw 128 maps to about 2.51. Equal
		// logMin and logMax divide by zero in float, which makes m infinite or NaN.
		analog_1_m = (outMin - outMax) / (inMin - inMax);
		analog_1_c = outMin - analog_1_m * inMin;
		analog_1_dp = props.getPropertyInt("decimalPlaces").getValue();
		analog_1_name = props.getPropertyString("displayName").getValue();

		// get log name
		String logName;
		logName = new String(data, 0, 32);
		// trim already strips NULs at both ends because they are below space, so indexOf(0) only
		// finds a NUL inside the name and cuts the name there.
		logName = logName.trim();
		if ((i = logName.indexOf(0)) != -1)
			logName = logName.substring(0, i);
		myReg.logMessage("Loading RX7 log " + logName);

		// get sample count
		int samples, offset;
		// Index entries start at offset 78 and are 8 bytes each: a 4-byte block offset, then at +6
		// a 16-bit field whose low 12 bits give the sample number. Numbers 0 or >= samples are
		// ignored, so slot 0 is never filled. A duplicate number overwrites the earlier entry, and
		// slots left at 0 are skipped when decoding.
		samples = read2(data, 76);
		// get sample offsets
		int sampleOff[];
		sampleOff = new int[samples];
		for (i = 0; i < samples; i++) {
			offset = 78 + i * 8;
			int sampleOffset = read4(data, offset);
			int sampleNumber = read2(data, offset + 6) & 0x0fff;
			if ((sampleNumber >= 1) && (sampleNumber < samples))
				sampleOff[sampleNumber] = sampleOffset;
		}

		// parameter list start
		int paramOff = read4(data, 52) + 5;
		// get number of parameters
		int paramCnt;
		// The low 6 bits give the parameter count (0..63). The top 2 bits, shifted down on the
		// next statement, give the ECU id (0..3), which selects a column of parameterMap.
		paramCnt = (data[paramOff] & 0x3f);
		// identify ECU
		int ecu_id;
		ecu_id = (data[paramOff] & 0xc0) >> 6;
		myReg.logMessage("Identified ECU type " + ecu_id);
		// for DC calculation
		boolean flagRx7DC = false;
		boolean gotRpm = false;

		myReg.logMessage("Number of parameters = " + paramCnt);
		int aix;
		// parListC maps a PID to its output column. parListID maps a 1-based list position to its
		// PID.
		int[] parListC = new int[256]; // column indexed by PID
		int[] parListID = new int[30]; // PID indexed by parameter position

		// parameter array + timestamp (which is a parameter)			
		ArrayList parList = new ArrayList();
		// Column 0 always holds the timestamp, so parameter columns start at 1.
		parList.add("Time");

		// Parameter bytes follow the count byte, 1-based; a zero byte ends the list early, and the
		// count is then the bytes read before it.
		for (i = 1; i <= paramCnt; i++) {
			// end marker?
			if (data[paramOff + i] == 0)
				break;
			// Java bytes are signed, so adding 256 to negatives yields the unsigned value 0..255.
			int param = data[paramOff + i];
			if (param < 0)
				param += 256;
			int pid = -1;
			// The first matching row wins, and parameterID[idx] is idx+1. Zero entries in
			// parameterMap can never match because a zero byte ends the list before this lookup.
			// Column 3 of parameterMap holds only zeros, so with ECU id 3 every parameter byte
			// fails and the load throws.
			for (int idx = 0; idx < parameterMap.length; idx++) {
				if (param == parameterMap[idx][ecu_id]) {
					pid = parameterID[idx];
					break;
				}
			}
			if (pid == -1)
				throw new Exception("Unsupported parameter ID " + param);

			parListID[i] = pid;
			// For PIDs that add a name, the current list size is exactly the index the new name
			// will get. LSB PIDs are always their MSB PID plus one, so pid - 1 finds the MSB
			// column they share.
			parListC[pid] = parList.size();

			// add name to list, except for LSB parameters
			switch (pid) {
			case RPM_MSB:
				parList.add(new String(parameterName[pid]));
				gotRpm = true;
				break;
			case RPM_LSB:
			case AFM_LSB:
			case INJ_LSB:
			case INJP_LSB:
			case INJS_LSB:
				// "shadow" the MSB parameter
				parListC[pid] = parListC[pid - 1];
				break;
			// Only INJ_MSB and INJP_MSB enable the duty-cycle column. INJS_MSB goes through the
			// default case and does not.
			case INJ_MSB:
			case INJP_MSB:
				parList.add(new String(parameterName[pid]));
				flagRx7DC = true;
				break;
			case VAR_RES:
				parList.add(analog_1_name);
				break;
			default:
				parList.add(new String(parameterName[pid]));
				break;
			}
			// For an LSB PID this prints the label of the MSB column it shares.
			myReg.logMessage("Parameter: " + parList.get(parListC[pid]) + "["
					+ pid + "]");
		}
		paramCnt = i - 1;
		// additional column for duty cycle
		if (gotRpm && flagRx7DC) {
			parListC[RX_INJDC] = parList.size();
			parList.add("Inj D/C");
		}
		// number of columns
		int paramCntPlus;
		// The column count includes the time column and any duty-cycle column, and every row array
		// gets this length.
		paramCntPlus = parList.size();
		// log samples
		ArrayList result = new ArrayList();
		int sampleCnt = 0;

		// log timestamps
		int logTime;
		int lastTime = 0;

		// reference time for delta timestamps
		// (to build a continuous timeline)
		int refTime = 0;

		// Blocks are read in sample-number order, not in file order.
		for (i = 1; i < samples; i++) {
			// first check if sample present
			int off;
			if ((off = sampleOff[i]) == 0)
				continue;

			// get reference time
			logTime = read2(data, off);
			off += 2;
			logTime += refTime;
			// For example, with lastTime 65535, refTime 0 and raw time 10, refTime becomes 65526
			// and logTime becomes 65536. The next raw value 20 then gives 65546.
			if (logTime < lastTime) {
				// timestamp went backwards: shift the reference forward
				refTime += (lastTime - logTime + 1);
				logTime = lastTime + 1;
			}
			lastTime = logTime;

			// process the block
			for (;;) {
				// End of block?
				byte b;
				// Each row is one signed time byte plus paramCnt value bytes, and a 0xff byte in
				// the time position ends the block. Bytes 0x80..0xfe are negative, so b = 0x80
				// gives logTime - 1.28, while b = 50 gives logTime + 0.5.
				if ((b = data[off++]) == (byte) 0xff)
					break;

				// new sample row, first column is the timestamp
				float[] fltList;
				fltList = new float[paramCntPlus];
				result.add(fltList);
				fltList[0] = logTime + b / 100f;

				// values for the duty cycle calculation
				float rpm = 0f, ipw = 0f;

				// individual samples
				for (aix = 0; aix < paramCnt; aix++) {
					int value, scale = 0;

					if ((value = data[off + aix]) < 0)
						value += 256;
					// Positions in parListID are 1-based, hence aix + 1. MSB bytes fall through to
					// the default case and are stored raw. Their LSB partner later reads them back
					// from the same column, which relies on the MSB coming earlier in the list.
					int param = parListID[aix + 1];
					int col = parListC[param];
					float fltResult = value;

					switch (param) {

					// conversion factors for each parameter;
					// LSB parameters combine with the MSB already stored in the column
					case RPM_LSB:
						// For example, MSB 7 and LSB 208 give (208 + 1792) * 2 = 4000. Any result
						// below 235 is forced to 0.
						fltResult = (fltResult + fltList[col] * 256) * 2;
						if (fltResult < 235)
							fltResult = 0;
						scale = 1;
						rpm = fltResult;
						break;
					case AFM_LSB:
						// The 16-bit raw value is floored at 64. It is then shifted left at most 4
						// times until a bit in 0xfe00 is set, and bitCount records the shifts so
						// the result can be shifted back down afterwards.
						j = value + (int) fltList[col] * 256;

						if (j < 64)
							j = 64;

						int bitCount;
						for (bitCount = 0; bitCount < 4; bitCount++) {
							if ((j & 0xfe00) != 0)
								break;
							j <<= 1;
						}
						// calculate airflow using interpolation tables
						int index = j * 4;
						int mafA = afm_table1[index / 256 - 8] + ((index % 256)
								* (afm_table1[index / 256 - 8 + 1] - afm_table1[index / 256 - 8]))
								/ 256;
						int k = (index % 256) * 8 / 256;
						int diff = afm_table2[k + 1] - afm_table2[k];
						int mafB = (index % 256) * diff;
						if (diff <= 0)
							mafB = -mafB;
						mafB = mafB / 256 + afm_table2[k + 1];
						// The shift amount is (3 - bitCount) * 2 because * binds tighter than >>.
						// Tracing raw 64: j becomes 512 with bitCount 3, and index is 2048. mafA =
						// 469, k = 0, mafB = 54, and 54 * 255 / 8192 = 1, so the result is 468 *
						// 2.5 = 1170.
						fltResult = ((mafA - (mafB * afm_table3[index / 256 - 8]) / 8192) >> (3 - bitCount) * 2) * 2.5f;

						switch (ecu_id) {
						case ECU_326:
						case ECU_351:
							fltResult *= 0.78f;
							break;
						default:
							break;
						}
						scale = 100;
						break;
					case BOOST:
						switch (ecu_id) {
						case ECU_332:
							// With ECU id 3 neither case matches and the raw byte is kept. For
							// example, ECU 326 with raw 150 gives -2.551, which becomes -5.20
							// after the negative factor and rounds to -5.2.
							fltResult = (fltResult / 256 * 5 - 2.318f) / 0.169f;
							break;
						case ECU_326:
						case ECU_351:
							fltResult = fltResult / 13.7f - 13.5f;
							break;
						}
						if (fltResult < 0)
							fltResult *= 2.039f;
						scale = 10;
						break;
					case TPS:
						// For example, raw 255 gives 100.2, which rounds to 100.
						fltResult /= 2.545f;
						scale = 1;
						break;
					case AFM_TEMP:
						// No scale is set, so temperatures are stored unrounded.
						fltResult = (float) (interpolate(value, afm_temp_int) / 1.6) - 35f;
						break;
					case AIR_TEMP:
						fltResult = (float) (interpolate(value, air_temp_int) / 1.6);
						break;
					case INJ_LSB:
					case INJP_LSB:
					case INJS_LSB:
						// For example, MSB 12 and LSB 0 on ECU 332 give 3072 / 1000 = 3.072, which
						// is stored as 3.07. Only INJ and INJP feed ipw. If both are listed, the
						// one later in the list wins.
						switch (ecu_id) {
						case ECU_332:
						case ECU_326:
							fltResult = ((fltResult + fltList[col] * 256) / 1000);
							break;
						case ECU_351:
							fltResult = ((fltResult + fltList[col] * 256) / 250);
							break;
						}
						scale = 100;
						if (param != INJS_LSB)
							ipw = fltResult;
						break;
					case SEC_FLAG:
						if (value == 128)
							fltResult = 1;
						else if (value == 0)
							fltResult = 0;
						else
							fltResult = 0.5f;
						scale = 10;
						break;
					case TIMING_L:
					case TIMING_T:
					case RETARD:
						// For example, raw 128 gives 128 * 90 / 256 - 25 = 20.0.
						fltResult = fltResult * 90f / 256 - 25;
						scale = 10;
						break;
					case O2:
						fltResult /= 204f;
						scale = 10;
						break;
					case COOLANT:
						fltResult = (float) (interpolate(value, coolant_int) / 1.6) - 35f;
						break;
					case BATTERY:
						// For example, raw 178 gives 13.96, which is stored as 14.0.
						fltResult = fltResult / 12.75f;
						scale = 10;
						break;
					case BARO:
						// For example, raw 100 gives (204 - 100) * 134 = 13936.
						fltResult = 204 - fltResult;
						fltResult *= 134;
						scale = 10;
						break;
					case ANALOG_ATP:
					case ANALOG_VR:
						// For example, raw 255 gives 5.0.
						fltResult /= 51f;
						scale = 100;
						break;
					case VAR_RES:
						fltResult = fltResult * analog_1_m + analog_1_c;
						// analog_1_dp must be in 0..6 to index myPowers. For example, 2 rounds the
						// value to hundredths.
						scale = myPowers[analog_1_dp];
						break;
					case TPS_WIDE:
					case PRI_RATIO:
					case SEC_RATIO:
						fltResult /= 2.545f;
						scale = 1;
						break;
					default:
						break;
					}

					// add parameter value to sample
					if (scale != 0)
						fltResult = (float) Math.round(fltResult * scale)
								/ scale;
					fltList[col] = fltResult;
				}
				// add injector duty cycle
				if (gotRpm && flagRx7DC)
					fltList[parListC[RX_INJDC]] = Math.round(ipw * rpm / 6f) / 100f;
				// The time byte was already consumed by off++, so only the value bytes remain to
				// skip.
				off += paramCnt;
				sampleCnt++;
			}
		}
		myReg.logMessage("Done processing log file");
		String[] labels;
		labels = (String[])parList.toArray(new String[paramCntPlus]);
		log.setLabels(labels);

		float[][] record;
		// Rows are transposed so that each column's array holds one value per row, in row order.
		record = (float[][])result.toArray(new float[sampleCnt][]);
		float[] column;
		myReg.logMessage("Building log");
		for (j = 0; j < paramCntPlus; j++) {
			column = new float[sampleCnt];
			for (i = 0; i < sampleCnt; i++)
				column[i] = record[i][j];
			log.setSamples(j, column);
		}

		log.setLogName(logName);
	}

	private int read2(byte data[], int offset) {
		// Reads a big-endian unsigned 16-bit value. For example, bytes 0x01 0x2C give 300.
		return (((int) data[offset + 1] & 0xff) | (((int) data[offset] & 0xff) << 8));
	}

	/**
	 * Reads a big-endian 32-bit value. A set top bit yields a negative int.
	 */
	private int read4(byte data[], int offset) {
		return (((int) data[offset + 3] & 0xff)
				| (((int) data[offset + 2] & 0xff) << 8)
				| (((int) data[offset + 1] & 0xff) << 16) | (((int) data[offset] & 0xff) << 24));
	}

	/**
	 * tab[0] caps the input and tab[1] is where the input starts. tab[2] is a step multiplied into
	 * a 1/256 fixed-point position, and the outputs begin at tab[3]. Inputs below tab[1] return
	 * tab[3]. The cap keeps pos in range: for the air table, 241 gives (241 - 17) * 16 / 256 = 14,
	 * which reads the last entry tab[17].
	 */
	private int interpolate(int val, int[] tab) {
		int in, out, pos, freq;

		// cap at maximum input value
		if (val > tab[0])
			val = tab[0];

		// adjust to start of output table
		if (val < tab[1])
			in = 0;
		else
			in = val - tab[1];

		pos = in * tab[2];
		freq = pos % 256;
		pos = pos / 256;

		// On a falling segment, both formulas give the point freq/256 of the way from tab[pos+3]
		// to tab[pos+4].
		if (freq == 0)
			out = tab[pos + 3];
		else if (tab[pos + 4] > tab[pos + 3])
			out = (tab[pos + 4] - tab[pos + 3]) * freq / 256 + tab[pos + 3];
		else
			// falling segment
			out = (tab[pos + 3] - tab[pos + 4]) * (256 - freq) / 256 + tab[pos + 4];
		return out;
	}

	// interpolation tables
	static private final int air_temp_int[] = { 241, 17, 16, 0xFF, 0xCB, 0xAE, 0x99,
			0x89, 0x7B, 0x6E, 0x65, 0x58, 0x4D, 0x42, 0x35, 0x27, 0x16, 0x00 };
	static private final int afm_temp_int[] = { 249, 9, 16, 0xFF, 0xBC, 0x9E, 0x89,
			0x7A, 0x6D, 0x62, 0x58, 0x4E, 0x45, 0x3B, 0x31, 0x26, 0x19, 0x08,
			0x00 };
	static private final int coolant_int[] = { 249, 9, 16, 0xFF, 0xBC, 0x9E, 0x89,
			0x7A, 0x6D, 0x62, 0x58, 0x4E, 0x45, 0x3B, 0x31, 0x26, 0x19, 0x08,
			0x00 };
	static private final int afm_table1[] = { 469, 371, 300, 248, 208, 177, 153,
			133, 117 };
	static private final int afm_table2[] = { 0, 54, 101, 125, 132, 121, 93,
			50, 0 };
	static private final int afm_table3[] = { 255, 163, 111, 76, 54, 41, 30, 24 };

	// RX7 source codes
	static private final int RPM_MSB = 1;
	static private final int RPM_LSB = 2;
	static private final int AFM_MSB = 3;
	static private final int AFM_LSB = 4;
	static private final int BOOST = 5;
	static private final int TPS = 6;
	static private final int AFM_TEMP = 7;
	static private final int AIR_TEMP = 8;
	static private final int INJ_MSB = 9;
	static private final int INJ_LSB = 10;
	static private final int INJP_MSB = 11;
	static private final int INJP_LSB = 12;
	static private final int INJS_MSB = 13;
	static private final int INJS_LSB = 14;
	static private final int SEC_FLAG = 15;
	static private final int TIMING_L = 16;
	static private final int TIMING_T = 17;
	static private final int RETARD = 18;
	static private final int O2 = 19;
	static private final int COOLANT = 20;
	static private final int BATTERY = 21;
	static private final int BARO = 22;
	static private final int ANALOG_ATP = 23;
	static private final int X_INDEX = 24;
	static private final int Y_INDEX = 25;
	static private final int TIM_INDX_1 = 26;
	static private final int TIM_INDX_2 = 27;
	static private final int TIM_INDX_3 = 28;
	static private final int VAR_RES = 29;
	static private final int TPS_WIDE = 30;
	static private final int ANALOG_VR = 31;
	static private final int PRI_RATIO = 32;
	static private final int SEC_RATIO = 33;
	static private final int RX_INJDC = 34;

	// supported ECUs
	static private final int ECU_332 = 0;
	static private final int ECU_326 = 1;
	static private final int ECU_351 = 2;

	/**
	 * Row idx corresponds to PID idx+1, and column n holds the raw byte used for that PID on ECU
	 * id n.
	 */
	static private final int parameterMap[][] = { { 123, 119, 136, 0 },
			{ 124, 120, 137, 0 }, { 96, 92, 108, 0 }, { 97, 93, 109, 0 },
			{ 103, 99, 116, 0 }, { 98, 94, 110, 0 }, { 105, 101, 119, 0 },
			{ 104, 100, 118, 0 }, { 198, 197, 0, 0 }, { 199, 198, 0, 0 },
			{ 0, 0, 200, 0 }, { 0, 0, 201, 0 },
			{ 0, 0, 202, 0 }, { 0, 0, 203, 0 },
			{ 196, 195, 0, 0 }, { 119, 110, 175, 0 }, { 135, 126, 177, 0 },
			{ 177, 0, 0, 0 }, { 99, 95, 0, 0 }, { 106, 102, 120, 0 },
			{ 100, 96, 113, 0 }, { 102, 98, 115, 0 }, { 250, 254, 0, 0 },
			{ 251, 251, 251, 0 }, { 252, 252, 252, 0 }, { 111, 106, 130, 0 },
			{ 113, 0, 0, 0 }, { 115, 108, 132, 0 }, { 0, 97, 0, 0 },
			{ 0, 0, 126, 0 },
			{ 0, 253, 0, 0 }, { 0, 0, 188, 0 }, { 0, 0, 189, 0 }, };

	/**
	 * Indexed by PID, so entry 0 is only a placeholder.
	 */
	static private final String parameterName[] = { "NULL", "RPM", "RPM",
			"Airflow", "Airflow", "Boost", "TPS", "AFM Temp",
			"Intake Air Temp", "IPW", "IPW", "Primary IPW", "Primary IPW",
			"Secondary IPW", "Secondary IPW", "Secondaries", "Lead Timing",
			"Trailing Timing", "Timing Retard", "O2", "Coolant Temp",
			"Battery", "Baro", "ATP Analog In", "AFC Boost Index",
			"AFC RPM Index", "Timing RPM Index Low", "Timing RPM Index High",
			"Timing Load Index", "Analog Input 1", "Wideband TPS",
			"Var Res Analog In", "Primary Inj Ratio", "Secondary Inj Ratio" };

	static private final int parameterID[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
			27, 28, 29, 30, 31, 32, 33 };

	// analog 1
	private float analog_1_c = 0;

	private float analog_1_m = 0.392156f;

	private int analog_1_dp = 2;

	private String analog_1_name = "Analog Input 1";

}
