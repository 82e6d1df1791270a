package com.zalnoren.profiler.api;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Tests the rules of the helper
 */
public class ProfilerHelperTest
{
  /**
   * executeProfCmd refuses a command it does not hand on, and an unknown API command
   */
  @Test
  public void executeProfCmdRefusesUnknownCommands()
  {
    assertThrows(IllegalArgumentException.class,
        () -> ProfilerHelper.executeProfCmd(IProfilerCommands.PROF_CMD_GET_SYSTEM_INFO, 0, 0, 0));
    assertThrows(IllegalArgumentException.class,
        () -> ProfilerHelper.executeProfCmd(IProfilerCommands.PROF_CMD_API, 1, 0, 0));
  }
}
