/*
 * Callback contract that receives progress updates as one int value.
 */
package app.codes;

public interface ProgressCallback {
   void onProgress(int value);
}
