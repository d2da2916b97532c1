/*
 * A dialog that asks the user to confirm one action, with its layout, icon and message chosen from
 * a small set of numbered types. showOption uses the default message, and showOptionDialog lets
 * the caller give a message resource that some types replace. The positive button closes the
 * dialog and then runs the action. The negative button closes it only when the dialog is
 * cancellable.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import resources.ResourceIds;
import settings.Defaults;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class ActionDialog  extends BaseDialog
{

    public ActionDialog(Context hostContext,LayoutInflater factory)
    {
        super(hostContext, factory);
        setIcon(ResourceIds.dialogIcon);
    }

    /**
     * Same as showOptionDialog, with ResourceIds.defaultMessage as the message a type may replace.
     */
    public void showOption(int type, Runnable action, boolean isCancellable)
    {
        showOptionDialog(type,action,isCancellable,ResourceIds.defaultMessage);
    }

    public void showOptionDialog(int type, Runnable action, boolean isCancellable, int resId)
    {
        // The default image is used unless type 1 picks its own, and resId is kept for types 0 and
        // 3 and for any type not listed. For example, type 3 with resId R shows message R, while
        // type 2 shows Defaults.optionMessage whatever R is.
        int imgResId = ResourceIds.defaultImage;
        int messageResid = resId;
        // An unlisted type sets no layout or icon, so whatever the constructor or an earlier call
        // set stays in place.
        switch(type) {
            case 1:
                setLayoutResource(ResourceIds.optionOneLayout);
                messageResid = ResourceIds.optionOneMessage;
                imgResId =ResourceIds.optionOneImage;
                setIcon(ResourceIds.optionOneIcon);
                break;
            case 0:
                setLayoutResource(ResourceIds.optionZeroLayout);
                setIcon(ResourceIds.optionZeroIcon);
                break;
            case 2:
                setLayoutResource(ResourceIds.optionTwoLayout);
                setIcon(ResourceIds.optionIcon);
                messageResid = Defaults.optionMessage;
                break;
            case 3:
                setLayoutResource(ResourceIds.optionThreeLayout);
                setIcon(ResourceIds.optionIcon);
                break;
            case 4:
                setLayoutResource(ResourceIds.optionFourLayout);
                setIcon(ResourceIds.optionFourIcon);
                messageResid = Defaults.optionMessage;
                break;
            case 5:
                setLayoutResource(ResourceIds.optionFiveLayout);
                setIcon(ResourceIds.optionIcon);
                messageResid = Defaults.optionMessage;
                break;
        }

        setMessageResource(messageResid);

        // The image resource is set only for cancellable dialogs.
        if(isCancellable)
        {
            setIconResource(imgResId);
        }


        showDialog(new ButtonListener() {
            @Override
            public void onClick(View v) {
            }

            @Override
            public void onNeutralClick(DialogInterface dialog, int which) {

            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // The dialog is closed before the action runs, so an action that opens another
                // dialog does not find this one still showing.
                dismissDialog();
                action.run();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // When not cancellable, the negative button does nothing and the dialog stays open
                // until the positive button is pressed.
                if(isCancellable) {
                    dismissDialog();
                }
            }
        }, false);
    }
}
