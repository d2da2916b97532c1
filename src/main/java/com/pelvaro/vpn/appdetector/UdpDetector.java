/*
 * Decides whether a UDP flow, given by the source port, destination IP and destination port passed
 * to initialize, belongs to an app that AllowedApp accepts. It first checks two class-wide tables
 * that every instance shares under the UdpDetector.class lock: a cache of denied source ports and
 * a map of allowed ones. On a miss it scans the text table in the file named by dev, finds the
 * line whose local port field matches, and passes that line's uid to checkUid, storing the verdict
 * in the matching table. Each table has its own Timer that ages entries every 10000 ms and drops
 * both table and timer once the table is empty; the next insert recreates them.
 */
package com.pelvaro.vpn.appdetector;

import android.util.LruCache;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class UdpDetector
{
    /**
     * Lifetime in ms of a denied entry, 120 s; both timers subtract 10000 per tick and drop an
     * entry at or below 10000, so an unrefreshed denial lasts 11 ticks.
     */
    private static final int             negativetimeoutVal          = 120 * 1000;
    /**
     * Lifetime in ms of an allowed entry, and the base of both timer schedules: first tick after
     * 300000/15 = 20000 ms, then one every 300000/30 = 10000 ms.
     */
    private static final int             timeoutVal                  = 300 * 1000;
    private static final Logger          Log                         = Logger.getLogger(UdpDetector.class.getName());
    /**
     * Allowed flows keyed by the source-port text; unbounded, insertion ordered, null until the
     * first allowed verdict and set back to null when UdpTimer empties it.
     */
    static LinkedHashMap<String, ConTupple> lhm                         = null;
    /**
     * Denied flows, at most 12 entries with the least recently used evicted first; created and
     * reset to null the same way as lhm.
     */
    static LruCache<String, ConTupple>      mDisallowedApp              = null;
    /**
     * Non-null exactly while lhm is non-null; the two are set and cleared together under the class
     * lock.
     */
    static Timer                         mlhmtimer                   = null;
    static Timer                         mDisallowedApptimer         = null;
    /**
     * Per-instance reader chain, opened only after both table checks miss.
     */
    private FileInputStream              mFstream                    = null;
    private DataInputStream              mDataInputStream            = null;
    private BufferedReader               mBufferedReader             = null;
    /**
     * Flow key set by initialize and read by appDetectUdp, so initialize must run first on each
     * instance.
     */
    private String                       mDip                        = null;
    private String                       mSport                      = null;
    private String                       mDport                      = null;
    /**
     * checkUid returning 1 means allow; any other value means deny.
     */
    private AllowedApp                   allowedApp                  = null;
    
    public UdpDetector(AllowedApp app)
    {
        allowedApp = app;
    }
    
    public void initialize(String dip, String sport, String dport)
    {
        mDip = dip;
        mSport = sport;
        mDport = dport;
    }
    
    /**
     * Returns 1 for allowed and -1 for denied; a cached verdict answers without opening the file,
     * and a fresh verdict is stored in the matching table before it is returned.
     */
    public int appDetectUdp(String dev, boolean isIpv6)
    {
        try
        {
            // The denied table is consulted first, so if a port sits in both tables, denial wins.
            if (checkNegativeTableEntry(mSport, mDip, mDport))
            {
                Log.info("checkNegativeTableEntry returned false " + Integer.parseInt(mSport, 16));
                return -1;
            }
            
            if (checkPositiveTableEntry(mSport, mDip, mDport))
            {
                return 1;
            }
            
            // Reached only on a cache miss; a missing file goes to the FileNotFoundException
            // handler and then to the fallback return.
            mFstream = new FileInputStream(dev);
            
            // Get the object of DataInputStream
            mDataInputStream = new DataInputStream(mFstream);
            mBufferedReader = new BufferedReader(new InputStreamReader(mDataInputStream));
            String strLine = "";
            int uid = -1;
            mBufferedReader.readLine(); // First line is header need to be skipped
            while ((strLine = mBufferedReader.readLine()) != null)
            {
                String suid = "";
                String sport = "";
                // uid number is at 72 or 120 (if ipv6)
                int index = strLine.indexOf(':', 0); // first 10 chars may vary
                                                     // some time
                if (isIpv6)
                {
                    // Offsets count from the first colon of the line; if the uid column holds a
                    // space, the field is read from the next column and trimmed.
                    if (' ' != strLine.charAt(index + 120))
                    {
                        suid = strLine.substring(index + 120, index + 125);
                    }
                    else
                    {
                        suid = strLine.substring(index + 121, index + 125).trim();
                    }
                }
                else
                {
                    // For example, with the colon at index 4, the IPv4 uid is characters 76 to 80,
                    // or 77 to 80 when character 76 is a space.
                    if (' ' != strLine.charAt(index + 72))
                    {
                        suid = strLine.substring(index + 72, index + 77);
                    }
                    else
                    {
                        suid = strLine.substring(index + 73, index + 77).trim();
                    }
                }
                // A line whose extracted uid text equals "0" is skipped before its port is read.
                if (!suid.equals("0"))
                {
                    // in the ipv6 case, it is index + 35 and, in the ipv4 case, it is
                    // index + 11
                    if (isIpv6)
                    {
                        sport = strLine.substring(index + 35, index + 39);
                    }
                    else
                    {
                        // With the colon at index 4 this reads characters 15 to 18 as the port.
                        sport = strLine.substring(index + 11, index + 15);
                    }
                    // Compared as text, so mSport must have exactly the same four-character form
                    // as the file field.
                    if (sport.equals(mSport))
                    {
                        Log.info("File looked up");
                        // open-up connection for this UDP
                        uid = Integer.parseInt(suid);
                        // Only the first matching line is used; both branches return while still
                        // holding the class lock.
                        if (allowedApp.checkUid(uid) == 1)
                        {
                            synchronized (UdpDetector.class)
                            {
                                // The map and its aging timer are built together under the lock,
                                // so the timer never runs without a table.
                                if (lhm == null)
                                {
                                    // maybe 32 & (0.75) & false(insertion-order), is fine for
                                    // starting?
                                    lhm = new LinkedHashMap<String, UdpDetector.ConTupple>(32, 0.75f, false);
                                    mlhmtimer = new Timer();
                                    // First tick after 20000 ms, then every 10000 ms.
                                    mlhmtimer.scheduleAtFixedRate(new UdpTimer(), timeoutVal / 15, timeoutVal / 30);
                                }
                                ConTupple ct = new ConTupple(mDip, mDport, timeoutVal);
                                // Keyed by source port alone, so a later allowed flow on the same
                                // port replaces this entry and its destination.
                                lhm.put(sport, ct);
                                return 1;
                            }
                        }
                        else
                        {
                            synchronized (UdpDetector.class)
                            {
                                if (mDisallowedApp == null)
                                {
                                    /*
                                     * Since userid is same for most of the app, no more than
                                     * 12 elements in the cache
                                     */
                                    mDisallowedApp = new LruCache<String, UdpDetector.ConTupple>(12);
                                    // This timer also ticks every 10000 ms and subtracts 10000 per
                                    // tick, even though a denial starts at 120000.
                                    mDisallowedApptimer = new Timer();
                                    mDisallowedApptimer.scheduleAtFixedRate(new DisAllowedUdpTimer(), timeoutVal / 15,
                                        timeoutVal / 30);
                                }
                                ConTupple ct = new ConTupple(mDip, mDport, negativetimeoutVal);
                                // When 12 ports are already cached, this put evicts the least
                                // recently used one.
                                mDisallowedApp.put(sport, ct);
                                Log.info("Negative added " + Integer.parseInt(sport, 16));
                                return -1;
                            }
                        }
                    }// (sport.equals(mSport))
                }// (!suid.equals("0"))
            }
            mBufferedReader.close();
            mDataInputStream.close();
            mFstream.close();
        }
        catch (FileNotFoundException e)
        {
            
            e.printStackTrace();
        }
        catch (IOException e)
        {
            
            e.printStackTrace();
        }
        // Fallback when no line matched or the file could not be read: IPv6 yields 0, IPv4 yields
        // -1, the same value as a denial.
        if (isIpv6)
        {
            return 0;
        }
        return -1;
    }
    
    /**
     * Returns true only when the cached denial has the same destination IP and port and a positive
     * timer, and then renews it to 120000 ms, so a flow seen regularly stays denied. An entry for
     * this port with another destination is removed, which leads to a fresh file scan.
     */
    private static boolean checkNegativeTableEntry(String sport, String dip, String dport)
    {
        boolean found = false;
        synchronized (UdpDetector.class)
        {
            // is udp traffic for this connection already denied
            if (mDisallowedApp != null)
            {
                ConTupple ct = mDisallowedApp.get(sport);
                if (ct != null && ct.mDestIp.equals(dip) && (ct.mDestPort.equals(dport)))
                {
                    Log.info("Negative entry timer" + ct.timer);
                    if (ct.timer > 0)
                    {
                        // Timer triggers for every 10 sec so 120/10 =12
                        ct.timer = negativetimeoutVal;
                        found = true;
                    }
                }
                else if (ct != null)
                {
                    mDisallowedApp.remove(sport);
                }
            }
        }
        return found;
    }
    
    /**
     * Same rule for the allowed map: a matching entry with a positive timer is renewed to 300000
     * ms, and a port reused for another destination loses its entry.
     */
    private static boolean checkPositiveTableEntry(String sport, String dip, String dport)
    {
        boolean found = false;
        synchronized (UdpDetector.class)
        {
            if (lhm != null)
            {
                ConTupple ct = lhm.get(sport);
                if (ct != null && ct.mDestIp.equals(dip) && (ct.mDestPort.equals(dport)))
                {
                    if (ct.timer > 0)
                    {
                        // Timer triggers for every 10 sec so 300/10 =30
                        ct.timer = timeoutVal;
                        found = true;
                    }
                }
                else if (ct != null)
                {
                    lhm.remove(sport);
                }
            }
        }
        return found;
    }
    
    /**
     * Runs every 10000 ms on mDisallowedApptimer's thread; it walks a snapshot copy of the
     * LruCache so entries can be removed from the live cache during the walk.
     */
    private class DisAllowedUdpTimer extends TimerTask
    {
        @Override
        public void run()
        {
            ConTupple ct = null;
            synchronized (UdpDetector.class)
            {
                if (mDisallowedApp != null)
                {
                    Iterator<?> iter = mDisallowedApp.snapshot().entrySet().iterator();
                    while (iter.hasNext())
                    {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, ConTupple> entry = (Map.Entry<String, ConTupple>)iter.next();
                        ct = entry.getValue();
                        // For example, 120000 falls to 10000 on the 11th tick and is removed then.
                        ct.timer = ct.timer - (timeoutVal / 30);
                        if (ct.timer <= timeoutVal / 30)
                        {
                            // remove this entry
                            mDisallowedApp.remove(entry.getKey());
                        }
                    }
                    // Cache and timer are released together; cancel called from inside the task
                    // lets this run finish and stops every later run.
                    if (mDisallowedApp.size() == 0)
                    {
                        // release the timer instance
                        mDisallowedApp = null;
                        mDisallowedApptimer.cancel();
                        mDisallowedApptimer = null;
                    }
                }
            }
        }
    }
    
    // Clears both tables and stops their timers
    public void clearUdpMap()
    {
        // Uses the same class lock as the checks and timers, so a tick running after this finds
        // null and does nothing; the next verdict recreates tables and timers.
        synchronized (UdpDetector.class)
        {
            if (mDisallowedApp != null)
            {
                mDisallowedApp.evictAll();
                mDisallowedApp = null;
                mDisallowedApptimer.cancel();
                mDisallowedApptimer = null;
            }
            if (lhm != null)
            {
                lhm.clear();
                lhm = null;
                mlhmtimer.cancel();
                mlhmtimer = null;
            }
        }
    }
    
    /*
     * Connection tuple: destination ip, destination port and timer, stored with the
     * source port as key. Entry is removed/expired upon timeout
     */
    private class ConTupple
    {
        String mDestIp   = null;
        String mDestPort = null;
        /**
         * Remaining lifetime in ms; set to the full timeout on insert and on each cache hit, and
         * lowered by 10000 per timer tick.
         */
        int    timer     = 0;
        
        ConTupple(String Dip, String Dport, int timer)
        {
            mDestIp = Dip;
            mDestPort = Dport;
            this.timer = timer;
        }
    }
    
    /**
     * Ages lhm every 10000 ms on mlhmtimer's thread; removal goes through the iterator, the only
     * way to remove from a LinkedHashMap mid-iteration without ConcurrentModificationException.
     */
    private static class UdpTimer extends TimerTask
    {
        @Override
        public void run()
        {
            ConTupple ct = null;
            synchronized (UdpDetector.class)
            {
                if (lhm != null)
                {
                    Iterator<?> iter = lhm.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, ConTupple> entry = (Map.Entry<String, ConTupple>)iter.next();
                        ct = entry.getValue();
                        ct.timer = ct.timer - (timeoutVal / 30);
                        // A fresh 300000 entry falls to 10000 on the 29th tick and is removed
                        // then.
                        if (ct.timer <= timeoutVal / 30)
                        {
                            // remove this entry
                            iter.remove();
                        }
                    }
                    // The emptied map and its timer are released together; the next allowed
                    // verdict recreates both.
                    if (lhm.isEmpty())
                    {
                        // release the timer instance
                        lhm = null;
                        mlhmtimer.cancel();
                        mlhmtimer = null;
                    }
                }// (if lhm is null, nothing to do, till user iniate connection)
            }
        }
    }
}
