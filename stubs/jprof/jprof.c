/*
 * jprof.c
 *
 * A plain stand-in for the native jprof library, not the real profiler: it
 * profiles nothing. It is a small JVMTI agent, loaded with -agentpath, that
 * binds the native methods of ProfilerAPI and ProfilerHelper, starts the
 * helper thread and talks to one profiler client over a TCP connection,
 * writing each accepted command to it as a text line. The client asks for
 * the objects of a class by its name, a line each; the helper's worker
 * answers with their strings.
 */

#include <jvmti.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* The ProfilerAPI error codes */
#define API_ERR_OK 0
#define API_ERR_API_NOT_ENABLED 1
#define API_ERR_CANT_CONNECT 2
#define API_ERR_UNKNOWN_CMD 3

/* The helper version this library works with */
#define HELPER_VERSION 640
/* IProfilerCommands.PROF_CMD_API */
#define PROF_CMD_API 127
/* The ProfilerHelper commands */
#define PROF_HELPER_CHECKWORKER 0
#define PROF_HELPER_TOSTRING 1
#define PROF_HELPER_TOSTRING_RSP 4097

/* The PROF_CMD_* codes of IProfilerCommands, 0 ended */
static const int PROF_CMDS[] = { 1, 2, 8, 12, 13, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 60, 62, 64, PROF_CMD_API, 0 };
/* The PROF_API_EXT_* codes of IProfilerCommands, 0 ended */
static const int PROF_API_EXTS[] = { 80, 81, 82, 83, 88, 89, 90, 112, 113, 114, 0 };

/* The socket of the connected profiler client, or -1 */
static int client = -1;
/* Guards client and keeps each line written to it whole */
static pthread_mutex_t clientLock = PTHREAD_MUTEX_INITIALIZER;
/* Signalled when prof_connect has a client */
static pthread_cond_t clientConnected = PTHREAD_COND_INITIALIZER;
/* The JVMTI environment of the agent */
static jvmtiEnv *jvmti;
/* The last object tag given; tags start at 1 */
static jlong lastTag = 0;

/* The tags of the instances that one heap iteration found */
typedef struct
{
  jlong *tags;
  jint count;
  jint size;
} TagList;

/*
 * Writes one formatted line to the client, whole.
 * Returns API_ERR_OK, or API_ERR_API_NOT_ENABLED when there is no client.
 */
static jint clientPrintf(const char *aFormat, ...)
{
  va_list args;
  va_start(args, aFormat);
  int len = vsnprintf(NULL, 0, aFormat, args);
  va_end(args);
  char *line = malloc(len + 1);
  va_start(args, aFormat);
  vsnprintf(line, len + 1, aFormat, args);
  va_end(args);

  pthread_mutex_lock(&clientLock);
  jint res = client < 0 ? API_ERR_API_NOT_ENABLED : API_ERR_OK;
  if (client >= 0)
  {
    send(client, line, len, MSG_NOSIGNAL);
  }
  pthread_mutex_unlock(&clientLock);
  free(line);
  return res;
}

/*
 * Returns 1 when aCode is one of the 0 ended aCodes, else 0.
 */
static int isKnown(const int *aCodes, jint aCode)
{
  for (; *aCodes != 0; aCodes++)
  {
    if (*aCodes == aCode)
    {
      return 1;
    }
  }
  return 0;
}

/*
 * ProfilerAPI.prof_connect: listens on aPort of aHostname (every address
 * when null), accepts one client and keeps it.
 */
static jint JNICALL profConnect(JNIEnv *aEnv, jclass aCls, jstring aHostname, jshort aPort)
{
  const char *host = aHostname == NULL ? NULL : (*aEnv)->GetStringUTFChars(aEnv, aHostname, NULL);
  struct addrinfo hints = { .ai_flags = AI_PASSIVE, .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
  struct addrinfo *addr;
  char port[8];
  int sock = -1;
  int one = 1;

  snprintf(port, sizeof port, "%u", (unsigned short)aPort);
  if (getaddrinfo(host, port, &hints, &addr) == 0)
  {
    int server = socket(addr->ai_family, addr->ai_socktype, 0);
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(server, addr->ai_addr, addr->ai_addrlen) == 0 && listen(server, 1) == 0)
    {
      sock = accept(server, NULL, NULL);
    }
    close(server);
    freeaddrinfo(addr);
  }
  if (host != NULL)
  {
    (*aEnv)->ReleaseStringUTFChars(aEnv, aHostname, host);
  }
  if (sock < 0)
  {
    return API_ERR_CANT_CONNECT;
  }

  pthread_mutex_lock(&clientLock);
  client = sock;
  pthread_cond_broadcast(&clientConnected);
  pthread_mutex_unlock(&clientLock);
  return API_ERR_OK;
}

/*
 * ProfilerAPI.prof_execute_cmd and ProfilerHelper.prof_execute_cmd(int, int, int, int):
 * writes a known command to the client.
 */
static jint JNICALL profExecuteCmd(JNIEnv *aEnv, jclass aCls, jint aCmd, jint aPar1, jint aPar2, jint aPar3)
{
  if (client < 0)
  {
    return API_ERR_API_NOT_ENABLED;
  }
  if (!isKnown(PROF_CMDS, aCmd) || (aCmd == PROF_CMD_API && !isKnown(PROF_API_EXTS, aPar1)))
  {
    return API_ERR_UNKNOWN_CMD;
  }
  return clientPrintf("cmd %d %d %d %d\n", aCmd, aPar1, aPar2, aPar3);
}

/*
 * ProfilerHelper.prof_execute_cmd(int, int, int, Object): writes the worker's
 * answer, the string aPar3 of the object aPar1, to the client.
 */
static jint JNICALL profExecuteObjCmd(JNIEnv *aEnv, jclass aCls, jint aCmd, jint aPar1, jint aPar2, jobject aPar3)
{
  if (aCmd != PROF_HELPER_TOSTRING_RSP)
  {
    return API_ERR_UNKNOWN_CMD;
  }
  if (aPar3 == NULL)
  {
    return clientPrintf("object %d: null\n", aPar1);
  }
  const char *str = (*aEnv)->GetStringUTFChars(aEnv, aPar3, NULL);
  jint res = clientPrintf("object %d: %s\n", aPar1, str);
  (*aEnv)->ReleaseStringUTFChars(aEnv, aPar3, str);
  return res;
}

/*
 * IterateThroughHeap callback: tags an untagged instance with the next
 * number and collects its tag in the TagList aList.
 */
static jint JNICALL tagInstance(jlong aClassTag, jlong aSize, jlong *aTag, jint aLength, void *aList)
{
  TagList *list = aList;
  if (*aTag == 0)
  {
    *aTag = ++lastTag;
  }
  if (list->count == list->size)
  {
    list->size = list->size * 2 + 16;
    list->tags = realloc(list->tags, list->size * sizeof(jlong));
  }
  list->tags[list->count++] = *aTag;
  return 0;
}

/*
 * Answers the client's line aName, a class name: hands each live instance
 * of exactly that class to the helper for its string.
 */
static void requestObjects(JNIEnv *aEnv, jclass aHelper, char *aName)
{
  char path[strlen(aName) + 1];
  strcpy(path, aName);
  for (char *dot = strchr(path, '.'); dot != NULL; dot = strchr(dot, '.'))
  {
    *dot = '/';
  }

  jclass cls = (*aEnv)->FindClass(aEnv, path);
  if (cls == NULL)
  {
    (*aEnv)->ExceptionClear(aEnv);
    clientPrintf("class %s: not found\n", aName);
    return;
  }
  TagList list = { NULL, 0, 0 };
  jvmtiHeapCallbacks callbacks = { .heap_iteration_callback = tagInstance };
  jint count = 0;
  jobject *objects = NULL;
  jlong *tags = NULL;
  (*jvmti)->ForceGarbageCollection(jvmti);
  (*jvmti)->IterateThroughHeap(jvmti, 0, cls, &callbacks, &list);
  (*jvmti)->GetObjectsWithTags(jvmti, list.count, list.tags, &count, &objects, &tags);
  clientPrintf("class %s: %d objects\n", aName, count);

  jmethodID execute = (*aEnv)->GetStaticMethodID(aEnv, aHelper, "executeHelperCmd", "(IIILjava/lang/Object;)I");
  (*aEnv)->CallStaticIntMethod(aEnv, aHelper, execute, PROF_HELPER_CHECKWORKER, 0, 0, NULL);
  for (jint i = 0; i < count; i++)
  {
    (*aEnv)->CallStaticIntMethod(aEnv, aHelper, execute, PROF_HELPER_TOSTRING, (jint)tags[i], 0, objects[i]);
    (*aEnv)->DeleteLocalRef(aEnv, objects[i]);
  }
  (*jvmti)->Deallocate(jvmti, (unsigned char *)objects);
  (*jvmti)->Deallocate(jvmti, (unsigned char *)tags);
  free(list.tags);
  (*aEnv)->DeleteLocalRef(aEnv, cls);
}

/*
 * ProfilerHelper.prof_start_helper: runs on the helper thread. Reports that
 * it runs, waits for the client and answers its lines until it closes.
 */
static jint JNICALL profStartHelper(JNIEnv *aEnv, jclass aHelper, jint aPar1)
{
  (*aEnv)->CallStaticVoidMethod(aEnv, aHelper, (*aEnv)->GetStaticMethodID(aEnv, aHelper, "nativeRunning", "()V"));

  pthread_mutex_lock(&clientLock);
  while (client < 0)
  {
    pthread_cond_wait(&clientConnected, &clientLock);
  }
  FILE *in = fdopen(dup(client), "r");
  pthread_mutex_unlock(&clientLock);

  char line[1024];
  while (fgets(line, sizeof line, in) != NULL)
  {
    line[strcspn(line, "\r\n")] = '\0';
    requestObjects(aEnv, aHelper, line);
  }
  fclose(in);

  pthread_mutex_lock(&clientLock);
  close(client);
  client = -1;
  pthread_mutex_unlock(&clientLock);
  return 0;
}

/* The native methods of ProfilerAPI */
static JNINativeMethod apiMethods[] =
{
  { "prof_connect", "(Ljava/lang/String;S)I", profConnect },
  { "prof_execute_cmd", "(IIII)I", profExecuteCmd }
};

/* The native methods of ProfilerHelper */
static JNINativeMethod helperMethods[] =
{
  { "prof_start_helper", "(I)I", profStartHelper },
  { "prof_execute_cmd", "(IIII)I", profExecuteCmd },
  { "prof_execute_cmd", "(IIILjava/lang/Object;)I", profExecuteObjCmd }
};

/*
 * JVMTI VMInit: binds the native methods and starts the helper when its
 * version is the one this library works with.
 */
static void JNICALL vmInit(jvmtiEnv *aJvmti, JNIEnv *aEnv, jthread aThread)
{
  jclass api = (*aEnv)->FindClass(aEnv, "com/zalnoren/profiler/api/ProfilerAPI");
  jclass helper = api == NULL ? NULL : (*aEnv)->FindClass(aEnv, "com/zalnoren/profiler/api/ProfilerHelper");
  if (helper == NULL)
  {
    (*aEnv)->ExceptionClear(aEnv);
    fprintf(stderr, "jprof stub: ProfilerHelper is not on the class path, the helper is not started\n");
    return;
  }
  (*aEnv)->RegisterNatives(aEnv, api, apiMethods, 2);
  (*aEnv)->RegisterNatives(aEnv, helper, helperMethods, 3);

  jint version = (*aEnv)->CallStaticIntMethod(aEnv, helper, (*aEnv)->GetStaticMethodID(aEnv, helper, "getHelperVersion", "()I"));
  if (version != HELPER_VERSION)
  {
    fprintf(stderr, "jprof stub: helper version %d, not %d: the helper is not started\n", version, HELPER_VERSION);
    return;
  }
  (*aEnv)->CallStaticVoidMethod(aEnv, helper, (*aEnv)->GetStaticMethodID(aEnv, helper, "startNativeThread", "()V"));
}

/*
 * Loads the agent: asks for object tags and VMInit.
 */
JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *aVm, char *aOptions, void *aReserved)
{
  jvmtiEventCallbacks callbacks = { .VMInit = vmInit };
  jvmtiCapabilities capabilities = { .can_tag_objects = 1 };
  if ((*aVm)->GetEnv(aVm, (void **)&jvmti, JVMTI_VERSION_1_2) != JNI_OK)
  {
    return JNI_ERR;
  }
  (*jvmti)->AddCapabilities(jvmti, &capabilities);
  (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks);
  (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
  return JNI_OK;
}
