package com.zalnoren.profiler.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Java side of the native profiler helper: runs the native helper thread
 * and executes the helper jobs (like object toString) on a worker thread.
 */
public final class ProfilerHelper implements Runnable
{
  /** Debug logs */
  private static final boolean DEBUG = Boolean.getBoolean("prof.helper.debug");
  /** The timeout that the profiler worker will tolerate in msecs */
  private static final long WORKER_TIMEOUT = Integer.getInteger("prof.helper.timeout", 600000).intValue();
  /**
   * Sets the maximum number of elements that will be processed for arrays.
   * The option {@code -Dprof.helper.maxarrlen=31} sets the maximum elements to
   * {@code 31}. If the array is greater than {@code 31}, the data is truncated
   * using {@link #ELLIPSES}
   */
  private static final int MAX_ARRAY_DATA = Integer.getInteger("prof.helper.maxarrlen", 31).intValue();
  /** Number of elements for a one line */
  private static final int MAX_LINE_DATA = Integer.getInteger("prof.helper.maxlinelen", 8).intValue();
  /** If this is true, array toString to be disabled and to be used the base Object.toString */
  private static final boolean TOSTR_ARRAY_DISABLE = Boolean.getBoolean("prof.helper.tostrarr.disable");
  /** The name of the worker thread that will called obj toStr */
  public static final String WORKER_THREAD_NAME = "[ProfilerHelper][worker][Daemon]";
  /** The name of the thread that runs the native helper */
  public static final String NATIVE_THREAD_NAME = "[ProfilerHelper][native][Daemon]";
  /** Bundle's class loader tags */
  public static final String ECLIPSE_BUNDLE_TAG = "EclipseClassLoader for ";
  public static final String KNOPFLERFISH_BUNDLE_TAG = "KnopflerfishClassLoader for ";
  public static final String FELIX_BUNDLE_TAG = "FelixClassLoader for ";

  /** Profiler helper commands */
  public static final int PROF_HELPER_CHECKWORKER = 0;
  public static final int PROF_HELPER_TOSTRING = 1;
  public static final int PROF_HELPER_TOSTRING_CANCEL = 2;
  /**
   * Response command sent back to the native side through the Object overload of prof_execute_cmd.
   */
  public static final int PROF_HELPER_TOSTRING_RSP = 4097;

  /** Marker for skipped or self-referencing data */
  private static final String ELLIPSES = "...";
  /** The helper version reported to the native code */
  private static final int HELPER_VERSION = 640;
  /** The single helper instance */
  private static final ProfilerHelper JPH_INST = new ProfilerHelper();
  /** Guards the native thread being started */
  private final Object thWait = new Object();
  /** The profiler worker jobs queue */
  private final List workerJobs = new ArrayList();
  /** The profiler native thread */
  private Thread nativeThread;
  /** The worker thread */
  private HelperWorker helperWorker;
  /** Indicates if native thread is running (started and inited) */
  private volatile boolean thNativeRunning;

  /**
   * Defaults
   */
  ProfilerHelper()
  {
    if (DEBUG)
    {
      debug("Instance created. Worker timeout: " + WORKER_TIMEOUT);
    }
    this.thNativeRunning = false;
  }

  /**
   * Starts the native helper thread and waits until it reports that it's running,
   * ends or the caller is interrupted
   * @see #nativeRunning()
   */
  static void startNativeThread()
  {
    if (DEBUG)
    {
      debug("startNativeThread called");
    }

    JPH_INST.nativeThread = new Thread(JPH_INST, NATIVE_THREAD_NAME);
    JPH_INST.nativeThread.setDaemon(true);
    JPH_INST.nativeThread.start();

    synchronized(JPH_INST.thWait)
    {
      // The loop re-checks after every wake-up, so a spurious notify does not end the wait early.
      // It also stops once the native thread has died without reporting that it is running.
      while (!JPH_INST.thNativeRunning && JPH_INST.nativeThread.isAlive())
      {
        try
        {
          // A dying thread never notifies thWait, so the wait is bounded at 5000 ms and isAlive is
          // checked again each round.
          JPH_INST.thWait.wait(5000);
        }
        catch (InterruptedException ie)
        {
          // keep the interrupt for the caller and stop waiting
          Thread.currentThread().interrupt();
          // The method can return here before the native side is running. Later executeProfCmd
          // calls then throw IllegalStateException.
          break;
        }
      }
    }
    
    if (DEBUG)
    {
      debug("startNativeThread finished");
    }
  }

  /**
   * Called by the native code
   * @return reports the helper version
   */
  static int getHelperVersion()
  {
    return HELPER_VERSION;
  }

  /**
   * Called by the native Thread, to inform Java part that it's running
   */
  static void nativeRunning()
  {
    // The flag is set and notified under the same lock the waiter checks it under, so the notify
    // cannot fall between the check and wait().
    synchronized(JPH_INST.thWait)
    {
      JPH_INST.thNativeRunning = true;
      JPH_INST.thWait.notifyAll();
    }
  }

  /**
   * Starts the worker if necessary or check the current one if time out is set
   */
  void checkStartWorker()
  {
    // This runs on the thread calling executeHelperCmd and is not synchronized. helperWorker is
    // read and replaced only from here.
    if (helperWorker != null)
    {
      if (!helperWorker.isTimeOuted())
      {
        // The worker is not time outed
        return;
      }
      if (DEBUG)
      {
        debug("Worker time-outed on job");
      }
      // A job stuck in toString cannot be interrupted. The old worker is only flagged and leaves
      // after its current job, and a fresh worker takes over the shared workerJobs queue.
      helperWorker.stopWorker();
      helperWorker= null;
    }
    if (DEBUG)
    {
      debug("Creating worker thread");
    }
    helperWorker = new HelperWorker();
    final Thread workerThread = new Thread(helperWorker, WORKER_THREAD_NAME);
    workerThread.setDaemon(true);
    workerThread.start();
  }

  /**
   * @see Runnable#run()
   */
  public void run()
  {
    if (DEBUG)
    {
      debug("Thread started");
    }
    try
    {
      if (DEBUG)
      {
        debug("Starting native helper");
      }
      // If this throws or returns, run() ends and the thread dies. startNativeThread then stops
      // waiting through its isAlive check.
      int res = prof_start_helper(0);
      if (DEBUG)
      {
        debug("Native helper finish res: " + res);
      }
    }
    catch (Throwable t)
    {
      if (DEBUG)
      {
        debug("Native helper failed to start", t);
      }
    }
    if (DEBUG)
    {
      debug("Thread finish");
    }
  }

  /**
   * Handles the helper commands. Called by the jni code
   * @param aCmd - The command to handle
   * @param aParamInt1 - The first integer param (usually objID)
   * @param aParamInt2 - The second integer param
   * @param aParamObj - A generic Object type of param
   * @return {@code 0}
   */
  public static int executeHelperCmd(int aCmd, int aParamInt1, int aParamInt2, Object aParamObj)
  {
    if (DEBUG)
    {
      debug(
          "Execute cmd: " + aCmd + "\r\n" +
          "  paramInt1: " + aParamInt1 + "(0x" + Integer.toHexString(aParamInt1) + ")" +
          "  paramInt2: " + aParamInt2 + "(0x" + Integer.toHexString(aParamInt2) + ")"
      );
    }
    // Only the worker check runs on the calling thread, so that thread never blocks in user
    // toString code. Other commands, known or not, are queued. Failures show up on the worker
    // thread, never to this caller.
    if (aCmd == PROF_HELPER_CHECKWORKER)
    {
      // Executed on the calling thread, all other commands are queued for the worker
      JPH_INST.checkStartWorker();
    }
    else
    {
      final WorkerJob job = new WorkerJob(aCmd, aParamInt1, aParamInt2, aParamObj);
      synchronized(JPH_INST.workerJobs)
      {
        JPH_INST.workerJobs.add(job);
        JPH_INST.workerJobs.notifyAll();
      }
    }

    // The result of a queued job is sent back later through PROF_HELPER_TOSTRING_RSP with the same
    // two ints. This return value carries nothing.
    return 0;
  }
  
  /**
   * Executes the worker job
   * @param aJob the job to execute
   */
  void doWorkerJob(final WorkerJob aJob)
  {
    if (DEBUG)
    {
      debug("doWorkerJob: " + aJob);
    }

    switch (aJob.cmd)
    {
      case PROF_HELPER_TOSTRING:
        if (aJob.paramObj == null)
        {
          // This is thrown to the worker loop, which swallows it, so no response is sent for this
          // job.
          throw new IllegalArgumentException("Object is null");
        }
        String st;
        try
        {
          st = doToString(aJob.paramObj);
        }
        catch (Throwable t)
        {
          // A failing toString still produces a response: the throwable's text stands in for the
          // object's text.
          st = t.toString();
        }
        if (DEBUG)
        {
          debug("[PROF_HELPER_TOSTRING] objID: " + aJob.paramInt1 + " objToStr: " + st);
        }
        try
        {
          prof_execute_cmd(PROF_HELPER_TOSTRING_RSP, aJob.paramInt1, aJob.paramInt2, st);
        }
        catch (Throwable t)
        {
          if (DEBUG)
          {
            debug("[PROF_HELPER_TOSTRING] Failed to send response", t);
          }
        }
        // Drops the reference so the profiled object is not kept reachable through the job.
        aJob.paramObj = null;
        break;

      // A cancel reaching the worker is treated like any unknown command and is rejected.
      case PROF_HELPER_TOSTRING_CANCEL:
      default:
        throw new IllegalArgumentException("Illegal profiler helper command: " + aJob.cmd);
    }
  }

  /**
   * Calls the toString on the given Object and for Array Object properly handle the call.
   * <p>
   * @param aObj - The Object to get the string.
   * @return The array String or the toString value for this Object type.
   */
  public String doToString(Object aObj)
  {
    return doToString(aObj, null);
  }

  /**
   * Calls the toString on the given Object and for Array Object properly handle the call.
   * <p>
   * @param aObj - The Object to get the string.
   * @param aRefs - The references Set (marker) for self-references of an Object.
   * @return The array String or the toString value for this Object type.
   */
  public String doToString(Object aObj, Set aRefs)
  {
    if (aObj == null)
    {
      return "null";
    }

    // With the flag set, arrays and bundle class loaders both get their plain toString.
    if (TOSTR_ARRAY_DISABLE)
    {
      return aObj.toString();
    }
    final StringArrayBuilder arrBuild;
    int i;
    if (aObj instanceof Object[])
    {
      Object arrObj[] = (Object[])aObj;
      if (aRefs == null)
      {
        aRefs = new HashSet();
      }
      // The builder is made before this array goes into aRefs. Only a call with a null or empty
      // set prints the type header, so only the outermost array gets one.
      arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 64, aRefs);
      // Arrays are never removed from aRefs. Any Object[] met a second time in the same tree
      // prints as "...", not only one that contains itself. Primitive arrays are never added.
      aRefs.add(arrObj);
      for (i = 0; arrBuild.hasNext(); i++)
      {
        if (aRefs.contains(arrObj[i]))
        {
          // We reflect back to the caller array Object. Just skip it
          // We do not call the Object.toString to avoid the infinite loop
          arrBuild.append(ELLIPSES);
        }
        else
        {
          arrBuild.append(doToString(arrObj[i], aRefs));
        }
      }
    }
    else
    {
      if (aObj instanceof boolean[])
      {
        boolean arrObj[] = (boolean[])aObj;
        // The third argument of each builder is only a per-element capacity hint for the buffer.
        // It does not limit the output.
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 10, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else if (aObj instanceof char[])
      {
        char arrObj[] = (char[])aObj;
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 4, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else if (aObj instanceof byte[])
      {
        byte arrObj[] = (byte[])aObj;
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 8, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else if (aObj instanceof short[])
      {
        short arrObj[] = (short[])aObj;
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 8, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else if (aObj instanceof int[])
      {
        int arrObj[] = (int[])aObj;
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 16, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else if (aObj instanceof long[])
      {
        long arrObj[] = (long[])aObj;
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 32, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else if (aObj instanceof float[])
      {
        float arrObj[] = (float[])aObj;
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 32, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else if (aObj instanceof double[])
      {
        double arrObj[] = (double[])aObj;
        arrBuild = new StringArrayBuilder(arrObj, arrObj.length, 32, aRefs);
        for (i = 0; arrBuild.hasNext(); i++)
        {
          arrBuild.append(arrObj[i]);
        }
      }
      else
      {
    	//
    	// Known bundle class loaders are described by their bundle.
    	//
        if (aObj.getClass().getName().equals("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader"))
        {
          try
          {
            Method method = aObj.getClass().getMethod("getBundle", (java.lang.Class[])null);
            Object result = method.invoke(aObj, (Object[])null);
            if (result != null)
            {
            	return ECLIPSE_BUNDLE_TAG + result;
            }
          }
          catch (Throwable e)
          {
            return aObj.toString();
          }
        }
        else if (aObj.getClass().getName().equals("org.knopflerfish.framework.BundleClassLoader"))
        {
          try
          {
            // getDeclaredMethod only finds a method declared on this exact class. setAccessible is
            // needed because it may not be public.
            Method method = aObj.getClass().getDeclaredMethod("getBundle", (java.lang.Class[])null);
            method.setAccessible(true);
            Object result = method.invoke(aObj, (Object[])null);
            if (result != null)
            {
              try
              {
                // The symbolic name is preferred. The location is tried only when getSymbolicName
                // does not exist; any other failure keeps the bundle object itself.
                method = result.getClass().getMethod("getSymbolicName", (java.lang.Class[])null);
                Object result2 = method.invoke(result, (Object[])null);
                if (result2 != null)
                {
                  result = result2;
                }
              }
              catch (NoSuchMethodException nsmex)
              {
                //
                // If the previous method fails this one should be called
                //
                try
                {
                  method = result.getClass().getMethod("getLocation", (java.lang.Class[])null);
                  method.setAccessible(true);
                  Object result2 = method.invoke(result, (Object[])null);
                  if (result2 != null)
                  {
                    result = result2;
                  }
                }
                catch (Throwable t)
                {
                  // no way to handle this
                }
              }
              catch (Throwable t)
              {
            	  // no way to handle this
              }
              
              return KNOPFLERFISH_BUNDLE_TAG + result;
              
            }
          }
          catch (Throwable t)
          {
            return aObj.toString();
          }
        }
        else if (aObj.getClass().getName().equals("org.apache.felix.framework.ModuleImpl$ModuleClassLoader")
            || aObj.getClass().getName().equals("org.apache.felix.framework.ModuleImpl$ModuleClassLoaderJava5"))
        {        	
          try
          {
            // Unlike the other loaders, a failure here is swallowed and ends in the plain toString
            // below.
            Method method = aObj.getClass().getMethod("getBundle", (java.lang.Class[])null);
            Object result = method.invoke(aObj, (Object[])null);
            if (result != null)
            {
              return FELIX_BUNDLE_TAG + result;
            }
          }
          catch (Throwable t)
          {
              // no way to handle this
          }
        }

        return aObj.toString();
      }
    }
    // For example, a top-level int[][] {{1,2,3},{4,5,6}} gives "int[2][]\n{{1,2,3},\n {4,5,6}}",
    // and an empty int[] gives "int[0]\n{}".
    return arrBuild.toString();
  }

  /**
   * Helper executor for the profiler commands
   * @param aCmd - The profiler command
   * @param aParam1 - The first command parameter
   * @param aParam2 - The second command parameter
   * @param aParam3 - The third command parameter
   * @return 0 on success
   * @throws IllegalArgumentException - on invalid command or parameter
   * @throws IllegalStateException - when the native thread is not running
   */
  public static int executeProfCmd(int aCmd, int aParam1, int aParam2, int aParam3)
  {
    // Commands are refused until the native thread has called nativeRunning.
    if (!JPH_INST.thNativeRunning)
    {
      throw new IllegalStateException("Native thread not running");
    }
    switch (aCmd)
    {
      case IProfilerCommands.PROF_CMD_EXIT:
      case IProfilerCommands.PROF_CMD_DISCONNECT:
      case IProfilerCommands.PROF_CMD_GC:
      case IProfilerCommands.PROF_CMD_SUSPEND_ALL:
      case IProfilerCommands.PROF_CMD_RESUME_ALL:
      case IProfilerCommands.PROF_CMD_MEM_ON:
      case IProfilerCommands.PROF_CMD_MEM_OFF:
      case IProfilerCommands.PROF_CMD_CPU_SAMPLE_ON:
      case IProfilerCommands.PROF_CMD_CPU_SAMPLE_OFF:
      case IProfilerCommands.PROF_CMD_CPU_TIME_ON:
      case IProfilerCommands.PROF_CMD_CPU_TIME_OFF:
      case IProfilerCommands.PROF_CMD_MON_ON:
      case IProfilerCommands.PROF_CMD_MON_OFF:
      case IProfilerCommands.PROF_CMD_VM_ON:
      case IProfilerCommands.PROF_CMD_VM_OFF:
      case IProfilerCommands.PROF_CMD_DUMP_HEAP:
      case IProfilerCommands.PROF_CMD_DUMP_MONITORS:
        // Only the listed commands reach the native side; anything else throws before any native
        // call.
        return prof_execute_cmd(aCmd, aParam1, aParam2, aParam3);
        
      case IProfilerCommands.PROF_CMD_API:
        switch (aParam1)
        {
          case IProfilerCommands.PROF_API_EXT_MARK_START:
          case IProfilerCommands.PROF_API_EXT_MARK_CONT:
          case IProfilerCommands.PROF_API_EXT_MARK_END:
          case IProfilerCommands.PROF_API_EXT_MARK_RESET:
          case IProfilerCommands.PROF_API_EXT_TEMPS_KEEP_ON:
          case IProfilerCommands.PROF_API_EXT_TEMPS_KEEP_OFF:
          case IProfilerCommands.PROF_API_EXT_TEMPS_CLEAR:
          case IProfilerCommands.PROF_API_EXT_EXPORT_DATA:
          case IProfilerCommands.PROF_API_EXT_EXPORT_TEXT:
          case IProfilerCommands.PROF_API_EXT_EXPORT_XML:
            return prof_execute_cmd(aCmd, aParam1, aParam2, aParam3);
          
          default:
            throw new IllegalArgumentException("Invalid param: " + aParam1 + " for PROF_CMD_API");
        }
      
      default:
        throw new IllegalArgumentException("Invalid cmd: " + aCmd);
    }
  }

  /** Native methods - jprof wrappers */
  static native int prof_start_helper(int par1);
  /**
   * Object overload, used to send the toString text back.
   */
  static native int prof_execute_cmd(int cmd, int par1, int par2, Object par3);
  static native int prof_execute_cmd(int cmd, int par1, int par2, int par3);
  
  /**
   * Debug string writer
   * @param aMsg - the msg to write to std out
   */
  private static void debug(String aMsg)
  {
    debug(aMsg, null);
  }
  
  /**
   * Debug and error Object writer
   * @param aMsg - the msg to write to std out
   * @param aThrow - the error to log, or {@code null}
   */
  private static void debug(String aMsg, Throwable aThrow)
  {
    if (DEBUG)
    {
      System.out.println("[ProfilerHelper] " + aMsg);
      if (aThrow != null)
      {
        aThrow.printStackTrace();
      }
    }
  }

  /** Main helper profiler queue worker */
  private final class HelperWorker implements Runnable
  {
    /**
     * indicates that we're running the worker, otherwise it means we're stopping
     * This var should be {@code volatile} to be valid for the created {@link Thread}
     * instances from {@link ProfilerHelper}
     */
    private volatile boolean isRunning = true;
    /**
     * indicates the start time when we started the job (executed work)
     */
    private long jobStartTime = 0;

    HelperWorker()
    {
    }

    /**
     * Stops this worker by setting its running variable to {@code false}
     */
    private void stopWorker()
    {
      // Set under the queue lock and followed by notifyAll, so a worker waiting on an empty queue
      // wakes up and sees the flag.
      synchronized(workerJobs)
      {
        this.isRunning = false;
        workerJobs.notifyAll();
      }
    }

    /**
     * Checks if the worker is timed out on job
     * @return - {@code true} if we're running an job for more than
     * {@link ProfilerHelper#WORKER_TIMEOUT} time, otherwise {@code false}
     */
    private boolean isTimeOuted()
    {
      synchronized(workerJobs)
      {
        // The start time is zero only while no job is being executed, so an idle worker never
        // times out.
        if (jobStartTime == 0)
        {
          // Nothing is running for now
          return false;
        }
        // The worked timedout if the current msec - the start time is greater than wait time
        return (System.currentTimeMillis() - jobStartTime) > WORKER_TIMEOUT;
      }
    }

    /**
     * @see Runnable#run()
     */
    public void run()
    {
      if (DEBUG)
      {
        debug("[WORKER] Thread started");
      }
      WorkerJob job;
      while (isRunning)
      {
        job = null;
        synchronized(workerJobs)
        {
          // The start time is reset and set under the queue lock, which is also what isTimeOuted
          // reads under.
          jobStartTime = 0;
          if (workerJobs.isEmpty())
          {
            try
            {
              // The wait is bounded so the loop re-reads isRunning at least every 5000 ms.
              workerJobs.wait(5000);
            }
            catch (InterruptedException ie)
            {
              // The thread has been interrupted - stop the thread now
              if (DEBUG)
              {
                debug("[WORKER] Was interrupted");
              }
              isRunning = false;
            }
          }
          else
          {
            job = (WorkerJob)workerJobs.get(0);
            workerJobs.remove(0);
          }
          if (job != null)
          {
            jobStartTime = System.currentTimeMillis();
          }
        }
        if (!isRunning)
        {
          // Means that we have been stopped after the wait has been reached
          break;
        }
        if (job != null)
        {
          try
          {
            doWorkerJob(job);
          }
          catch (Throwable t)
          {
            // Every job failure is swallowed so a single bad job does not end the worker.
            if (DEBUG)
            {
              debug("[WORKER] doWorkerJob failed", t);
            }
          }
        }
      }
      if (DEBUG)
      {
        debug("[WORKER] Thread finish");
      }
    }
  }

  /** We represent each profiler command as a job of given type */
  private static final class WorkerJob
  {
    private final int cmd;
    private final int paramInt1;
    private final int paramInt2;
    private Object paramObj;

    WorkerJob(int aCmd, int aParamInt1, int aParamInt2, Object aParamObj)
    {
      this.cmd = aCmd;
      this.paramInt1 = aParamInt1;
      this.paramInt2 = aParamInt2;
      this.paramObj = aParamObj;
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
      // hashCode is not overridden here, so the identity hash tells separate jobs apart in the
      // debug log.
      return "[WorkerJob][" + hashCode() + "] cmd: " + cmd + "\r\n" +
          "  paramInt1: " + paramInt1 + "(0x" + Integer.toHexString(paramInt1) +
          "  paramInt2: " + paramInt2 + "(0x" + Integer.toHexString(paramInt2) + ")";
    }
  }

  /**
   * String Array Object builder for our needs - optimal processing.
   * <p>
   * @see ProfilerHelper#doToString(Object, Set)
   */
  private static final class StringArrayBuilder
  {
    /** Index to be refreshed at each hasNext and used by the append methods */
    private int index;
    /** The length of the array */
    private final int lenArray;
    /** The short array length - used when the lenArray is greater than {@link ProfilerHelper#MAX_ARRAY_DATA} */
    private final int lenShort;
    /**
     * The string buffer delegate, created with capacity of the processed
     * elements count * aSize
     */
    private final StringBuffer sb;

    /**
     * Defaults
     * <p>
     *
     * @param aObject - The Array Object for processing
     * @param aLen - The array length
     * @param aSize - The size of each array object to pass to the string buffer - it's the buffer size
     * @param aRefs - the marker for arrays check "self-reference of an array with itself"
     * @see ProfilerHelper#doToString(Object, Set)
     */
    StringArrayBuilder(Object aObject, int aLen, int aSize, Set aRefs)
    {
      lenArray = aLen;
      // Output is capped at MAX_ARRAY_DATA elements: with the default 31, a 40-element array
      // prints 31 elements and then ",...".
      lenShort = aLen > MAX_ARRAY_DATA ? MAX_ARRAY_DATA : aLen;
      sb = new StringBuffer(lenShort * aSize);

      if (aRefs == null || aRefs.isEmpty())
      {
        // Only the outermost array gets the type and length header
        int dim = this.appendSimpleName(aObject.getClass());
        sb.append('[').append(aLen).append(']');
        for (int i = 0; i < dim; i++)
        {
          sb.append("[]");
        }
        sb.append('\n');
      }
      sb.append('{');
    }

    /**
     * Appends the simple name of the class (or of the array's innermost
     * component type) to sb.
     * <p>
     *
     * @param aCls - the class to process
     * @return -1 for a non array class, otherwise the array dimensions - 1
     */
    private int appendSimpleName(Class aCls)
    {
      if (aCls.isArray())
      {
        // This recurses down to the innermost component type. Each array level adds one to the -1
        // returned by the base case.
        return this.appendSimpleName(aCls.getComponentType()) + 1;
      }
      else
      {
        final String simpleName = aCls.getName();
        // Only the package prefix is cut off; a nested class keeps its "$" name.
        sb.append(simpleName.substring(simpleName.lastIndexOf('.') + 1));
        return -1;
      }
    }

    /**
     * @return {@code true} means there are more Objects to be processed.
     */
    private boolean hasNext()
    {
      // Must be called once before each append, since it writes the separator. The loop must
      // continue until it returns false, because that call writes the closing "}".
      boolean hasMore = index < lenShort;
      if (hasMore && index > 0)
      {
        this.sb.append(',');
        // A line break follows every MAX_LINE_DATA elements, or an element that closed a nested
        // "}". The check reads the char before the comma just added. A maxlinelen of 0 makes the
        // modulo throw ArithmeticException.
        if (index % MAX_LINE_DATA == 0 || sb.charAt(sb.length() - 2) == '}')
        {
          this.sb.append('\n').append(' ');
        }
      }
      if (!hasMore)
      {
        // Truncated arrays end with ",...}". Complete ones end with only "}".
        if (this.lenShort < this.lenArray)
        {
          // Mark the truncated data
          this.sb.append(',').append(ELLIPSES);
        }
        this.sb.append('}');
      }
      // The index also advances on the final call, so calling hasNext again would append a second
      // "}".
      index++;
      return hasMore;
    }

    private void append(boolean aValue){ this.sb.append(aValue); }
    private void append(char aValue){ this.sb.append(aValue); }
    private void append(double aValue){ this.sb.append(aValue); }
    private void append(float aValue){ this.sb.append(aValue); }
    private void append(int aValue){ this.sb.append(aValue); }
    private void append(long aValue){ this.sb.append(aValue); }
    private void append(Object aValue){ this.sb.append(aValue); }
    
    /**
     * @see Object#toString()
     */
    public String toString()
    {
      return this.sb.toString();
    }
  }
}
