package com.pelvaro.client.authmanager.networklocation;

// For a single beacon, this is the result of a look up
class SingleBeaconResult
{
    public Beacon beacon;
    public String redirectLocation;
    public int statusCode;
    public Exception e;
    public boolean bStatus = false;
}
