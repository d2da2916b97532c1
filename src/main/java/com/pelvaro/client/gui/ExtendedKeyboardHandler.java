/*
 * Turns taps on a scrollable row of extra keyboard buttons into key events sent through an
 * AndroidHidDispatcher. setupExtendedKeyboard inflates the row, hides the buttons whose bit is
 * clear in a keyboard map via layoutExtendedKeyboard, and wires every button to one shared click
 * listener and one shared touch listener. Each click clears composing text and goes to
 * handleKeystroke, which maps the button id either to a single synthetic key press or to a helper
 * that sends a chord of downs and ups, some mixed with unicode characters. Two flags, enabled and
 * shown, gate changes to the stored container's visibility.
 */
package com.pelvaro.client.gui;

import android.content.Context;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.io.hid.AndroidHidDispatcher;

/**
 * Keeps no reference to a dispatcher; every send method takes it as a parameter, so one instance
 * sends through whichever dispatcher the caller passes.
 */
public class ExtendedKeyboardHandler {
	/**
	 * Ids whose press sets m_bKeyHit to true. Adding an id here changes only that flag, not which
	 * keys are sent; Copy is not listed, so pressing it leaves the flag false.
	 */
	private static final int[] m_editButton = new int[]{
			R.id.btnTab,
			R.id.btnCut,
			R.id.btnDel,
			R.id.btnEnd,
			R.id.btnHome,
			R.id.btnPaste,
			R.id.btnPgDown,
			R.id.btnPgUp,
			R.id.btnUndo
		};
	/**
	 * Set only through setEnabled; showExtendedKeyboard does nothing while it is false.
	 */
	private boolean m_bExtendedKeyboardEnabled;
	/**
	 * True between a successful show and the next hide, so repeated show or hide calls do not
	 * touch the view again.
	 */
	private boolean m_bExtendedKeyboardShown;
	/**
	 * Public, and rewritten on every handleKeystroke call: true when the last id pressed is in
	 * m_editButton, false for any other id, including unknown ones.
	 */
	public boolean m_bKeyHit = false;
	/**
	 * Outer container passed to setupExtendedKeyboard; show and hide change its visibility, so
	 * both need setup to have stored it first.
	 */
	private RelativeLayout m_extendedKeyboard;
	// For special keys
	private int m_maxKeyCode = KeyEvent.getMaxKeyCode();

	/**
	 * Builds an up event whose key code is KeyEvent.getMaxKeyCode() plus the offset plus 10, so
	 * every synthetic code lies above the platform's largest key code; with a maximum of 300 and
	 * offset 8 the code is 318. The down variant uses the same formula, so a down and its matching
	 * up always carry equal codes.
	 */
	private void sendIcaKeyUp(int k, AndroidHidDispatcher hid) {
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, m_maxKeyCode + k + 10);
		hid.keyUp(key);
	}

	/**
	 * Down half of the pair; chord helpers call this and sendIcaKeyUp directly so one key can stay
	 * held while others are pressed.
	 */
	private void sendIcaKeyDown(int k, AndroidHidDispatcher hid) {
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, m_maxKeyCode + k + 10);
		hid.keyDown(key);
	}
	
	/**
	 * One full press: down then up for the same offset, with nothing sent in between.
	 */
	private void sendIcaKey(int k, AndroidHidDispatcher hid) {
		sendIcaKeyDown(k, hid);
		sendIcaKeyUp(k, hid);
	}

	/**
	 * Linear scan of the nine ids; any id not listed, including ids from other layouts, yields
	 * false.
	 */
	private boolean isEditButton(int buttonId) {
		boolean isEditButton = false;
		for (int i = 0; i < m_editButton.length; ++i) {
			if (m_editButton[i] == buttonId) {
				isEditButton = true;
				break;
			}
		}
		return isEditButton;
	}
	
	/**
	 * Dispatches one button press. The flag is updated before the switch, so it reflects the press
	 * even when the id matches no case; unknown ids fall to default and send nothing. Single keys
	 * go through sendIcaKey, while cut, copy, paste, undo, save and the shortcut buttons use
	 * helpers that hold keys across several events.
	 */
	public void handleKeystroke(int buttonId, AndroidHidDispatcher hid) {
		m_bKeyHit = isEditButton(buttonId);

		switch (buttonId) {
		case R.id.btnAlt:
			sendIcaKey(8, hid);
			break;
		case R.id.btnTab:
			sendIcaKey(2, hid);
			break;
		case R.id.btnEsc:
			sendIcaKey(0, hid);
			break;
		case R.id.btnDel:
			sendIcaKey(57, hid);
			break;
		case R.id.btnPgUp:
			sendIcaKey(56, hid);
			break;
		case R.id.btnPgDown:
			sendIcaKey(59, hid);
			break;
		case R.id.btnHome:
			sendIcaKey(55, hid);
			break;
		case R.id.btnEnd:
			sendIcaKey(58, hid);
			break;
		case R.id.btnF1:
			sendIcaKey(11, hid);
			break;
		case R.id.btnF2:
			sendIcaKey(12, hid);
			break;
		case R.id.btnF3:
			sendIcaKey(13, hid);
			break;
		case R.id.btnF4:
			sendIcaKey(14, hid);
			break;
		case R.id.btnF5:
			sendIcaKey(15, hid);
			break;
		case R.id.btnF6:
			sendIcaKey(16, hid);
			break;
		case R.id.btnF7:
			sendIcaKey(17, hid);
			break;
		case R.id.btnF8:
			sendIcaKey(18, hid);
			break;
		case R.id.btnF9:
			sendIcaKey(19, hid);
			break;
		case R.id.btnF10:
			sendIcaKey(20, hid);
			break;
		// F11 and F12 jump to offsets 35 and 36, while F1 to F10 use the unbroken run 11 to 20.
		case R.id.btnF11:
			sendIcaKey(35, hid);
			break;
		case R.id.btnF12:
			sendIcaKey(36, hid);
			break;
		case R.id.btnCut:
			sendCut( hid);
			break;
		case R.id.btnCopy:
			sendCopy( hid);
			break;
		case R.id.btnPaste:
			sendPaste( hid);
			break;
		case R.id.btnUndo:
			sendUndo( hid);
			break;
		case R.id.btnAltF4:
			sendAltF4( hid);
			break;
		case R.id.btnAltTab:
			sendAltTab( hid);
			break;
		case R.id.btnCtrlAltDel:
			sendCtrlAltDelete( hid);
			break;
		case R.id.btnCtrEsc:
			sendCtrlEscape( hid);
			break;
		case R.id.btnRefresh:
			sendRefresh( hid);
			break;
		case R.id.btnSave:
			sendSave( hid);
			break;
		case R.id.btnSlideShow:
			sendSlideShow( hid);
			break;
		case R.id.btnIMELanguage:
			sendIMELanguage( hid);
			break;
		case R.id.btnIMEMode:
			sendIMEMode( hid);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the Alt button's offset 8 around a full press of the F4 button's offset 14, releasing
	 * 8 last so it stays down for the whole press. Public, unlike the other chord helpers.
	 */
	public void sendAltF4(AndroidHidDispatcher hid) {
		sendIcaKeyDown(8, hid);
		sendIcaKeyDown(14, hid);
		sendIcaKeyUp(14, hid);
		sendIcaKeyUp(8, hid);
	}

	/**
	 * Holds offset 4 around a unicode 'z' sent as down, press and up through the non-IME path;
	 * cut, copy, paste and save repeat this shape with their own letters. Each unicode call reads
	 * the clock separately, so the three timestamps can differ.
	 */
	private void sendUndo(AndroidHidDispatcher hid) {
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('z', (long) System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('z', (long) System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('z', (long) System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	/**
	 * Presses offset 4, the Alt offset 8 and the Del offset 57 in turn, then releases them in the
	 * same order they were pressed.
	 */
	private void sendCtrlAltDelete(AndroidHidDispatcher hid) {
		sendIcaKeyDown(4, hid);
		sendIcaKeyDown(8, hid);
		sendIcaKeyDown(57, hid);
		sendIcaKeyUp(4, hid);
		sendIcaKeyUp(8, hid);
		sendIcaKeyUp(57, hid);
	}

	/**
	 * Sends the same single offset 15 as the F5 button.
	 */
	private void sendSlideShow(AndroidHidDispatcher hid) {
		sendIcaKey(15, hid);
	}

	private void sendSave(AndroidHidDispatcher hid) {
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('s', (long) System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('s', (long) System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('s', (long) System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	/**
	 * Same offset 15 as the F5 and slide show buttons, so all three produce identical events.
	 */
	private void sendRefresh(AndroidHidDispatcher hid) {
		sendIcaKey(15, hid);
	}

	private void sendPaste(AndroidHidDispatcher hid) {
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('v', (long) System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('v', (long) System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('v', (long) System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	/**
	 * Holds offset 4 while pressing the Esc offset 0; both ups follow both downs, with 4 released
	 * first.
	 */
	private void sendCtrlEscape(AndroidHidDispatcher hid) {
		sendIcaKeyDown(4, hid);
		sendIcaKeyDown(0, hid);
		sendIcaKeyUp(4, hid);
		sendIcaKeyUp(0, hid);
	}

	private void sendCut( AndroidHidDispatcher hid) {
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('x', (long) System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('x', (long) System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('x', (long) System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	private void sendCopy(AndroidHidDispatcher hid) {
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('c', (long) System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('c', (long) System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('c', (long) System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	/**
	 * The Alt offset 8 stays held around a full press of the Tab offset 2 and is released last.
	 */
	private void sendAltTab(AndroidHidDispatcher hid) {
		sendIcaKeyDown(8, hid);
		sendIcaKeyDown(2, hid);
		sendIcaKeyUp(2, hid);
		sendIcaKeyUp(8, hid);
	}

	/**
	 * Holds the Alt offset 8 together with offset 5, releasing 8 before 5.
	 */
	private void sendIMELanguage(AndroidHidDispatcher hid) {
		sendIcaKeyDown(8, hid);
		sendIcaKeyDown(5, hid);
		sendIcaKeyUp(8, hid);
		sendIcaKeyUp(5, hid);
	}

	/**
	 * Picks the offset from the platform's language checks in order, Japanese first, then Korean,
	 * then Chinese; the first match wins, and when none match no event is sent at all.
	 */
	private void sendIMEMode(AndroidHidDispatcher hid) {
		if (Platform.isJapanese()) {
			sendIcaKeyDown(0x45, hid);
			sendIcaKeyUp(0x45, hid);
		} else if (Platform.isKorean()) {
			sendIcaKeyDown(0x35, hid);
			sendIcaKeyUp(0x35, hid);
		} else if (Platform.isChinese()) {
			sendIcaKeyDown(5, hid);
			sendIcaKeyUp(5, hid);
		}
	}
	
	/**
	 * Must run before show or hide, since it stores the container they act on. The inflated row
	 * goes inside the HorizontalScrollView with id extendedKeyButtons, so a row wider than the
	 * screen scrolls sideways. The value returned is that scroll view, not the inflated row.
	 */
	public View setupExtendedKeyboard(final Context context, final ReceiverViewActivity.HidQueryCallback hidQuery, RelativeLayout extendedKeyboard, long keyboardMap) {
		m_extendedKeyboard = extendedKeyboard;
		HorizontalScrollView keyRow = (HorizontalScrollView) extendedKeyboard.findViewById(R.id.extendedKeyButtons);

		// Inflated with a null parent and then attached with addView, so the row takes its layout
		// from the scroll view it joins.
		View extendedKeyboardView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.keyrow, null);
		keyRow.addView(extendedKeyboardView);

		// Visibility is applied before listeners are attached; hidden buttons still receive both
		// listeners but cannot be tapped while gone.
		layoutExtendedKeyboard(extendedKeyboardView, keyboardMap);

		// One listener serves every button. The dispatcher is fetched from hidQuery on each click
		// rather than captured once, so a dispatcher swapped in later is the one used.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Composing text is reset before any synthetic key goes out, so each button press
				// starts with none pending.
				hidQuery.getHid().resetComposingText();
				handleKeystroke(v.getId(), hidQuery.getHid());
			}
		};
		// Gives 40 ms of vibration at the start of every touch on a button.
		final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
		    public boolean onDown(final MotionEvent e) {
		        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        v.vibrate(40);
		        // Returning false here does not stop the click, because the touch listener ignores
		        // the detector's result.
		        return false;
		    };
		});

		// Feeds each touch to the detector only for the vibration, then returns false so the
		// button still handles the event itself and its click listener fires.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(final View view, final MotionEvent motionEvent) {
		        gd.onTouchEvent(motionEvent);
		        return false;
		    }   
		};  

		// The same thirty-three ids get the click listener here and the touch listener below; a
		// new button needs both lists, a case in handleKeystroke and a bit in
		// layoutExtendedKeyboard.
		extendedKeyboardView.findViewById(R.id.btnAlt).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnAltF4).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnAltTab).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnCopy).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnCtrEsc).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnCtrlAltDel).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnCut).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnDel).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnEnd).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnEsc).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF1).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF10).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF11).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF12).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF2).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF3).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF4).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF5).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF6).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF7).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF8).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnF9).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnHome).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnPaste).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnPgDown).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnPgUp).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnRefresh).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnSave).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnSlideShow).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnTab).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnUndo).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnIMELanguage).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnIMEMode).setOnClickListener(listener);
		extendedKeyboardView.findViewById(R.id.btnAlt).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnAltF4).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnAltTab).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnCopy).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnCtrEsc).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnCtrlAltDel).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnCut).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnDel).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnEnd).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnEsc).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF1).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF10).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF11).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF12).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF2).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF3).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF4).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF5).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF6).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF7).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF8).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnF9).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnHome).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnPaste).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnPgDown).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnPgUp).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnRefresh).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnSave).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnSlideShow).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnTab).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnUndo).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnIMELanguage).setOnTouchListener(touchListener);
		extendedKeyboardView.findViewById(R.id.btnIMEMode).setOnTouchListener(touchListener);
		return keyRow;	
	}
	
	/**
	 * Shows a button when its bit in keyboardMap is set and sets it GONE otherwise, so hidden
	 * buttons take no space in the row. For a map of 0x3 only Alt and Alt-Tab stay visible. Can be
	 * called again with a new map on the row from setup to change which buttons appear.
	 */
	public void layoutExtendedKeyboard(View keyRow, long keyboardMap) {
		boolean bKeyEnabled;
		   bKeyEnabled = ((0x0000000000000001L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnAlt ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   // Alt-F4 uses bit 30 rather than the next low bit; the other bits run in sequence from
		   // Alt at bit 0 and Alt-Tab at bit 1 through Undo at bit 29.
		   bKeyEnabled = ((0x0000000040000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnAltF4 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000002L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnAltTab ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000004L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnCopy ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000008L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnCtrlAltDel ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000010L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnCtrEsc ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000020L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnCut ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000040L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnDel ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000080L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnEnd ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000100L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnEsc ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000200L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF1 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000400L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF2 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000000800L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF3 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000001000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF4 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000002000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF5 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000004000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF6 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000008000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF7 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000010000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF8 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000020000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF9 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000040000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF10 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000080000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF11 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000100000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnF12 ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000200000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnHome ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000400000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnPgDown ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000000800000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnPgUp ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000001000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnPaste ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000002000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnRefresh ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000004000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnSave ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000008000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnSlideShow ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000010000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnTab ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   bKeyEnabled = ((0x0000000020000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnUndo ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   // Bit 31 is the highest bit of the low 32; written as a long literal it stays a
		   // positive mask instead of a negative int.
		   bKeyEnabled = ((0x0000000080000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnIMELanguage ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);
		   // Bit 32 lies beyond an int, which is why the map is a long and the mask carries the L
		   // suffix.
		   bKeyEnabled = ((0x0000000100000000L & keyboardMap) != 0);
		   keyRow.findViewById( R.id.btnIMEMode ).setVisibility(( bKeyEnabled) ? View.VISIBLE : View.GONE);

	}
	
	/**
	 * Shows only when enabled and not already shown; while disabled the call changes nothing.
	 */
	public void showExtendedKeyboard() {
		if (!m_bExtendedKeyboardShown && m_bExtendedKeyboardEnabled) {
			m_extendedKeyboard.setVisibility(View.VISIBLE);
			m_bExtendedKeyboardShown = true;
		}
	}

	/**
	 * Does not check the enabled flag, so calling setEnabled(false) while the row is shown leaves
	 * it up until this runs.
	 */
	public void hideExtendedKeyboard() {
		if (m_bExtendedKeyboardShown) {
			m_extendedKeyboard.setVisibility(View.GONE);
			m_bExtendedKeyboardShown = false;
		}
	}

	public boolean isEnabled() {
		return m_bExtendedKeyboardEnabled;
	}

	/**
	 * Only stores the flag; it neither shows nor hides the container.
	 */
	public void setEnabled(boolean enabled) {
		m_bExtendedKeyboardEnabled = enabled;
	}

	public boolean isShowing() {
		return m_bExtendedKeyboardShown;
	}

}
