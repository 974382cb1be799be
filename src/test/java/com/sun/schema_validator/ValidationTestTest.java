/*
 * These tests run ValidationTest as a separate JVM process and check its exit status, standard
 * output and standard error. run() starts the process, passing the properties path as a system
 * property and the rest as arguments, and collects all three results into a Run. write() and
 * copyExample() put input files in the per-test temporary folder, and the tests then look for
 * specific messages. The cases cover the example descriptor in both modes, which validation errors
 * get ignored, malformed XML, and bad command lines.
 */
package com.sun.schema_validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as a user does, in a child JVM, since main exits and keeps static state. */
public class ValidationTestTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the files each test
     * creates stay separate from other tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static class Run {
        int status;
        String out;
        String err;
    }

    /**
     * Uses the java executable of the JVM running the tests and a relative classpath, so the tests
     * must run from the project root after the classes are compiled into target/classes.
     */
    private Run run(String properties, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-Dproperties=" + properties,
            "-cp", "target/classes", "com.sun.schema_validator.ValidationTest"));
        command.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        File err = tmp.newFile();
        // Output goes to files instead of pipes, so the child never blocks on a full pipe buffer
        // while waitFor() waits for it to exit.
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        Run run = new Run();
        // waitFor() has no timeout, so a child that hangs will stall the test.
        run.status = process.waitFor();
        run.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        run.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        return run;
    }

    private String write(String text) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Reads from the example directory under the working directory; Files.copy throws if the
     * target already exists, so each name is copied once per folder.
     */
    private File copyExample(File dir, String name) throws IOException {
        File copy = new File(dir, name);
        Files.copy(new File("example", name).toPath(), copy.toPath());
        return copy;
    }

    /**
     * Each assertion passes the captured output as its message, so a failure shows what the child
     * printed.
     */
    private void assertExampleResult(Run run, File schemaDir) {
        assertEquals(run.err, 0, run.status);
        assertTrue(run.out, run.out.contains("Turning of validation!"));
        assertTrue(run.out, run.out.contains("IGNORING Error after "));
        // No line may start with "Error after", so every error the example reports must be an
        // ignored one.
        assertFalse(run.out, Pattern.compile("^Error after", Pattern.MULTILINE).matcher(run.out).find());
        assertTrue(run.err, run.err.contains("changing to local copy: " + new File(schemaDir, "xml.xsd").toURI()));
        assertTrue(run.out, run.out.contains("Tag display-name occurs 2 times"));
        assertTrue(run.out, run.out.contains("Tag web-app occurs 1 times"));
    }

    @Test
    public void jaxpModeValidatesTheExample() throws Exception {
        assertExampleResult(run("example/jaxp.properties", "example/web.xml"), new File("example"));

        // The properties file and descriptor sit in the temp root with the schemas in sub, so the
        // relative schemaSource only works if it resolves against that location and not the
        // child's working directory.
        File sub = tmp.newFolder("sub");
        copyExample(sub, "web-app.xsd");
        copyExample(sub, "xml.xsd");
        File descriptor = copyExample(tmp.getRoot(), "web.xml");
        assertExampleResult(run(write("schemaSource=sub/web-app.xsd\n"), descriptor.getPath()), sub);
    }

    @Test
    public void apacheModeValidatesTheExample() throws Exception {
        // "-a" selects the other mode, which reads its settings from apache.properties.
        assertExampleResult(run("example/apache.properties", "-a", "example/web.xml"), new File("example"));
    }

    @Test
    public void errorsAreIgnoredOnlyInsideNonUnderstoodExtensions() throws Exception {
        // The errors sit on known lines: 3 has an invalid child, 5 is an extension with
        // mustUnderstand='true', 7 uses the j2ee namespace, 9 is a foreign extension without
        // mustUnderstand, and 10 is a display-name out of order.
        String descriptor = write(
            "<web-app xmlns='http://java.sun.com/xml/ns/j2ee'\n"
            + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:acme='http://example.com/acme'>\n"
            + "<display-name>A<bad/></display-name>\n"
            + "<deployment-extension namespace='http://example.com/acme' mustUnderstand='true'>\n"
            + "<extension-element xsi:type='acme:t'/></deployment-extension>\n"
            + "<deployment-extension namespace='http://java.sun.com/xml/ns/j2ee'>\n"
            + "<extension-element xsi:type='acme:t'/></deployment-extension>\n"
            + "<deployment-extension namespace='http://example.com/acme'>\n"
            + "<extension-element xsi:type='acme:t'/></deployment-extension>\n"
            + "<display-name>late</display-name>\n"
            + "</web-app>\n");
        // The schema gives no mustUnderstand default, so the last extension has none.
        File dir = tmp.newFolder();
        copyExample(dir, "xml.xsd");
        File schema = copyExample(dir, "web-app.xsd");
        String text = new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8);
        // Strips the attribute default from the copied schema, changing only the copy.
        Files.write(schema.toPath(), text.replace(" default=\"false\"", "").getBytes(StandardCharsets.UTF_8));
        Run run = run(write("schemaSource=" + schema.toURI() + "\n"), descriptor);

        assertTrue(run.out, run.out.contains("Turning of validation!"));
        Map<Integer, Boolean> ignoredByLine = new HashMap<>();
        // Group 1 is present only for ignored errors and group 2 holds the line number; if a line
        // reports more than once, the last match wins.
        Matcher m = Pattern.compile("(IGNORING )?Error after \\S+: URI=file:\\S+ \nLine=(\\d+): ").matcher(run.out);
        while (m.find()) {
            ignoredByLine.put(Integer.valueOf(m.group(2)), m.group(1) != null);
        }
        assertEquals(run.out, Boolean.FALSE, ignoredByLine.get(3));
        assertEquals(run.out, Boolean.FALSE, ignoredByLine.get(5));
        assertEquals(run.out, Boolean.FALSE, ignoredByLine.get(7));
        assertEquals(run.out, Boolean.TRUE, ignoredByLine.get(9));
        assertEquals(run.out, Boolean.FALSE, ignoredByLine.get(10));
    }

    @Test
    public void malformedDescriptorIsAFatalError() throws Exception {
        // Both elements are left unclosed, so parsing hits end of file and reports a fatal error.
        String descriptor = write("<web-app xmlns='http://java.sun.com/xml/ns/j2ee'>\n<display-name>\n");
        Run run = run("example/jaxp.properties", descriptor);
        assertEquals(1, run.status);
        assertTrue(run.err, Pattern.compile("Fatal Error: URI=\\S+ \nLine=\\d+").matcher(run.err).find());
    }

    @Test
    public void commandLineMistakesExitWithStatusOne() throws Exception {
        Run noFile = run("example/jaxp.properties");
        assertEquals(1, noFile.status);
        assertTrue(noFile.err, noFile.err.contains("Usage: ValidationTest [-a] <filename>"));

        Run extraArgument = run("example/jaxp.properties", "example/web.xml", "-a");
        assertEquals(1, extraArgument.status);
        assertTrue(extraArgument.err, extraArgument.err.contains("Usage: ValidationTest [-a] <filename>"));

        Run missingFile = run(new File(tmp.getRoot(), "missing.properties").getPath(), "example/web.xml");
        assertEquals(1, missingFile.status);
        assertTrue(missingFile.err, missingFile.err.contains("Property File can not be read"));

        // Runs the "-a" mode with the JAXP properties, which the child is expected to reject with
        // the same message as an unreadable file.
        Run missingKey = run("example/jaxp.properties", "-a", "example/web.xml");
        assertEquals(1, missingKey.status);
        assertTrue(missingKey.err, missingKey.err.contains("Property File can not be read"));

        Run missingDescriptor = run("example/jaxp.properties", new File(tmp.getRoot(), "missing.xml").getPath());
        assertEquals(1, missingDescriptor.status);
        assertTrue(missingDescriptor.err, missingDescriptor.err.contains("FileNotFoundException"));
    }
}
