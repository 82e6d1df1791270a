package com.zalnoren.profiler.api;

public interface IProfilerCommands
{		
	byte PROF_CMD_EXIT = (byte)1;
	byte PROF_CMD_DISCONNECT = (byte)2;
	byte PROF_CMD_GC = (byte)8;
	byte PROF_CMD_SUSPEND_ALL = (byte)12;
	byte PROF_CMD_RESUME_ALL = (byte)13;

	byte PROF_CMD_MEM_ON = (byte)48;
	byte PROF_CMD_MEM_OFF = (byte)49;
	byte PROF_CMD_CPU_SAMPLE_ON = (byte)50;
	byte PROF_CMD_CPU_SAMPLE_OFF = (byte)51;
	byte PROF_CMD_CPU_TIME_ON = (byte)52;
	byte PROF_CMD_CPU_TIME_OFF = (byte)53;
	byte PROF_CMD_MON_ON = (byte)54;
	byte PROF_CMD_MON_OFF = (byte)55;
	byte PROF_CMD_VM_ON = (byte)56;
	byte PROF_CMD_VM_OFF = (byte)57;
	byte PROF_CMD_DUMP_HEAP = (byte)60;
	byte PROF_CMD_DUMP_MONITORS = (byte)62;
	byte PROF_CMD_GET_SYSTEM_INFO = (byte)64;
	byte PROF_CMD_API = (byte)127;

	int PROF_API_EXT_MARK_START = (int)80; 
	int PROF_API_EXT_MARK_CONT = (int)81; 
	int PROF_API_EXT_MARK_END = (int)82; 
	int PROF_API_EXT_MARK_RESET = (int)83;
	int PROF_API_EXT_TEMPS_KEEP_ON = (int)88;
	int PROF_API_EXT_TEMPS_KEEP_OFF = (int)89;
	int PROF_API_EXT_TEMPS_CLEAR = (int)90;
	int PROF_API_EXT_EXPORT_DATA = (int)112;
	int PROF_API_EXT_EXPORT_TEXT = (int)113;
	int PROF_API_EXT_EXPORT_XML = (int)114;

	byte PROF_SESSION_END = (byte)0;
	byte PROF_SESSION_START = (byte)1;	
	byte PROF_SESSION_CONTINUE = (byte)2;

	byte PROF_CPU_WALL = (byte)0;
	byte PROF_CPU_REAL = (byte)1;
	byte PROF_CPU_FILTER_WAIT = (byte)2;

	byte PROF_INFO_PROCESS_CPU_TIME = (byte)0;

}
