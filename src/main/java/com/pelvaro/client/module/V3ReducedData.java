package com.pelvaro.client.module;

/**
 * Result of one V3 reduction: input bytes consumed and output bytes generated.
 */
class V3ReducedData
{
    int nrOfBytesConsumed;
    int nrOfBytesGenerated;
}
