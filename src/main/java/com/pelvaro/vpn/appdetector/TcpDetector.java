/*
 * Finds the uid that owns an outgoing TCP connection by parsing /proc/net/tcp or tcp6, and caches
 * the rows it parsed. initialize sets the search key of destination IP, source port and
 * destination port, empties the shared cache and records the current time. appDetectTcp then reads
 * one table, caches each non-root SYN_SENT row by source port, and checks the uid of the row that
 * matches the key against AllowedApp. checkTcpMap answers later packets from that cache when their
 * timestamp predates the last initialize, and returns -1 so the caller reparses. The cache is
 * static, so all instances share it.
 */
package com.pelvaro.vpn.appdetector;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;

public class TcpDetector {
    /**
     * Keyed by the source port text from the table and holding destination IP, destination port
     * and uid; a later row with the same port replaces an earlier one.
     */
    public static ConcurrentHashMap<String,TcpTupple> tcpMap = new ConcurrentHashMap<String, TcpTupple>(128);
    private FileInputStream mFstream = null;
    private DataInputStream mDataInputStream=null;
    private BufferedReader mBufferedReader=null;
    private AllowedApp allowedApp = null;
    /**
     * Time of the last initialize. checkTcpMap uses the cache only for timestamps earlier than
     * this, and sets it to 0 to turn the cache off until the next initialize.
     */
    private long tcpMapTimeStamp = 0;

    public TcpDetector(AllowedApp allowedApp) {
        this.allowedApp = allowedApp;
    }


    private String mDip,mSport,mDport;


    /**
     * Must run before appDetectTcp, since the key set here is compared against each row; it also
     * drops all cached rows.
     */
    public void initialize(String dip,String srcPort, String dstPort) {
        mDip = dip;
        mSport = srcPort;
        mDport = dstPort;
        tcpMap.clear();
        tcpMapTimeStamp = System.currentTimeMillis();
    }


    //Parses /proc/net/tcp
    //Fetches all TCP sessions in SYN_SENT state (st = 02) and stores them in hashmap
    //The search entry is (srcport,destip,destport)
    //Returns the result of the uid check if an equal entry is found, else -1
    public int appDetectTcp(String file,boolean ipv6) {
        String tmpS = null;
        String tmpDip = null;
        String tmpSport = null;
        String tmpDport = null;
        String uidString = null;
        int uid = 0;

        int allowed = -1;
        try {
            // Open the file
            mFstream = new FileInputStream(file);
            // Get the object of DataInputStream
            mDataInputStream = new DataInputStream(mFstream);
            // Every field is found at a fixed offset from the first ':' on each line, the colon
            // that ends the slot number.
            mBufferedReader = new BufferedReader(new InputStreamReader(mDataInputStream),100 * 1024);
            String sLine;
            // Skip the header line, then read File Line By Line
            sLine = mBufferedReader.readLine();

            while ((sLine = mBufferedReader.readLine()) != null) {

                int rt = sLine.indexOf(':',0);

                if (ipv6) {
                    // In the IPv6 layout, the state is 78 characters after the colon, and the uid
                    // field starts 120 after it, or one later when that position is a space.
                    tmpS = sLine.substring( rt + 30 + 48,rt + 30 + 50 );
                    if (' ' != sLine.charAt(rt+30+90))
                        uidString = sLine.substring(rt+30+90,rt+30+95);
                    else
                        uidString = sLine.substring(rt+30+91, 129).trim();

                } else {
                    // In the IPv4 layout, counting from the colon, the local port is at +11, the
                    // remote address at +16, the remote port at +25 and the state at +30, each in
                    // the kernel's hex text. The uid field starts at +72, or at +73 when +72 is a
                    // space.
                    tmpS = sLine.substring( rt + 11+19,rt + 11+21 );
                    if (' ' != sLine.charAt(rt+11+61))
                        uidString = sLine.substring(rt + 11 +61 ,rt+ 11 +66);
                    else
                        uidString = sLine.substring(rt + 11 +62,rt + 11 +66).trim();
                }


                // Check of entry is valid. Check st = 02 ; And uid != 0;
                if (tmpS.equals("02")) {
                    // Rows owned by uid 0 are skipped.
                    if (!uidString.equals("0")) {

                        // For IPv6, only the last 8 hex digits of the 32-digit remote address are
                        // kept. For IPv4-mapped addresses these are the IPv4 part, so they compare
                        // against the same 8-digit form as IPv4 rows.
                        if (ipv6) {
                            // source port
                            tmpSport = sLine.substring(rt + 24 + 11 ,rt + 24 + 15);

                            // destination ip
                            tmpDip = sLine.substring(rt + 24 +40,rt + 24 +48);

                            // destination port
                            tmpDport = sLine.substring(rt + 24 +49,rt + 24 +53);

                        } else {

                            // source port
                            tmpSport = sLine.substring(rt+11,rt+15);

                            // destination ip
                            tmpDip = sLine.substring(rt+16,rt+24);

                            // destination port
                            tmpDport = sLine.substring(rt+25,rt+29);

                        }

                        // Every qualifying row is cached, not just the matching one, so
                        // checkTcpMap can answer later packets without reading the file again.
                        uid = Integer.parseInt(uidString);
                        tcpMap.put(tmpSport, new TcpTupple(tmpDip,tmpDport,uid));

                        // Matches only when all three strings equal the key in exactly the table's
                        // hex text. allowed then becomes 1 or 0, and stays -1 when no row matches.
                        if (tmpSport.equals(mSport))
                        {
                            if (tmpDport.equals(mDport))
                            {
                                if (tmpDip.equals(mDip))
                                {
                                    allowed = allowedApp.checkUid(uid);
                                }
                            }
                        }
                    }
                }
            }
            // Close the input stream
            mBufferedReader.close();
            mDataInputStream.close();
            mFstream.close();
        } catch (FileNotFoundException e) {

            // On a read error the stack trace is printed and the result gathered so far is
            // returned, which is -1 if no match was seen.
            e.printStackTrace();
        } catch (IOException e1) {

            e1.printStackTrace();
        }

        return allowed;

    }

    //Checks tcpTupple is present in the TcpMap
    //Returns 1 if present and entry is allowed, 0 if present and not allowed, else -1
    public int checkTcpMap(long timeStamp, String srcPort, String dstIP, String dstPort) {
        TcpTupple ret;

        // For example, after initialize at time 1000, a packet stamped 900 is looked up, while one
        // stamped 1200 gets -1 and sends the caller to reparse the tables.
        if (timeStamp < tcpMapTimeStamp) {

            ret = tcpMap.get(srcPort);
            if (ret != null) {
                if (dstIP.equals(ret.mDestip)) {
                    if (dstPort.equals(ret.mDestport)) {
                        int allowed = allowedApp.checkUid(ret.uid);

                        if (allowed == 1) {
                            return 1;
                        }
                        else {
                            return 0;
                        }
                    }
                    else {
                        // A row for this port with another destination means the cache is stale.
                        // Setting the time to 0 makes every later lookup return -1 until
                        // initialize runs again.
                        tcpMapTimeStamp = 0;
                    }
                }
                else {
                    tcpMapTimeStamp = 0;
                }
            }

        }

        return -1;
    }

    public void clearTcpMap() {
        if (tcpMap != null) {
            tcpMap.clear();
        }
    }

    /**
     * One cached table row: destination IP and destination port in hex text, and the owning uid.
     */
    private class TcpTupple {
        String mDestip = null;
        String mDestport = null;
        int uid = 0;

        TcpTupple(String Dip,String Dport,int uid) {
            mDestip = Dip;
            mDestport = Dport;
            this.uid = uid;
        }
    }
}
