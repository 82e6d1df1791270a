import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.zalnoren.profiler.api.IProfilerCommands;
import com.zalnoren.profiler.api.ProfilerAPI;
import com.zalnoren.profiler.api.ProfilerHelper;

/**
 * A short profiled application: waits for the profiler client, sends it two
 * commands and holds arrays of its own items for the client to look at.
 */
public class ProfiledApp
{
  /** The items that the client can look at */
  private static final Item[] ITEMS = { new Item("apple", 3), new Item("pear", 5), null };
  /** A two-dimensional array of items */
  private static final Item[][] GRID = { { new Item("a1", 1), new Item("a2", 2) }, { new Item("b1", 10) } };

  /**
   * Runs the example
   * @param aArgs - the port to wait for the profiler client at
   * @throws Exception - when reading the console fails
   */
  public static void main(String[] aArgs) throws Exception
  {
    // The cast keeps only the low 16 bits, so ports above 32767 arrive negative: 40000 becomes
    // -25536. A missing argument throws before anything is printed.
    final short port = (short)Integer.parseInt(aArgs[0]);
    System.out.println("Waiting for the profiler client on port " + aArgs[0]);
    // prof_connect waits here until the client connects, which is why the message is printed
    // before it.
    System.out.println("prof_connect: " + ProfilerAPI.prof_connect(null, port));
    System.out.println("mark start: " + ProfilerAPI.prof_execute_cmd(
        IProfilerCommands.PROF_CMD_API, IProfilerCommands.PROF_API_EXT_MARK_START, 0, 0));
    System.out.println("cpu sample on: " + ProfilerHelper.executeProfCmd(
        IProfilerCommands.PROF_CMD_CPU_SAMPLE_ON, 0, 0, 0));
    System.out.println("Holding " + ITEMS.length + " items and a grid of " + GRID.length + " rows; press Enter to end");
    // Blocks until Enter so the arrays stay reachable while the client looks at them. End of input
    // also ends main.
    new BufferedReader(new InputStreamReader(System.in)).readLine();
  }

  /** A small item of the application */
  static final class Item
  {
    private final String name;
    private final int count;

    Item(String aName, int aCount)
    {
      this.name = aName;
      this.count = aCount;
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
      return name + " x" + count;
    }
  }
}
