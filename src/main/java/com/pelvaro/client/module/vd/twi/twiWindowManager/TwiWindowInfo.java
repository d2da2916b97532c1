/*
 * Keeps the client-side state of one seamless host window and turns its style bits and the system
 * metrics into derived flags and hit areas: taskbar and visibility flags, button presence, resize
 * corners and borders, and the caption rect. Constructors copy the creation message, allocate the
 * decoration rects, run processStyle, and then ask the host to restore a window that was created
 * minimized. setStyle reruns the whole derivation, while changePositionRect reruns only the
 * decoration. User actions such as close, focus, maximize, minimize, move and preview go to the
 * host through the processor, and setting a preview bitmap notifies observers.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiContextInfo;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiSysInfoData;
import com.pelvaro.util.LogFacade;

import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Observable so that views can learn of preview bitmap changes; observers receive the host ID.
 */
public class TwiWindowInfo extends Observable {
    private static final String TAG = "Seamless-TwiWindowInfo";
    private long hostID;
    private long hostOwner;
    private String windowName = "";

    private TwiRect position;
    private TwiRect clientRect;

    private long windowStyle;
    private long exWindowStyle;
    private int extraFlags;
    private TWIProcessor processor;
    private TwiContextInfo contextInfo = null;
    /**
     * Stays -1 unless a second-version creation message supplies a process ID.
     */
    private long processID = -1;
    private String windowGroup = "";
    private boolean isMenu = false;

    /**
     * Resize and caption hit areas in host coordinates, rewritten in place by recalcDecoration, so
     * initializeWindowData must allocate them first.
     */
    TwiRect cornerTopLeft;
    TwiRect cornerTopRight;
    TwiRect cornerBottomLeft;
    TwiRect cornerBottomRight;
    TwiRect borderLeft;
    TwiRect borderRight;
    TwiRect borderTop;
    TwiRect borderBottom;
    TwiRect captionRect;
    boolean minimizeBox;
    boolean maximizeBox;
    boolean acceptFiles;

    boolean taskBarVisible = false;
    boolean sizable = false;
    boolean hasCaption = false;
    private boolean sizeBoxPresent = false;
    boolean visible = false;

    private Bitmap iconBitmap;
    private Bitmap previewBitmap;
    private String appName;

    /**
     * Each instance builds its own single-thread pool, including instances made by the no-argument
     * constructor.
     */
    public ExecutorService bitmapParseExecutor;

    /**
     * Leaves processor and contextInfo null: for such an instance the null-guarded senders do
     * nothing and getAppName returns "".
     */
    public TwiWindowInfo() {
        initBitmapParseExecutor();
    }

    /**
     * Order matters here: contextInfo is fetched before processStyle reads host and system info
     * from it, and initializeWindowData allocates the rects that recalcDecoration writes into. The
     * minimized check runs last, on the style as received.
     */
    public TwiWindowInfo(TWIProcessor parentProcessor, TwiNewWindowData windowData, boolean isMenu) {
        initBitmapParseExecutor();
        processor = parentProcessor;
        contextInfo = processor.getContextInfo();
        hostID = windowData.hostID;
        hostOwner = windowData.hostOwner;
        windowName = windowData.windowName;

        windowStyle = windowData.windowStyle;
        exWindowStyle = windowData.exWindowStyle;

        position = new TwiRect(windowData.position);
        clientRect = new TwiRect(windowData.clientRect);

        this.isMenu = isMenu;
        this.extraFlags = windowData.extraFlags;
        initializeWindowData();
        processStyle();
        checkAllWindowMinimized();
    }

    /**
     * Same sequence as the first-version constructor, but it also takes the process ID and window
     * group and never treats the window as a menu.
     */
    public TwiWindowInfo(TWIProcessor parentProcessor, TwiNewWindowDataV2 windowData) {
        initBitmapParseExecutor();
        processor = parentProcessor;
        contextInfo = processor.getContextInfo();

        hostID = windowData.hostID;
        hostOwner = windowData.hostOwner;
        windowName = windowData.windowName;
        processID = windowData.processID;
        windowGroup = windowData.windowGroup;

        position = new TwiRect(windowData.position);
        clientRect = new TwiRect(windowData.clientRect);

        windowStyle = windowData.windowStyle;
        exWindowStyle = windowData.exWindowStyle;
        isMenu = false;
        this.extraFlags = windowData.extraFlags;

        initializeWindowData();
        processStyle();
        checkAllWindowMinimized();
    }

    // Single worker thread that logs uncaught exceptions
    private void initBitmapParseExecutor() {
        // Only exceptions that escape a thread reach this handler; tasks passed to submit() keep
        // their exceptions in the returned Future instead.
        bitmapParseExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = defaultFactory.newThread(runnable);
                thread.setUncaughtExceptionHandler((failedThread, throwable) -> {
                    LogFacade.logError(TAG, "Un caught exception for Thread " + failedThread + " and Exception is" + throwable);
                    LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(throwable));
                });
                return thread;
            }
        });
    }
    private void checkAllWindowMinimized() {
        // restore windows that are created minimized
        if ((windowStyle & 0x20000000L) != 0) {
            // Runs only at construction; setStyle does not repeat this check.
            processor.restoreC2HWindow(hostID);
        }
    }
    private void initializeWindowData(){
        cornerTopLeft = new TwiRect();
        cornerTopRight = new TwiRect();
        cornerBottomLeft = new TwiRect();
        cornerBottomRight = new TwiRect();
        borderLeft = new TwiRect();
        borderRight = new TwiRect();
        borderTop = new TwiRect();
        borderBottom = new TwiRect();
        captionRect = new TwiRect();
    }

    private void processMetaInfo(){
        long dwExStyle = exWindowStyle;
        long dwStyle = windowStyle;

        // Host types of 2 or more treat either button bit as both buttons, while lower ones map
        // each bit to its own button. Example: style 0x20000 gives only minimizeBox on hostType 1
        // but both boxes on hostType 2.
        if(contextInfo.getHostInfo().hostType >= 2){
            if((dwStyle & 0x30000L) != 0)
            {
                maximizeBox = true;
                minimizeBox = true;
            }
        }
        else{
            if((dwStyle & 0x20000L) != 0){
                minimizeBox = true;
            }
            if((dwStyle & 0x10000L) != 0){
                maximizeBox = true;
            }
        }
        // if there is a caption, that is not hidden
        if(maximizeBox || minimizeBox || windowHasCaption()){
            if((windowStyle & 0x10000000L) == 0x10000000L || windowStyle == 0){
                visible = true;
            }
            else{
                visible = false;
            }
        }
        else{
            visible = false;
        }
        if((dwExStyle & 0x10L) != 0){
            acceptFiles = true;
        }
    }

    /**
     * None of the three steps reads another's output, only the style fields, the name, flags and
     * context info.
     */
    private void processStyle(){
        setTaskBarInfo();
        processMetaInfo();
        recalcDecoration();
    }

    /**
     * Recomputes the resize hit areas and the caption rect from position and the system metrics.
     * Each rect is written only when its condition holds; otherwise it keeps its last value, and
     * sizable or hasCaption reports false.
     */
    private void recalcDecoration(){
        int frameX;         /* Width of the border (x dimension) */
        int frameY;         /* Height of the border (y dimension) */
        int frameCCX;       /* Width grabbable area for resizing (x dimension) */
        int frameCCY;       /* Height grabbable area for resizing (y dimension) */
        TwiRect bound = position;
        long dwExStyle = exWindowStyle;
        long dwStyle = this.windowStyle;
        long extraFlags = this.extraFlags;

        sizable = false;
        hasCaption = false;
        TwiSysInfoData sysInfo = contextInfo.getSysInfo();

        // Dialog-frame metrics apply when bit 0x400000 is set without 0x800000; every other style
        // uses the standard frame.
        if((dwStyle & 0x400000L) !=0 && ((dwStyle & 0x800000L) == 0)){
            frameX = sysInfo.dlgFrameX;
            frameY = sysInfo.dlgFrameY;
            frameCCX = sysInfo.dlgFrameCCX;
            frameCCY = sysInfo.dlgFrameCCY;
        }
        else{
            frameX = sysInfo.stdFrameX;
            frameY = sysInfo.stdFrameY;
            frameCCX = sysInfo.stdFrameCCX;
            frameCCY = sysInfo.stdFrameCCY;
        }

        // Example with bound left 100, top 50, right 500, bottom 350, frameCCX and frameCCY 20,
        // frameX and frameY 4: cornerTopLeft spans x 100-120 and y 50-70, borderLeft spans x
        // 100-104 and y 70-330, and borderTop spans x 120-480 and y 50-54.
        if((dwStyle & 0x40000L) != 0 &&
                (dwStyle & 0x20000000L) == 0 &&
                (dwStyle & 0x1000000L) == 0 &&
                (dwExStyle & 0x80L) == 0 ) {
            sizable = true;
            cornerTopLeft.setTop(bound.getTop());
            cornerTopLeft.setLeft(bound.getLeft());
            cornerTopLeft.setRight(bound.getLeft() + frameCCX);
            cornerTopLeft.setBottom(bound.getTop() + frameCCY);
            cornerTopRight.setTop(bound.getTop());
            cornerTopRight.setLeft(bound.getRight() - frameCCX);
            cornerTopRight.setRight(bound.getRight());
            cornerTopRight.setBottom(bound.getTop() + frameCCY);
            cornerBottomLeft.setTop(bound.getBottom() - frameCCY);
            cornerBottomLeft.setLeft(bound.getLeft());
            cornerBottomLeft.setRight(bound.getLeft() + frameCCX);
            cornerBottomLeft.setBottom(bound.getBottom());
            cornerBottomRight.setTop(bound.getBottom() - frameCCY);
            cornerBottomRight.setLeft(bound.getRight() - frameCCX);
            cornerBottomRight.setRight(bound.getRight());
            cornerBottomRight.setBottom(bound.getBottom());

            borderLeft.setTop(bound.getTop() + frameCCY);
            borderLeft.setLeft(bound.getLeft());
            borderLeft.setRight(bound.getLeft() + frameX);
            borderLeft.setBottom(bound.getBottom() - frameCCY);
            borderRight.setTop(bound.getTop() + frameCCY);
            borderRight.setLeft(bound.getRight() - frameX);
            borderRight.setRight(bound.getRight());
            borderRight.setBottom(bound.getBottom() - frameCCY);
            borderTop.setTop(bound.getTop());
            borderTop.setLeft(bound.getLeft() + frameCCX);
            borderTop.setRight(bound.getRight() - frameCCX);
            borderTop.setBottom(bound.getTop() + frameY);
            borderBottom.setTop(bound.getBottom() - frameY);
            borderBottom.setLeft(bound.getLeft() + frameCCX);
            borderBottom.setRight(bound.getRight() - frameCCX);
            borderBottom.setBottom(bound.getBottom());
        }

        if(windowHasCaption()){
            hasCaption = true;
            // The caption starts one frame width in from each side. Example: bound width 400 with
            // frameX 4 gives 392, and each stdCBX subtracted below takes one button slot.
            int captionHeight = sysInfo.stdCaptY;
            int captionWidth = bound.getRight() - bound.getLeft() - frameX - frameX;
            int captionLeft = bound.getLeft() + frameX;
            // Bit 0x80000 reserves one button width at the left, so the caption moves right as
            // well as narrowing.
            if((dwStyle & 0x80000L) != 0){
                captionWidth -= sysInfo.stdCBX;
                captionLeft += sysInfo.stdCBX;
            }

            // Together these two checks take at most one button width, since the first is skipped
            // whenever ex-style bit 0x400 is set.
            if(((extraFlags & 4L) != 0) && ((dwStyle & 0x80000L) == 0) && ((dwExStyle & 0x400L) == 0)){
                captionWidth -= sysInfo.stdCBX;
            }
            if((dwExStyle & 0x400L) != 0){
                captionWidth -= sysInfo.stdCBX;
            }

            // Continuing the example with stdCBX 18 on hostType 2 and bit 0x20000 set: 392 - 36 -
            // 18 = 338, so with left 104 the caption runs to 442, and its top is 50 + 4 = 54 with
            // bottom 54 + stdCaptY.
            if(contextInfo.getHostInfo().hostType >= 2) {
                if (((dwStyle & 0x20000L)) != 0 || ((dwStyle & 0x10000L)) != 0){
                    captionWidth -= sysInfo.stdCBX * 2;
                }
                captionWidth -= sysInfo.stdCBX;
            }
            else{
                if((dwStyle & 0x20000L) != 0){
                    captionWidth -= sysInfo.stdCBX;
                }
                if((dwStyle & 0x10000L) != 0){
                    captionWidth -= sysInfo.stdCBX;
                }
            }
            captionRect.setTop(bound.getTop() + frameY);
            captionRect.setBottom(bound.getTop() + captionHeight + frameY);
            captionRect.setLeft(captionLeft);
            captionRect.setRight(captionLeft + captionWidth);
            // With bit 0x20000000 set, the whole window bound becomes the caption.
            if((dwStyle & 0x20000000L) != 0){
                hasCaption = true;
                captionRect.setBounds(bound);
            }
            LogFacade.logVerbose("caption", "recalcDecoration: " + captionRect.toString());
        }
    }

    /**
     * The first matching branch decides; an owned window that matches none keeps its previous
     * value, which is false on the first run.
     */
    private void setTaskBarInfo(){
        if((windowStyle & 0x10000000L) == 0){
            taskBarVisible = false; //hidden window
        }
        else if(isMenu) {
            taskBarVisible = false; //no menu
        }
        else if((exWindowStyle & 0x80L) != 0 || (((exWindowStyle & 0x8000000L) != 0) && ((exWindowStyle & 0x40000L) == 0))){
            taskBarVisible = false; //no toolwindow
        }
        else if(hostOwner == 0L){
            taskBarVisible = true; //unowned window
        }
        else if((exWindowStyle & 0x40000L) != 0){
            taskBarVisible = true; //appwindow
        }
        // Runs after the chain, so any unowned window ends up true, even a hidden, menu or tool
        // window.
        if(hostOwner == 0){
            taskBarVisible = true;
        }
    }

    // whether the window shows a caption bar
    private boolean windowHasCaption(){
        long dwStyle = windowStyle;
        // && binds tighter than ||, so the test is (both caption style bits set and a non-empty
        // name) or extraFlags bit 4; extraFlags bit 8, style bit 0x1000000 and ex-style bit 0x80
        // can each still veto it. Example: extraFlags 4 with an empty name still gives a caption
        // when all vetoes are clear.
        if((dwStyle & 0x800000L) != 0 && ((dwStyle & 0x400000L) != 0) &&
                (windowName != null) && (!windowName.equals(""))||
                ((extraFlags & 4) != 0)) {
            if((extraFlags & 8) == 0){
                if((dwStyle & 0x1000000L) == 0){
                    if((exWindowStyle & 0x80L) == 0){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void changeClientRect(TwiRect cRect){
        // Updates the existing rect through setBounds without recalculating decoration, which
        // depends only on position.
        clientRect.setBounds(cRect);
    }

    public void changePositionRect(TwiRect pRect){
        // A position change moves the hit areas and the caption, so decoration is recalculated;
        // the style-derived flags are left as they are.
        position.setBounds(pRect);
        recalcDecoration();
    }

    public void changeWindowName(String newName){
        // windowHasCaption reads the name, but caption state is refreshed only by the next
        // setStyle or changePositionRect.
        windowName = newName;
    }

    public void closeNativeWindow(){
        LogFacade.logVerbose(TAG, "seamless close  window " + (1));
    }

    public void closeWindow(){
        // (int)hostID keeps only the low 32 bits, as in the other senders below.
        if(processor != null)
            processor.closeC2HWindow((int)hostID);
    }

    public String getAppName() {
        if(processor == null){
            return "";
        }
        // processID autoboxes to Long to match the map's keys; a first-version window's -1
        // normally finds no record, so the window name is used.
        HashMap processMap = processor.getSeamlessManager().processManager.getProcessStore();
        TwiProcessInfo processInfo = (TwiProcessInfo) processMap.get(processID);
        if(processInfo != null && processInfo.getAppName() != null){
            appName = processInfo.getAppName();
        }
        else{
            appName = windowName;
        }
        return appName;
    }

    public TwiRect getClientRect(){
        return clientRect;
    }

    public String getGroupID() {
        return windowGroup;
    }

    public long getHostID(){
        return hostID;
    }

    public long getHostOwner(){
        return hostOwner;
    }

    public Bitmap getIconBitmap(){
        // Fetched from the processor on every call; the field keeps only the last result.
        iconBitmap = processor.getIconImageBitmap(hostID);
        return iconBitmap;
    }

    public TwiRect getPosition() {
        return position;
    }

    public Rect getPositionNRect(){
        return new Rect(position.getLeft(), position.getTop(), position.getRight(), position.getBottom());
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public long getProcessID() {
        return processID;
    }

    public String getWindowName() {
        return windowName;
    }

    public boolean isPopup() {
        return (windowStyle & ~0x6bffffffL) == -1811939328L;
    }

    public boolean isVisible(){
        return visible;
    }

    public void sendMaximizeMessage(){
        if(processor != null) {
            processor.sendC2HMessage((int)hostID, 61488);
        }
    }

    public void sendMinimizeMessage(){
        if(processor != null) {
            processor.sendC2HMessage((int)hostID, 61472);
        }
    }

    public void setC2HPosition(Rect _rect){
        TwiRect position = new TwiRect(_rect.left,_rect.top,_rect.right,_rect.bottom);
        // Sends only when the rect differs by TwiRect.equals; the local position is not updated
        // here.
        if(!position.equals(this.position)){
            processor.sendPosition(hostID, position);
        }
    }

    public void setClientRect(TwiRect clientRect) {
        // Replaces the reference, unlike changeClientRect, which calls setBounds on the existing
        // rect.
        this.clientRect = clientRect;
    }

    public void setFocus(){
        if(processor != null) {
            processor.restoreC2HWindow(hostID);
            processor.sendC2HFocus((int)hostID);
        }
    }

    public void setHostID(long hostId){
        hostID = hostId;
    }

    public void setHostOwner(long hostOwner){
        this.hostOwner = hostOwner;
    }


    public void setPosition(TwiRect pos) {
        // Replaces the reference without calling recalcDecoration, so the hit areas and caption
        // keep the old position until changePositionRect or setStyle runs.
        position = pos;
    }

    /*  Setters */
    public void setPreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
        // setChanged must come first, or Observable skips the notification; observers receive the
        // host ID boxed as a Long.
        setChanged();
        notifyObservers(hostID);
    }

    public void setStyle(long style, long exStyle){
        windowStyle = style;
        exWindowStyle = exStyle;
        // Reruns all three derivation steps, but not the minimized restore done at construction.
        processStyle();
    }

    public void setVisibility(boolean isVisible){
        visible = isVisible;
    }

    public void startPreview() {
        // Preview control for this host: startPreview sends 1 and stopPreview sends 0.
        processor.sendC2HPreviewControl((int)hostID, 1);
    }

    public void stopPreview() {
        processor.sendC2HPreviewControl((int)hostID, 0);
    }

}
