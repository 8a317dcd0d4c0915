/*
 * Checks that PlModuleLoader defines a module class from a jar that is not on the class path. The
 * test splits the compiled classes: those under the PlModuleLog package go into
 * modules/PlModuleLog.jar, and all others go into a classes folder. It then runs main in a child
 * JVM on that folder. There Class.forName fails, so main loads the module through a PlModuleLoader
 * over the jar and prints its defining loader. It then asks for a class the jar lacks.
 */
package taldatix.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taldatix.viewer.Viewer.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Test;

public class PlModuleLoaderTest {
    /** PlModuleLog packed in modules/PlModuleLog.jar, with the program's other classes on the class path; a class the jar lacks is not found. */
    @Test
    public void registersAModuleFromItsJar() throws Exception {
        File dir = folder("jar");
        Path classes = new File(location(TaldaTix.class)).toPath();
        Path module = classes.resolve("taldatix/modules/PlModuleLog");
        new File(dir, "modules").mkdir();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "modules/PlModuleLog.jar")));
             Stream<Path> files = Files.walk(classes)) {
            // Casting the stream's iterator to Iterable allows a for-each loop, so the checked
            // IOExceptions of the jar and copy calls propagate out of the test.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = classes.relativize(file).toString();
                if (file.startsWith(module)) {
                    jar.putNextEntry(new JarEntry(name));
                    jar.write(Files.readAllBytes(file));
                } else {
                    // Files.copy does not create missing parent folders, so they are made first.
                    Files.createDirectories(dir.toPath().resolve("classes").resolve(name).getParent());
                    Files.copy(file, dir.toPath().resolve("classes").resolve(name));
                }
            }
        }
        Files.write(new File(dir, "modules.conf").toPath(), "PlModuleLog\n".getBytes());
        // The classes folder replaces the build's classes on the child's class path, so the module
        // classes are reachable only through the jar.
        String out = child(dir, new File(dir, "classes").getPath(), PlModuleLoaderTest.class);
        assertTrue(out, out.contains("PlModuleLog defined by PlModuleLoader"));
        assertTrue(out, out.contains("Added command Log"));
        assertTrue(out, out.contains("Missing class: java.lang.ClassNotFoundException"));
        assertFalse(out, out.contains("Initialization failure"));
    }

    public static void main(String[] args) throws Exception {
        start();
        try {
            Class.forName("taldatix.modules.PlModuleLog.PlModuleLog");
        } catch (ClassNotFoundException e) {
            ClassLoader loader = new PlModuleLoader(new File("modules/PlModuleLog.jar").getAbsolutePath());
            Class<?> module = loader.loadClass("taldatix.modules.PlModuleLog.PlModuleLog");
            System.out.println("PlModuleLog defined by " + module.getClassLoader().getClass().getSimpleName());
            try {
                loader.loadClass("taldatix.modules.PlModuleLog.Missing");
            } catch (ClassNotFoundException missing) {
                System.out.println("Missing class: " + missing);
            }
        }
        // item throws an AssertionError if the Windows menu has no Log entry.
        item("Windows", "Log");
        System.exit(0);
    }
}
