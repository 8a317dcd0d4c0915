package taldatix.viewer;

/**
 * Test logs, laid out as the readers read them.
 */
public class Logs {
    /** Samples at times a float holds just under their hundredth; the TPS field at 1.15 s and the last field at 0.53 s are empty. */
    public static final String CSV = "Test run\n" + "Time,Rpm,TPS,Timing,Knock\n" + "0:00.00,1000,10,10,0\n"
            + "0:00.53,1500,20,12,\n" + "0:01.15,2000,,14,1\n" + "0:01.50,2500,40,16,0\n" + "0:07.02,3000,50,18,2\n";

    /** Rows every half second: RPM from 1000 up by 100, TPS 0 to 90 over and over, Gear always 3. */
    public static String csv(int rows) {
        StringBuilder csv = new StringBuilder("Long run\nTime,RPM,TPS,Gear\n");
        for (int i = 0; i < rows; i++)
            csv.append(i / 120 + ":" + (i % 120) / 2 + "." + (i % 2) * 5 + "0," + (1000 + 100 * i) + "," + (i % 10) * 10 + ",3\n");
        return csv.toString();
    }

    /**
     * A .pdb log: name at 0, app-info offset at 52, layout at 60, record count at 76, then the
     * record table from 78 (offset, and the record number at +6), the app info and the blocks as
     * records 1, 2, ...
     */
    public static byte[] pdb(String layout, byte[] appInfo, byte[]... blocks) {
        int records = blocks.length + 1;
        int offset = 78 + 8 * records;
        int size = offset + appInfo.length;
        for (byte[] block : blocks)
            size += block.length;
        byte[] pdb = new byte[size];
        System.arraycopy("test log".getBytes(), 0, pdb, 0, 8);
        put(pdb, 52, offset, 4);
        System.arraycopy(layout.getBytes(), 0, pdb, 60, 8);
        put(pdb, 76, records, 2);
        System.arraycopy(appInfo, 0, pdb, offset, appInfo.length);
        offset += appInfo.length;
        for (int i = 0; i < blocks.length; i++) {
            put(pdb, 78 + 8 * (i + 1), offset, 4);
            put(pdb, 78 + 8 * (i + 1) + 6, i + 1, 2);
            System.arraycopy(blocks[i], 0, pdb, offset, blocks[i].length);
            offset += blocks[i].length;
        }
        return pdb;
    }

    /** A block: the two-byte second count, rows of a hundredths byte and the parameter bytes, 0xff. */
    public static byte[] block(int seconds, int... rows) {
        byte[] block = new byte[rows.length + 3];
        put(block, 0, seconds, 2);
        for (int i = 0; i < rows.length; i++)
            block[i + 2] = (byte) rows[i];
        block[rows.length + 2] = (byte) 0xff;
        return block;
    }

    /** App info whose parameter list (count, then IDs) starts 5 bytes in; the count byte may carry more bits. */
    public static byte[] parameters(int count, int... ids) {
        byte[] info = new byte[6 + ids.length];
        info[5] = (byte) count;
        for (int i = 0; i < ids.length; i++)
            info[6 + i] = (byte) ids[i];
        return info;
    }

    private static void put(byte[] buf, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            buf[at + i] = (byte) (value >> (8 * (bytes - 1 - i)));
    }
}
