/*
 * Loads classes and resources from one jar path given at construction, reaching each entry through
 * a jar: URL. findClass reads the class bytes, defines the class and caches it in a static map
 * keyed by class name alone. Because that map is shared, a class defined by one loader is returned
 * by every other instance asking for the same name.
 */
package taldatix.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;

/**
 Provides basic capabilities for loading "plugin" modules from jar files.
 */
public class PlModuleLoader extends ClassLoader {
    public PlModuleLoader(String jar) throws Exception {
        myJarFile = jar;
    }

    /**
     * Under ClassLoader's standard parent-first delegation, loadClass calls this only after the
     * parent loaders fail.
     */
    protected Class findClass(String className) throws ClassNotFoundException {
        Class klass;
        byte[] bytes;

        klass = (Class) myLoaded.get(className);

        if (klass == null) {
            // A jar stores a class under its path: the name with '/' for '.', plus ".class".
            bytes = loadBytes(className.replace('.', '/') + ".class");
            if (bytes == null)
                throw new ClassNotFoundException(className);
            klass = defineClass(className, bytes, 0, bytes.length);

            if (klass == null)
                throw new ClassNotFoundException(className);

            myLoaded.put(className, klass);
        }

        return klass;
    }

    /**
     * Builds the URL without checking that the entry exists; a malformed URL yields null.
     */
    protected URL findResource(String name) {
        URL url = null;

        String urlString = "jar:file:" + myJarFile + "!/" + name;

        try {
            url = new URL(urlString);
        } catch (Exception exc) {
        }
        return url;
    }

    /**
     * Reads exactly the size recorded for the entry, one byte per read call. Any IOException
     * returns null, which findClass turns into ClassNotFoundException.
     */
    private byte[] loadBytes(String name) throws ClassNotFoundException {
        try {

            String urlString = "jar:file:" + myJarFile + "!/" + name;
            URL url = new URL(urlString);

            InputStream i = url.openStream();
            JarURLConnection con = (JarURLConnection) url.openConnection();

            JarEntry e = con.getJarEntry();
            long size = e.getSize();
            byte[] buff = new byte[(int) size];
            for (int j = 0; j < buff.length; j++)
                buff[j] = (byte) i.read();

            i.close();
            return buff;
        } catch (IOException exc) {
        }
        return null;
    }

    private static Map myLoaded = new HashMap();
    private String myJarFile;

}
