package com.zalnoren.profiler.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs through the jprof stand-in that surefire loads, as the
 * profiler client of one connection for the whole class.
 */
public class ProfilerClientTest
{
  /** The profiler client's connection */
  private static Socket client;
  /** Reads the lines that the profiled side writes to the client */
  private static BufferedReader fromProfiled;
  /** What prof_connect returned */
  private static int connectResult;
  /** The only array of points, for the client to ask for */
  private static final Point[] POINTS = { new Point(1, 2), new Point(3, 4) };

  /**
   * Connects the client while a thread waits in prof_connect
   * @throws Exception - when the connection fails
   */
  @BeforeClass
  public static void connect() throws Exception
  {
    final int port;
    // Port 0 lets the system pick a free port. The socket is closed again so that prof_connect can
    // listen on it.
    try (ServerSocket free = new ServerSocket(0))
    {
      port = free.getLocalPort();
    }
    // prof_connect waits for the client, so it runs on its own thread and the task carries its
    // result back.
    final FutureTask<Integer> connecting = new FutureTask<>(() -> ProfilerAPI.prof_connect(null, (short)port));
    new Thread(connecting).start();
    // Retries until prof_connect listens: at most 101 attempts, 50 ms apart, about five seconds.
    // After that the last ConnectException is thrown.
    for (int i = 0; client == null; i++)
    {
      try
      {
        client = new Socket("127.0.0.1", port);
      }
      catch (ConnectException ce)
      {
        if (i == 100)
        {
          throw ce;
        }
        Thread.sleep(50);
      }
    }
    // Reads fail after 10 seconds instead of hanging when an expected line never comes.
    client.setSoTimeout(10000);
    fromProfiled = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
    connectResult = connecting.get(10, TimeUnit.SECONDS).intValue();
  }

  /**
   * Closes the client
   * @throws Exception - when closing fails
   */
  @AfterClass
  public static void disconnect() throws Exception
  {
    client.close();
  }

  /**
   * The started helper and the application send commands to the client
   * @throws Exception - when reading fails
   */
  @Test
  public void connectsAndSendsCommands() throws Exception
  {
    assertEquals(ProfilerAPI.API_ERR_OK, connectResult);
    assertEquals(ProfilerAPI.API_ERR_OK, ProfilerAPI.prof_execute_cmd(
        IProfilerCommands.PROF_CMD_API, IProfilerCommands.PROF_API_EXT_MARK_START, 0, 0));
    // Each command reaches the client as one line: "cmd", then the command and its three
    // arguments.
    assertEquals("cmd 127 80 0 0", fromProfiled.readLine());
    assertEquals(ProfilerAPI.API_ERR_OK, ProfilerHelper.executeProfCmd(
        IProfilerCommands.PROF_CMD_CPU_SAMPLE_ON, 1, 2, 3));
    assertEquals("cmd 50 1 2 3", fromProfiled.readLine());
  }

  /**
   * The client asks for the objects of a class and the worker renders them
   * @throws Exception - when the connection fails
   */
  @Test
  public void rendersTheObjectsOfAClass() throws Exception
  {
    // The client asks by the JVM name of the array class. POINTS is the only such array, hence "1
    // objects".
    final String name = POINTS.getClass().getName();
    client.getOutputStream().write((name + "\n").getBytes("UTF-8"));
    assertEquals("class " + name + ": 1 objects", fromProfiled.readLine());
    // The rendering spans two lines: the header, then the elements.
    final String answer = fromProfiled.readLine() + "\n" + fromProfiled.readLine();
    // The object number is not fixed. \Q...\E makes the brackets and braces match literally.
    assertTrue(answer, answer.matches("object [0-9]+: \\QProfilerClientTest$Point[2]\n{(1,2),(3,4)}\\E"));
  }

  /**
   * The worker skips a job with no object and a cancel job, answers a
   * failing toString with the throwable, and goes on with the next job
   * @throws Exception - when reading fails
   */
  @Test
  public void workerGoesOnAfterFailedJobs() throws Exception
  {
    // Its toString throws, so the worker's answer is the throwable's own string.
    final Object failing = new Object()
    {
      public String toString()
      {
        throw new IllegalStateException("no string");
      }
    };
    ProfilerHelper.executeHelperCmd(ProfilerHelper.PROF_HELPER_CHECKWORKER, 0, 0, null);
    ProfilerHelper.executeHelperCmd(ProfilerHelper.PROF_HELPER_TOSTRING, 1001, 0, null);
    ProfilerHelper.executeHelperCmd(ProfilerHelper.PROF_HELPER_TOSTRING_CANCEL, 1002, 0, "cancelled");
    ProfilerHelper.executeHelperCmd(ProfilerHelper.PROF_HELPER_TOSTRING, 1003, 0, failing);
    ProfilerHelper.executeHelperCmd(ProfilerHelper.PROF_HELPER_TOSTRING, 1004, 0, "next");
    // Jobs 1001 (no object) and 1002 (cancel) write nothing, so the next line belongs to 1003.
    assertEquals("object 1003: java.lang.IllegalStateException: no string", fromProfiled.readLine());
    assertEquals("object 1004: next", fromProfiled.readLine());
  }

  /** A class of the test's own, with its own toString */
  static final class Point
  {
    private final int x;
    private final int y;

    Point(int aX, int aY)
    {
      this.x = aX;
      this.y = aY;
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
      return "(" + x + "," + y + ")";
    }
  }
}
