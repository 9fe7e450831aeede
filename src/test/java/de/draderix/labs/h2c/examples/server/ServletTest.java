/*
 * Integration tests start the server once per class on port 0 and send HTTP/2 requests with the
 * JDK client to one device path. Server state is shared between tests, so most tests first send a
 * PUT with reset to fix the count, the log flag and the error divisor.
 */
package de.draderix.labs.h2c.examples.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServletTest
{
    static Server server;
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();

    @BeforeClass
    public static void start() throws Exception
    {
        server = Main.createServer(0);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    static HttpResponse<String> send(String method, String body, String... headers) throws Exception
    {
        // With port 0 the OS picks a free port, and getLocalPort returns the real one only after
        // start.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/3/device/abc"))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        // Headers are alternating name and value strings, and header-less calls skip the builder's
        // headers method entirely.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void postAnswersWithApnsIdAndCountsThePush() throws Exception
    {
        send("PUT", "", "reset", "true", "printLog", "false", "errorDivisor", "9");
        HttpResponse<String> response = send("POST", "{\"aps\":{\"alert\":\"hi\"}}");
        assertEquals(200, response.statusCode());
        // Confirms that h2c was really negotiated over plain http rather than falling back to
        // HTTP/1.1.
        assertEquals(HttpClient.Version.HTTP_2, response.version());
        assertNotNull(response.headers().firstValue("apns-id").orElse(null));
        assertEquals("Params are count = 1\nPrint log = false\nerror divisor = 9", send("GET", "").body());
    }

    @Test
    public void putAnswersWithTheValuesItSet() throws Exception
    {
        assertEquals("The PUT request is processed. count = 0\nPrint log = true\nerrorDivisor = 5",
                send("PUT", "", "reset", "true", "printLog", "true", "errorDivisor", "5").body());
    }

    @Test
    public void getShowsTheSettings() throws Exception
    {
        send("PUT", "", "reset", "true", "printLog", "true", "errorDivisor", "3");
        assertEquals("Params are count = 0\nPrint log = true\nerror divisor = 3", send("GET", "").body());
    }

    @Test
    public void everyErrorDivisorthPushFailsAndZeroIsIgnored() throws Exception
    {
        // With divisor 2, POSTs one to three give counts 1, 2 and 3, so only the second fails.
        // Setting divisor 0 leaves it at 2, so count 4 fails again.
        send("PUT", "", "reset", "true", "errorDivisor", "2");
        assertEquals(200, send("POST", "").statusCode());
        HttpResponse<String> response = send("POST", "");
        assertEquals(400, response.statusCode());
        assertEquals("{\"reason\":\"BadDeviceToken\"}", response.body());
        assertEquals(200, send("POST", "").statusCode());
        send("PUT", "", "errorDivisor", "0");
        assertEquals(400, send("POST", "").statusCode());
    }
}
