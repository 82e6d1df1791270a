package com.zalnoren.profiler.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.felix.framework.ModuleImpl;
import org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader;
import org.junit.Test;
import org.knopflerfish.framework.BundleClassLoader;

/**
 * Tests the rules of the helper
 */
public class ProfilerHelperTest
{
  /** The helper whose rendering is tested */
  private final ProfilerHelper helper = new ProfilerHelper();

  /**
   * executeProfCmd refuses a command it does not hand on, and an unknown API command
   */
  @Test
  public void executeProfCmdRefusesUnknownCommands()
  {
    // PROF_CMD_GET_SYSTEM_INFO is not handed on, and 1 is not a known API command.
    assertThrows(IllegalArgumentException.class,
        () -> ProfilerHelper.executeProfCmd(IProfilerCommands.PROF_CMD_GET_SYSTEM_INFO, 0, 0, 0));
    assertThrows(IllegalArgumentException.class,
        () -> ProfilerHelper.executeProfCmd(IProfilerCommands.PROF_CMD_API, 1, 0, 0));
  }

  /**
   * startNativeThread returns when the native helper fails to start: here in a
   * copy of the helper whose natives nothing binds
   * @throws Exception - when the copy can't be loaded or called
   */
  @Test(timeout = 20000)
  public void startNativeThreadReturnsWhenTheHelperFails() throws Exception
  {
    // The null parent loads a fresh copy of the helper from its own code location, with no natives
    // bound. The timeout catches a hang.
    try (URLClassLoader unbound = new URLClassLoader(
        new URL[] { ProfilerHelper.class.getProtectionDomain().getCodeSource().getLocation() }, null))
    {
      final Method start = unbound.loadClass(ProfilerHelper.class.getName()).getDeclaredMethod("startNativeThread");
      start.setAccessible(true);
      start.invoke(null);
    }
  }

  /**
   * Arrays: the header on the outermost array only, truncation, line breaks,
   * self-references; and null
   */
  @Test
  public void rendersArrays()
  {
    final int[] longArray = new int[40];
    for (int i = 0; i < longArray.length; i++)
    {
      longArray[i] = i;
    }
    // Eight values per line, with later lines indented by one space. After 31 values the rest is
    // shown as "...".
    assertEquals("int[40]\n{0,1,2,3,4,5,6,7,\n 8,9,10,11,12,13,14,15,\n 16,17,18,19,20,21,22,23,\n"
        + " 24,25,26,27,28,29,30,...}", helper.doToString(longArray));
    // Only the outer array gets the "String[2][]" header. Inner arrays show only their elements.
    assertEquals("String[2][]\n{{a},\n {b,c}}", helper.doToString(new String[][] { { "a" }, { "b", "c" } }));
    final Object[] self = new Object[2];
    self[0] = "x";
    self[1] = self;
    // The element that refers back to the array renders as "..." instead of recursing.
    assertEquals("Object[2]\n{x,...}", helper.doToString(self));
    assertEquals("null", helper.doToString(null));
  }

  /**
   * Known bundle class loaders are described by their bundle
   */
  @Test
  public void rendersBundleClassLoaders()
  {
    // These classes are not class loaders. The helper goes by the class name and reads the bundle
    // through getBundle.
    assertEquals("EclipseClassLoader for org.example.eclipse", helper.doToString(new DefaultClassLoader()));
    assertEquals("KnopflerfishClassLoader for org.example.knopflerfish", helper.doToString(new BundleClassLoader()));
    assertEquals("FelixClassLoader for org.example.felix", helper.doToString(new ModuleImpl.ModuleClassLoader()));
  }
}
