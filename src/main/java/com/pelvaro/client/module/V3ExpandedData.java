package com.pelvaro.client.module;

/**
 * Result of one V3 expansion: the compressed bytes consumed, and the expanded bytes as length
 * bytes of data from start (the coder's history buffer).
 */
class V3ExpandedData
{
    int nrOfBytesConsumed;
    byte[] data;
    int start;
    int length;
}
