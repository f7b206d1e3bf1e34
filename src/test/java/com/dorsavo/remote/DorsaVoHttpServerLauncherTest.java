package com.dorsavo.remote;

import static org.junit.Assert.assertTrue;

import com.dorsavo.http.DorsaVoHttpServerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DorsaVoHttpServerLauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started as the README says, the server loads the servlets of the home template and creates
     * the metadata database from meta-data.json: that reaches the storage engine's trial check,
     * whose refusal fails the servlets' init; the server logs it and waits for requests.
     */
    @Test
    public void theServerStartedOnTheHomeTemplateLogsTheTrialRefusalAndWaits() throws Exception {
        Path home = DorsaVoHttpServerTest.makeHome(folder.newFolder("home").toPath());
        File log = folder.newFile("server.log");
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), DorsaVoHttpServerLauncher.class.getName(),
                home.toString(), "http://127.0.0.1:" + DorsaVoHttpServerTest.freeLoopbackPort())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            String output = "";
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            while (!output.contains("HTTP: waiting for requests") && server.isAlive() && System.nanoTime() < end) {
                Thread.sleep(200);
                output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            }
            assertTrue(output, server.isAlive() && output.contains("HTTP: waiting for requests"));
            assertTrue(output, output.contains("meta-data.json") && output.contains("trial license expired"));
        } finally {
            server.destroy();
        }
    }
}
