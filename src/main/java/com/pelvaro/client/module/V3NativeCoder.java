package com.pelvaro.client.module;

import com.pelvaro.util.LogFacade;
import com.pelvaro.util.NativeReducerLoader;

/**
 * A class that is responsible for all interaction with the
 * native code implementation of the V3 engine components.
 */

class V3NativeCoder
{

    /**
     * index into return array for the number of bytes generated.
     * Set by call to v3Reducer.
     */
    public final static int INDEX_NUMBER_OF_BYTES_GENERATED = 0;
    /**
     * index into return array for the number of bytes consumed.
     * Set by call to v3Reducer.
     */
    public final static int INDEX_NUMBER_OF_BYTES_CONSUMED = 1;
    /**
     * The offset from which the expanded data starts.
     * Set by call to v3Expander.
     */
    public final static int INDEX_START_DATA_OFFSET = 1 + 1;
    /**
     * index into return array for the history buffer length.
     */
    public final static int INDEX_HISTORY_BUFFER_LENGTH = 1 - 1;

    /**
     * Number of out parameters (pointers to integers), passed to
     * v3InitReducerExpander()
     *
     */
    public final static int OUT_PARAM_COUNT_INIT_FUNCTION = 1;
    /**
     * Size of the result array v3Reducer needs: bytes generated and bytes consumed.
     */
    public final static int OUT_PARAM_COUNT_REDUCER_FUNCTION = 2;
    /**
     * Size of the result array v3Expander needs: generated, consumed, and start offset, at indices
     * 0..2. INDEX_HISTORY_BUFFER_LENGTH shares index 0 and is used with the one-slot array from
     * the init call.
     */
    public final static int OUT_PARAM_COUNT_EXPANDER_FUNCTION = 3;

    /**
     * The native instance handle, where 0 means no native resources are held.
     */
    long nativeHandle;

    static
    {
        // Native libraries are loaded once, when the class is first used, before any native method
        // can run.
        LogFacade.logVerbose("V3NativeCoder",
                   "Loading libraries");
        NativeReducerLoader.Companion.getInstance();
    }

    /**
     * Inits the native reducer and expander.
     * @param power exponent of 2 for Reducer
     * @param iExpanderHistoryCount A count related to the history in the
     *    expander.
     * @param useHeavyWeightInitially If true, heavy-weight parsing is used first.
     *    Otherwise lightweight is used first.
     * @param outParam native pointer to int, used for
     *    data returned by native code
     * @return native handle.
     */
    public native long v3InitReducerExpander(int power,
                                      int iExpanderHistoryCount,
                                      boolean useHeavyWeightInitially,
                                      int[] outParam);

    /**
     * Native function which performs the V3 reduction.
     * @param nativeHandle The native handle to the native side initialised
     *    V3 reducer.
     * @param inputBuffer The buffer which should be reduced.
     * @param offset the offset into the uncompressed data
     * @param length the length of un-compressed data
     * @param outputBuffer the buffer which will be sent
     * @param start the offset within the outputBuffer which is to
     *    begin at
     * @param maxLength The maximum length beginning at 'start' to
     *    index into the outputBuffer.
     * @param history the history buffer that can be dynamically
     *    sent to the native
     * @param outputs array receiving the results:
     *   <ul>
     *   <li> <b>INDEX_NUMBER_OF_BYTES_GENERATED</b> -> Actual count of
     *    bytes generated
     *   <li> <b>INDEX_NUMBER_OF_BYTES_CONSUMED</b> -> Actual count of
     *    bytes consumed from original data.
     *   </ul>
     */

    public native void v3Reducer(long nativeHandle, byte[] inputBuffer,
                                 int offset, int length, byte[] outputBuffer,
                                 int start, int maxLength, byte[] history,
                                 int nrOfHistoryBytes, int nCoder,
                                 int[] outputs);


    /**
     * Native function which performs the V3 expansion.
     * @param nativeHandle The native handle to the native side initialised
     *    V3 expander.
     * @param inputBuffer the buffer which should be expanded
     * @param offset the offset into the compressed data
     * @param length the length of compressed data
     * @param outputBuffer the buffer which will be copied into
     * @param start the offset within the outputBuffer which is to
     *    begin at
     * @param maxLength The maximum length beginning at 'start' to
     *     index into the outputBuffer.
     * @param nChannel the channel number
     * @param iParams array receiving the results:
     *   <ul>
     *   <li> <b>INDEX_NUMBER_OF_BYTES_GENERATED</b> -> Actual count of
     *   bytes generated
     *   <li> <b>INDEX_NUMBER_OF_BYTES_CONSUMED</b> -> Actual count of
     *   bytes consumed from original data.
     *   <li> <b>INDEX_START_DATA_OFFSET</b> -> start offset for
     *   data just added.
     *   </ul>
     */
    public native void v3Expander(long nativeHandle, byte[] inputBuffer,
                                  int offset, int length, byte[] outputBuffer,
                                  int start, int maxLength, int nChannel,
                                  int[] iParams)
        throws IllegalStateException;

    /**
     * Native function which needs to be called to free native resources
     * associated with this instance
     * @param nativeHandle the handle to the native caller
     */
    private native void v3FreeNativeResources(long nativeHandle);

     /**
     * Determines whether the given data looks compressible.
     * @param inputBuffer the buffer which we need to check for compressibility.
     * @param offset the offset within the buffer to begin inspecting
     * @param length the length of data within the buffer to inspect
     *
     * @return true if we think the data is compressible, else false;
     */
    public native boolean DataLooksCompressible(byte[] inputBuffer,
                                                int offset,
                                                int length);

    /**
     * Native function to determine if the reducer/expander has been
     * fully initialised.
     * @param nativeHandle the native handle
     * @return true if the native side fully initialised, meaning we are ready
     *      for writing and reading data.
     */
    public native boolean getFullyInitialized(long nativeHandle);

    /**
     * Sets up how many coders are needed for the session.
     * @param nativeHandle the native handle
     * @param nTotalNrOfCoders the number of encoder/decoder pairs we need
     *      for the lifetime of this session.
     * @param nrOfCodersNeededCurrently the number of coders we need immediately
     * @return true if we are ready in a fully initialized state.
     */
    public native boolean v3FinishInitialization(long nativeHandle,
                                          int nTotalNrOfCoders,
                                          int nrOfCodersNeededCurrently);

    /**
     * free resources used if still held.
     */
    public void free()
    {
        // Clearing the handle after freeing makes repeat calls to free() do nothing.
        if (nativeHandle != 0)
        {
            v3FreeNativeResources(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Native test routine.
     */
    public native int test(int nRounds, int nIterations,
                                     int[] result);

    /**
     * Now we are set to use lightweight object parsing before the next
     * call we make
     */
    public native void v3SetLightObjectParsing(long nativeHandle);

    /**
     * Now we are set to use heavyweight object parsing before the next
     * call we make
     */
    public native void v3SetHeavyObjectParsing(long nativeHandle);

}; // V3NativeCoder class end
