package com.galderia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in, not the real service: a small local HTTP server in place of the podcast host and the live stream's
 * server. It serves feeds and audio files from a folder, a live audio stream at /stream (the folder's stream.wav
 * sent over and over in real time), and the stream server's status page /7.html built from its own state: current listeners,
 * stream status, peak, max, unique listeners, bitrate and song title.
 */
public class StandInServer
{
  /** The port that the shipped URLs name. */
  public static final int PORT = 8089;
  public static final int MAX_LISTENERS = 32;
  public static final int BITRATE = 64;

  private static StandInServer running;

  private final HttpServer server;
  private final File folder;
  private final Set<String> uniqueListeners = new HashSet<>();
  private int listeners;
  private int peakListeners;
  public volatile String songTitle = "Stand-in live stream";
  public volatile boolean online = true;
  /** How many times a stream connection sends stream.wav before it ends. */
  public volatile int streamRepeats = 20;

  private StandInServer(File folder) throws IOException
  {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.createContext("/", this::handle);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    server.start();
  }

  /**
   * Starts the server on {@link #PORT} serving the folder, or returns the one already running.
   */
  public static synchronized StandInServer start(File folder) throws IOException
  {
    if (running == null)
    {
      running = new StandInServer(folder);
    }
    return running;
  }

  public synchronized void stop()
  {
    server.stop(0);
    running = null;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    try
    {
      if (path.equals("/7.html"))
      {
        send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
      }
      else if (path.equals("/stream"))
      {
        stream(exchange);
      }
      else
      {
        File file = new File(folder, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
        {
          send(exchange, 404, "text/html", "<html>Not found</html>".getBytes(StandardCharsets.UTF_8));
        }
        else
        {
          send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
        }
      }
    }
    finally
    {
      exchange.close();
    }
  }

  private synchronized String statusPage()
  {
    return "<html><body>" + listeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
        + uniqueListeners.size() + "," + BITRATE + "," + songTitle + "</body></html>";
  }

  private void stream(HttpExchange exchange) throws IOException
  {
    byte[] audio = Files.readAllBytes(new File(folder, "stream.wav").toPath());
    synchronized (this)
    {
      listeners++;
      peakListeners = Math.max(peakListeners, listeners);
      uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }
    try
    {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      for (int i = 0; i < streamRepeats; i++)
      {
        out.write(audio);
        out.flush();
        // Live: each piece goes out in the time it plays.
        Thread.sleep(200);
      }
      out.close();
    }
    catch (IOException | InterruptedException e)
    {
      // The listener went away.
    }
    finally
    {
      synchronized (this)
      {
        listeners--;
      }
    }
  }

  private static String contentType(String path)
  {
    if (path.endsWith(".xml"))
    {
      return "application/rss+xml";
    }
    if (path.endsWith(".wav"))
    {
      return "audio/wav";
    }
    if (path.endsWith(".mp3"))
    {
      return "audio/mpeg";
    }
    return "text/html";
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
  }
}
