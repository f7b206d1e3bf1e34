/*
 * Starts one DorsaVoHttpServer for the whole class in a temporary home and checks its answers over
 * HTTP. startServer builds the home with makeHome, replaces its web.xml and picks a loopback port.
 * The tests then send requests through send and read the answers through body, which takes the
 * error stream for failure codes. EchoServlet writes back the method and the parameters a and b,
 * so a test can see what the server passed on.
 */
package com.dorsavo.http;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server on a free loopback port, with the index servlet at "/", a servlet that echoes
 * what reaches it and one whose class is missing.
 */
public class DorsaVoHttpServerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static String base;

    public static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The method goes into a header as well as the body, so a test can check that headers
            // set by a servlet reach the client.
            resp.setHeader("X-Echo", req.getMethod());
            resp.getOutputStream().print(req.getMethod() + " " + req.getParameter("a") + " " + req.getParameter("b"));
        }
    }

    /**
     * A copy of the home template, with the key store, trust store and password files that the
     * start script makes.
     */
    public static Path makeHome(Path home) throws Exception {
        Path template = Paths.get("http-home");
        try (Stream<Path> paths = Files.walk(template)) {
            // Files.walk lists a directory before its contents, so copying the directory, which
            // makes an empty one, comes before copying the files inside it. Paths already present,
            // such as the home root itself, are skipped.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = home.resolve(template.relativize(p).toString());
                if (!Files.exists(to))
                    Files.copy(p, to);
            }
        }
        for (String dir : new String[] {"key-store", "key-store-password", "trust-store",
                "trust-store-password", "meta-data-password/default"})
            Files.createDirectories(home.resolve(dir));
        // Each password file ends in CR LF, and the trust store password file holds nothing but
        // that line ending.
        Files.write(home.resolve("key-store-password/.keystore.p12.password"), "secret-1\r\n".getBytes());
        Files.write(home.resolve("meta-data-password/default/meta-data.password"), "secret-2\r\n".getBytes());
        Files.write(home.resolve("trust-store-password/cacerts.password"), "\r\n".getBytes());
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // keytool makes a self-signed RSA key in a PKCS12 key store, using the password written
        // above. It then exports the certificate in PEM form into the trust store directory.
        run(home, keytool, "-genkeypair", "-alias", "dorsavo", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", "key-store/.keystore.p12", "-storepass", "secret-1",
                "-keypass", "secret-1");
        run(home, keytool, "-exportcert", "-rfc", "-alias", "dorsavo", "-keystore", "key-store/.keystore.p12",
                "-storepass", "secret-1", "-file", "trust-store/infdbroot.pem");
        return home;
    }

    static void run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The merged output is drained before waitFor, so the child process cannot stall on a full
        // pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    public static int freeLoopbackPort() throws IOException {
        // Binding port 0 lets the system pick a free port. The socket is closed on return so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Path home = makeHome(folder.newFolder("home").toPath());
        // This is written after makeHome, so it replaces any web.xml copied from the template.
        Files.write(home.resolve("web/default/WEB_INF/web.xml"), ("<?xml version=\"1.0\"?>\n<web-app>"
                + "<display-name>test</display-name><description>test</description>"
                + "<servlet><servlet-name>index</servlet-name>"
                + "<servlet-class>com.dorsavo.remote.DorsaVoIndexServlet</servlet-class></servlet>"
                + "<servlet><servlet-name>echo</servlet-name>"
                + "<servlet-class>" + EchoServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>index</servlet-name><url-pattern>/</url-pattern></servlet-mapping>"
                + "<servlet><servlet-name>missing</servlet-name>"
                + "<servlet-class>com.dorsavo.http.NoSuchServlet</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/echo/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>missing</servlet-name><url-pattern>/missing/*</url-pattern></servlet-mapping>"
                + "</web-app>").getBytes());
        base = "http://127.0.0.1:" + freeLoopbackPort();
        new DorsaVoHttpServer(home.toFile(), null, true, new URL(base), null, "");
    }

    static HttpURLConnection send(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (contentType != null)
            c.setRequestProperty("Content-Type", contentType);
        if (body != null) {
            // Output is enabled only when there is a body. The stream is closed before returning,
            // and the exchange completes when the caller first reads the response.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            // getErrorStream can return null, for example when the response has no body, and an
            // empty string is returned in that case.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theIndexServletAnswersTheRoot() throws Exception {
        HttpURLConnection c = send("GET", "/", null, null);
        assertEquals(200, c.getResponseCode());
        assertEquals(true, body(c).contains("index servlet"));
        // the body is delimited by its Content-Length alone, which a Transfer-Encoding would void
        assertEquals(null, c.getHeaderField("Transfer-Encoding"));
    }

    @Test
    public void theQueryStringReachesTheServletWhateverTheMethodAndItsHeadersAreSent() throws Exception {
        HttpURLConnection put = send("PUT", "/echo/x?a=1", "application/json", "{}");
        // The JSON body is not form data, so b stays null while a still comes from the query
        // string. The form-encoded POST then supplies b from its body.
        assertEquals("PUT 1 null", body(put));
        assertEquals("PUT", put.getHeaderField("X-Echo"));
        assertEquals("POST 1 2", body(send("POST", "/echo/x?a=1", "application/x-www-form-urlencoded", "b=2")));
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        assertEquals(404, send("GET", "/no-such-file.html", null, null).getResponseCode());
    }

    @Test
    public void aPrefixMappingTakesWholeSegmentsOnly() throws Exception {
        assertEquals("GET null null", body(send("GET", "/echo", null, null)));
        assertEquals(404, send("GET", "/echoes", null, null).getResponseCode());
    }

    @Test
    public void aServletThatFailedToLoadAnswers500() throws Exception {
        assertEquals(500, send("GET", "/missing/x", null, null).getResponseCode());
    }
}
