/*
 * Runs a small HTTP listener on a caller-chosen address and port that catches the browser redirect
 * ending an authorization flow and hands the result to a callback. The constructor binds the
 * socket and prepares one worker thread; listen starts it, stop asks it to end, and waitStop joins
 * it. The worker reads only the request line of each connection, answers it, and turns a code, an
 * error or the completion page into a Response. A flag guarded by its own lock keeps later results
 * from reaching the callback once one has been delivered, and the worker's finally block supplies
 * an empty Response if none was.
 */
package dev.bravatia.olauncher.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MSLoginServer {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Bound in the constructor, so the port is held from construction onward even if listen is
     * never called; the worker closes it when it ends.
     */
    private ServerSocket sock;
    private boolean running;
    /**
     * Stop request, set by stop and by the worker after a final page is served, and polled by the
     * accept loop; both flags are guarded by stateVarLock.
     */
    private boolean stop;
    private final Object stateVarLock;
    private final InetAddress addr;
    private final int port;
    private final Thread serverThread;
    private final Consumer<Response> handleComplete;
    private final Object handlerSync;
    /**
     * Guarded by handlerSync and set after each callback call, so the code, error, completion and
     * finally paths deliver only the first result.
     */
    private boolean handlerCalled;

    public MSLoginServer(InetAddress addr, int port, Consumer<Response> handleComplete) throws IOException {
        this.handlerSync = new Object();
        this.handlerCalled = false;
        this.stateVarLock = new Object();
        this.running = false;
        this.stop = false;
        this.handleComplete = handleComplete;
        this.addr = addr;
        this.port = port;
        // Backlog of 20 pending connections, bound to addr only; a port already in use makes the
        // constructor throw IOException.
        this.sock = new ServerSocket(port, 20, addr);
        this.sock.setReuseAddress(true);
        // accept gives up after 500 ms with SocketTimeoutException, so while idle the loop
        // rechecks the stop flag at least that often.
        this.sock.setSoTimeout(500);
        this.serverThread = new Thread(() -> {
            try {
                this.handle();
                LOGGER.info("Server thread complete");
            } catch (IOException ex) {
                LOGGER.warn("I/O error when listening for authentication responses");
                LOGGER.warn(ex.getClass().getName() + ": " + ex.getMessage());
            } catch (Exception ex) {
                LOGGER.error("Error when listening for authentication responses");
                ex.printStackTrace();
            } finally {
                // If handle ended through an exception, or stopped before any result, the callback
                // still gets Response(null, null, null), for which isInternalError is true.
                synchronized (this.handlerSync) {
                    if (!this.handlerCalled) {
                        handleComplete.accept(new Response(null, null, null));
                    }

                    this.handlerCalled = true;
                }

                try {
                    if (this.sock != null) {
                        this.sock.close();
                    }
                } catch (IOException ex) {
                    LOGGER.error("Error when closing server socket:");
                    ex.printStackTrace();
                }

            }

        });
    }

    /**
     * running is only set once handle begins on the worker, and Thread.start itself throws if
     * called a second time.
     */
    public void listen() {
        synchronized (this.stateVarLock) {
            if (this.running) {
                throw new IllegalStateException("The server is already running");
            }
        }

        this.serverThread.start();
    }

    /**
     * The loop sees the flag at its next check, which the 500 ms accept timeout brings about while
     * no client is connected.
     */
    public void stop() {
        synchronized (this.stateVarLock) {
            this.stop = true;
        }

        this.serverThread.interrupt();
    }

    private boolean isStopped() {
        synchronized (this.stateVarLock) {
            return this.stop;
        }
    }

    /**
     * Waits at most timeout milliseconds; as with Thread.join, 0 waits without limit, and
     * returning does not by itself mean the worker has ended.
     */
    public void waitStop(long timeout) throws InterruptedException {
        this.serverThread.join(timeout);
    }

    /**
     * For example "GET /?code=M.abc-1 HTTP/1.1" yields group 1 "M.abc-1"; any extra query
     * parameter makes the match fail.
     */
    private static final Pattern GET_RQ_PATTERN = Pattern.compile("^GET /\\?code=([a-zA-Z0-9_.\\-]+) HTTP/[0-9.]+$");
    /**
     * The description is captured raw up to the trailing " HTTP/" and URL-decoded later, while the
     * error name must be letters, digits, '_' or '-'.
     */
    private static final Pattern GET_ERROR_PATTERN = Pattern.compile("^GET /\\?error=([a-zA-Z0-9_\\-]+)&error_description=(.+) HTTP/[0-9.]+$");
    private static final Pattern AUTH_COMPLETE_PATTERN = Pattern.compile("^GET /authComplete HTTP/[0-9.]+$");

    // Accepts connections until stopped and answers the redirect requests of the authorization flow.
    private void handle() throws Exception {
        synchronized (this.stateVarLock) {
            this.running = true;
        }

        // One connection is served at a time, and the stop flag is checked only between
        // connections.
        while (!this.isStopped()) {
            Socket client;
            try {
                client = this.sock.accept();
                // A client silent for 500 ms makes readLine throw SocketTimeoutException, caught
                // at the end of the loop body.
                client.setSoTimeout(500);
            } catch (SocketTimeoutException ex) {
                continue;
            }

            // Closing a socket's input stream also closes the socket, so each connection ends with
            // this block.
            try (InputStream is = client.getInputStream()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line;
                // Only the request line is examined: every branch ends with break, and headers are
                // never read.
                while ((line = br.readLine()) != null) {
                    Matcher matcher;
                    if ((matcher = GET_RQ_PATTERN.matcher(line)).matches()) {
                        String code = matcher.group(1);
                        LOGGER.info("GET request received (/)");
                        // stop is not set here, so the loop stays up to serve the browser's
                        // follow-up request to /authComplete.
                        client.getOutputStream().write("HTTP/1.1 301 Moved Permanently\r\n".getBytes(StandardCharsets.UTF_8));
                        client.getOutputStream().write("Location: /authComplete\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                        // A second code redirect is still answered with 301 but no longer reaches
                        // the callback.
                        synchronized (this.handlerSync) {
                            if (!this.handlerCalled) {
                                this.handleComplete.accept(new Response(code, null, null));
                            }

                            this.handlerCalled = true;
                            break;
                        }
                    }

                    if ((matcher = GET_ERROR_PATTERN.matcher(line)).matches()) {
                        LOGGER.info("Authorization error");
                        String error = matcher.group(1);
                        // Turns '+' into a space and %XX escapes into UTF-8 text; a malformed
                        // escape throws IllegalArgumentException, which leaves handle and ends the
                        // worker.
                        String errorDesc = URLDecoder.decode(matcher.group(2), "UTF-8");
                        String content = "The authorization has been cancelled. You may now close this window.";
                        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.UTF_8));
                        client.getOutputStream().write("Content-type: text/plain\r\n".getBytes(StandardCharsets.UTF_8));
                        client.getOutputStream().write(("Content-length: " + contentBytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        client.getOutputStream().write(contentBytes);
                        // Set before the callback runs, so the loop ends after this connection.
                        synchronized (this.stateVarLock) {
                            this.stop = true;
                        }

                        synchronized (this.handlerSync) {
                            if (!this.handlerCalled) {
                                this.handleComplete.accept(new Response(null, error, errorDesc));
                            }

                            this.handlerCalled = true;
                            break;
                        }
                    }

                    // If no code arrived first, the callback gets the empty Response here rather
                    // than from the finally block.
                    if ((matcher = AUTH_COMPLETE_PATTERN.matcher(line)).matches()) {
                        LOGGER.info("GET request received (/authComplete)");
                        String content = "The code has been received. You may now close this window.";
                        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.UTF_8));
                        client.getOutputStream().write("Content-type: text/plain\r\n".getBytes(StandardCharsets.UTF_8));
                        client.getOutputStream().write(("Content-length: " + contentBytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        client.getOutputStream().write(contentBytes);
                        synchronized (this.stateVarLock) {
                            this.stop = true;
                        }

                        synchronized (this.handlerSync) {
                            if (!this.handlerCalled) {
                                this.handleComplete.accept(new Response(null, null, null));
                            }

                            this.handlerCalled = true;
                            break;
                        }
                    }

                    // Any other request, such as a favicon fetch, gets one 404 and the connection is closed.
                    client.getOutputStream().write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    break;
                }
            } catch (SocketTimeoutException ex) {
                // A connection that sends nothing within the read timeout is dropped, and the server
                // goes on listening.
            }
        }

    }

    /**
     * Each instance falls into exactly one of the three checks below, decided by which of code and
     * error is null.
     */
    public static class Response {
        @Getter
        private final String code;
        @Getter
        private final String error;
        @Getter
        private final String errorDesc;

        public boolean isSuccess() {
            return this.code != null;
        }

        public boolean isAuthError() {
            return this.code == null && this.error != null;
        }

        public boolean isInternalError() {
            return this.code == null && this.error == null;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("Response{code='").append(this.code).append('\'')
                    .append(", error='").append(this.error).append('\'')
                    .append(", errorDesc='").append(this.errorDesc).append('\'').append('}')
                    .toString();
        }

        /**
         * Every call in this file sets at most one of code and error: (code, null, null), (null,
         * error, desc) or (null, null, null).
         */
        Response(final String code, final String error, final String errorDesc) {
            this.code = code;
            this.error = error;
            this.errorDesc = errorDesc;
        }

    }
}
