/*
 * Accumulates a byte count for a named, keyed transfer together with a start time; both numbers
 * start at zero, setStartTime replaces the start time and addBytes adds to the running total.
 * CasEventHandler passes a counter into the File.Download payload.
 */
package app.analytics2;

public class TransferCounter {
    private String name;
    private String key;
    private long startTime;
    private long bytesTransferred;
    
    
    public TransferCounter(String name, String key) {
        this.name = name;
        this.key = key;  
        this.startTime = 0;
        this.bytesTransferred = 0;
    }
    
    public long getBytesTransferred() {
        return bytesTransferred;
    }
    
    public String getName() {
        return name;
    }
    
    public String getKey() {
        return key;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public void setStartTime(long startTimeParam) {
        startTime = startTimeParam;
    }
    
    /**
     * Adds without bounds checks, so a negative value lowers the total; for example 100 then 50
     * gives 150.
     */
    public void addBytes(long bytes) {
        this.bytesTransferred += bytes;
    }
}
