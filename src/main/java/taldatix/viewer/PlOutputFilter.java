package taldatix.viewer;

import java.io.OutputStream;

/**
 Writes a log to a stream.
 */
public interface PlOutputFilter {
    public void outputLog(OutputStream outputStream, PlLogInterface log) throws Exception;
}
