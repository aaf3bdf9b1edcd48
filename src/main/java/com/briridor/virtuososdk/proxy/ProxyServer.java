/*
 * Runs a minimal HTTP front end for the playback proxy. bind opens a server socket and starts a
 * daemon thread that loops on accept, and each accepted socket is served on a pooled worker. The
 * worker parses the request line and headers, builds a ProxyRequest and passes it to the handler
 * that setRequestHandler last installed, or answers 503 when none is set; either way it then
 * closes the socket. close shuts the worker pool down and closes the server socket, which ends the
 * accept loop.
 */
package com.briridor.virtuososdk.proxy;

import app.clock.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.Headers;
import okio.BufferedSource;
import okio.Okio;

/**
 * A small HTTP server for the playback proxy. Once bound it accepts connections on a thread of its
 * own, reads each request (request line and headers) and hands it, with its socket, to the request
 * handler, which writes the response. The connection is closed after each request.
 */
public class ProxyServer implements Closeable
{
    /**
     * Answers one request by writing the response to the socket's output stream.
     */
    public interface RequestHandler
    {
        void handle(ProxyRequest request, Socket socket) throws IOException;
    }

    private ServerSocket serverSocket;
    private RequestHandler requestHandler;
    /**
     * A cached pool gives one thread per concurrent connection and reuses idle ones; after
     * shutdownNow in close, execute throws RejectedExecutionException.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public void setRequestHandler(RequestHandler handler)
    {
        this.requestHandler = handler;
    }

    /**
     * Binds to the address and port (0 lets the system pick one) and starts accepting.
     */
    public synchronized void bind(InetAddress address, int port) throws IOException
    {
        ServerSocket socket = new ServerSocket();
        try
        {
            // Reuse has to be set before bind to take effect; it lets a new bind take a port still
            // held by a recently closed connection.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(address, port));
        }
        catch (IOException e)
        {
            // The unbound socket is closed so a failed bind leaves nothing open, and serverSocket
            // keeps its earlier value.
            socket.close();
            throw e;
        }
        serverSocket = socket;
        Thread acceptThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                accept(serverSocket);
            }
        }, "ProxyServer-" + socket.getLocalPort());
        // Daemon, so the accept thread never keeps the process alive. Its name carries the port
        // actually bound, so binding with port 0 might give a name like ProxyServer-41235.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * The bound port, or -1 before bind.
     */
    public int getLocalPort()
    {
        // Read once into a local so that the null check and the call see the same socket.
        ServerSocket socket = serverSocket;
        return socket != null ? socket.getLocalPort() : -1;
    }

    @Override
    public synchronized void close() throws IOException
    {
        // The pool is shut down first, so a connection accepted while closing is rejected and
        // closed in accept instead of served.
        workers.shutdownNow();
        if (serverSocket != null)
        {
            serverSocket.close();
        }
    }

    private void accept(ServerSocket server)
    {
        // Loops until close: closing the socket makes a blocked accept throw SocketException,
        // which ends the loop.
        while (!server.isClosed())
        {
            try
            {
                final Socket client = server.accept();
                try
                {
                    workers.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            serve(client);
                        }
                    });
                }
                catch (RejectedExecutionException e)
                {
                    // the server is closing
                    client.close();
                    return;
                }
            }
            catch (SocketException e)
            {
                // the server socket was closed
                return;
            }
            catch (Exception e)
            {
                // Any other error is logged, and the loop goes on accepting.
                Logger.error("Proxy server accept failed: " + e.getMessage());
            }
        }
    }

    private void serve(Socket client)
    {
        try
        {
            BufferedSource source = Okio.buffer(Okio.source(client.getInputStream()));
            // readUtf8LineStrict throws EOFException if the stream ends before a line break; that
            // lands in the catch below, which only logs.
            String requestLine = source.readUtf8LineStrict();
            Headers.Builder headers = new Headers.Builder();
            String line;
            // Headers end at the first empty line; no request body is read here.
            while (!(line = source.readUtf8LineStrict()).isEmpty())
            {
                int colon = line.indexOf(':');
                if (colon > 0)
                {
                    headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            ProxyRequest request = new ProxyRequest(requestLine, headers.build(), Collections.<Integer>emptyList(), 0L, new okio.Buffer(), 0, client);
            // Read once, so a concurrent setRequestHandler cannot swap the handler between the
            // check and the call.
            RequestHandler handler = requestHandler;
            if (handler != null)
            {
                handler.handle(request, client);
            }
            else
            {
                client.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            }
            client.getOutputStream().flush();
        }
        catch (Exception e)
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("Proxy request failed: " + e.getMessage());
            }
        }
        finally
        {
            try
            {
                // Closing here ends the connection after every request, whether it was handled or
                // failed.
                client.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }
}
