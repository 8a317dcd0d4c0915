package taldatix.viewer;

import java.io.InputStream;

/**
 Reads a log from a stream.
 */
public interface PlInputFilter {
    public PlLogInterface inputLog(InputStream inputStream) throws Exception;
}
