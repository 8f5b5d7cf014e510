/*
 * Natives is the JNI boundary to the agent's native library. Its static initializer loads that
 * library from the path AgentLocator gives for the current data model. The rest are native
 * declarations for host identity, processes, snapshot storage, registry, class retransformation
 * and timing. Only loadLibrary, isThisHost and getSessionName have Java bodies. The methods that
 * take a long handle get no checks on the Java side, so that value goes straight to native code.
 */
package com.alvero;

import com.alvero.launch.AgentLocator;

public final class Natives {

    public static final int PROCESS_TYPE_JAVA = 1;
    public static final int PROCESS_TYPE_NATIVE = 2;
    public static final int PROCESS_TYPE_SERVICE = 3;

    static {
        // Reading the PROCESS_TYPE constants does not run this, because compile-time constants are
        // inlined. Any other first use does. A RuntimeException thrown here becomes an
        // ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
        loadLibrary();
    }

    /**
     * This is declared after the static block but has no initializer, so the value the block set
     * is kept. null means not tried, TRUE means loaded and FALSE means the load failed.
     */
    private static Boolean libraryLoaded;

    public static void loadLibrary() {
        if (libraryLoaded != null && libraryLoaded) {
            return; // Library loaded already
        }

        Throwable fault = null;
        // A failed load is never retried. Later calls see FALSE and throw again with a null cause,
        // because fault is set only during the attempt that failed.
        if (libraryLoaded == null) {
            try {
                System.load(AgentLocator.getAgentLibraryPath(AgentLocator.isDataModel64()));
                libraryLoaded = Boolean.TRUE;
            } catch (Throwable t) {
                libraryLoaded = Boolean.FALSE;
                fault = t;
            }
        }
        // libraryLoaded is non-null here because the block above assigns it whenever it was null.
        if (!libraryLoaded) {
            String errorMessage = "Cannot load " + AgentLocator.getAgentLibraryPath(AgentLocator.isDataModel64());
            throw new RuntimeException(errorMessage, fault);
        }
    }


    /**
     * Being synchronized and static, these native calls are serialized on Natives.class.
     */
    public static synchronized native String getHostID();

    public static synchronized native String getHostName();

    public static synchronized native boolean matchHostID(String hid, boolean allowLoopback);

    /**
     * A null hid is rejected before the native call, and loopback matches are not allowed.
     */
    public static boolean isThisHost(String hid) {
        if (hid == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        return matchHostID(hid, false);
    }


    public static native String getEvalID();

    public static native int tryToken(String token);

    public static native boolean is64BitMachine();

    public static native String getWindowsVersion();

    public static native String validateStartupOptions(String options);

    public static native int getProcessType(int pid);

    public static native String getProcessOwner(int pid);

    public static native void createMutex(String name);

    public static synchronized native int[] fillMarked(int marker);

    public static synchronized native int[] fillMarked8();

    public static synchronized native int[] fillMarked75();

    public static synchronized native String getSessionNameFromMarker(int pid);

    public static synchronized native String getSessionNameByCommandLine(int pid);

    /**
     * The marker lookup must return non-null, because isEmpty is called on its result. A non-empty
     * name wins. For an empty one, the command-line lookup is used, for example "" then "app"
     * gives "app". A null from that lookup ends in IllegalStateException.
     */
    public static String getSessionName(int pid) {
        String marked = getSessionNameFromMarker(pid);
        if (!marked.isEmpty()) {
            if (marked != null) {
                return marked;
            }
        } else {
            String cmdLined = getSessionNameByCommandLine(pid);
            if (cmdLined != null) {
                return cmdLined;
            }
        }

        throw new IllegalStateException("Method must not return null");
    }

    public static synchronized native String getProcessPathByPID(int pid);

    public static native String getCommandLineByPID(int pid);

    public static native int[] getSpecialJavaPIDs();

    public static native boolean isLivePID(int pid);

    public static native String getDefaultTADir();

    public static native int getPID();

    public static native int getFreePort();

    public static native void f0m(long handle, int[] frameIds, int[] outParam2, int[] outParam3);

    public static native void f0o(long handle, int[] frameIds, int idA, int idB, int[] portionA, int[] portionB);

    public static native void f(long handle, int[] elementIds, int[] outParam);

    public static native void fStrong(long handle, int[] elementIds, int[] elementExtra, int[] outParam3, int outParam4, int outParam5);

    public static native void calculateDepthToGCRoot(long handle, int[] elementIds);


    public static native long createDatabaseImpl(String filename);

    public static native void deleteDatabaseImpl(long handle);

    public static native String getStorageStatisticsImpl(long handle);

    public static native long createStorage(String filename, int type, String dbFilename);

    public static native void deleteStorage(long handle);

    public static native void setAllocatorImpl(long handle, int id, int allocationFrame, int allocationTRN, long allocationTimestamp);

    public static native int getGenerationImpl(long handle, int id);

    public static native void setGenerations(long handle, int[] ids, int[] generations, int count);

    public static native int getDepthToGCRootImpl(long handle, int id);

    public static native int getRefCountImpl(long handle, int id);

    public static native void setNewRefCount(long handle, int id, int value);

    public static native int getRefImpl(long handle, int id, int index);

    public static native void setRefImpl(long handle, int id, int index, int newValue);

    public static native void setRefs(long handle, int[] ids, int[] indices, int[] values, int count);

    public static native long getPrimitiveDataPositionImpl(long handle, int id);

    public static native void setPrimitiveDataPositions(long handle, int[] ids, long[] positions, int count);

    public static native long getOIDImpl(long handle, int id);

    public static native void setOIDs(long handle, int[] ids, long[] oids, int count);

    public static native int getCRC32(long handle, int id);

    public static native void setCRC32(long handle, int[] ids, int[] crcs, int count);

    public static native int getAllocatorFrameImpl(long handle, int id);

    public static native int getAllocatorTRNImpl(long handle, int id);

    public static native long getAllocatorTimestampMs(long handle, int id);

    public static native int getArrayLengthImpl(long handle, int id);

    public static native void setArrayLengths(long handle, int[] ids, int[] lengths, int count);

    public static native void computeDominatorsImpl(String fileIn, String fileOut, String tempFolder, Runnable cancelCheck, long handle, int[] objectIds, int[] doms);

    public static native int getDominatorImpl(long handle, int id);

    public static native void readLongArrayFromFile(String filename, long[] buffer);

    public static native int resetFileCache(String filename);

    public static native boolean matches(String text, String pattern);

    public static native String validateMethodPattern(String methodPattern);

    public static native String getWinRegStringValue(int keyId, String keyName, String valueName, boolean wow64);

    public static native void setWinRegStringValue(String keyName, String valueName, String value, boolean wow64);

    public static native int getWinRegIntValue(String keyName, String valueName, boolean wow64);

    public static native void setWinRegIntValue(String keyName, String valueName, int value, boolean wow64);

    public static native int createWinRegKey(String keyName, boolean wow64);

    public static native void deleteWinRegValue(String keyName, String valueName, boolean wow64);

    public static native void messageToLogFile(String message);

    public static native byte[] retransformClass(String className, byte[] classBytes);

    public static native byte[] retransformClass2(byte[] source);

    public static native byte[] decipher1(byte[] data);

    public static native byte[] decipher2(byte[] data) throws Exception;

    public static native String decipherAM(byte[] data, boolean flag) throws Exception;

    public static native boolean isAdministrator();

    public static native String getLogFilePath();

    public static native long getCurrentTimeMs();

    public static native long getOtherProcessCPUTimeNs(int id);

    public static native long getTimeNs();
}
