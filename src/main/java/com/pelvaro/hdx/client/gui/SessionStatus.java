/*
 * Collects a remote session's details and traffic counters, and renders them as a sectioned text
 * panel for a floating overlay. Setters store connection and decoder details, and many of them
 * mark the text stale. The byte, update and frame recorders feed rate counters, but only while the
 * overlay is visible or tracking is on. getText reads all of these fields each time it builds the
 * panel. Each tick asks the supportability driver for verbose client data for this session and
 * then refreshes the overlay. The constructor publishes the newest overlay through the static
 * instance.
 */
package com.pelvaro.hdx.client.gui;

import app.receiver.ReceiverConfigHolder;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.supportability.SupportabilityVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.common.TwConstants;
import com.pelvaro.client.module.vd.thinwire.diagnostics.FrameCounts;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.hdx.client.AppVersion;
import com.pelvaro.hdx.client.DeviceId;
import com.pelvaro.hdx.client.shield.ShieldHelper;
import com.pelvaro.hdx.client.util.CountEventRate;
import com.pelvaro.hdx.client.util.SumEventRate;
import com.pelvaro.util.LogFacade;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

public class SessionStatus extends FloatingTextOverlay {
	/**
	 * Overwritten by every constructor call, so it holds the most recently created overlay, or
	 * null before the first one.
	 */
	private static SessionStatus instance;
    
	public static SessionStatus getInstance() {
    	return instance;
    }

	/**
	 * Shown in the panel as is; nothing in this class changes it.
	 */
	private int autoReconnectTime = 120;

	private String sessionId = "0";
	private Timestamp startTime; //from server

	private CountEventRate fpsCounter;
	private CountEventRate packetCounter;
	private int frameCount;
	private long startNanos;
	private SumEventRate receiveRate;
	private SumEventRate sendRate;
	private long bytesReceived;
	private long bytesSent;
	private int thinwireProfile, width, height, frameWidth, frameHeight;
	private int edtMtu;
    private Rect viewportRect;
    private H264ToArgbDecoder.H264DecoderType decoderType;
    private H264ToArgbDecoder.H264Csc csc;
    private String decoderDetail;
    private boolean openGl;
    private boolean vdFlag;
    private List queuedItems;

    /**
     * Starts at -1 until setBandwidth is called, so the Bandwidth line shows a slightly negative
     * value near zero.
     */
    private int bandwidthBits = -1;
    private int bandwidthInterval;

    private boolean secondaryFlag, tertiaryFlag;
    
	/**
	 * frameCounts is the latest running total passed to recordFrame; baselineFrameCounts is a
	 * snapshot taken at the last counter reset, so the H264 breakdown covers only frames since
	 * that reset.
	 */
	private FrameCounts frameCounts, baselineFrameCounts;
	private String audioCodec;
    private String address;
    private String protocol;
    private String icaEncryption;
    private int reducerVersion;
    private int roundTripTime;

    private String vdaVersion, transportProtocol, serverOs, serverAddress, localAddress, rendezvous;
	private int sentBandwidth;

	public SessionStatus(Activity activity, int x, int y, boolean visible) {
		super(activity, x, y, visible, 0xFFFFFFFF, 0xFF000000);
		// Must be set before initCounters, which sizes all four rate counters from it.
		sampleCount = ReceiverConfigHolder.getSettings().getStatsDisplayRatePeriodMillisecondsValue();
        // Gives the H264 breakdown a baseline to subtract even when initCounters finds no frame
        // counts to clone.
        baselineFrameCounts = new FrameCounts();
        // Creates viewportRect, so it must run before any setViewport call.
        clearState();
		DeviceId.getInstance().init(activity.getApplicationContext());
		initCounters();
		instance = this;
	}

	/**
	 * Rounds to the nearest whole percent: a=1, b=3 gives 33.33 + 0.5, which truncates to 33. With
	 * b=0 the double division gives NaN (cast to 0) when a is 0, and Infinity (cast to
	 * Integer.MAX_VALUE) when a is positive.
	 */
	private static int percent(int a, int b) {
		double fraction = (double) a/(double)b;
		return (int)(fraction*100 + 0.5);
	}
	
	public void setResolution(int width, int height) {
		textUpToDate = false;
		this.width = width;
		this.height = height;
	}
    public void setVdFlag(boolean b) {
        textUpToDate = false;
        vdFlag = b;
    }

    public void setCsc(H264ToArgbDecoder.H264Csc csc) {
        textUpToDate = false;
        this.csc = csc;
    }

    public void setDecoderType(H264ToArgbDecoder.H264DecoderType decoderType) {
        textUpToDate = false;
        this.decoderType = decoderType;
    }

    public void setThinwireProfile(int profile) {
		this.thinwireProfile = profile;
	}

    /**
     * Copies the list, so later changes the caller makes to its own list are not reflected here.
     */
    public void setQueuedItems( List items ){
        if( items != null ){
            queuedItems = new LinkedList( items );
        } else {
            queuedItems = null;
        }
    }

    public void setOpenGl(boolean b) {
        textUpToDate = false;
        openGl = b;
    }

    public void setFrameSize(int width, int height) {
        textUpToDate = false;
		frameWidth = width;
		frameHeight = height;
	}
	
	public void setViewport(ViewportInfo.ImmutableRect viewport) {
		textUpToDate = false;
		// Updates the existing Rect in place instead of replacing it.
		viewportRect.set(viewport.left, viewport.top, viewport.right, viewport.bottom);
	}

	/**
	 * With tracing on, the byte, update and frame recorders keep counting even while the overlay
	 * is hidden.
	 */
	public void setFpsTracking(boolean tracing) {
		this.tracing = tracing;
	}

	public CountEventRate getFpsCounter() {
		return fpsCounter;
	}

	public String getSessionId() {
		return sessionId;
	}
    public void setAudioCodec( String audioCodec ){
        this.audioCodec = audioCodec;
    }
	public void setAddress(String address) {
		this.address = address;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public void setIcaEncryption(String icaEncryption) {
		this.icaEncryption = icaEncryption;
	}

    public void setReducerVersion(int reducerVersion) {
        this.reducerVersion = reducerVersion;
    }

    public void setRendezvous(String rendezvous) {
		this.rendezvous = rendezvous;
	}
	
	public void setRoundTripTime(int roundTripTime) {
		this.roundTripTime = roundTripTime;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}
	
	public void setEdtMtu(int mtu ) {
		this.edtMtu = mtu;
	}
	
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	
	public void setLocalAddress(String localAddress) {
		this.localAddress= localAddress;
	}
	
	public void setServerOs(String serverOs) {
		this.serverOs = serverOs;
	}

	public void setTransportProtocol(String transportProtocol) {
		this.transportProtocol = transportProtocol;

	}

	public void setSentBandwidth(int bandwidth) {
		this.sentBandwidth = bandwidth;
	}
	
	public void setVdaVersion(String vdaVersion) {
		this.vdaVersion = vdaVersion;
	}

	@Override
	protected String getText() {
		StringBuilder text = new StringBuilder();

		text.append("-----Session Status-----");

        text.append("\n\tDouble Click to Close");

		try {
			// Session info
			text.append("\n\n[Session]");
			// Throws if startTime was never set; the catch below then returns only the text built
			// so far.
			long diff = System.currentTimeMillis() - startTime.getTime();
			
			long diffSeconds = diff/1000;
			long diffMinutes = diffSeconds / 60;
			long diffHours = diffSeconds / 3600;
			
			// Hours are not wrapped at 24, while minutes and seconds are taken mod 60: 3,725,000
			// ms gives 3725 s, shown as 01:02:05.
			text.append(String.format("%nId=%s Duration=%02d:%02d:%02d ", sessionId, diffHours, diffMinutes % 60, diffSeconds % 60));
			text.append(String.format("%nStartTime=%s ", startTime.toString()));
			text.append(String.format("%nResolution=%dx%d ", width,height));

			String profileName = TwConstants.Profile.toFriendlyString(thinwireProfile);
			text.append(String.format("%nThinwireProfile=%s(%d)", profileName, thinwireProfile));
			
			// The frame total appears only after recordFrame has supplied counts at least once.
			if (frameCounts != null)
				text.append(String.format("%nFramesReceived=%d(%dfps) ", frameCounts.getTotal(),
						fpsCounter.getRate()));
			if (thinwireProfile == 3) {
				// Each row shows the frames of one kind since the last reset and their share of
				// the non-empty frames over the same span.
				text.append(String.format("%n\tH264 only: %d(%d%%) ", frameCounts.getH264Only() - baselineFrameCounts.getH264Only(), percent(frameCounts.getH264Only() - baselineFrameCounts.getH264Only(), frameCounts.getNonEmpty() - baselineFrameCounts.getNonEmpty())));
				text.append(String.format("%n\tH264+Overlays: %d(%d%%) ", frameCounts.getH264PlusOverlays() - baselineFrameCounts.getH264PlusOverlays(), percent(frameCounts.getH264PlusOverlays() - baselineFrameCounts.getH264PlusOverlays(), frameCounts.getNonEmpty() - baselineFrameCounts.getNonEmpty())));
				text.append(String.format("%n\tTW Bitmaps only: %d(%d%%) ", frameCounts.getTwOnly() - baselineFrameCounts.getTwOnly(), percent(frameCounts.getTwOnly() - baselineFrameCounts.getTwOnly(), frameCounts.getNonEmpty() - baselineFrameCounts.getNonEmpty())));
			}
			
			if (decoderType != null && decoderType != H264ToArgbDecoder.H264DecoderType.NONE) {
			    // The GL-surface MediaCodec type gets a short display name; other types use their
			    // enum name.
			    String typeStr = (decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE) ? "MediaCodec" : decoderType.toString();
			    text.append(String.format("%n\tH264Decoder:%s", typeStr));
		        if (decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_PIXELS ||  decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_SURFACE_VIEW || decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE) {
		        	if (decoderDetail != null) {
		        		text.append("("+decoderDetail+")");
		        	}
		        }
		        // The colour conversion is listed only for non-OpenGL rendering.
		        if (!openGl && csc != null && csc != H264ToArgbDecoder.H264Csc.NONE) {
		            text.append(", H264CSC: ");
		            text.append(csc);
		        }
		    }
			
			text.append(String.format("%nRendering=%s ", this.openGl ? "OpenGL" : "ImageView"));
			text.append(String.format("%nAutoReconnectTime=%d ", autoReconnectTime));
			
			text.append(String.format("%nLaunchMode=%s ", ShieldHelper.getInstance().getLaunchMode()) );
			if (icaEncryption != null) {
				text.append(String.format("%nICAEncryption=%s ", icaEncryption));
			}
			text.append(String.format("%nReducerVersion=%s ", reducerVersion));
			if (audioCodec != null) {
				text.append(String.format("%nAudioCodec=%s ", audioCodec));
			}
            text.append(String.format("%nWebcam=%dx%d ", ReceiverConfigHolder.getSettings().getWebcamWidthValue(),
                    ReceiverConfigHolder.getSettings().getWebcamHeightValue()));
			
			// client info
			text.append("\n\n[Client]");
			String version = AppVersion.getVersionName(activity.getApplicationContext());
			
			text.append(String.format("%nVersion=%s ", version));
			text.append(String.format("%nOS=%s %s Android %s API %s ", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
			text.append(String.format("%nAddress=%s ", (address == null)? "N/A" : address));			
			
			// VDA Info
			text.append("\n\n[VDA]");
			text.append(String.format("%nVersion=%s ", vdaVersion));
			if (transportProtocol != null) {
				text.append(String.format("%nTransportProtocol=%s ", transportProtocol));
			}
			
			if (sentBandwidth != 0) {
				// Divides by 1024, so a stored 2048 displays as 2.0Kbps.
				text.append(String.format("%nSentBandwidth=%.1fKbps ", (double)sentBandwidth*1.0/1024));
			}
			
			if (serverOs != null) {
				text.append(String.format("%nOS=%s ", serverOs));
			}
			
			if (localAddress != null) {
				 text.append(String.format("%nLocalAddress=%s ", localAddress));
			}
			
			if (rendezvous != null) {
				text.append(String.format("%nRendezvous=%s ", rendezvous));
			}
			
			// Network info
			text.append("\n\n[Network]");
			
			if (serverAddress != null) {
				 text.append(String.format("%nServerAddress=%s ", serverAddress));
			}
			
			 text.append(String.format("%nProtocol=%s ", protocol));
			
			 if (roundTripTime != 0) {
				 text.append(String.format("%nRoundTripTime=%dms ", roundTripTime));
			 }
			 // setBandwidth stored kbytes times 8, so dividing by 8 and then 1024 gives
			 // kbytes/1024: kbytes=2048 gives 16384 bits, shown as 2Kbps.
			 text.append(String.format("%nBandwidth=%.0fKbps ", (double)bandwidthBits/8*1.0/1024));
			 // Totals are bytes divided by 1024; each rate is multiplied by 8 to turn bytes into
			 // bits before dividing by 1024.
			 text.append(String.format("%nICABytes=%.1fK %n\trecv=%.1fk(%.1fKbps) %n\tsent=%.1fk(%.1fKbps)",
			     		(double)(bytesReceived+bytesSent)/1024,
						(double)bytesReceived/1024, 
						(double)receiveRate.getRate()*8/1024,
						(double)bytesSent/1024, 
						(double)sendRate.getRate()*8/1024));
			
			if (edtMtu != 0) {
				text.append(String.format("%nEdtMTU=%s ", edtMtu));
			}
		} catch (Exception e) {
			// Logs only the exception message; the partial text is still returned below.
			LogFacade.logWarningSimple("SessionStatusDisplay", e.getMessage());
		}
		return text.toString();
	}
	
	

	@Override
	protected void onTick() {
		SupportabilityVirtualDriver supportDriver;
		// request fresh client data for this session, then refresh the overlay
		supportDriver = SupportabilityVirtualDriver.getInstance();
		if (supportDriver != null) {
			// sessionId must parse as an integer, or parseInt throws here; the default is "0".
			supportDriver.sendClientDataRequest(SupportabilityVirtualDriver.CqiType.Verbose, Integer.parseInt(sessionId));
		}
		// The refresh runs whether or not a driver instance exists.
		super.refresh();
	}

	/**
	 * Counts received ICA bytes.
	 * @param count number of bytes received
	 */
	public void addBytesReceived(int count) {
		// Drops samples when the overlay is hidden and tracking is off, so totals cover only the
		// periods when one of them was on.
		if ((!tracing) && (!visible))
			return;
		textUpToDate = false;
		bytesReceived += count;
   		receiveRate.addSample(count); // receive rate 
	}
	
	/**
	 * Counts sent ICA bytes.
	 * @param count number of bytes sent
	 */
	public void addBytesSent(int count) {
		if ((!tracing) && (!visible))
			return;
		textUpToDate = false;
		bytesSent += count;
   		sendRate.addSample(count); // send rate
	}
	
	/**
	 * Counts an update.
	 */
    public void recordUpdate( ) {
		if ((!tracing) && (!visible))
			return;
	    // frameCount and packetCounter do not mark the text stale.
	    ++frameCount ;
	    packetCounter.tick();	
    }
	
    /**
     * Records that a frame has occurred.
     * @param type the type of frame.
     * @param frameCounts total counts of the frame types.
     */
    public void recordFrame(TwTwoDriver.FrameType type, FrameCounts frameCounts) {
		if ((!tracing) && (!visible))
			return;
    	textUpToDate = false;
        // NONE frames are not counted toward fps, but their frame counts still replace the stored
        // totals.
        if (type != TwTwoDriver.FrameType.NONE){
            this.fpsCounter.tick();
        }
        this.frameCounts = frameCounts;
    }

	/**
	 * Resets totals and rate windows and restarts startNanos; the current frame counts become the
	 * new baseline, so the H264 breakdown restarts from zero.
	 */
	protected void initCounters() {
        fpsCounter = new CountEventRate(sampleCount);
        packetCounter = new CountEventRate(sampleCount);
        receiveRate = new SumEventRate(sampleCount);
        sendRate = new SumEventRate(sampleCount);
        bytesReceived = 0;
        bytesSent = 0;
        frameCount = 0;
        if (frameCounts != null) {
        	// Cloned so that later updates to the live counts do not move the baseline.
        	baselineFrameCounts = frameCounts.clone();
        }
        startNanos = System.nanoTime();
	}

	public void clearState() {
	    // -1 marks an unknown size; until setResolution is called the panel shows -1x-1.
	    width = height = -1 ;
	    viewportRect = new Rect();
	    // -1 is the value before any setThinwireProfile call; getText passes it to the
	    // friendly-name lookup like any other profile.
	    thinwireProfile = -1;
	    decoderType = null;
	    csc = null;
	    decoderDetail = null;
	    openGl = false;
        secondaryFlag = false;
        tertiaryFlag = false;
	    vdFlag = false;
	    queuedItems = null;
	}
	
	public void setTertiaryFlag(boolean flag) {
		textUpToDate = false;
		this.tertiaryFlag = flag;
	}

    public void setDecoderDetail(String decoderDetail) {
        textUpToDate = false;
        this.decoderDetail = decoderDetail;
    }

	public void setSecondaryFlag(boolean flag) {
        textUpToDate = false;
		this.secondaryFlag  = flag;
	}

    public void setBandwidth( int kbytes, int interval ){
        // Stores kbytes as a bit count; interval is only stored here.
        bandwidthBits = kbytes * 8;
        bandwidthInterval = interval;
    }

}
