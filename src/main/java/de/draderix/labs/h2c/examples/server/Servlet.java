/*
 * Mimics a push endpoint for tests. Each POST is counted, may be logged, and gets a random apns-id
 * header plus either 200 or, on every errorDivisor-th call, 400 with a BadDeviceToken JSON body.
 * PUT changes these settings through headers, and GET reports them. The static fields are shared
 * by all requests, so a PUT changes how later POSTs are answered.
 */
package de.draderix.labs.h2c.examples.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Servlet extends HttpServlet
{
    /**
     * Counts POSTs since start or since the last reset; LongAdder lets concurrent requests
     * increment it without locking.
     */
    static LongAdder count = new LongAdder();
    static boolean printLog = false;
    /**
     * Every POST whose count is a multiple of this fails; the default keeps failures away until
     * the count reaches Integer.MAX_VALUE.
     */
    static int errorDivisor = Integer.MAX_VALUE;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        resp.setContentType("text/plain");
        resp.getWriter().write("Params are " +
                "count = " + count.longValue() + "\n" +
                "Print log = " + printLog + "\n" +
                "error divisor = " + errorDivisor);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        resp.setContentType("text/plain");

        // Any value of this header, even an empty one, triggers the reset, because only its
        // presence is checked.
        String reset = req.getHeader("reset");

        if (reset != null) {
            System.out.println("Resetting the count to zero");
            count = new LongAdder();
        }

        String printLogParam = req.getHeader("printLog");
        if (printLogParam != null) {
            // Any value other than true, with case ignored, turns logging off.
            if ("true".equalsIgnoreCase(printLogParam)) {
                System.out.println("Printing full log");
                printLog = true;
            }
            else {
                System.out.println("No printing of logs");
                printLog = false;
            }
        }

        // a zero divisor would make every POST fail with a division by zero
        int errorDivisorParam = req.getIntHeader("errorDivisor");
        // getIntHeader returns -1 for an absent header, so that case and negative values keep the
        // old divisor; a non-numeric value throws NumberFormatException.
        if (errorDivisorParam > 0) {
            errorDivisor = errorDivisorParam;
        }

        resp.getWriter().write("The PUT request is processed. " +
                "count = " + count.longValue() + "\n" +
                "Print log = " + printLog + "\n" +
                "errorDivisor = " + errorDivisor);
    }
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        count.increment();

        BufferedReader br = req.getReader();

        String line;
        StringBuffer sb = new StringBuffer();
        // readLine drops line terminators, so a multi-line body is logged as one joined line.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        br.close();

        if (printLog) {
            System.out.println(count.longValue() + " " + System.currentTimeMillis() + ":" + req.getRequestURI() + ":" + sb.toString());
        }

        resp.setHeader("apns-id", UUID.randomUUID().toString());

        // With errorDivisor 3, POSTs 3, 6 and 9 get the 400 response and all others get 200.
        if (count.longValue() % errorDivisor == 0) {
            if (printLog) {
                System.out.println("Return BadToken error ");
            }
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("application/json");
            resp.getWriter().write("{\"reason\":\"BadDeviceToken\"}");
            resp.getWriter().flush();
            resp.getWriter().close();
            if (printLog) {
                System.out.println("Closed stream");
            }
        }
        else {

            resp.setStatus(HttpServletResponse.SC_OK);
        }


    }

}
