/*
 * Logs a client in by finding out which authentication protocols the server offers, picking one,
 * and running the matching authenticator to get a primary token. It then trades that primary token
 * for a secondary token through the token manager. Initialize must run first, because it is the
 * only place the collaborators are stored. Login clears cookies and fetches protocol choices only
 * when the enumerator holds none. It then picks a mode in a fixed priority order and dispatches to
 * one login path. Each successful path writes m_primaryToken before getSecondaryToken reads it.
 * Explicit logins can continue through LoginAttempt and cancelLogin, which replay the previous
 * LoginRet's action and post parameters.
 */
package com.pelvaro.client.authmanager.storefront;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.deliveryservices.security.messages.RequestToken;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenChoice;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenChoices;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

class AuthenticationController
{
	/**
	 * Caches the server's protocol choices; once it holds any, later Login calls reuse them
	 * instead of querying the server again.
	 */
	private ProtocolEnumerator			m_protocolEnumerator;
	private HttpClientHelper.IExtendedHttpClient			m_httpClient;
	/**
	 * Supplies the realm and request URI for the secondary token request, and the location used to
	 * initialise the token manager during discovery.
	 */
	private CitrixAuthChallenge			m_tokenChallenge;
	private ExplicitAuthenticator		m_explicitAuthenticator;
	private CertificateAuthenticator m_certAuthenticator;
	private TokenManager				m_tokenManager;
	private AGAuthenticationInfo		m_agAuthInfo;
	/**
	 * Written by each path that reaches TokenReceived, just before getSecondaryToken runs;
	 * getSecondaryToken throws if it is null or its token string is empty.
	 */
	private RequestTokenResponse		m_primaryToken;
	private String		m_deviceId;
	/**
	 * Smart card flag: the no-password AG mode and the Certificate mode are chosen only when it is
	 * true.
	 */
	private boolean						m_bUseSmartcard;
	
	/**
	 * Validates and stores the collaborators; deviceId is not checked and may be null, and it is
	 * passed on as is to request headers and authenticators.
	 */
	public void Initialize( HttpClientHelper.IExtendedHttpClient httpClient, ProtocolEnumerator protocolEnumerator, 
			CitrixAuthChallenge challenge, ExplicitAuthenticator explicitAuthenticator, 
			TokenManager tokenManager, AGAuthenticationInfo agInfo, String deviceId, boolean bUseSmartCard )
	{
		if( httpClient == null )
			throw new IllegalArgumentException( "httpClient" );
		if( protocolEnumerator == null )
			throw new IllegalArgumentException( "protocolEnumerator" );
		if( challenge == null )
			throw new IllegalArgumentException( "challenge" );
		if( explicitAuthenticator == null )
			throw new IllegalArgumentException( "explicitAuthenticator" );
		if( tokenManager == null )
			throw new IllegalArgumentException( "tokenManager" );
		if( agInfo == null )
			throw new IllegalArgumentException( "agInfo" );
		
		m_httpClient = httpClient;
		m_protocolEnumerator = protocolEnumerator;
		m_tokenChallenge = challenge;
		m_explicitAuthenticator = explicitAuthenticator;
		m_tokenManager = tokenManager;
		m_agAuthInfo = agInfo;
		m_deviceId = deviceId;
		m_bUseSmartcard = bUseSmartCard;
	}
	
	public LoginRet Login() throws SSLException, IllegalStateException, ClientProtocolException, URISyntaxException,
	TransformerException, ParserConfigurationException, IOException, ClientNotInitializedException, XPathExpressionException, SAXException, DeliveryServicesException
	{
		Log.d( "AuthenticationController::Login", "Entry" );
		LoginRet loginState;
		
		// These fields are set only by Initialize, so these checks fail when Login is called
		// before it.
		if( m_protocolEnumerator == null )
			throw new IllegalStateException( "m_protocolEnumerator" );
		if( m_httpClient == null )
			throw new IllegalStateException( "m_httpClient" );
		if( m_tokenChallenge == null )
			throw new IllegalStateException( "m_tokenChallenge" );
		
		// Empties the cookie store first, so this login does not send cookies left by earlier
		// exchanges on the same client.
		m_httpClient.getCookieStore().clear();
		
		// Discover authentication mechanisms
		GetProtocolInformationForChallenge();
		// getAuthenticationMode never returns Auto, so the default branch below is reached only
		// for Unknown, meaning no recognised protocol was offered.
		AuthenticationMode authMode = getAuthenticationMode();
		switch( authMode )
		{
		case Explicit:
			loginState= doExplicitLogin();
			break;
		case AGSSO:
			loginState = doAGSSOLogin();
			break;
		case AGBasic:
			loginState = doAGBasic();
			break;
		case Certificate:
			loginState = doSmartCardLogin();
			break;
				
		default:
			Log.e( "AuthenticationController::Login", "No support authentication protocols found" );
			throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol );			
		}
		
		return loginState;
	}
	
	/**
	 * Continues a multi-round explicit login; previousLoginState must not be null, and its
	 * loginAction and postParams are sent as they are.
	 */
	public LoginRet LoginAttempt(LoginRet previousLoginState ) throws SSLException, IllegalStateException, ClientProtocolException, 
	XPathExpressionException, ClientNotInitializedException, TransformerException, ParserConfigurationException, IOException, SAXException, URISyntaxException, DeliveryServicesException
	{		
		return getResult(previousLoginState.loginAction, previousLoginState.postParams);
	}
	
	/**
	 * Takes the same route as LoginAttempt; what reaches the server depends only on the action and
	 * parameters held in the given state.
	 */
	public LoginRet cancelLogin(LoginRet previousLoginState ) throws SSLException, IllegalStateException, ClientProtocolException, 
	XPathExpressionException, ClientNotInitializedException, TransformerException, ParserConfigurationException, IOException, SAXException, URISyntaxException, DeliveryServicesException
	{		
		return getResult(previousLoginState.loginAction, previousLoginState.postParams);
	}

	

	/**
	 * Runs one explicit round; only TokenReceived stores the primary token and fetches the
	 * secondary token, and any other state is logged and returned unchanged.
	 */
	private LoginRet getResult( ActionType action, Map<String, String> postParams) throws SSLException, IllegalStateException, ClientProtocolException,
	XPathExpressionException, ClientNotInitializedException, TransformerException, ParserConfigurationException, IOException, SAXException, URISyntaxException, DeliveryServicesException
	{
		LoginRet loginState = null;
		loginState = m_explicitAuthenticator.Authenticate(action, postParams);

		switch( loginState.ProtocolState )
		{
			case TokenReceived:
				m_primaryToken = loginState.PrimaryToken;
				loginState.SecondaryToken = getSecondaryToken();
				break;
			default:
				Log.e( "getResult", "Unhandled switch case statement: " + loginState.ProtocolState.name() );
				break;
		}		
		return loginState;
	}
	
	private LoginRet doExplicitLogin() throws ClientNotInitializedException, SSLException, IllegalStateException, ClientProtocolException,
			TransformerException, ParserConfigurationException, IOException, XPathExpressionException, SAXException, URISyntaxException, DeliveryServicesException
	{
		LoginRet loginstate = null;		

		// Sets up the explicit authenticator again on every explicit login, using the
		// "ExplicitForms" location, the fixed lifetime string and the device's accept-language
		// value.
		initializeExplicitClient( m_httpClient, m_explicitAuthenticator, m_protocolEnumerator, "0.08:00:00", HttpHelpers.getAcceptLanguage() );
		// The first round always uses ActionType.Login, with headers built from the device id;
		// later rounds come in through LoginAttempt.
		loginstate = m_explicitAuthenticator.Authenticate(ActionType.Login, StoreFrontUtilities.getHeaders( null, m_deviceId) );
		return loginstate;
	}
	
	private LoginRet doSmartCardLogin() throws ClientNotInitializedException, SSLException, IllegalStateException, ClientProtocolException,
	TransformerException, ParserConfigurationException, IOException, XPathExpressionException, SAXException, URISyntaxException, DeliveryServicesException
	{
		CertificateAuthenticator certAuthenticator = null;
		// A new certificate authenticator is built for each call; the m_certAuthenticator field is
		// not used here.
		certAuthenticator = new CertificateAuthenticator();
		LoginRet loginresult = new LoginRet();
		
		Log.d( "doSmartCardLogin", "Entry " );

		initializeCertificateClient( m_httpClient, certAuthenticator, m_protocolEnumerator, "0.08:00:00", HttpHelpers.getAcceptLanguage() );
		CertificateAuthenticationResult  certResult = certAuthenticator.Authenticate(StoreFrontUtilities.getHeaders( null, m_deviceId) );
		// If the state is not TokenReceived, the returned LoginRet carries no tokens and keeps
		// LoginRet's default field values.
		switch( certResult.ProtocolState )
		{
			case TokenReceived:
				m_primaryToken = certResult.PrimaryToken;
				loginresult.PrimaryToken = m_primaryToken;
				loginresult.SecondaryToken = getSecondaryToken();
				// Reports the certificate result as ExplicitState.TokenReceived, so callers check
				// a single state type for every mode.
				loginresult.ProtocolState = ExplicitState.TokenReceived;
				break;
			default:
				Log.e( "doSmartCardLogin", "Unhandled protocol state: " + certResult.ProtocolState.name() );
				break;
		}
		return loginresult;
	}
	
	private LoginRet doAGBasic() throws DeliveryServicesException, SSLException, IllegalStateException, ClientProtocolException,
	XPathExpressionException, TransformerException, ParserConfigurationException, IOException, SAXException
	{
		LoginRet loginResult;
		// Uses only the AG basic choice; a missing choice or an empty location returns the
		// unsupported status instead of throwing.
		RequestTokenChoice AGBasicProtocol = m_protocolEnumerator.FindProtocol( "CitrixAGBasic" );
		if (AGBasicProtocol != null && !TextUtils.isEmpty(AGBasicProtocol.m_location)) {
			loginResult = doAGSSOLogin_internal(AGBasicProtocol);
		} else {
			loginResult = new LoginRet();
			loginResult.result = AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol;
		}		
		return loginResult;
	}
	
	/**
	 * Tries the no-password AG choice first and falls back to the AG basic choice when the first
	 * is absent or has an empty location. If the attempt gives the unexpected-response status and
	 * the no-password choice was used, it retries once with the AG basic choice. For example, the
	 * first attempt returns StatusDeliveryServicesUnexpectedResponse and the basic choice exists,
	 * so the second attempt's result is returned. If the basic choice is missing, the unsupported
	 * status replaces the first result.
	 */
	private LoginRet doAGSSOLogin() throws DeliveryServicesException, SSLException, IllegalStateException, ClientProtocolException,
	XPathExpressionException, TransformerException, ParserConfigurationException, IOException, SAXException
	{
		LoginRet loginResult;
		RequestTokenChoice AGSSOProtocol = m_protocolEnumerator.FindProtocol( "CitrixAGBasicNoPassword" );
		if (AGSSOProtocol==null || TextUtils.isEmpty(AGSSOProtocol.m_location) ) {
			AGSSOProtocol = m_protocolEnumerator.FindProtocol( "CitrixAGBasic" );
		} 
		if (AGSSOProtocol != null && !TextUtils.isEmpty(AGSSOProtocol.m_location)) {
			loginResult = doAGSSOLogin_internal(AGSSOProtocol);
			if(loginResult.result == AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse){
				Log.d( "doAGSSOLogin", "CitrixAGBasicNoPassword failed with 403 as AG might have used password for authentication. So, try again with CitrixAGBasic" );
				// AGSSOProtocol may already be the basic choice after the fallback above; this
				// check keeps a basic failure from being retried with the same basic choice.
				if( "CitrixAGBasicNoPassword".equals(AGSSOProtocol.m_protocol)){
					AGSSOProtocol = m_protocolEnumerator.FindProtocol( "CitrixAGBasic" );
					if (AGSSOProtocol != null && !TextUtils.isEmpty(AGSSOProtocol.m_location)) {
						loginResult = doAGSSOLogin_internal(AGSSOProtocol); 
					} else {
						loginResult = new LoginRet();
						loginResult.result = AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol;
					}
				}
			}						
		} else {
			loginResult = new LoginRet();
			loginResult.result = AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol;
		}	
		return loginResult;
	}
	
	private LoginRet doAGSSOLogin_internal( RequestTokenChoice AGSSOProtocol ) throws DeliveryServicesException, SSLException, IllegalStateException, ClientProtocolException,
			XPathExpressionException, TransformerException, ParserConfigurationException, IOException, SAXException
	{
		LoginRet loginresult = new LoginRet();
		// Built fresh for every attempt, so the first attempt and the retry in doAGSSOLogin never
		// share an authenticator object.
		AGAuthenticator m_agAuthenticator = new AGAuthenticator();
		
		initializeAGAuthClient( m_httpClient, m_agAuthenticator, m_protocolEnumerator, 
				AGSSOProtocol, "0.08:00:00", m_agAuthInfo, m_deviceId);
		AGAuthenticationResult  agResult = m_agAuthenticator.Authenticate();
		// Copied before the switch, so a failure status still reaches the caller when no token was
		// received.
		loginresult.result = agResult.result;

		switch( agResult.ProtocolState )
		{
			case TokenReceived:
				m_primaryToken = agResult.PrimaryToken;
				loginresult.PrimaryToken = m_primaryToken;
				loginresult.SecondaryToken = getSecondaryToken();
				loginresult.ProtocolState = ExplicitState.TokenReceived;
				loginresult.result = agResult.result;
				break;
			default:
				Log.e( "doAGSSOLogin", "Unhandled protocol state: " + agResult.ProtocolState.name() );
				break;
		}
		return loginresult;
	}
	
	/**
	 * Bad arguments raise IllegalArgumentException; a choice without a usable location raises
	 * DeliveryServicesException with the unsupported status. deviceId is not checked.
	 */
	private static void initializeAGAuthClient( HttpClient httpClient, AGAuthenticator agAuthenticator, ProtocolEnumerator protocolEnumerator, 
			RequestTokenChoice AGSSOProtocol, String tokenLifetime, AGAuthenticationInfo agInfo, String deviceId ) throws DeliveryServicesException
	{
		if( httpClient == null )
			throw new IllegalArgumentException( "httpClient" );		
		if( agInfo == null )
			throw new IllegalArgumentException( "agInfo" );		
		if( agAuthenticator == null )
			throw new IllegalArgumentException( "agAuthenticator" );
		if( protocolEnumerator == null )
			throw new IllegalArgumentException( "protocolEnumerator" );
		
		if( TextUtils.isEmpty( tokenLifetime ) )
			throw new IllegalArgumentException( "tokenLifetime" );
		
		if( AGSSOProtocol == null || TextUtils.isEmpty( AGSSOProtocol.m_location ) )
		{
			throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol );
		}
		// The realm and request URI come from the enumerator's token-for-service challenge, not
		// from m_tokenChallenge.
		CitrixAuthChallenge tokenForServiceChallenge = protocolEnumerator.getTokenForServiceChallenge();
		agAuthenticator.SetTokenRequestParameters(httpClient, AGSSOProtocol.m_location, tokenForServiceChallenge.getRealm(),
                  tokenForServiceChallenge.getRequestUri().toString(), tokenLifetime, agInfo, deviceId );
	}
	
	private static void initializeExplicitClient( HttpClient httpClient, ExplicitAuthenticator explicitAuthenticator, 
			ProtocolEnumerator protocolEnumerator, String tokenLifetime, String languages ) throws DeliveryServicesException
	{
		if( httpClient == null )
			throw new IllegalArgumentException( "httpClient" );
		
		if( explicitAuthenticator == null )
			throw new IllegalArgumentException( "explicitAuthenticator" );
		
		if( protocolEnumerator == null )
			throw new IllegalArgumentException( "protocolEnumerator" );
		if( TextUtils.isEmpty( tokenLifetime ) )
			throw new IllegalArgumentException( "tokenLifetime" );
		if( TextUtils.isEmpty( languages ) )
			throw new IllegalArgumentException( "languages" );
		
		// The server must offer "ExplicitForms" with a non-empty location; otherwise login fails
		// with the unsupported-protocol status.
		RequestTokenChoice explicitProtocol = protocolEnumerator.FindProtocol( "ExplicitForms" );
		if( explicitProtocol == null || TextUtils.isEmpty( explicitProtocol.m_location ) )
		{
			Log.e( "initializeExplicitClient", "Explicit protocol not found - cannot perform authentication" );
			throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol );
		}
		
		CitrixAuthChallenge tokenForServiceChallenge = protocolEnumerator.getTokenForServiceChallenge();
		explicitAuthenticator.Initialise( httpClient, explicitProtocol.m_location, tokenForServiceChallenge.getRealm(),
                  tokenForServiceChallenge.getRequestUri().toString(), tokenLifetime, languages );
	}
	
	private static void initializeCertificateClient( HttpClient httpClient, CertificateAuthenticator certAuthenticator, 
			ProtocolEnumerator protocolEnumerator, String tokenLifetime, String languages ) throws DeliveryServicesException
	{
		if( httpClient == null )
			throw new IllegalArgumentException( "httpClient" );
		
		if( certAuthenticator == null )
			throw new IllegalArgumentException( "explicitAuthenticator" );
		
		if( protocolEnumerator == null )
			throw new IllegalArgumentException( "protocolEnumerator" );
		if( TextUtils.isEmpty( tokenLifetime ) )
			throw new IllegalArgumentException( "tokenLifetime" );
		if( TextUtils.isEmpty( languages ) )
			throw new IllegalArgumentException( "languages" );
		
		// Same checks as the explicit setup, but it looks up the "Certificate" choice and
		// initialises the certificate authenticator.
		RequestTokenChoice certProtocol = protocolEnumerator.FindProtocol( "Certificate" );
		if( certProtocol == null || TextUtils.isEmpty( certProtocol.m_location ) )
		{
			Log.e( "initializeExplicitClient", "Explicit protocol not found - cannot perform authentication" );
			throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol );
		}
		
		CitrixAuthChallenge tokenForServiceChallenge = protocolEnumerator.getTokenForServiceChallenge();
		certAuthenticator.Initialise( httpClient, certProtocol.m_location, tokenForServiceChallenge.getRealm(),
                  tokenForServiceChallenge.getRequestUri().toString(), tokenLifetime, languages );
	}
	
	/**
	 * Checks modes in priority order: no-password AG (smart card on), AG basic (always),
	 * Certificate (smart card on), then ExplicitForms. It only tests that a choice exists;
	 * location is checked later. Example: offers of AG basic and ExplicitForms with smart card off
	 * give AGBasic. Offers of no-password AG and Certificate with smart card on give AGSSO.
	 */
	private AuthenticationMode getAuthenticationMode()
	{
		AuthenticationMode mode = AuthenticationMode.Unknown; 
		
		if (m_protocolEnumerator.FindProtocol( "CitrixAGBasicNoPassword" ) != null && m_bUseSmartcard) {
			mode = AuthenticationMode.AGSSO;		
		} else if( m_protocolEnumerator.FindProtocol( "CitrixAGBasic" ) != null) {
			mode = AuthenticationMode.AGBasic;
		} else if( (m_protocolEnumerator.FindProtocol( "Certificate" ) != null)  && m_bUseSmartcard ) {
			mode = AuthenticationMode.Certificate;		
		} else if( m_protocolEnumerator.FindProtocol( "ExplicitForms" ) != null ) {
			mode = AuthenticationMode.Explicit;		
		} 
		
		Log.d("AuthenticationController::getAuthenticationMode", "Authentication Mode :" +mode );
		return mode;
	}
	
	


	private void GetProtocolInformationForChallenge() throws SSLException, IllegalStateException, ClientProtocolException, URISyntaxException, TransformerException, ParserConfigurationException, IOException, DeliveryServicesException
	{
		
		// Queries the server only when no choices are cached; on the cached path the token manager
		// is not initialised again, so it keeps its earlier setup.
		RequestTokenChoices protocolChoices = m_protocolEnumerator.getProtocolChoices();
		if( protocolChoices == null || protocolChoices.getChoicesCount() == 0 )
		{
			// requery the web site to get back the authentication protocols it supports
			Map<String, String> extraProtocolHeaders = null;
			// Sends no extra headers; the fixed lifetime string is passed for both lifetime
			// arguments.
			m_protocolEnumerator.Initialise( m_tokenChallenge, "0.08:00:00", 
					"0.08:00:00", extraProtocolHeaders , m_agAuthInfo, m_deviceId);
			RequestTokenChoices choices = m_protocolEnumerator.GetProtocolListForService(m_httpClient);
			// The returned list is used without a null check; an empty list stops the login with
			// the unexpected-protocol-choice status.
			if( choices.getChoicesCount() <= 0 )
			{
				Log.e( "AuthenticationController::GetProtocolInformationForChallenge", "No protocol choices returned from server" );
				throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
			}
			else
			{
				// The loop only logs each protocol name and location; selection happens later in
				// getAuthenticationMode.
				List<RequestTokenChoice> protocols = choices.getProtocolList();
				for(RequestTokenChoice protocol : protocols )
				{
					Log.d( "AuthenticationController::GetProtocolInformationForChallenge", 
							"Protocol = " + protocol.m_protocol + " location = " + protocol.m_location );
				}
				
				// initialise the token manager for the challenge's location
				m_tokenManager.Initialise(m_httpClient, m_tokenChallenge.getLocation(0), m_agAuthInfo, m_deviceId );
			}
		}
		else
		{
			Log.d( "AuthenticationController::GetProtocolInformationForChallenge", "Already have protocol choices - no need to requery" );
		}
	}
	
	/**
	 * Trades the primary token for a secondary token through the token manager; it needs
	 * m_tokenChallenge and a primary token with a non-empty token string.
	 */
	private RequestTokenResponse getSecondaryToken() throws SSLException, IllegalStateException, ClientProtocolException,
	XPathExpressionException, TransformerException, ParserConfigurationException, IOException, SAXException, DeliveryServicesException
	{
		RequestTokenResponse result;
		
		if( m_tokenChallenge == null )
			throw new IllegalStateException( "m_tokenChallenge" );
		if( m_primaryToken == null )
			throw new IllegalStateException( "m_primaryToken" );
		if( TextUtils.isEmpty( m_primaryToken.getToken() ) )
			throw new IllegalStateException( "m_primaryToken.getToken" );
		
		// The request uses the fixed lifetime string, an empty second argument, and
		// m_tokenChallenge's realm and request URI.
		RequestToken requestToken = new RequestToken( "0.08:00:00", "", m_tokenChallenge.getRealm(), m_tokenChallenge.getRequestUri().toString() );
		result = m_tokenManager.RequestToken( requestToken, m_primaryToken.getToken());
		return result;
	}
}
