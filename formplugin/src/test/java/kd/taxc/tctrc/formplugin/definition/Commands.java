package kd.taxc.tctrc.formplugin.definition;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import kd.bos.stub.Runner;
import kd.taxc.tctrc.formplugin.TestData;

/**
 * Runner commands for the definition tests, on a fresh store with the definition test data; the
 * output is returned, and a failed command fails the test.
 */
class Commands {
    /**
     * Each start reloads the definition data and logs in as user 1 of org 100001 before running
     * the given lines.
     */
    static String start(String... lines) {
        TestData.load("definition-data.json");
        return run("user 1 100001").concat(run(lines));
    }

    /**
     * Output is captured in UTF-8 because messages are Chinese. Any "failed:" line fails the test,
     * so an expected refusal must show up as a message instead.
     */
    static String run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            Runner runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
            for (String line : lines) {
                runner.run(line);
            }
            String out = bytes.toString("UTF-8");
            assertFalse(out, out.contains("failed:"));
            return out;
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
