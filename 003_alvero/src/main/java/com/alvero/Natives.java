/*
 * The Java side of the native agent library: static native methods for process discovery and
 * markers, Windows registry access, heap snapshot storage and graph queries, and file and pattern
 * helpers. The static initializer loads the library with System.load from the path AgentLocator
 * picks for the current data model. If that load fails, the class's first use fails and the class
 * stays unusable. Most storage methods take, as their first argument, the long handle returned by
 * createStorage.
 */
package com.alvero;

import com.alvero.launch.AgentLocator;

//-----------------------------------------------------------------------------------------
// C to Java conversions:
// jobject <=> java.lang.Object
// jstring <=> java.lang.String
// jobjectArray <=> java.lang.Object[]
// jbooleanArray <=> boolean[]
// jbyteArray <=> byte[]
// jcharArray <=> char[]
// jshortArray <=> short[]
// jintArray <=> int[]
// jlongArray <=> long[]
// jfloatArray <=> float[]
// jdoubleArray <=> double[]

//-----------------------------------------------------------------------------------------
public final class Natives
{
	/**
	 * Runs once, when the class is initialized and before any native method can be called. The
	 * RuntimeException thrown on failure becomes an ExceptionInInitializerError, and later
	 * references to the class get NoClassDefFoundError.
	 */
	static
	{
		loadNativeLibrary();
	}

	/**
	 * Three states: null means no attempt yet, TRUE means loaded and FALSE means the load failed.
	 * The field has no initializer, so the value set by the static block above is kept although
	 * the declaration comes later.
	 */
	private static Boolean nativeLoaded;

  public static void loadNativeLibrary()
  {
    // Once the library is loaded, repeated calls return immediately.
    if (nativeLoaded != null && nativeLoaded) {
      // library already loaded
      return;
    }
    
    Throwable exception = null;
    // A failed load is not retried. When the flag is FALSE, later calls skip System.load and throw
    // again, with a null cause.
    if (nativeLoaded == null) {
      try
			{
        System.load(AgentLocator.getAgentLibraryPath(AgentLocator.isDataModel64()));
        nativeLoaded = Boolean.TRUE;
      }
			catch (Throwable ex)
      {
        nativeLoaded = Boolean.FALSE;
				exception = ex;
      }
    }

    // Both branches above leave the flag non-null by this point, so unboxing it cannot fail.
    if (!nativeLoaded) {
      // The path is computed again the same way, so the message names the file that was attempted.
      final String message = "Cannot load " + AgentLocator.getAgentLibraryPath(AgentLocator.isDataModel64());
      throw new RuntimeException(message, exception);
    }
  }

  //----------------------------------------------------------------------------------------------------------------

  public static synchronized native String getHostID();

  public static native boolean is64BitMachine();

  public static native String getWindowsVersion();

  public static native String validateStartupOptions(String options);

  /**
   * The codes returned by getProcessType.
   */
  public static final int PROCESS_TYPE_JAVA = 1;
  public static final int PROCESS_TYPE_NATIVE = 2;
  public static final int PROCESS_TYPE_SERVICE = 3;

  /**
   * @param pid process PID
   * @return PROCESS_TYPE_NATIVE/PROCESS_TYPE_JAVA/PROCESS_TYPE_SERVICE
   */
  public static native int getProcessType(int pid);

  public static native String getProcessOwner(int pid);

  public static native void createMutex(String name);
  /**
   * These static synchronized natives all lock Natives.class, so no two of them run at once across
   * threads. The unsynchronized natives do not take that lock.
   */
  public static synchronized native int[] fillMarked(int marker);
  public static synchronized native int[] fillMarked8();
  public static synchronized native int[] fillMarked75();

	public static synchronized native String getSessionNameFromMarker(int processId);
  public static synchronized native String getSessionNameByCommandLine(int processId);

  /** Prefers the session name from the marker, falls back to the one derived from the command line. */
  public static String getSessionName(int processId) {
    String res = getSessionNameFromMarker(processId);
    if (!res.isEmpty()) {
      return res;
    }
    return getSessionNameByCommandLine(processId);
  }
	
  public static synchronized native String getProcessPathByPID(int pid);
  public static        native String getCommandLineByPID(int pid);

  public static native int[] getSpecialJavaPIDs();

  /**
   * Attach's PID checker thread polls this once a second to detect that the target process has
   * ended.
   */
  public static native boolean isLivePID(int pid);

  public static native String getDefaultTADir();
  public static native int getPID();

  // ----------------------------------------------------------------------------------------------------------------

  public static native int getFreePort();

  // ----------------------------------------------------------------------------------------------------------------

  public static native void f0(
    long storage,
    int objects[],
    int statuses[],
    int startIndex,
    int batchSize,
    int vboCounters[],
    int dboCounters[],
    int vboSample[]
  );

  public static native void f(long storage, int objects[], int statuses[]);
  public static native void fStrong(long storage, int objects[], int statuses[], int vboCounters[], int start, int batchSize);

  public static native long getShallowSize(long storage, int ids[]);

  public static native void calculateDepthToGCRoot(long storage, int ids[]);

  //----------------------------------------------------------------------------------------------------------------

  public static native long createDatabaseImpl(String path);
  public static native void deleteDatabaseImpl(long id);
  public static native String getStorageStatisticsImpl(long id);

  //---------------------------------------------------------------------------------------------------------------

  public static native long createStorage(String dbPath, int dbType, String progressPath);
  public static native void deleteStorage(long storage);

  //----------------------------------------------------------------------------------------------------------------

  public static native void     createClassImpl(long storage, int id, int nameId, int parentId, int loaderId);

  public static native void  createObjectArrayImpl(long storage, int id, int classId, int length, long primDataPosition, int flags);
  public static native void   createPrimArrayImpl(long storage, int id, int classId, int length, long primDataPosition, int flags);
  public static native void         createObjectImpl(long storage, int id, int classId, int length, int oidHighPart, int flags);

  public static native void       setAllocatorImpl(long storage, int id, int frame, int trn, long ts);

  // operations

  public static native int     getGenerationImpl(long storage, int id);
  public static native int     getDepthToGCRootImpl(long storage, int id);
  public static native long    getRetainedSizeImpl(long storage, int id);
  /**
   * The batch forms here and below take parallel arrays plus a count, where the single forms take
   * one id.
   */
  public static native void    getRetainedSizes(long storage, int ids[], long res[], int count);
  public static native void    setRetainedSizeImpl(long storage, int id, long value);
  public static native long    getSizeImpl(long storage, int id);
  public static native void    setSizeImpl(long storage, int id, long value);

  public static native int getRefCountImpl(long storage, int id);
  public static native void    setNewRefCount(long storage, int id, int size);

  public static native int     getRefImpl(long storage, int id, int index);
  public static native void    setRefImpl(long storage, int id, int index, int refId);
  public static native void    setRefs(long storage, int ids[], int indices[], int values[], int count);

  public static native long getPrimitiveDataPositionImpl(long storage, int id);

  public static native void      setPrimitiveDataPositions(long storage, int ids[], long positions[], int count);

  public static native int     getOIDHighPartImpl(long storage, int id);

  public static native void      setOIDHighParts(long storage, int ids[], int parts[], int count);

  public static native int     getCRC32(long storage, int id);

  public static native void      setCRC32(long storage, int ids[], int parts[], int count);
  public static native void    addPseudoCRC32(long storage, int id, int pseudoId);

  public static native int     getAllocatorFrameImpl(long storage, int id);
  public static native int     getAllocatorTRNImpl(long storage, int id);
  public static native long    getAllocatorTimestampMs(long storage, int id);
  public static native int     getArrayLengthImpl(long storage, int id);

  public static native void computeDominatorsAndRetainedSizesImpl(String title, String pathIn, String pathOut, Runnable onProgress, long storage, int dominators[], int allocatorFrames[], int tmp1[]);

  public static native int       getDominatorImpl(long storage, int id);

  //----------------------------------------------------------------------------------------------------------------
  // files
  public static        native void            readLongArrayFromFile(String path, long result[]);
  public static        native int  resetFileCache(String path);

  //----------------------------------------------------------------------------------------------------------------
  // misc
  public static        native boolean         matches(String pattern, String text);
  public static        native String validateMethodPattern(String methodPattern);

  //----------------------------------------------------------------------------------------------------------------
  // WinReg

  public static        native String getWinRegStringValue(int root, String path, String key, boolean use64bitRegistry);
  /**
   * Only the string getter takes a root argument. The setters, the int accessors, key creation and
   * value deletion take a path alone, and each takes a use64bitRegistry flag.
   */
  public static        native void   setWinRegStringValue(String path, String key, String value, boolean use64bitRegistry);
  public static        native int    getWinRegIntValue(String path, String key, boolean use64bitRegistry);
  public static        native void   setWinRegIntValue(String path, String key, int value, boolean use64bitRegistry);
  public static        native int    createWinRegKey(String path, boolean use64bitRegistry);
  public static        native void   deleteWinRegValue(String path, String key, boolean use64bitRegistry);

  // Misc

  public static        native void messageToLogFile(String message);
  public static        native byte[] retransformClass(String path, byte[] classFileBuffer);
  public static        native byte[] retransformClass2(byte[] classFileBuffer);

  public static        native byte[] decipher1(byte[] buffer);
  public static        native byte[] decipher2(byte[] stream, boolean singleThreaded) throws Exception;
  public static        native boolean decipher3(long totalSize, String text) throws Exception;

  public static        native boolean isAdministrator();
  public static        native String getLogFilePath();
}
