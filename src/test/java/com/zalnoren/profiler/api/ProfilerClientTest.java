package com.zalnoren.profiler.api;

import static org.junit.Assert.assertEquals;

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

  /**
   * Connects the client while a thread waits in prof_connect
   * @throws Exception - when the connection fails
   */
  @BeforeClass
  public static void connect() throws Exception
  {
    final int port;
    try (ServerSocket free = new ServerSocket(0))
    {
      port = free.getLocalPort();
    }
    final FutureTask<Integer> connecting = new FutureTask<>(() -> ProfilerAPI.prof_connect(null, (short)port));
    new Thread(connecting).start();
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
    assertEquals("cmd 127 80 0 0", fromProfiled.readLine());
    assertEquals(ProfilerAPI.API_ERR_OK, ProfilerHelper.executeProfCmd(
        IProfilerCommands.PROF_CMD_CPU_SAMPLE_ON, 1, 2, 3));
    assertEquals("cmd 50 1 2 3", fromProfiled.readLine());
  }
}
