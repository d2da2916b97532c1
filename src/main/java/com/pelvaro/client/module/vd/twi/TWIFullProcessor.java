/*
 * Tracks the server's windows for a seamless session and feeds window lists, titles, icons and
 * focus state to a task switcher. handleCmd reads each incoming command byte and sends it to a
 * handler that parses the body from vStream; unknown commands go to the superclass. Create, change
 * and delete handlers keep the style, title, owner-to-modal-child, process-to-host and icon tables
 * in step by host id, and the task switcher callbacks read those tables. Resolution and close
 * packets move the stack between display modes 1 and 2. Outgoing traffic is the work area and
 * monitor layout, three-byte simple commands, and start-application requests whose status replies
 * are matched back to callbacks by a unique id.
 */
package com.pelvaro.client.module.vd.twi;

import android.graphics.Bitmap;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.gui.taskswitcher.TaskSwitcher;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.vd.twi.callbacks.SeamlessVDCallbacks;
import com.pelvaro.client.session.AppLaunchCallback;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.util.CMultiMap;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.ScreenChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

// A Full implementation of TWI

/**
 * Client-side TWI Driver, attached to/installed by a TWIVirtualDriver instance
 */
public class TWIFullProcessor extends TWIProcessor implements ScreenChangeListener {

    /**
     * When null, handleSysInfoPacket skips the system-info fields and consumes the whole body
     * unparsed.
     */
    private TWISysInfo sysInfo;

    /**
     * Last resolution given to setResolution; its old value is compared with the new one to detect
     * a real change.
     */
    private int xRes;
    private int yRes;

    /**
     * Forced false in initialize; setResolution does nothing and isEnabled is false while it is
     * unset.
     */
    private boolean twiFullEnable;
    /**
     * Set by a honoured close packet or by a resolution that differs from the full-screen size;
     * cleared when the resolution matches again.
     */
    private boolean twiDisabled = false;
    /**
     * Records that display mode 2 has already been requested, so a later matching resolution
     * resends commands 5 and 6 instead.
     */
    private boolean doneSwitchToSeamless;

    /**
     * Dereferenced in setResolution whenever twiFullEnable is true, so it must be set before then.
     */
    private CtxRectangle fullScreenRect;

    /**
     * ignoreClose suppresses every close packet while it is set; ignoreNextClose suppresses one,
     * because handleClosePacket clears it after each close.
     */
    private boolean ignoreClose;
    private boolean ignoreNextClose;

    /**
     * Volatile so a write here is visible to other threads that read it; it is always set and
     * cleared together with twiDisabled.
     */
    private volatile boolean disableStateSwitcher = false;

    /**
     * Per-monitor rectangles; writeWorkArea treats index 0 as the primary monitor and sends
     * nothing while screenWorkAreas is null.
     */
    private CtxRectangle[] screenAreas;
    private CtxRectangle[] screenWorkAreas;
    private static final int DEFAULT_SESSION_WIDTH = 1024;
    private static final int DEFAULT_SESSION_HEIGHT = 768;

    /**
     * The three tables are keyed by host id: filled on create, updated on change, and cleared on
     * delete.
     */
    private Hashtable<Integer, Integer> m_windowStyleHashTable = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, Integer> m_exWindowStyleHashTable = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, String> m_windowTitleHashTable = new Hashtable<Integer, String>(); 
    
    /**
     * Host ids offered to the task switcher: windows that were focusable and not popups when
     * created.
     */
    protected HashSet<Integer> m_hostIdHashSet = new HashSet<Integer>();
    /**
     * Icons per host id; the task switcher gets this table as its window list.
     */
    protected Hashtable<Integer, Bitmap> m_hostIdBitmapHashTable = new Hashtable<Integer, Bitmap>();
    /**
     * Icons per process id, built from fully reassembled V2 icons and used as a fallback for
     * windows of that process.
     */
    protected Hashtable<Integer, Bitmap> m_processIdBitmapHashTable = new Hashtable<Integer, Bitmap>();
    /**
     * Process id to host ids, filled only for tracked windows with a positive process id.
     */
    protected CMultiMap m_procHostIDMap = new CMultiMap();
    /**
     * Owner host id to the modal dialogs it owns; used to push focus down to a modal child.
     */
    protected CMultiMap m_ownerHostIDChildHostIDMap = new CMultiMap();
    /**
     * Stays -1 until the first nonzero foreground-window packet arrives.
     */
    private int m_CurForeGroundWin = -1;
    
    /**
     * Window style bits; MINIMIZE and ICONIC share one value, as do THICKFRAME and SIZEBOX.
     */
    private static final int TWI_WS_OVERLAPPED = 0x0;
    private static final int TWI_WS_POPUP = 0x80000000;
    private static final int TWI_WS_CAPTION = 0x00C00000;
    private static final int TWI_WS_SYSMENU = 0x00080000;
    private static final int TWI_WS_THICKFRAME = 0x00040000;
    private static final int TWI_WS_MINIMIZE = 0x20000000;
    private static final int TWI_WS_MAXIMIZE = 0x01000000;
    private static final int TWI_WS_MINIMIZEBOX = 0x00020000;
    private static final int TWI_WS_MAXIMIZEBOX = 0x00010000;
    private static final int TWI_WS_ICONIC = 0x20000000;
    private static final int TWI_WS_SIZEBOX = 0x00040000;
    private static final int TWI_WS_DISABLED = 0x08000000;
    private static final int TWI_WS_BORDER = 0x00800000;
    private static final int TWI_WS_DLGFRAME = 0x00400000;    
    // Extended window styles
    private static final int TWI_WS_EX_CONTEXTHELP = 0x00000400;
    private static final int TWI_WS_EX_TOOLWINDOW = 0x00000080;
    private static final int TWI_WS_EX_TOPMOST = 0x00000008;
    private static final int TWI_WS_EX_DLGMODALFRAME = 0x00000001;
    private static final int TWI_WS_EX_APPWINDOW = 0x00040000;
    // Extra flags
    private static final int TWI_EF_INACTIVE = 0x00000002;
    private static final int TWI_EF_USERCAPTION = 0x00000004;
    private static final int TWI_EF_IME = 0x00000010;

    /**
     * Unique launch id to AppLaunchCallback; each entry is removed when its status reply arrives.
     */
    private IntHashtable startAppCallbacks = new IntHashtable();
    /**
     * Sent as the caller value of each start request and incremented only after the request is
     * written.
     */
    private int startAppUniqueId = 0;
    
    /**
     * Unlike fullyEnabled, this also turns false once a close or a resolution mismatch has
     * disabled the feature.
     */
    private boolean isEnabled()
    {
        return twiFullEnable && !twiDisabled;
    }

    /**
     * Handlers that take packet_len read or consume the whole body; the others read a fixed
     * layout.
     */
    protected void handleCmd(byte command, int packet_len) throws IOException
    {
        switch (command)
        {
            case 58: // TWI logged on
                // The work area is sent as soon as logon is reported; the remaining body is then
                // discarded.
                m_stack.setTWILoggedOn();
                writeWorkArea();
                consumeData(packet_len);                
                if(!m_stack.isTaskSwitchingEnabled())
                {
                    // The server enables task switching by default; 
                    // disable it when the feature is turned off for this session.
                    writeSimpleCommand(5);
                    // Sending command 5 is followed by a guard, so the next close packet does not
                    // drop the session to client-side display mode.
                    ignoreNextClose = true;
                }
                break;
            case 64: // Process create notification
                handleProcessCreate(packet_len);
                break;
            case 65: // Process delete notification
                handleProcessDelete(packet_len);
                break;
            case 13: // System info
                handleSysInfoPacket(packet_len);
                break;
            case (byte) 0x1A: // System tray data
                handleSysTrayCmd(packet_len);
                break;
            case 25:
                handleSizeBoxPacket();
                break;
            case (byte) 0x14:// Foreground Window
                foregroundWindow();
                break;
            case (byte) 0x18:// Disable Foreground Window Tracking
                ignoreForegroundWindow();
                break;
            case (byte) 0x1B:// Set Server Codepage
                handleServerCodepage();
                break;
            case (byte) 0x0E: // Icon
                handlePacketIcon(packet_len);
                break;
            case (byte) 0x3E: // Icon V2
                handlePacketIconV2(packet_len);
                break;
            case (byte) 0x32: // SPA status
        		handleSPAStatus();
        		break;
            default:
                // Commands not listed here are parsed by TWIProcessor.
                super.handleCmd(command, packet_len);
        }
    }

    /**
     * Only delegates; the stack field it sets is the one used by every handler here.
     */
    public void setStack(ICAStack stack)
    {
        super.setStack(stack);
    }

    /**
     * A close is honoured only when neither ignore flag is set; it then disables the feature and
     * asks the stack for display mode 1. ignoreNextClose is cleared in both cases, so one
     * suppression covers exactly one close.
     */
    protected void handleClosePacket()
    {
        if (ignoreClose || ignoreNextClose)
        {
        }
        else
        {
            disableStateSwitcher = true;
            twiDisabled = true;
            m_stack.setDisplayMode(1); //mode change to completely client side
        }

        ignoreNextClose = false;
    }

    /**
     * Example: fullScreenRect is 1920x1080, the old resolution is 1280x720 and the new one is
     * 1920x1080. The sizes match and have changed, so the feature is re-enabled; the first time
     * this asks for display mode 2, and later times resend commands 5 and 6 and guard the next
     * close. Any size other than the full-screen rectangle disables the feature, returns to mode 1
     * and resets doneSwitchToSeamless, so the next match asks for mode 2 again.
     */
    protected void setResolution(int x, int y)
    {
        if (twiFullEnable)
        {
            readScreenInfo();
            // The old values are kept before the fields are overwritten; a repeat of the same
            // matching size does nothing.
            int oldXRes = xRes;
            int oldYRes = yRes;
            xRes = x;
            yRes = y;

            if (fullScreenRect.width == x && fullScreenRect.height == y) 
            {
                if ((oldXRes != x || oldYRes != y)) 
                {
                    disableStateSwitcher = false;
                    twiDisabled = false;
                    if (doneSwitchToSeamless)
                    {
                        try
                        {
                            writeSimpleCommand(5);
                            writeSimpleCommand(6);
                        }
                        catch (IOException ignored)
                        {
                        }
                        // Set even when the writes failed, so the next close packet is still
                        // ignored.
                        ignoreNextClose = true;
                    } 
                    else
                    {
                        m_stack.setDisplayMode(2);
                        doneSwitchToSeamless = true;
                    }
                }
            } 
            else 
            {
                disableStateSwitcher = true;
                twiDisabled = true;
                doneSwitchToSeamless = false;
                m_stack.setDisplayMode(1); //mode change to completely client side
            }
        }
    }

    public void screenRectangleChanged()
    {
    }

    /**
     * Skipped while disabled, so no work area reaches the server in client-side mode.
     */
    public void screenWorkareaChanged()
    {
        if (isEnabled())
        {
            readScreenInfo();
            writeWorkArea();
        }
    }

    private void readScreenInfo()
    {
    }

    /**
     * Reports only the configured flag, and ignores whether a close or resolution change has
     * disabled the feature since.
     */
    protected boolean fullyEnabled()
    {
        return twiFullEnable;
    }

    /**
     * The superclass answers the init request first; then the work area is sent and the task
     * switcher callbacks are installed on whatever m_taskSwitcherCallbacks holds at this point.
     */
    protected void handleInitRequestPacket() throws IOException
    {
        super.handleInitRequestPacket();
        writeWorkArea();
        initTaskSwitcherActionListeners();
    }
    
    private void initTaskSwitcherActionListeners()
    {
    	// One packet writer is shared by every callback installed below.
    	final TWIPacketOut out = new TWIPacketOut(this);
        m_taskSwitcherCallbacks.setTaskSwitcherCallbacks(new SeamlessVDCallbacks()
        {
            // Ids not in m_hostIdHashSet are ignored. Otherwise the loop follows
            // owner-to-modal-child links, looking at the first child the iterator yields at each
            // level. Example: A owns modal B and B owns modal C, so selecting A focuses C. If that
            // first child is not modal, or has no children of its own, the walk stops.
            public void onWindowSelected(int hostID)
            {
                if(m_hostIdHashSet.contains(hostID))
                {
                   // In case of modal dialogs, transfer focus to the modal dialog if its 
                   // parents are iconified or clicked by the user in the icon view
                   int hostIDCopy = hostID;
                   int lastModalHostID = -1;
                   while(m_ownerHostIDChildHostIDMap.containsKey(hostIDCopy))
                   {
                       // Get the child hosid list from the owner hostid
                      Collection<Integer> collChildHostIDs = (Collection<Integer>)m_ownerHostIDChildHostIDMap.get(hostIDCopy);
                      if(collChildHostIDs.isEmpty())
                      {
                          // This shouldn't occur, but break if this happens
                          break;
                      }                     

                      // Only the last host window is of interest (modal dialog)
                      // In some cases, there may be more than one child hostID window and the last one needs to be made foreground
                      Iterator<Integer> itr = collChildHostIDs.iterator();
                      // Transfer focus to its child if the host id is modal dialog
                      if(itr.hasNext())
                      {
                          // Get the child hostID at the iterator position
                          int childHostID = ((Integer) itr.next()).intValue();
                          
                          // Get the window style and ex window style to check if the window is modal dialog
                          // If not, just break out of the loop
                          int childWinStyle = ((Integer) m_windowStyleHashTable.get(childHostID)).intValue();
                          int childExWinStyle = ((Integer) m_exWindowStyleHashTable.get(childHostID)).intValue();
                          
                          // If the child is modal dialog, assign the childID to hostIDCopy to continue 
                          // the search to the next level of a potential list of modal dialogs
                          if (isModalDlg(childWinStyle, childExWinStyle)) 
                          {
                              lastModalHostID = childHostID; 
                              hostIDCopy = childHostID;
                          }
                          else
                          {
                              break;
                          }
                      }
                   }
                   
                   // A modal descendant gets the focus, and the selected window is neither
                   // restored nor focused.
                   if (lastModalHostID != -1)
                   {
                       // Transfer focus to the last modal dialog in the list
                       out.writeSetFocus(lastModalHostID);
                       
                       return;
                   }
                   
                   // If there is no modal dialog, check if the hostID window is minimized
                   int winStyle = ((Integer) m_windowStyleHashTable.get(hostID)).intValue();
                   // A minimized window is restored instead of focused.
                   if ((winStyle & TWI_WS_MINIMIZE) != 0) {
                       out.writeRestoreWindow(hostID);                    
                   }
                   else
                   {
                       // The window is not minimized. Transfer focus to it
                       out.writeSetFocus(hostID);
                   }
               }
            }

            public Hashtable<Integer, Bitmap> getWindowList()
            {
                // The live table is returned, so the task switcher sees later icon changes.
                return m_hostIdBitmapHashTable;
            }

            public String getWindowTitle(int hostId)
            {
                return (String) m_windowTitleHashTable.get(hostId);
            }

            // Focus on a modal dialog is reported as its owner, so the switcher highlights the
            // owning window. The result is -1 when the dialog has no recorded owner, and it is
            // also -1 before any foreground packet arrives.
            public int getForegroundWindow()
            {
                // If the foreground window is a modal dialog, then return the parent
                // Get the windowStyle and exWindowStyle flags from the hastables
                
                Integer childWinStyleInt = (Integer) m_windowStyleHashTable.get(m_CurForeGroundWin);
                Integer childExWinStyleInt = (Integer) m_exWindowStyleHashTable.get(m_CurForeGroundWin);

                // Compare the flags with ones for Modal dlg style
                // On some cases, we may not have this info available and null pointer exception would be thrown
                // Take care of this exception, in which case we bail out of this modal check.
                if(childWinStyleInt == null || childExWinStyleInt == null)
                {
                    // Without style data the modal check cannot run, so the raw foreground id is
                    // returned.
                    return m_CurForeGroundWin;
                }
                
                int childWinStyle = childWinStyleInt.intValue();
                int childExWinStyle = childExWinStyleInt.intValue(); 
                if(isModalDlg(childWinStyle, childExWinStyle))
                {
                    // If modal dialog, return the parent
                    Integer foreGroundWin;
                    if (m_ownerHostIDChildHostIDMap != null)
                        foreGroundWin = (Integer) m_ownerHostIDChildHostIDMap.getKey(m_CurForeGroundWin);
                    else
                        foreGroundWin = null;
                        
                    return (foreGroundWin != null) ? (foreGroundWin.intValue()) : -1;
                }
                else
                    return m_CurForeGroundWin;
            }
        });
    }

    /**
     * The primary work area is sent as client info; with several monitors its origin is moved to
     * 0,0 and the full layout of all areas follows. The rectangle is a new object, so zeroing its
     * origin leaves screenWorkAreas[0] untouched.
     */
    private void writeWorkArea()
    {
        if (screenWorkAreas != null)
        {
            TWIPacketOut out = new TWIPacketOut(this);
            // Clip primary monitor in case when client monitor layout is 
            // different from server monitor layout (for e.g.- 3 client 
            // monitors and 2 server monitors)
            CtxRectangle primaryScreenWorkArea = new CtxRectangle(screenWorkAreas[0]);
            
            if (multiMonitorEnabled)
            {
                primaryScreenWorkArea.x = 0;
                primaryScreenWorkArea.y = 0;
                // Account for session starting at the top-left.
            }
            out.writeClientInfo(primaryScreenWorkArea);
            if (multiMonitorEnabled)
            {
                out.writeMonitorLayout(screenAreas, screenWorkAreas);
            }
        }
    }

    boolean isPopup(int winStyle)
    {
        // The caption test needs both caption bits. Example: 0x80C00000 is not a popup, but
        // 0x80800000 is, because only the border half of the caption is set.
        return ((winStyle & TWI_WS_POPUP) == TWI_WS_POPUP) && ((winStyle & TWI_WS_CAPTION) != TWI_WS_CAPTION);
    }

    boolean isModalDlg(int winStyle, int xWinStyle)
    {
        // Both the dialog-frame style and the modal-frame extended style must be present.
        return (((winStyle & TWI_WS_DLGFRAME) == TWI_WS_DLGFRAME) && ((xWinStyle & TWI_WS_EX_DLGMODALFRAME) == TWI_WS_EX_DLGMODALFRAME));
    }

    boolean isInactive(int extraFlags)
    {
        return (TWI_EF_INACTIVE == (extraFlags & TWI_EF_INACTIVE));
    }

    boolean isIME(int extraFlags)
    {
        return (TWI_EF_IME == (extraFlags & TWI_EF_IME));
    }

    CtxRectangle getParent(int owner)
    {
        // Returns the owner's rectangle from windowData, or null when that owner is not known
        // there.
        CtxRectangle hostOwner = windowData.containsKey(owner)?
                (CtxRectangle) windowData.get(owner) : null;
        return hostOwner;
    }

    boolean isFocusable(int hostID, int owner, boolean isAMenu)
    {
        boolean canFocus;
        // Unboxes the stored extended style, so the entry must exist; handleCreateWindow stores it
        // before calling here.
        int xWinStyle = m_exWindowStyleHashTable.get(hostID);
        // Menus are never focusable; inactive or IME windows only when they have no known owner
        CtxRectangle aOwnWindow = getParent(owner);
        canFocus = !(isAMenu || ((isInactive(xWinStyle) || isIME(xWinStyle)) && (aOwnWindow != null)));
        return canFocus;
    }

    /**
     * Styles and title are stored first because isFocusable and the task switcher read them. Owned
     * modal dialogs are linked to their owner, and focusable non-popup windows become switcher
     * entries.
     */
    protected void handleCreateWindow(int hostID, String windowName, int owner, int extraFlags, int winStyle,
                  int xWinStyle, CtxRectangle bound, CtxRectangle windowRect, boolean isMenu, int processID)
    {
        super.handleCreateWindow(hostID, windowName, owner, extraFlags,
                winStyle, xWinStyle, bound, windowRect, isMenu, processID);
        m_windowStyleHashTable.put(hostID, winStyle);
        m_exWindowStyleHashTable.put(hostID, xWinStyle);
        m_windowTitleHashTable.put(hostID, windowName);
        // If its a modal dialog, then a parent-child relationship exists and will be stored in 
        // m_ownerHostIDChildHostIDMap
        if (owner != 0)
        {
            if(isModalDlg(winStyle, xWinStyle))
                m_ownerHostIDChildHostIDMap.add(owner, hostID);
        }
        
        
        if (isFocusable(hostID, owner, isMenu) && !isPopup(winStyle))
        {
            if (processID > 0)
                m_procHostIDMap.add(processID, hostID);
            m_hostIdHashSet.add(hostID);
            // If the owner is not a tracked window, or the window is an unowned modal dialog,
            // assign a process level icon to the window
            if ( (owner > 0 && !m_hostIdHashSet.contains(owner)) 
                    || (owner == 0 && isModalDlg(winStyle, xWinStyle))) {
                Bitmap iconBitmap = (Bitmap) m_processIdBitmapHashTable.get(processID);
                if(iconBitmap != null){
                	m_hostIdBitmapHashTable.put(hostID, iconBitmap);
                }
            }
        }

    }

    /**
     * Removes the window from every table. As a modal child it is unlinked from its owner, and as
     * an owner all its child links go.
     */
    protected void handleDeleteWindow(int hostID)
    {
        super.handleDeleteWindow(hostID);
        m_hostIdHashSet.remove(hostID);
        m_hostIdBitmapHashTable.remove(hostID);
        m_procHostIDMap.remove(m_procHostIDMap.getKey(hostID), hostID);
        
        if(m_ownerHostIDChildHostIDMap.containsValue(hostID))
            m_ownerHostIDChildHostIDMap.remove(m_ownerHostIDChildHostIDMap.getKey(hostID), hostID);
        if(m_ownerHostIDChildHostIDMap.containsKey(hostID))
            m_ownerHostIDChildHostIDMap.remove(hostID);
        
        m_windowStyleHashTable.remove(hostID);
        m_exWindowStyleHashTable.remove(hostID);
        m_windowTitleHashTable.remove(hostID);
        
    }

    protected void handleChangeWindow(int hostID, boolean hasWinStyle,
                  int winStyle, boolean hasXWinStyle, int xWinStyle,
                  CtxRectangle bound, CtxRectangle windowRect, boolean hasOwner,
                  int owner, String windowName)
    {
        // Only the fields the server flagged as present are overwritten; a null name leaves the
        // old title.
        super.handleChangeWindow(hostID, hasWinStyle, winStyle, hasXWinStyle, xWinStyle, bound, windowRect, hasOwner, owner, windowName);

        if (hasWinStyle) {
            m_windowStyleHashTable.put(hostID, winStyle);
        }
        if (hasXWinStyle) {
            m_exWindowStyleHashTable.put(hostID, xWinStyle);
        }
        if (windowName != null) {
            m_windowTitleHashTable.put(hostID, windowName);
        }

    }

    private void handleSysInfoPacket(int packet_len) throws IOException
    {
        // The 4 reserved bytes are counted even when sysInfo is null, so consumeData drops exactly
        // the rest. Example: a 60-byte body is split as 4 reserved, 50 parsed and 6 consumed.
        vStream.readInt4(); //reserved
        packet_len -= 4;
        if (sysInfo != null)
        {
            sysInfo.stdFrame = readDimension();
            sysInfo.dlgFrame = readDimension();
            sysInfo.thickFrame = readDimension();
            sysInfo.thinFrame = readDimension();
            sysInfo.stdFrameCC = readDimension();
            sysInfo.dlgFrameCC = readDimension();
            sysInfo.thickFrameCC = readDimension();
            sysInfo.thinFrameCC = readDimension();
            sysInfo.stdCaptY = vStream.readInt2();
            sysInfo.tinyCaptY = vStream.readInt2();
            sysInfo.stdCB = readDimension();
            sysInfo.tinyCB = readDimension();
            vStream.readUInt2(); //schemeNameOff
            vStream.readUInt2(); //schemeNameSize
            vStream.readUInt2(); //dispName
            // 10 dimensions of 4 bytes, 2 caption heights and 3 trailing fields of 2 bytes
            packet_len -= 50;
        }
        consumeData(packet_len);
    }

    private void handlePacketIcon(int packet_len) throws IOException
    {
        // The body is a 4-byte window handle, a 4-byte size field and the icon bytes; the bytes
        // are always read, but a bitmap is stored only when size is 1.
        int temp = packet_len;
        int winHandle;
        int size;
        winHandle = vStream.readInt4();
        size = vStream.readInt4();
        temp -= 8;
        if (temp > 0)
        {
            byte[] Iconinfo = new byte[temp];
            vStream.readBytes(Iconinfo, 0, temp);
            if(size == 1)
            {				
              TWIIcon icon = createIcon(Iconinfo);
              m_hostIdBitmapHashTable.put(winHandle, icon.getIconBitmap());
            }
        }
    } 
    
    private void handleProcessCreate(int packet_len) throws IOException
    {
        // Process creation carries nothing kept here; the body is skipped.
        consumeData(packet_len);
    } 
    
    private void handleProcessDelete(int packet_len) throws IOException
    {
        int processID;        
        // A 4-byte process id and a skipped 2-byte field make up the 6 counted bytes; the process
        // icon and its host links are then dropped.
        processID = vStream.readInt4();
        vStream.readInt2();        
        packet_len -= 6;
        consumeData(packet_len);
        m_processIdBitmapHashTable.remove(processID);
        m_procHostIDMap.remove(processID);
    } 
    
    /**
     * The 18-byte header is three 4-byte fields and three 2-byte fields. A packet without the
     * full-icon flag either ends an icon being reassembled or is a stand-alone icon. With the full
     * flag, the first chunk also carries the total size and starts a buffer, and later chunks
     * append to it. Buffers are keyed by window handle, process id and size.
     */
    private void handlePacketIconV2(int packet_len) throws IOException
    {
        int temp = packet_len;
        int winHandle, processID, size;
        int flags;
        int ByteCount;    
        
        winHandle = vStream.readInt4();
        processID = vStream.readInt4();
        size = vStream.readInt4();
        flags = vStream.readInt2();
        vStream.readInt2(); // reserved
        ByteCount = vStream.readInt2();  
        
        temp -= 18;
        
        // flags: 0x80 = full icon, 0x40 = first chunk of full icon, 0x100 = cache full icon
        if((flags & 0x80) == 0)
        {
            byte[] Iconinfo = new byte[temp];
            vStream.readBytes(Iconinfo, 0, temp);
            if (TWIIconV2Data.IsIconBeingDefragmented(winHandle, processID, size))
            {
                // A part of the full icon has already been received
                // Defragment Icon data with current receipt  
                TWIIconV2Data pIconData = TWIIconV2Data.GetIconDataFromMap(winHandle, processID, size);
                if ( pIconData != null )
                {
                    // Check if all pieces received
                    if (ByteCount >= 0 && ByteCount <= Iconinfo.length
                            && (pIconData.nCurrentOffset + ByteCount) == (pIconData.nIconBufferSize)) 
                    {
                        // Full Icon data copied
                        System.arraycopy(Iconinfo, 0, pIconData.dataBuffer, pIconData.nCurrentOffset, ByteCount);                    
                        pIconData.bDefragCompleted = true;
                        pIconData.nCurrentOffset += ByteCount;                    
                        TWIIcon icon = createIcon(pIconData.dataBuffer);
                        m_processIdBitmapHashTable.put(processID, icon.getIconBitmap());
                        TWIIconV2Data.RemoveIconDataFromMap(winHandle, processID, size);   
                    }
                    else
                    {
                        // Something wrong with buffer size .. ignore current buffer - should not happen
                        TWIIconV2Data.RemoveIconDataFromMap(winHandle, processID, size);  
                    }
                }
            }
            else
            {
            	if (((flags & 0x80) == 0) && (size == 1)) 
            	{
            		// A stand-alone icon is used only for a window with no icon yet that belongs
            		// to a known process, and the process icon wins when present.
            		if (!m_hostIdBitmapHashTable.containsKey(winHandle)) 
            		{
            			Integer procID = (Integer) m_procHostIDMap.getKey(winHandle);
            			if (procID != null) 
            			{            			
            				Bitmap iconBitmap = (Bitmap) m_processIdBitmapHashTable.get(procID.intValue());
            				if (iconBitmap != null) 
            				{            				
            					m_hostIdBitmapHashTable.put(winHandle, iconBitmap);            				
            				} 
            				else 
            				{
            					TWIIcon icon = createIcon(Iconinfo);
            					m_hostIdBitmapHashTable.put(winHandle, icon.getIconBitmap());            				
            				}            			
            			}            		
            		}
            	}
            }
        }
        else if(((flags & 0x40) != 0) && ((flags & 0x80) != 0))
        {
            // First Icon V2 packet
            int nBufferSize;
            // The first chunk has 4 more header bytes, the total buffer size, which are taken off
            // before the payload is read.
            nBufferSize = vStream.readInt4();                
            temp -= 0x04;
            byte[] Iconinfo = new byte[temp];
            vStream.readBytes(Iconinfo, 0, temp);

            // Sizes are checked before allocating and copying, so the copy stays inside both
            // arrays.
            if (nBufferSize < 0 || ByteCount < 0 || ByteCount > Iconinfo.length || ByteCount > nBufferSize)
            {
                // Inconsistent icon sizes - discard this receipt
                return;
            }
                     
            TWIIconV2Data CurIconData = new TWIIconV2Data();
            CurIconData.nIconBufferSize = nBufferSize;
            CurIconData.bDefragCompleted = false;
            CurIconData.nCurrentOffset = 0;
            CurIconData.bCacheIcon =  ((flags & 0x100) != 0) ? true : false;
            CurIconData.dataBuffer = new byte[CurIconData.nIconBufferSize];
            
            System.arraycopy(Iconinfo, 0, CurIconData.dataBuffer, CurIconData.nCurrentOffset, ByteCount);
            CurIconData.nCurrentOffset += ByteCount;
    
            TWIIconV2Data.AddIconDataToMap(winHandle, processID, size, CurIconData);
        }
        else if((flags & 0x80) != 0)
        {
            // Subsequent Icon V2 Packet
            byte[] Iconinfo = new byte[temp];
            vStream.readBytes(Iconinfo, 0, temp);
            
            TWIIconV2Data pIconData = TWIIconV2Data.GetIconDataFromMap(winHandle, processID, size);
            if ( pIconData != null )
            {
                // a part of the full icon has already been received
                // ignore current receipt since subsequent ByteCount dont match expected size
                if ( ByteCount < 0 || ByteCount > Iconinfo.length
                        || ByteCount > (pIconData.nIconBufferSize - pIconData.nCurrentOffset) )
                {
                    // Bad data received - should no happen!! - remove whatever was received
                    TWIIconV2Data.RemoveIconDataFromMap(winHandle, processID, size);  
                }
                else
                {
                    System.arraycopy(Iconinfo, 0, pIconData.dataBuffer, pIconData.nCurrentOffset, ByteCount);
                    pIconData.nCurrentOffset += ByteCount;
                }
            }
        }
    }
    
    private void foregroundWindow() throws IOException
    {
        int foreGroundWin;
        foreGroundWin = vStream.readInt4();
        // A zero handle is ignored, so the last nonzero foreground window is kept.
        if (foreGroundWin != 0)
            m_CurForeGroundWin = foreGroundWin;
    }
    
    private void ignoreForegroundWindow() throws IOException
    {
        vStream.readInt4();
    }

    /**
     * The 4-byte field and the rectangle are read only to advance the stream.
     */
    private void handleSizeBoxPacket() throws IOException
    {
        vStream.readInt4();
        readRectangle();
    }

    private void handleServerCodepage() throws IOException
    {
        vStream.readInt4(); // codepage
    }
    
    /**
     * Synchronized with launchApp, so a reply cannot be looked up before launchApp has stored its
     * callback. Each callback fires at most once, and replies with unknown ids are dropped.
     */
    private synchronized void handleSPAStatus() throws IOException
	{
		int lastUniqueHandle = vStream.readInt4();
		int exitCode = vStream.readInt4();
		AppLaunchCallback lastCallback = (AppLaunchCallback) startAppCallbacks.get(lastUniqueHandle);
		if (lastCallback != null)
		{
			startAppCallbacks.remove(lastUniqueHandle);
			lastCallback.appLaunchStatus(exitCode);
		}
	}

    private void handleSysTrayCmd(int p) throws IOException
    {
        vStream.readInt4(); // processId
        vStream.readInt4(); // id
        vStream.readInt4(); // flags
        vStream.readInt4(); // msgId
        vStream.readInt4(); // msgWin
        vStream.readInt4(); // hIcon
        vStream.readInt4(); // userDataID
        int tipOffset = vStream.readInt4();
        vStream.readInt4(); // tipSize
        int iconOffset = vStream.readInt4();
        // The 40-byte header is ten 4-byte fields; whatever follows is read and discarded.
        p -= 40;
        tipOffset -= 40;
        iconOffset -= 40;
        if (p > 0)
        {
            // Tray data is read and discarded
            byte[] data = new byte[p];
            vStream.readBytes(data, 0, p);
        }
    }

    /**
     * Returns null when decoding throws; the stack trace is printed.
     */
    private static TWIIcon createIcon(byte[] buf)
    {
    	TWIIcon icon = null;
    	try
    	{
    		icon = new TWIIcon(buf);
    	} 
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        return icon;
    }

    /**
     * Strings are NUL-terminated and encoded with the server encoding, falling back to the
     * platform default charset. Offsets are relative to the start of the string area. Example:
     * application "calc" with empty params and work dir gives 5, 1 and 1 bytes, size 14 + 7 = 21
     * and offsets 0, 5 and 6.
     */
    private void writeStartPublicApp(int flags, int callerWnd, String application, String params, String workDir) throws IOException
    {
        String car = getServerEncoding();
        byte[] appBytes;
        byte[] paramsBytes;
        byte[] wokDirBytes;
        try
        {
            appBytes = (application + "\0").getBytes(car);
            paramsBytes = (params + "\0").getBytes(car);
            wokDirBytes = (workDir + "\0").getBytes(car);
        }
        catch (UnsupportedEncodingException e)
        {
            appBytes = new String(application + "\0").getBytes();
            paramsBytes = new String(params + "\0").getBytes();
            wokDirBytes = (workDir + "\0").getBytes();
        }
        
        // Length excludes the command byte and the length field itself
        int size = 4 + 4 + 2 + 2 + 2 + appBytes.length + paramsBytes.length + wokDirBytes.length;
        int offset = 0;
        int application_offset = offset; offset+= appBytes.length;
        int params_offset = offset; offset+= paramsBytes.length;
        int working_offset = offset;

        ByteArrayOutputStream arrayOutStream = new ByteArrayOutputStream();
        // Command byte 52, then a 2-byte length, the same framing as writeSimpleCommand.
        arrayOutStream.write(52);
        Marshall.writeInt2(arrayOutStream, size);
        Marshall.writeInt4(arrayOutStream, flags);
        Marshall.writeInt4(arrayOutStream, callerWnd);
        Marshall.writeInt2(arrayOutStream, application_offset);
        Marshall.writeInt2(arrayOutStream, params_offset);
        Marshall.writeInt2(arrayOutStream, working_offset);
        arrayOutStream.write(appBytes);
        arrayOutStream.write(paramsBytes);
        arrayOutStream.write(wokDirBytes);
        
        byte[] out = arrayOutStream.toByteArray();

        this.writeBytes(out, 0, out.length);        
    }

    /**
     * The unique id goes out as callerWnd and keys the callback, so handleSPAStatus can match the
     * reply. On an IOException the method returns false, no callback is stored and the id is not
     * advanced.
     */
    public synchronized boolean launchApp(String application, String params, AppLaunchCallback cb)
    {
        boolean flag = true;
        try
        {
            writeStartPublicApp(0, startAppUniqueId, application, "", "");
            if (cb != null)
            {
                startAppCallbacks.put(startAppUniqueId, cb);
            }
            startAppUniqueId ++;
        }
        catch (IOException e)
        {
            flag = false;
        }
        return flag;
    }

    private void writeSimpleCommand(int command) throws IOException
    {
        // The command byte is followed by a zero 2-byte length, so the message has no body.
        byte[] out = {(byte) command, 0, 0};
        this.writeBytes(out, 0, out.length);
    }

    /**
     * Two 2-byte values make 4 bytes, the unit counted in handleSysInfoPacket's 50.
     */
    protected CtxDimension readDimension() throws IOException
    {
        int cx = vStream.readInt2();
        int cy = vStream.readInt2();
        return new CtxDimension(cx, cy);
    }

    public boolean isSSLSecured()
    {
        return m_stack.isSSLSecured();
    }

    public int getSSLStrength()
    {
        return m_stack.getSSLStrength();
    }

    /**
     * The flag is forced false after the superclass sets up, so the resolution and work-area paths
     * stay off.
     */
    protected void initialize(TWIVirtualDriver vd, ReadableICAProfile profile)
    {
        super.initialize(vd, profile);
        twiFullEnable = false;
    }

    public void logoutRequest()
    {
        try
        {
            // Command 6 goes first only when task switching is off for this session; command 51 is
            // always sent, and a write failure is only printed.
            if (!m_stack.isTaskSwitchingEnabled())
                writeSimpleCommand(6);
            writeSimpleCommand(51);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before handleInitRequestPacket, which installs the callbacks on this object.
     */
    public void setTaskSwitcherCallbacks(TaskSwitcher taskSwitcherCallback) {
        this.m_taskSwitcherCallbacks = taskSwitcherCallback;
    }

}
