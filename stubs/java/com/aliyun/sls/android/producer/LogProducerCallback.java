/* Stand-in for the Aliyun log producer: told of each send. */
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String errorMessage, String logBytes, int compressedBytes, int productBytes);
}
