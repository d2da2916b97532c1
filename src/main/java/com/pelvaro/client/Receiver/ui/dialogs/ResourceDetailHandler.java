/*
 * Shows a detail dialog for one Resource and turns its button clicks into ResourceResponse results
 * for a RepositoryListener. The constructor sends SHOW_DETAIL_DIALOG, whose branch posts
 * showDetails to the main looper; showDetails shows the dialog with a ResourceButtonListener.
 * Launch, favourite and pin clicks each send CHECK_DETAIL_RESPONSE carrying a
 * ResourceResponseType, and that branch wraps it with the resource and delivers it. Messages go
 * through dispatchMessage, so they are handled at once on the calling thread.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.params2.ResourceParams;
import app.params2.ResourceResponse;
import app.params2.UiContext;
import app.resources2.ViewIds;

import com.pelvaro.client.Receiver.contracts.RepositoryListener;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Resource.ResourceResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.lang.ref.WeakReference;

public class ResourceDetailHandler extends Handler {

	private final Context context;
	private final ResourceParams resourceSession;
	private final RepositoryListener resultCallback;
	private final ResourceDialog detailDialog;

	public ResourceDetailHandler(UiContext uicontext) {
		super(uicontext.getContext().getMainLooper());
		this.context = uicontext.getContext();
		this.detailDialog = new ResourceDialog(this.context, uicontext.getLayoutInflater());
		this.resultCallback = uicontext.getResponseParams();
		this.resourceSession = (ResourceParams)uicontext.getParams();

		// Handled immediately; the dialog itself appears only when the posted showDetails runs on
		// the main thread.
		this.sendMessageType(MessageTypes.SHOW_DETAIL_DIALOG);
	}
	

	private void toggleFavourite(){
		final Resource resource = this.resourceSession.getResource();
		// The response asks for the opposite of the current state: a favourite yields
		// REMOVE_FAVOURITE and anything else ADD_FAVOURITE, while the resource itself is not
		// changed here.
		if(resource.isFavourite()) {
			this.sendResponse(ResourceResponseType.REMOVE_FAVOURITE);
		} else {
			this.sendResponse(ResourceResponseType.ADD_FAVOURITE);
		}
	}

	private void showDetails(){
		this.loadDetails();
	}

	@Override
    public void handleMessage(Message msg) {
        if(msg == null) {
        	AppLogger.warn("ResDetailHandler", "msg is null");
        	this.sendResponse(ResourceResponseType.APPLICATION_ERROR_OCCURRED);
        	return;
        }
        // msg.what is the enum ordinal, 0 or 1, set by the send helpers.
        MessageTypes type = MessageTypes.values()[msg.what];
        switch(type) {
        case SHOW_DETAIL_DIALOG: {
        	post(() -> showDetails());
        }
        break;
        case CHECK_DETAIL_RESPONSE: {
        	ResourceResponseType response = ResourceResponseType.APPLICATION_ERROR_OCCURRED;
        	// A null obj is reported to the listener as APPLICATION_ERROR_OCCURRED.
        	if(msg.obj != null) {
        		response = (ResourceResponseType)msg.obj;
        	}

        	this.handleResponse(response);
        }
        break;
        default :{
        	AppLogger.warn("ResDetailHandler", "Cannot run Message type:"+type);
        	this.sendResponse(ResourceResponseType.APPLICATION_ERROR_OCCURRED);
        }
        }
	}

	private void sendMessageType(MessageTypes type){
		Message msg = Message.obtain(this, type.ordinal());
		dispatchMessage(msg);
	}

	private void sendResponse(ResourceResponseType type){
		Message msg = Message.obtain(this, MessageTypes.CHECK_DETAIL_RESPONSE.ordinal());
		msg.obj = type;
		dispatchMessage(msg);
	}

	private void handleResponse(ResourceResponseType response) {
		final ResourceResponse result = new ResourceResponse(this.resourceSession.getResource(), response, null);
		this.resultCallback.registerRepository(result);
	}

	private void pinToHomescreen(){
		this.sendResponse(ResourceResponseType.PIN_HOMESCREEN);
	}

	private void loadDetails() {
		final Resource resource = this.resourceSession.getResource();

		this.detailDialog.showResource(resource, new ResourceButtonListener(new WeakReference(this.detailDialog)));
	}

	private void launch() {
		this.sendResponse(ResourceResponseType.LAUNCH);
	}

	private enum MessageTypes {
		SHOW_DETAIL_DIALOG(1),
		CHECK_DETAIL_RESPONSE(2);
		private int type = 0;
		private MessageTypes(int type){
			this.type = type;
		}
	}

	private class ResourceButtonListener extends BaseDialog.DialogButtonHandler {

		ResourceButtonListener(WeakReference weakReference) {
			super(weakReference);
		}
		@Override
		public void onClick(View view){
			super.onClick(view);
			if(view.getId() == ViewIds.launchButton) {
				launch();
			}
			else if(view.getId() == ViewIds.favouriteButton) {
				toggleFavourite();
			}
			else if(view.getId() == ViewIds.pinButton) {
				pinToHomescreen();
			}
		}
	}

	/**
	 * These static entry points let other code send the same responses as the dialog buttons.
	 */
	static void invokePinHomescreen(ResourceDetailHandler handler) {
		handler.pinToHomescreen();
	}

	static void invokeLaunch(ResourceDetailHandler handler) {
		handler.launch();
	}

	static void invokeToggleFavourite(ResourceDetailHandler handler) {
		handler.toggleFavourite();
	}
}
