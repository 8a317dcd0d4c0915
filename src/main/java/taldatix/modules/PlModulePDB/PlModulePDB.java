/*
 * Reads .pdb log files into a PlLog of named float columns, one per parameter, plus a leading time
 * column. Register must run first: it stores the registry and the "pdb" settings in static fields
 * that the loaders read, adds four preference commands and registers the one filter instance for
 * the "pdb" type. inputLog loads the whole stream, checks the 8-byte type tag at offset 60 and
 * passes the buffer to loadGFMS or loadObd2. Both loaders share one layout: a block table at
 * offset 78, a parameter list reached through the 4-byte pointer at offset 52, and blocks of timed
 * records each ended by a 0xff byte.
 */
package taldatix.modules.PlModulePDB;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

public class PlModulePDB implements PlInputFilter
{
    /**
     * Powers of ten indexed by the sensors.egrt.decimalPlaces setting; loadGFMS rounds EGRT values
     * to 1/myPowers[n], so n = 2 keeps hundredths.
     */
    private static final int[] myPowers = { 1, 10, 100, 1000, 10000, 100000, 1000000 };

    private static String[] myTypes = {"pdb"};
    private static String myDescription = "PocketLOGGER log files (.pdb)";
    /**
     * Set only by Register and read by both loaders, so no log can be loaded before Register has
     * run.
     */
    private static PlRegistryInterface myReg = null;
    private static PlPropertySet myConfig = null;

    public static void Register(PlRegistryInterface reg, String[] args) throws Exception
    {
        myReg = reg;

        // Reuses an existing "pdb" property set and creates and adds one only when the registry
        // has none.
        myConfig = (PlPropertySet) myReg.getProperties().getProperty("pdb");

        if( myConfig == null )
        {
            myConfig = new PlPropertySet("pdb");
            myReg.getProperties().addProperty(myConfig);
        }

        // checkProperty is called with a default for each of the six keys that loadGFMS reads;
        // with m = 0.0196078 and c = 0, a raw EGRT count of 255 reads as 5.0.
        myConfig.checkProperty("sensors.egrt.decimalPlaces", 2);
        myConfig.checkProperty("sensors.egrt.c", 0.0F);
        myConfig.checkProperty("sensors.egrt.m", 0.0196078F);
        myConfig.checkProperty("sensors.egrt.name", "EGR Temp");
        myConfig.checkProperty("sensors.airflow.doubleHz", false);
        myConfig.checkProperty("sensors.timing.3kgt", false);

        myReg.addCommand(new PlPDBWideBand(myReg), "Preferences", null, false);
        myReg.addCommand(new PlEGRT(myReg), "Preferences", null, true);
        myReg.addCommand(new PlPDBDoubleHz(myReg), "Preferences", null, false);
        myReg.addCommand(new PlPDB3kGT(myReg), "Preferences", null, false);

        // The constructor is private, so this is the only place a filter instance is created.
        reg.addInputFilter(new PlModulePDB(), myTypes, myDescription);
    }

    public static void Unregister(PlRegistryInterface reg)
    {
    }

    private PlModulePDB() throws Exception
    {
    }

    /**
     * Sizes the buffer from in.available() and expects a single read to fill it; a shorter read
     * throws instead of parsing part of a file.
     */
    public PlLogInterface inputLog(InputStream in) throws Exception
    {
        /*
         ** Load a PocketLOGGER .PDB log file.
         */
        PlLog              log = new PlLog();
        int                size = in.available();
        byte[]             buf = new byte[size];
        String             type;

        if( in.read(buf) != size )
            throw new Exception("Failed to load datafile into memory");

        // The 8 bytes at offset 60 form the type tag, compared case-insensitively; any other tag
        // throws.
        type = new String(buf, 60, 8);

        if( type.equalsIgnoreCase("DataGFMS") )
            loadGFMS(buf, log);
        else if( type.equalsIgnoreCase("DataObd2") )
            loadObd2(buf, log);
        else
            throw new Exception("Not a PocketLOGGER PDB file");

        return log;
    }

    /**
     * Builds the column list from the parameter IDs, turns every record of every block into one
     * row while scaling each raw byte by its parameter ID, then transposes the rows into
     * per-column sample arrays on the log. Settings are read once at the start, so a change made
     * during a load applies to the next load.
     */
    public void loadGFMS(byte buf[], PlLog log) throws Exception
    {
        /* read properties */
        float fltEGRTM = myConfig.getPropertyFloat("sensors.egrt.m").getValue();
        float fltEGRTC = myConfig.getPropertyFloat("sensors.egrt.c").getValue();
        int nEGRTDecimalPlaces = myConfig.getPropertyInt("sensors.egrt.decimalPlaces").getValue();
        String strEGRTSensorName = myConfig.getPropertyString("sensors.egrt.name").getValue();
        boolean bDoubleHz = myConfig.getPropertyBool("sensors.airflow.doubleHz").getValue();
        boolean b3kGTTiming = myConfig.getPropertyBool("sensors.timing.3kgt").getValue();

        // The log name is the first 32 bytes, trimmed and cut at the first zero character.
        String logName = new String(buf, 0, 32);
        logName = logName.trim();
        int i = logName.indexOf(0);
        if( i != -1 )
            logName = logName.substring(0, i);
        // The block table at 78 holds read2(buf, 76) entries of 8 bytes: a 4-byte block offset,
        // then at +6 a 2-byte word whose low 12 bits give the block number.
        int nBlocksMax = read2(buf, 76);
        int[] nBlockOffsets = new int[nBlocksMax];
        int Base = 78; /* Buffer offset */

        for( i = 0; i < nBlocksMax; i++ )
        {
            int offset = Base + i * 8;
            int blockOffset = read4(buf, offset);
            int blockNo = read2(buf, offset + 6) & 0x0FFF;
            // Only block numbers 1 to nBlocksMax-1 are kept, so slot 0 stays empty; a repeated
            // number keeps the last offset, and a number never listed stays 0 and is skipped
            // later.
            if( (blockNo >= 1) && (blockNo < nBlocksMax) )
                nBlockOffsets[blockNo] = blockOffset;
        }

        // The parameter list starts 5 bytes past the pointer at offset 52; its first byte carries
        // the count in its low 6 bits and the IDs follow, one byte each.
        int pidOffset = 5 + read4(buf, 52);
        int PIDlength = buf[pidOffset];
        int nNPIDsBase = (PIDlength & 0x3f); /* NPIDs 0 base */

        myReg.logMessage("Number of parameters = " + nNPIDsBase);

        // pidIDs2LabelsLUT maps a parameter ID to its column index; labels2pidIDsLUT maps a
        // 1-based list position to the ID, which is also the order of the value bytes in each
        // record.
        int[] pidIDs2LabelsLUT = new int[255];
        int[] labels2pidIDsLUT = new int[30];
        BitSet bParameterMask = new BitSet(255);
        ArrayList<String> csvLabels = new ArrayList<String>();
        csvLabels.add("Time");

        // A zero ID ends the list early, and the count is then the IDs read before it.
        for( i = 1; (i <= nNPIDsBase) && (buf[pidOffset + i] != 0); i++ )
        {
            int dsmID = (int) buf[pidOffset + i];
            // Java bytes are signed, so values 0x80 and above are shifted back into the range 0 to
            // 255.
            if( dsmID < 0 )
                dsmID += 256;
            // Column 0 is Time, so the first listed ID gets column 1.
            pidIDs2LabelsLUT[dsmID] = csvLabels.size();
            labels2pidIDsLUT[i] = dsmID;

            switch( dsmID )
            {
            case DSM_TIMING:
                csvLabels.add("Timing");
                break;

            case DSM_COOLANT:
                csvLabels.add("Coolant");
                break;

            case DSM_FTL:
                csvLabels.add("Fuel Trim Low");
                break;

            case DSM_FTM:
                csvLabels.add("Fuel Trim Mid");
                break;

            case DSM_FTH:
                csvLabels.add("Fuel Trim High");
                break;

            case DSM_O2TRIM:
                csvLabels.add("O2 Trim");
                break;

            case DSM_EGRT:
                csvLabels.add(strEGRTSensorName);
                break;

            case DSM_O2:
                csvLabels.add("O2");
                break;

            case DSM_BATTERY:
                csvLabels.add("Battery");
                break;

            case DSM_BARO:
                csvLabels.add("Barometer");
                break;

            case DSM_ISC:
                csvLabels.add("ISC");
                break;

            case DSM_TPS:
                csvLabels.add("TPS");
                break;

            case DSM_AIRFLOW:
                csvLabels.add("Airflow");
                break;

            case DSM_ACCEL:
                csvLabels.add("Accel Enrichment");
                break;

            case DSM_RPM:
                csvLabels.add("RPM");
                // RPM and injector pulse width are flagged because the duty cycle column is
                // derived from both.
                bParameterMask.set(dsmID);
                break;

            case DSM_KNOCK:
                csvLabels.add("Knock");
                break;

            case DSM_INJPW:
                csvLabels.add("Inj P/W");
                bParameterMask.set(dsmID);
                break;

            case DSM_AIRVOL:
                csvLabels.add("Air Volume");
                break;

            case DSM_AIRTEMP:
                csvLabels.add("Air Temp");
                break;

            case DSM_O2RH:
                csvLabels.add("02 (RH)");
                break;

            default:
                // An ID without a case here aborts the whole load.
                throw new Exception("Unsupported parameter ID " + dsmID);
            }
            myReg.logMessage("Parameter: " + csvLabels.get(pidIDs2LabelsLUT[dsmID]));
        }
        // Each record is later read with this count as its byte stride, so it must equal the
        // number of IDs actually mapped.
        nNPIDsBase = i - 1;

        boolean bIncludeInjDutyCycle = bParameterMask.get(DSM_RPM) && bParameterMask.get(DSM_INJPW);
        if( bIncludeInjDutyCycle )
        {
            // Inj D/C gets an extra column after all listed parameters, stored in the lookup under
            // DSM_INJDC, which no listed ID uses.
            pidIDs2LabelsLUT[DSM_INJDC] = csvLabels.size();
            csvLabels.add("Inj D/C");
        }

        // loop through blocks
        //
        int nNLabels = csvLabels.size();
        int nSamples = 0;
        ArrayList<float[]> csv = new ArrayList<float[]>();
        // nTimeOffset accumulates the corrections that keep block times rising when the 16-bit
        // block time wraps.
        int nTimeOffset = 0;
        int nTimePrev = 0;
        int n2 = 0;
        float[] newRow;

        // Blocks are visited in block-number order, not file order, starting at 1.
        for( n2 = 1; n2 < nBlocksMax; n2++ )
        {
            int nOffset = nBlockOffsets[n2];

            if( nOffset == 0 )
                continue;

            // Each block begins with a 2-byte time, followed by records until a 0xff byte.
            int nTime = nTimeOffset + read2(buf, nOffset);
            nOffset += 2;

            // A time lower than the previous one is treated as wrapped: with nTimePrev 65535 and a
            // read of 3, the offset grows by 65533 so nTime becomes 65536, and a later read of 4
            // gives 65537.
            if( nTime < nTimePrev )
            {
                nTimeOffset += nTimePrev - nTime + 1;
                nTime = nTimePrev + 1;
            }

            nTimePrev = nTime;

            while( true )
            {
                // The first byte of each record is a hundredths fraction of the block time, or
                // 0xff to end the block.
                byte prs = buf[nOffset++];
                if( prs == (byte) 0xff )
                    break;

                newRow = new float[nNLabels];
                csv.add(newRow);
                // Example: nTime 120 and prs 25 give a time of 120.25.
                newRow[0] = (float) nTime + ((float) prs / 100.0F);

                // loop through sensors
                //
                for( i = 0; i < nNPIDsBase; i++ )
                {
                    int nVal = buf[nOffset + i];
                    // nDivisor 1 rounds to a whole number; cases that set 100 keep two decimals.
                    int nDivisor = 1;
                    if( nVal < 0 )
                        nVal += 256;
                    int dsmId = labels2pidIDsLUT[i + 1];
                    int nLabel = pidIDs2LabelsLUT[dsmId];
                    float flVal = (float) nVal;

                    switch( dsmId )
                    {
                    case DSM_RPM:
                        // Example: raw 96 gives 3000.
                        flVal *= 31.25F;
                        break;

                    case DSM_TPS:
                        // This factor is 100/255, so raw 255 reads 100 and raw 128 reads 50.196,
                        // rounded to 50.
                        flVal *= 0.39215687F;
                        break;

                    case DSM_AIRFLOW:
                        flVal *= 6.301961F;
                        if( bDoubleHz )
                            flVal *= 2.0F;
                        break;

                    case DSM_AIRVOL:
                        break;

                    case DSM_TIMING:
                        // Subtracts 10, and 12 more when the 3kgt setting is on: raw 30 gives 20,
                        // or 8.
                        flVal -= 10.0F;
                        if( b3kGTTiming )
                            flVal -= 12.0F;
                        break;

                    case DSM_KNOCK:
                        break;

                    case DSM_EGRT:
                    {
                        // convert EGRT from counts to user units
                        flVal *= fltEGRTM;
                        flVal += fltEGRTC;
                        // A decimal-places setting outside 0 to 6 makes this index throw
                        // ArrayIndexOutOfBoundsException.
                        nDivisor = myPowers[nEGRTDecimalPlaces];
                        break;
                    }

                    case DSM_ISC:
                        break;

                    case DSM_INJPW:
                        flVal *= 0.2564F;
                        // Example: raw 20 gives 5.128, kept to two decimals as 5.13.
                        nDivisor = 100;
                        break;

                    case DSM_O2RH:
                    case DSM_O2:
                        // Raw 255 reads 5.0, kept to hundredths.
                        flVal *= 0.019607844F;
                        nDivisor = 100;
                        break;

                    case DSM_COOLANT:
                        // Piecewise-linear in four ranges of the raw count; raw 100 falls in the
                        // last range: (255 - 100) * 0.7646 - 25.626 = 92.887, rounded to 93.
                        if( flVal <= 17.0F )
                            flVal = (255.0F - flVal) * 5.9167F - 1196.1F;
                        else if( flVal <= 45.0F )
                            flVal = (255.0F - flVal) * 2.4229F - 365.03F;
                        else if( flVal <= 72.0F )
                            flVal = (255.0F - flVal) * 1.2397F - 112.01F;
                        else
                            flVal = (255.0F - flVal) * 0.7646F - 25.626F;
                        break;

                    case DSM_BARO:
                    {
                        // convert baro from counts to user units
                        flVal *= 0.0048529413F;
                        nDivisor = 100;
                        break;
                    }

                    case DSM_AIRTEMP:
                        // Seven ranges, each with its own slope and offset; raw 100 uses the 80 to
                        // 186 range: -0.8138 * 100 + 178.25 = 96.87, rounded to 97.
                        if( flVal <= 16.0F )
                            flVal = -7.6382F * flVal + 363.25F;
                        else if( flVal <= 32.0F )
                            flVal = -3.5F * flVal + 297.24F;
                        else if( flVal <= 49.0F )
                            flVal = -1.9649F * flVal + 248.58F;
                        else if( flVal <= 80.0F )
                            flVal = -1.2273F * flVal + 212.72F;
                        else if( flVal <= 186.0F )
                            flVal = -0.8138F * flVal + 178.25F;
                        else if( flVal <= 218.0F )
                            flVal = -1.1962F * flVal + 248.67F;
                        else
                            flVal = -3.1604F * flVal + 683.99F;
                        break;

                    case DSM_FTL:
                    case DSM_FTM:
                    case DSM_FTH:
                    case DSM_O2TRIM:
                        // Example: raw 128 gives 99.89, rounded to 100.
                        flVal *= 0.7803921568627451F;
                        break;

                    case DSM_ACCEL:
                        flVal *= 0.395F;
                        break;

                    case DSM_BATTERY:
                        // Example: raw 200 gives 14.667, kept to hundredths as 14.67.
                        flVal *= 0.0733333333333333F;
                        nDivisor = 100;
                        break;

                    default:
                        break;
                    }

                    if( nDivisor != 0 )
                    {
                        // Math.round on a float returns an int, so this rounds half up to the
                        // nearest 1/nDivisor.
                        flVal = (float) Math.round(flVal * nDivisor);
                        flVal /= nDivisor;
                    }

                    newRow[nLabel] = flVal;
                }

                // compute injector duty cycle if we have the data points to support it
                //
                if( bIncludeInjDutyCycle )
                    newRow[pidIDs2LabelsLUT[DSM_INJDC]] = (float) Math.round(newRow[pidIDs2LabelsLUT[DSM_RPM]] * newRow[pidIDs2LabelsLUT[DSM_INJPW]] / 12.0f) / 100.0f;

                nSamples++;
                // Skips this record's value bytes; the fraction byte was already consumed.
                nOffset += nNPIDsBase;
            }
        }

        myReg.logMessage("Done processing log file");
        log.setLabels(csvLabels.toArray(new String[nNLabels]));

        // Rows were built one per record; this loop transposes them so each column becomes one
        // float array passed to setSamples.
        float[][] csvLogData = csv.toArray(new float[nSamples][]);
        myReg.logMessage("Building log");
        for( n2 = 0; n2 < nNLabels; n2++ )
        {
            float[] oneColumnData = new float[nSamples];
            for( i = 0; i < nSamples; i++ )
                oneColumnData[i] = csvLogData[i][n2];
            log.setSamples(n2, oneColumnData);
        }

        log.setLogName(logName);
    }

    /**
     * Maps each listed parameter byte to an entry of the five PlCObd tables and notes where its
     * value sits inside a record, then reads every record of every block through those positions,
     * scaling by raw * PlCObdScaleX + PlCObdScaleC and rounding by PlCObdRounding. Samples are
     * collected per column as they are read.
     */
    public void loadObd2(byte buf[], PlLog log) throws Exception
    {
        String name = new String(buf, 0, 32);
        name = name.trim();
        int i = name.indexOf(0);
        if( i != -1 )
            name = name.substring(0, i);
        int nOffsetsMax = read2(buf, 76);
        int[] pNBlockOffsets = new int[nOffsetsMax];
        int nOffsetsBase = 78; /* Buffer offset */
        int nOffset;

        for( i = 0; i < nOffsetsMax; i++ )
        {
            nOffset = nOffsetsBase + i * 8;
            int nBlockOffset = read4(buf, nOffset);
            int nBlockNo = read2(buf, nOffset + 6) & 0x0FFF;
            if( (nBlockNo >= 1) && (nBlockNo < nOffsetsMax) )
                pNBlockOffsets[nBlockNo] = nBlockOffset;
        }

        // Unlike loadGFMS, the pointer at offset 52 is used as is: the record size is the byte at
        // +19, the count is the low 6 bits of the byte at +5, and the IDs start after +5.
        int nPIDOffset = read4(buf, 52);
        ArrayList<Integer> PIDIndexes = new ArrayList<Integer>();
        ArrayList<Integer> BufferOffsets = new ArrayList<Integer>();
        // Both lists start with a placeholder for the Time column, so list index and column index
        // line up.
        PIDIndexes.add(new Integer(0));
        BufferOffsets.add(new Integer(0));
        int nPIDSize = buf[nPIDOffset + 19];
        int nNPIDsBase = (buf[nPIDOffset + 5] & 0x3f); /* NPIDs 0 base */
        nPIDOffset += 5;

        for( i = 1; i <= nNPIDsBase; i++ )
        {
            // parmID stays a signed byte, matching the signed values in PlCObdByteIDs.
            int n1, parmID = buf[nPIDOffset + i];
            for( n1 = 0; n1 < PlCObdByteIDs.length; n1++ )
            {
                // An ID not found in PlCObdByteIDs is dropped without adding a column.
                if( parmID == PlCObdByteIDs[n1] )
                {
                    switch( parmID )
                    {
                    // IDs 0x14 to 0x1b each bring two columns, their table entry and the following
                    // entry with ID -1, read from two consecutive bytes of the record.
                    case 0x14:
                    case 0x15:
                    case 0x16:
                    case 0x17:
                    case 0x18:
                    case 0x19:
                    case 0x1a:
                    case 0x1b:
                        PIDIndexes.add(new Integer(n1));
                        // The byte 14 places after the ID gives the value's position within a
                        // record, counted from the byte after the time fraction.
                        BufferOffsets.add(new Integer(buf[nPIDOffset + i + 14]));
                        PIDIndexes.add(new Integer(n1 + 1));
                        BufferOffsets.add(new Integer(buf[nPIDOffset + i + 14] + 1));
                        break;

                    default:
                        PIDIndexes.add(new Integer(n1));
                        BufferOffsets.add(new Integer(buf[nPIDOffset + i + 14]));
                        break;
                    }
                    // Stops at the first match, so one listed ID adds its columns only once.
                    break;
                }
            }
        }

        int nNParms = PIDIndexes.size();
        int[] nIndex = new int[nNParms];
        int[] pNOffset = new int[nNParms];
        // Starts at 1 because slot 0 is Time, which has no table entry.
        for( i = 1; i < nNParms; i++ )
        {
            nIndex[i] = PIDIndexes.get(i);
            pNOffset[i] = BufferOffsets.get(i);
        }

        String[] csvLabels = new String[nNParms];
        csvLabels[0] = "Time";
        for( i = 1; i < nNParms; i++ )
            csvLabels[i] = PlCObdNames[nIndex[i]];

        int nSamples = 0;
        ArrayList[] data = new ArrayList[nNParms];
        for( int i3 = 0; i3 < nNParms; i3++ )
            data[i3] = new ArrayList();
        int nTimeOffset = 0;
        int nTimePrev = 0;
        int n2 = 0;

        // Block numbers here start at 2, so a block numbered 1 is never read as samples.
        for( n2 = 2; n2 < nOffsetsMax; n2++ )
        {
            nOffset = pNBlockOffsets[n2];

            if( nOffset == 0 )
                continue;

            int nTime = nTimeOffset + read2(buf, nOffset);
            nOffset += 2;

            if( nTime < nTimePrev )
            {
                nTimeOffset += nTimePrev - nTime + 1;
                nTime = nTimePrev + 1;
            }

            nTimePrev = nTime;

            while( buf[nOffset] != (byte) 0xff )
            {
                // As in loadGFMS, the record's first byte is added to the block time in
                // hundredths.
                data[0].add(new Float((float) nTime + ((float) buf[nOffset] / 100.0f)));
                nOffset++;

                // loop through sensors
                for( i = 1; i < nNParms; i++ )
                {
                    int nVal;

                    switch( PlCObdByteIDs[nIndex[i]] )
                    {
                    // IDs 0x0c and 0x10 are 2-byte big-endian values; for RPM, bytes 0x2E 0xE0
                    // give 12000, and 12000 * 0.25 gives 3000.
                    case 0x0c:
                    case 0x10:
                        nVal = read2(buf, nOffset + pNOffset[i]);
                        break;

                    default:
                        nVal = (int) buf[nOffset + pNOffset[i]];
                        if( nVal < 0 )
                            nVal += 256;
                        break;
                    }

                    // Example for Coolant (ID 0x05, entry 1): raw 100 gives 100 * 1.8 - 40 = 140;
                    // a rounding factor of 1 keeps whole numbers, 100 keeps hundredths.
                    double fltValue = (((double) nVal * PlCObdScaleX[nIndex[i]]) + PlCObdScaleC[nIndex[i]]);
                    fltValue = (double) Math.round(fltValue * PlCObdRounding[nIndex[i]]) / PlCObdRounding[nIndex[i]];
                    data[i].add(new Float(fltValue));
                }

                nSamples++;
                // nPIDSize is the stride from the byte after one record's fraction byte to the
                // next record's fraction byte.
                nOffset += nPIDSize;
            }
        } /* get blocks */

        log.setLogName(name);
        log.setLabels(csvLabels);
        // Sized from the Time column; every column has the same length, because each record adds
        // one value to each.
        float[] oneColumnData = new float[data[0].size()];
        for( i = 0; i < nNParms; i++ )
        {
            for( int i3 = 0; i3 < data[i].size(); i3++ )
                oneColumnData[i3] = ((Float) data[i].get(i3)).floatValue();
            log.setSamples(i, oneColumnData);
        }
    }

    /**
     * Reads an unsigned 16-bit big-endian value from 0 to 65535; bytes 0x01 0x02 give 258.
     */
    private int read2(byte[] buf, int i)
    {
        int value = buf[i + 1] & 0xff;

        value |= (buf[i] & 0xff) << 8;

        return value;
    }

    /**
     * Reads a 32-bit big-endian value; a first byte of 0x80 or more gives a negative int.
     */
    private int read4(byte[] buf, int i)
    {
        int value = buf[i + 3] & 0xff;
        value |= (buf[i + 2] & 0xff) << 8;
        value |= (buf[i + 1] & 0xff) << 16;
        value |= (buf[i] & 0xff) << 24;
        return value;
    }

    /**
     * Five parallel tables of 30 entries each, indexed by the same position n1: name, parameter
     * byte, scale, offset and rounding factor. A parameter byte of -1 marks the second column of
     * the entry before it, which has no byte of its own in the list.
     */
    private static String[] PlCObdNames =
        { "Timing", "Coolant", "TPS", "Airflow", "RPM", "Air Temp", "O2 1 Bank 1", "O2 Trim 1 Bank 1", "O2 2 Bank 1", "O2 Trim 2 Bank 1", "O2 3 Bank 1",
                "O2 Trim 3 Bank 1", "O2 4 Bank 1", "O2 Trim 4 Bank 1", "O2 1 Bank 2", "O2 Trim 1 Bank 2", "O2 2 Bank 2", "O2 Trim 2 Bank 2", "O2 3 Bank 2",
                "O2 Trim 3 Bank 2", "O2 4 Bank 2", "O2 Trim 4 Bank 2", "Load", "Short Term Fuel Trim 1", "Short Term Fuel Trim 2", "Long Term Fuel Trim 1",
                "Long Term Fuel Trim 2", "Fuel Pressure", "MAP Sensor", "Speed" };
    private static byte[] PlCObdByteIDs = { 0x0e, 0x05, 0x11, 0x10, 0x0c, 0x0f, 0x14, -1, 0x15, -1, 0x16, -1, 0x17, -1, 0x18, -1, 0x19, -1,
            0x1a, -1, 0x1b, -1, 0x04, 0x06, 0x08, 0x07, 0x09, 0x0a, 0x0b, 0x0d };
    private static double[] PlCObdScaleX =
        { 0.5, 1.8, 0.39292731, 0.0013227736, 0.25, 1.8, 0.005, 0.78125, 0.005, 0.78125, 0.005, 0.78125, 0.005, 0.78125, 0.005, 0.78125, 0.005, 0.78125,
                0.005, 0.78125, 0.005, 0.78125, 0.39292731, 0.78125, 0.78125, 0.78125, 0.78125, 0.435, 1.0, 0.6214 };
    private static double[] PlCObdScaleC =
        { -64.0, -40.0, 0.0, 0.0, 0.0, -40.0, 0.0, -100.0, 0.0, -100.0, 0.0, -100.0, 0.0, -100.0, 0.0, -100.0, 0.0, -100.0, 0.0, -100.0, 0.0, -100.0, 0.0,
                -100.0, -100.0, -100.0, -100.0, 0.0, 0.0, 0.0 };
    private static double[] PlCObdRounding =
        { 1.0, 1.0, 100.0, 100.0, 1.0, 1.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0,
                100.0, 1.0, 1.0, 1.0, 1.0, 100.0, 1.0, 1.0 };

    /**
     * Parameter IDs as they appear in a GFMS parameter list; they index pidIDs2LabelsLUT.
     */
    private static final int DSM_TIMING = 6;
    private static final int DSM_COOLANT = 7;
    private static final int DSM_FTL = 12;
    private static final int DSM_FTM = 13;
    private static final int DSM_FTH = 14;
    private static final int DSM_O2TRIM = 15;
    private static final int DSM_EGRT = 18;
    private static final int DSM_O2 = 19;
    private static final int DSM_BATTERY = 20;
    private static final int DSM_BARO = 21;
    private static final int DSM_ISC = 22;
    private static final int DSM_TPS = 23;
    private static final int DSM_AIRFLOW = 26;
    private static final int DSM_ACCEL = 29;
    private static final int DSM_RPM = 33;
    private static final int DSM_KNOCK = 38;
    private static final int DSM_INJPW = 41;
    private static final int DSM_AIRVOL = 44;
    private static final int DSM_AIRTEMP = 58;
    private static final int DSM_O2RH = 62;
    /**
     * Never read from a file; it is only the lookup slot for the computed Inj D/C column.
     */
    private static final int DSM_INJDC = 220;
}
