package com.zalnoren.profiler.api;

/**
 * This class wraps the API functions of jprof like connect and data transfer
 */
public final class ProfilerAPI {

  /**
   * Return codes of the native methods below; API_ERR_OK is zero and the others are non-zero.
   */
  public static final int API_ERR_OK = 0; 
  public static final int API_ERR_API_NOT_ENABLED = 1; 
  public static final int API_ERR_CANT_CONNECT = 2; 
  public static final int API_ERR_UNKNOWN_CMD = 3; 
  
  
  /**
   * No instances are made; all access is through the static native methods.
   */
  private ProfilerAPI(){
  }
 

  /**
   * Connect to jprof. JVM will block until the jprof client is connected to it.
   * @param hostname if hostname is set to null connect will listen for incoming connection from any host.
   * @param port port to listen at.
   * @return  <code>API_ERR_OK<code> if there were no errors.
   * <code>API_ERR_API_NOT_ENABLED<code> if profiling is not enabled.
   * <code>API_ERR_CANT_CONNECT<code> JVM can not connect to jprof.
   */
  public static native int prof_connect(String hostname, short port);

  /**
   * Allows user to execute commands direct to jprof library.
   * @param cmd command to execute. Look at {@link IProfilerCommands}.
   * @param par1 parameter that is needed to execute given command.
   * @param par2 parameter that is needed to execute given command.
   * @param par3 parameter that is needed to execute given command.
   * @return <code>API_ERR_OK <code> if there were no errors.
   * <code>API_ERR_API_NOT_ENABLED<code> if there were errors.
   * <code>API_ERR_UNKNOWN_CMD<code> the command is not known.
   */
  public static native int prof_execute_cmd(int cmd, int par1, int par2, int par3);  
}
