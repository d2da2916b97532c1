/*
 * Shows an alert dialog with the title and message from the launching intent, then releases
 * whoever waits on the session's USB monitor client once the user closes it. The client is found
 * by the session id extra. Pressing the positive button or cancelling the dialog dismisses it,
 * calls notify on the client's DIALOG_SYNC_OBJECT and finishes the activity.
 */
package com.pelvaro.client.module.vd.usb.ui;

import app.resources.ResourceIds;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;


public class CtxUsbDialogActivity extends AppCompatActivity
{
    public static final String TITLE="Title";
    public static final String MESSAGE="Message";
    public static final String USB_CLIENT_MONITOR_SESSIONID="ClientMonitorSessionId";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        String title=intent.getStringExtra(TITLE);
        String message=intent.getStringExtra(MESSAGE);
        String monitorSessionId=intent.getStringExtra(USB_CLIENT_MONITOR_SESSIONID);
        // Both listeners below check this for null; without a client they only dismiss the dialog
        // and finish.
        CtxUsbMonitorClient clientMonitor=CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(monitorSessionId);

        AlertDialog.Builder builder=new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ResourceIds.resIdx,(DialogInterface dialog,int which)->{
            dialog.dismiss();
            if(clientMonitor!=null)
            {
                // Java requires holding the object's monitor to call notify, or it throws
                // IllegalMonitorStateException; notify wakes at most one waiting thread and has no
                // effect if none is waiting yet.
                synchronized(clientMonitor.DIALOG_SYNC_OBJECT)
                {
                    clientMonitor.DIALOG_SYNC_OBJECT.notify();
                }
            }
            finish();
        });
        // Cancelling, for example with the back key, takes the same path as the positive button,
        // so a waiting thread is released however the dialog closes.
        builder.setOnCancelListener((DialogInterface dialog)->{
            dialog.dismiss();
            if(clientMonitor!=null)
            {
                synchronized(clientMonitor.DIALOG_SYNC_OBJECT)
                {
                    clientMonitor.DIALOG_SYNC_OBJECT.notify();
                }
            }
            finish();
        });
        AlertDialog ad=builder.create();
        ad.show();
    }
}
