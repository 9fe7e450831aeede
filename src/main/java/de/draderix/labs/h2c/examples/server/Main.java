/*
 * Builds and runs a Jetty server with one connector that accepts both HTTP/1.1 and cleartext
 * HTTP/2 (h2c) on the same port, and sends every path to Servlet. main starts it on the port given
 * as the first argument, or 8080 if there is none, and then blocks. createServer only builds the
 * server, so callers must start it.
 */
package de.draderix.labs.h2c.examples.server;

import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class Main
{
    public static void main(String[] args) throws Exception
    {
        Server server = createServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        server.join();
    }

    static Server createServer(int port)
    {
        Server server = new Server();
        HttpConfiguration config = new HttpConfiguration();
        // Both connection factories share one HttpConfiguration, and HTTP/1.1, listed first, is
        // the connector's default protocol.
        ServerConnector connector = new ServerConnector(server,
                new HttpConnectionFactory(config), new HTTP2CServerConnectionFactory(config));
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Servlet.class, "/*");
        server.setHandler(context);
        return server;
    }
}
