/*
 * Drives a login-style prompt dialog on the main thread, built from the elements of an
 * ElementCollector and answered through a RepositoryListener. The constructor sends LOAD_DIALOG,
 * whose branch posts buildDialog. buildDialog sorts the elements by type into a vertical
 * LinearLayout and sends SHOW_DIALOG, whose branch posts showDialog with a LoginButtonListener.
 * Button clicks write the pressed button, and on the positive path the field values, into the
 * shared enteredValues map, then send CHECK_RESPONSE, which turns the map and the pressed button
 * into a MapPromptResponse. Messages go through dispatchMessage and are handled at once, while
 * post defers the UI work to the main looper.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import app.params2.ElementCollector;
import app.params2.MapPromptResponse;
import app.params2.UiContext;

import com.pelvaro.client.Receiver.contracts.RepositoryListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.EditTextElement;
import com.pelvaro.client.Receiver.ui.elements.HeaderElement2;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.SpinnerElement;
import com.pelvaro.client.Receiver.ui.elements.TextViewElement;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LoginHandler extends Handler {
	
	private final Context context;
	private final ElementCollector session;
	private final RepositoryListener resultCallback;
	private final BaseDialog dialogHelper;
	/**
	 * Holds values the dialog listeners store under element names; sendResult copies it, release
	 * clears it, and allRequiredFilled checks it for every named element.
	 */
	private Map enteredValues = new HashMap();

	LoginHandler(UiContext uicontext) {
		// Binding to the main looper makes every post from this handler run on the UI thread,
		// whatever thread constructs it.
		super(uicontext.getContext().getMainLooper());
		this.context = uicontext.getContext();
		this.dialogHelper = new BaseDialog(this.context, uicontext.getLayoutInflater());
		this.resultCallback = uicontext.getResponseParams();
		this.session = (ElementCollector)uicontext.getParams();

		// dispatchMessage calls handleMessage at once on this thread, so construction only posts
		// buildDialog and returns.
		this.dispatchType(MessageTypes.LOAD_DIALOG);
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg == null) {
        	AppLogger.warn("LHandler", "msg is null");
        	this.sendErrorResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        	return;
        }
        // msg.what carries the enum ordinal set by the send helpers, so values()[what] recovers
        // the type; a what outside 0 to 3 would throw ArrayIndexOutOfBoundsException here.
        MessageTypes type = MessageTypes.values()[msg.what];
        AppLogger.warn("LHandler", "Handle Message:"+type);
        switch(type) {
        case LOAD_DIALOG:{
        	post(() -> buildDialog());
        }
        break;
        case SHOW_DIALOG: {
        	if(msg.obj == null) {
	        	AppLogger.warn("LHandler", "Cannot Show dialog as view is empty");
	        	this.sendErrorResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        		return;
        	}
        	final LinearLayout layout = (LinearLayout)msg.obj;
        	post(() -> showDialog(layout));
        }
        break;
        case CHECK_RESPONSE: {
        	
        	PromptParams.PromptResponseType response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
        	if(msg.obj != null) {
        		response = (PromptParams.PromptResponseType)msg.obj;
        	}
        	// Any status other than USER_RESPONDED is delivered unchanged, including the
        	// APPLICATION_ERROR_OCCURRED default used when obj is null.
        	if(response != PromptParams.PromptResponseType.USER_RESPONDED) {
        		this.sendResult(response);
        		return;
        	}
        	
        	response = this.computeResponse();
        	// An OK answer is replaced by APPLICATION_ERROR_OCCURRED when a named edit text,
        	// spinner or pressed button has no key in enteredValues; a cancel is delivered even
        	// with empty fields.
        	if(!this.allRequiredFilled() && response == PromptParams.PromptResponseType.USER_OK){
            	this.sendErrorResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            	return;
            }
        	this.sendResult(response);
        }
        break;
        case ERROR_RESPONSE: {
        	
        	PromptParams.PromptResponseType response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
        	if(msg.obj != null) {
        		response = (PromptParams.PromptResponseType)msg.obj;
        	}
        	this.sendResult(response);
        }
        break;
        default :{
        	AppLogger.warn("LHandler", "Cannot run Message type:"+type);
        	this.sendErrorResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
        }
	}
	
	@SuppressWarnings("unchecked")
	private List collectElements(List elements) {
		List list = new ArrayList();
		List editTexts = this.filterByType(elements, EditTextElement.class);
		list.addAll(editTexts);
		List<IElement> spinners = this.filterByType(elements, SpinnerElement.class);
		list.addAll(spinners);
		List<ButtonElement> buttons = this.filterByType(elements, ButtonElement.class);
		ButtonElement pressed = ButtonElement.findPressed(buttons);
		if( pressed != null) {
			list.add(pressed);
		}
		return list;
	}
	
	@SuppressWarnings({"rawtypes","unchecked"})
	private List filterByType(List elements, Class type){
		List list = new ArrayList();
		for(IElement element:(List<IElement>)elements) {
			Class clazz = element.getClass();
			while(!clazz.equals(IElement.class)) {
				if(clazz.equals(type)) {
					list.add(element);
					break;
				}
				clazz = clazz.getSuperclass();
			}
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	private PromptParams.PromptResponseType computeResponse() {
		final PromptParams.PromptResponseType result = PromptParams.PromptResponseType.USER_OK;
		List<ButtonElement> elements = filterByType(this.session.getElements(), ButtonElement.class);
		if(elements.isEmpty()) {
			return result;
		}
		ButtonElement pressed = ButtonElement.findPressed(elements);
		if(pressed != null) {
			return pressed.isPositive() ? result : PromptParams.PromptResponseType.USER_CANCEL;
		}
		// A single button that was not pressed counts as cancel
		if(elements.size() == 1 && pressed == null) {
			return PromptParams.PromptResponseType.USER_CANCEL;
		}
		// Reached only with two or more buttons and none pressed, which yields USER_OK.
		return result;
	}
	
	private void buildDialog() {
		List<IElement> elements = this.session.getElements();
		this.buildLayout(elements);
	}
	
	private void showDialog(final LinearLayout view) {
		this.dialogHelper.setCustomView(view);
		this.dialogHelper.showDialog(new LoginButtonListener(new WeakReference(this.dialogHelper)), true);
	}
	
	@SuppressWarnings("unchecked")
	private void buildLayout(final List elements) {
		List<ButtonElement> buttons = filterByType(elements, ButtonElement.class);
		List<EditTextElement> editTexts = filterByType(elements, EditTextElement.class);
		List<TextViewElement> labels = filterByType(elements, TextViewElement.class);
		List<HeaderElement2> headers = filterByType(elements, HeaderElement2.class);
		List<SpinnerElement> spinners = filterByType(elements, SpinnerElement.class);
		
		
		// More than two buttons reports INVALID_REQUEST through the listener, and building the
		// layout continues afterwards.
		if(buttons.size()>2){
			this.sendErrorResponse(PromptParams.PromptResponseType.INVALID_REQUEST);
		}
		// With neither edit texts nor labels there is nothing to fill in, so the result goes
		// through CHECK_RESPONSE right away, before the dialog is shown; the layout is still built
		// and shown after that.
		if(editTexts.isEmpty() && labels.isEmpty()){
			this.sendUserResponded(PromptParams.PromptResponseType.USER_RESPONDED);
		}
		
		LinearLayout ll = new LinearLayout(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
	            LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setOrientation(LinearLayout.VERTICAL);
	    ll.setLayoutParams(llp);
	    // Headers, labels, edit texts and spinners are added in this order, which sets their
	    // top-to-bottom order; buttons go onto the dialog helper, not into the layout.
	    HeaderElement2.addHeaders(ll, headers);
	    TextViewElement.addTextViews(ll, labels);
	    EditTextElement.addEditTexts(ll, editTexts);
	    SpinnerElement.addSpinners(ll, spinners);
		ButtonElement.applyButtons(this.dialogHelper, buttons);
	    
		// Goes back through handleMessage, which posts showDialog so the view is attached on a
		// later turn of the looper.
		this.sendShowDialog(ll, MessageTypes.SHOW_DIALOG);
	}
	
	/**
	 * Used after a button click; it always carries USER_RESPONDED, so the CHECK_RESPONSE branch
	 * derives the answer from the buttons and enteredValues.
	 */
	private void sendCheckResponse(){
		Message msg = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
		msg.obj = PromptParams.PromptResponseType.USER_RESPONDED;
		dispatchMessage(msg);
	}
	
	private void sendErrorResponse(PromptParams.PromptResponseType response){
		Message msg = Message.obtain(this, MessageTypes.ERROR_RESPONSE.ordinal());
		msg.obj = response;
		dispatchMessage(msg);
	}
	
	private void dispatchType(MessageTypes type){
		Message msg = Message.obtain(this, type.ordinal());
		dispatchMessage(msg);
	}

	private void sendShowDialog(final LinearLayout obj, MessageTypes type){
		Message msg = Message.obtain(this, type.ordinal());
		msg.obj = obj;
		dispatchMessage(msg);
	}
	
	private void sendUserResponded(final PromptParams.PromptResponseType type){
		Message msg = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
		msg.obj = type;
		dispatchMessage(msg);
	}
	
	@SuppressWarnings("unchecked")
	private void sendResult(PromptParams.PromptResponseType response) {
		final MapPromptResponse result = new MapPromptResponse(response, null);
		// Copying the map keeps the delivered result intact when release later clears
		// enteredValues.
		result.setMap(new HashMap(this.enteredValues));
		this.resultCallback.registerRepository(result);
	}

	void release() {
		// Removing queued callbacks stops a pending buildDialog or showDialog from running after
		// release.
		this.removeCallbacksAndMessages(null);
		this.dialogHelper.dismissDialog();
		this.enteredValues.clear();
	}
	
	private boolean allRequiredFilled() {
		List<IElement> elements = collectElements(session.getElements());
		for(IElement element:elements) {
			// Elements with a null or empty name are skipped; for example, an edit text named
			// "user" with no "user" key makes this return false.
			if(element.getName()!= null && !element.getName().isEmpty() && !enteredValues.containsKey(element.getName())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only the ordinal, 0 to 3, is used as msg.what; the int given to each constant is stored but
	 * not read by this code.
	 */
	private enum MessageTypes {
    	LOAD_DIALOG(1),
    	SHOW_DIALOG(2),
    	CHECK_RESPONSE(3),
    	ERROR_RESPONSE(4); 
    	private int type = 0; 
    	private MessageTypes(int type){
    		this.type = type;
    	}
    }

	/**
	 * Dialog button callbacks that write into the outer handler's enteredValues and then trigger
	 * CHECK_RESPONSE.
	 */
	private class LoginButtonListener extends BaseDialog.DialogButtonHandler {

		LoginButtonListener(WeakReference weakReference) {
			super(weakReference);
		}
		
		@SuppressWarnings("unchecked")
		private boolean canConfirm() {
			// Each validateAll result is OR-ed in, so any non-zero result from either list blocks
			// confirmation.
			int value = 0;
			List<EditTextElement> editTexts = filterElements(LoginHandler.this, session.getElements(), EditTextElement.class);
			value = value | EditTextElement.validateAll(editTexts);
			List<SpinnerElement> spinners = filterElements(LoginHandler.this, session.getElements(), SpinnerElement.class);
			value = value | SpinnerElement.validateAll(spinners);
			return value == 0;
		}
		
		private void onPositiveCheck() {
			LoginHandler.this.sendCheckResponse();
		}
		
		@SuppressWarnings("unchecked")
		private void saveAndCheck() {
			List<EditTextElement> editTexts = filterElements(LoginHandler.this, session.getElements(), EditTextElement.class);
			EditTextElement.putValues(editTexts, getEnteredValues(LoginHandler.this));
			List<SpinnerElement> spinners = filterElements(LoginHandler.this, session.getElements(), SpinnerElement.class);
			SpinnerElement.putSelections(spinners, getEnteredValues(LoginHandler.this));
			LoginHandler.this.sendCheckResponse();
		}
		
		@SuppressWarnings("unchecked")
		private void applyChoice(final int id, boolean positive) {
			List<ButtonElement> buttons = filterElements(LoginHandler.this, session.getElements(), ButtonElement.class);
			ButtonElement.setPressedById(buttons, id, positive);
			ButtonElement.putPressedButton(buttons, getEnteredValues(LoginHandler.this));
		}
		
		@Override
		public void onPositiveClick(DialogInterface dialog, int buttonId){
			// When validation fails nothing is recorded and the dialog stays open.
			if(this.canConfirm()) {
				super.onPositiveClick(dialog, buttonId);
				// The pressed button is recorded before the field values are saved, so the
				// CHECK_RESPONSE sent by saveAndCheck sees both.
				this.applyChoice(buttonId, true);
				this.saveAndCheck();
				dialog.dismiss();
			}
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int buttonId){
			super.onNegativeClick(dialog, buttonId);
			// This path records the button but saves no edit text or spinner values before the
			// check runs.
			this.applyChoice(buttonId, true);
			this.onPositiveCheck();
			dialog.dismiss();
		}
	}

	@SuppressWarnings("unchecked")
	static List filterElements(LoginHandler handler, List elements, Class type) {
		return handler.filterByType(elements, type);
	}
	
	static ElementCollector getSession(LoginHandler handler) {
		return handler.session;
	}

	static Map getEnteredValues(LoginHandler handler) {
		return handler.enteredValues;
	}
	
	static void triggerCheckResponse (LoginHandler handler) {
		handler.sendCheckResponse();
	}
}
