package com.elvovia.ad;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in, stubs/VendorServer.java, on a folder around each test and keeps the lines it
 * prints (one a request).
 */
public class StandIn extends ExternalResource {

    public final String folder;
    public final List<String> lines = new ArrayList<>();
    private Process process;

    public StandIn(String folder) {
        this.folder = folder;
    }

    @Override
    protected void before() throws Throwable {
        // Uses the running JVM's own java launcher to run the source file directly; stderr is
        // merged so startup errors also land in lines.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/VendorServer.java", folder).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        // The lock is shared with await, which iterates the list while this thread
                        // appends.
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        await("stand-in serving");
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }

    /** Waits up to 20 s for a printed line that holds the text. */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        synchronized (lines) {
            fail("the stand-in printed no line with " + text + ": " + lines);
        }
        return null;
    }
}
