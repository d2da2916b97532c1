package com.pelvaro.client.module.vd.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

/**
 * Manages audio decoding and encoding devices. 
 */
public class J2AudioDriver
{
	int					m_policyQualityLevel;
	
	public AudioDecoder	m_currDecoder;
    public AudioEncoder	m_currEncoder;
    
    /**
     * Decoders and encoders are keyed by format tag; both maps use the same tags 4 and 5.
     */
    private SparseArray<AudioDecoder> m_availableDecoders = null;
    /**
     * Stays null when recording is disabled, so openEncoder and isSupportedFormat with device 2
     * would dereference null.
     */
    private SparseArray<AudioEncoder> m_availableEncoders = null;
    
    private AudioDriverPhoneStateListener	m_phoneStateListener;
    private int								m_callState = TelephonyManager.CALL_STATE_IDLE; 

    public J2AudioDriver(int qualityLevel, boolean bEnableRecording)
    {
		m_policyQualityLevel = qualityLevel;
		
    	// Available decoders keyed by format tag (4 = Ogg Vorbis, 5 = Speex)
    	m_availableDecoders = new SparseArray<AudioDecoder>() {
    		{
    			put(4, new VorbisAudioDecoder());
    			put(5, 	 new SpeexAudioDecoder());
    		}
    	};
    	
    	// Add audio encoders to support audio recording redirection functionality
    	// only if recording is enabled
    	if(bEnableRecording)
    		m_availableEncoders = new SparseArray<AudioEncoder>() {
    		{
    			put(4, new VorbisAudioEncoder());    			
    			put(5, 	 new SpeexAudioEncoderV2());
    		}
    	};
    }
    
    /** Registers for phone state change events     
     * 
     * @param context the context of the operation
     */
	public void registerForPhoneStateChangeEvents(Context context)
	{
    	// Registering twice is a no-op; only one listener is ever attached.
    	if(m_phoneStateListener != null)
    		return;
    		
    	TelephonyManager	telephony_manager = (TelephonyManager)
    						context.getSystemService(Context.TELEPHONY_SERVICE);
        			
    	// Seeds the call state before listening so it is current even if no change event arrives.
    	m_callState = telephony_manager.getCallState();

    	m_phoneStateListener = new AudioDriverPhoneStateListener();
		telephony_manager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

    /** 
     * Unregisters phone state change events
     * 
     * @param context the context of the operation
     */
	public void unregisterFromPhoneStateChangeEvents(Context context)
	{
    	if(m_phoneStateListener != null)
    	{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    
	        tm.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
	        
	        // Clearing the field lets a later register call attach a new listener.
	        m_phoneStateListener = null;
    	}
	}
	
    /**
     * Opens the detected audio decoding device     
     * 
     * @return true if the audio decoding device was successfully opened, 
     * otherwise false
     */

	public final boolean openDecoder(int iFormat, int wSubFormat)
	{
		boolean bResult = false;
		
		// An unknown format leaves m_currDecoder null, so any previously opened decoder is dropped
		// without being closed.
		m_currDecoder = m_availableDecoders.get(Integer.valueOf(iFormat));
		if(m_currDecoder != null)
			bResult = m_currDecoder.open(iFormat, wSubFormat);
	
		return bResult;
	}
	
    /**
     * Opens the detected audio encoding device     
     * 
     * @return true if the audio encoding device was successfully opened, 
     * otherwise false
     */

	public final boolean openEncoder(int iFormat, int wSubFormat)
	{
		boolean bResult = false;
		
		// As with decoders, an unknown format replaces the current encoder with null without
		// closing it.
		m_currEncoder = m_availableEncoders.get(Integer.valueOf(iFormat));
		if(m_currEncoder != null)
			bResult = m_currEncoder.open(iFormat, wSubFormat);
		
		return bResult;
	}
	
    /**
     * Closes the decoding device     
     */
	public void closeDecoder()
	{
		// Safe to call repeatedly; the reference is cleared after closing.
		if(m_currDecoder != null)
		{
			m_currDecoder.close();
			m_currDecoder = null;
		}
	}
	
    /**
     * Closes the encoding device     
     */
	public void closeEncoder()
	{
		if(m_currEncoder != null)
		{
			m_currEncoder.close();
			m_currEncoder = null;
		}
	}
	
    /**
     * Closes the audio driver's decoding and encoding devices     
     */
	public final void closeDriver()
	{
		closeDecoder();
		closeEncoder();
	}

   /**
    * Checks if the format given by the parameters is supported by the
    * detected audio decoding/encoding device     
    * @param deviceID    1 for the playback device, 2 for the recording device
    * @param formatID    format tag
    * @param subFormat   The format-specific ID
    * @return true if the format is supported, otherwise false 
    */
   public final boolean isSupportedFormat(int  deviceID, 
				                          int  formatID, 
				                          int  subFormat)
   {
       boolean		bSupported	= false;
       AudioCodec	acodec		= null;
       
       // Any device ID other than 1 or 2 leaves acodec null and reports the format unsupported.
       switch(deviceID)
       {
           case 1:
        	   acodec = m_availableDecoders.get(Integer.valueOf(formatID));
               break;
           case 2:
        	   acodec = m_availableEncoders.get(Integer.valueOf(formatID));
               break;
       }
       
       if(acodec != null)
    	   bSupported = acodec.isSupported(formatID, subFormat);
       
       return bSupported;
   }
   
   /**
    * Checks whether Audio Recording is supported or not     
    */
   public static final boolean isAudioRecordingSupported()
   {
	   boolean	bRet = false;
	   // Probing at 44100 Hz with 16-bit PCM; a non-positive minimum buffer size from AudioRecord
	   // means the configuration is unavailable.
	   final int	PCM_IN_SAMPLE_RATE = 44100;
	   //
	   // Audio recording will be enabled only if the default microphone is detected
	   // by the system.
	   //
	   
	   // -- 1st try to check if we can create live input device with mono audio
	   int channel_count = AudioFormat.CHANNEL_IN_MONO;
	   int pcmInMinBufferSize;
	   pcmInMinBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, channel_count, AudioFormat.ENCODING_PCM_16BIT);
	   
	   bRet = (pcmInMinBufferSize > 0) ? true : false;
	   // --
	   
	   // -- if mono input wasn't detected try to query stereo input
	   if(!bRet)
	   {
		   // Stereo is tried only when mono fails, so one working layout is enough to enable
		   // recording.
		   channel_count = AudioFormat.CHANNEL_IN_STEREO;
		   pcmInMinBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, channel_count, AudioFormat.ENCODING_PCM_16BIT);
		   bRet = (pcmInMinBufferSize > 0) ? true : false;		   
	   }
	   // ---------------------------------------------------------------------------------------

	   return bRet;
   }

	/** Closes the desired device
	 *
	 * @param deviceId the ID of the device to be closed: 1 for the playback
	 * device, 2 for the recording device
	 */
	public void doClose(int deviceId)
	{
		// Unknown device IDs are ignored.
		switch(deviceId)
		{
			case 1:
				closeDecoder();
				break;
	        case 2:
	            closeEncoder();
	            break;
		}
	}
	
	
	/*
	 * Phone state change listener class.
	 */
    private class AudioDriverPhoneStateListener extends PhoneStateListener 
    {

        /**
         * Callback invoked when device call state changes.
         * @param state call state
         * @param incomingNumber incoming call phone number
         */
        public void onCallStateChanged(int state, String incomingNumber) 
        {
        	// The state is stored even with no codec open, so it is on hand for later use; open
        	// codecs are told immediately.
        	m_callState = state;
        	
        	if(m_currDecoder != null)
        		m_currDecoder.setCallState(m_callState);
        		
        	if(m_currEncoder != null)
        		m_currEncoder.setCallState(m_callState);
        }
    }
}
