/*
 * Runs Main in a separate JVM for each bad argument list. Each case checks that the first output
 * line is the expected error message, the second line starts with "Usage: ", and the exit code is
 * 255. A child process is used so the exit code can be read without ending the test JVM.
 */
package com.lanvinix.portforwarder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MainTest {
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "127.0.0.1 1 127.0.0.1     | Unexpected number of argumets.",
        "127.0.0.1 x 127.0.0.1 1   | Invalid source port.",
        "127.0.0.1 1 127.0.0.1 y   | Invalid destination port.",
        "127.0.0.1 70000 127.0.0.1 1 | Invalid source hostname or port number.",
        "127.0.0.1 1 127.0.0.1 -1  | Invalid destination hostname or port number.",
        "[zz] 1 127.0.0.1 1        | Cannot resolve source address.",
        "127.0.0.1 1 [zz] 1        | Cannot resolve destination address.",
    })
    void badArgumentsPrintTheirMessageAndUsageThenExit255(String args, String message) throws Exception {
        // The child uses the running JVM's own java binary, and the relative "target/classes"
        // classpath assumes the tests run from the project root.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", Main.class.getName()));
        // CsvSource trims the unquoted values, so single-space splitting gives clean arguments,
        // e.g. three for the first case.
        cmd.addAll(Arrays.asList(args.split(" ")));
        // Merging stderr into stdout lets the message be checked whichever stream Main writes it
        // to.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        String[] lines = new String(p.getInputStream().readAllBytes(), UTF_8).split("\n");
        assertEquals(message, lines[0]);
        assertTrue(lines[1].startsWith("Usage: "));
        assertEquals(255, p.exitValue());
    }
}
