package com.pelvaro.auth.impl.messages;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * A parsed "CitrixAuth" WWW-Authenticate challenge: realm, reason and token service locations are
 * required, service-root-hint is parsed if given, and reqtokentemplate must be present but empty.
 */
public class AuthChallenge  {
	private static final String ServiceRootHintAttributeName = "serviceroot-hint";
	private static final String LocationsAttributeName = "locations";
	private static final String ReasonAttributeName = "reason";
	private static final String RttAttributeName = "reqtokentemplate";
	private static final String RealmAttributeName = "realm";
	public static final String CITRIX_AUTH_SCHEME = "CitrixAuth";
	private String m_serviceRealm;
	private String m_rtt;
	private String m_reason;
	private List<AMUrl> m_tokenServiceLocations = new ArrayList<AMUrl>();
	private AMUrl m_serviceRootHint;
	private AMUrl m_serviceUrl;
	
	/**
	 * Construct a challenge by parsing and validating the challenge string and setting the end 
	 * point's URL
	 * @param challengeString
	 * 
	 * @throws AuthManException
	 */
	public AuthChallenge(String challengeString, AMUrl serviceUrl) throws AuthManException
	{
		parseChallenge(challengeString);
		setServiceUrl(serviceUrl);
		logIfUnusual();
	}
	
	void parseChallenge(String challengeString) throws AuthManException
	{
		if(Utils.containsXMLControlChars(challengeString)){
			throw AuthManException.formatError("Auth challenge contains control code");
		}

		// The scheme must be followed by a space, so "CitrixAuthX" and a bare "CitrixAuth" are
		// rejected here.
		if (!challengeString.startsWith(CITRIX_AUTH_SCHEME + " ")) {
			throwChallengeFormatException(challengeString);
		}
		
		// The value keeps its leading space; parseAttributeList receives everything after the
		// scheme name.
		String value = challengeString.substring(CITRIX_AUTH_SCHEME.length());
		
		try {
			Map<String, String> attributeList = Utils.parseAttributeList(value);
			// Each attribute is removed once read, so anything left afterwards is an unknown
			// attribute.
			m_serviceRealm = retrieveAndEraseAttributeValue(attributeList, RealmAttributeName);
			m_rtt = retrieveAndEraseAttributeValue(attributeList, RttAttributeName);
			m_reason = retrieveAndEraseAttributeValue(attributeList, ReasonAttributeName);
			
			String locationString = retrieveAndEraseAttributeValue(attributeList, LocationsAttributeName);
			// Locations are separated by "|"; an empty string still yields one empty entry.
			String[] locations = locationString.split("\\|");
			for (String location : locations) {
				m_tokenServiceLocations.add(new AMUrl(location));
			}
			
			String hint = retrieveAndEraseAttributeValue(attributeList, ServiceRootHintAttributeName);
			// An empty hint leaves m_serviceRootHint null.
			if(hint.length() > 0){
				m_serviceRootHint = new AMUrl(hint);
			}
						
			// Unknown attributes are rejected, not ignored.
			if(attributeList.size() != 0){
				throw AuthManException.formatError("Auth challenge contained an unexpected attribute");
			}
			
		} catch (FormatException ex) {
			// Parse failures are rethrown with the full challenge text for diagnosis.
			throwChallengeFormatException(challengeString);
		}
		if(!isValid()){
			throwChallengeFormatException(challengeString);
		}
		
		// Only the first location is used later by getTokenServiceLocation and toString.
		if(m_tokenServiceLocations.size() != 1){
			Utils.amWarn("Multiple token service locations supplied - all but the first will be ignored");
		}
	}
	
	/**
	 * A missing required attribute throws; a missing optional one reads as "".
	 */
	String retrieveAndEraseAttributeValue(Map<String,String> attributeList, String name, boolean isOptional) throws AuthManException
	{
		String result = attributeList.get(name);
		//Some attributes are optional; we just pretend that they are empty strings.
		if(result == null){
			if(isOptional){
				result = "";
			}
			else {
				throw AuthManException.formatError("An expected auth challenge attribute was not found");
			}
		}
		else {		
			attributeList.remove(name);
		}
		return result;
	}

	String retrieveAndEraseAttributeValue(Map<String,String> attributeList, String name) throws AuthManException
	{
		return retrieveAndEraseAttributeValue(attributeList, name, false);
	}

	public static boolean isCitrixAuthChallenge(String challenge)
	{
		boolean citrixAuthChallenge = false;
		// Accepts the bare scheme name or the scheme followed by a space; parseChallenge later
		// rejects the bare form.
		if((challenge != null) && challenge.startsWith(CITRIX_AUTH_SCHEME)){
			citrixAuthChallenge = challenge.length() == CITRIX_AUTH_SCHEME.length()
					|| (challenge.charAt(CITRIX_AUTH_SCHEME.length()) == ' ');
		}
		return citrixAuthChallenge;
	}


	void setServiceUrl(AMUrl serviceUrl)
	{
		m_serviceUrl = serviceUrl;
	}
	
	boolean isValid()
	{
		// A non-empty reqtokentemplate makes the challenge invalid.
		return (!TextUtils.isEmpty(m_serviceRealm))
				&& TextUtils.isEmpty(m_rtt)
				&& (!TextUtils.isEmpty(m_reason))
				&& (m_tokenServiceLocations.size() != 0);
	}
	
	void throwChallengeFormatException(String challengeString) throws AuthManException
	{
		throw AuthManException.formatError("Invalid challenge: %s", challengeString);
	}	
	
	/**
	 * Gets the service for which we are challenged to authenticate  
	 * @return the service realm for which we are challenged to authenticate 
	 */
	public String getServiceRealm() {
		return m_serviceRealm;
	}
	/**
	 * Get the template describing which realm's tokens are suitable for this service 
	 * @return the required token template
	 */
	public String getRtt() {
		return m_rtt;
	}
	/**
	 * Get the reason given by the server for returning this challenge
	 * @return 
	 */
	public String getReason() {
		return m_reason;
	}
	/**
	 * Get the list of token service locations from which we can obtain tokens trusted by this service  
	 * @return the locations of the token services for this service realm
	 */
	public List<AMUrl> getTokenServiceLocations() {
		return m_tokenServiceLocations;
	}

	public AMUrl getTokenServiceLocation(){
		// Throws if the list is empty, which a constructed instance never is because isValid
		// requires a location.
		return m_tokenServiceLocations.get(0);
	}
	
	/**
	 * Get the end point's URL
	 * @return
	 */
	public AMUrl getServiceUrl() {
		return m_serviceUrl;
	}
	
	/**
	 * Get the value of the service-root-hint attribute if present
	 * @return the folder for which this service realm is PRIMARILY an authenticator, as specified in the challenge; may be empty
	 */	
	public AMUrl getServiceRootHint()
	{
		return m_serviceRootHint;
	}
	
	@Override
	public String toString()
	{
		return Utils.format("service-realm='%s' reason='%s' locations='%s' service-url='%s'",
				m_serviceRealm, m_reason, m_tokenServiceLocations.get(0), m_serviceUrl);
	}

	void logIfUnusual()
	{
		//We could assert that the challenge is as we'd expect. i.e.,
		// if the session is logged on, then the authority is asking for re-logon
		// if we want a third-party token, then the organization is challenging us (unlikely)
	}

	/**
	 * Returns null when no CitrixAuth challenge is among the headers; more than one is a protocol
	 * error.
	 */
	public static AuthChallenge extractAuthChallengeIfPresent(Header[] allHeaders, AMUrl serviceUrl) throws AuthManException
	{
		Utils.amLog("AuthChallenge.extractAuthChallengeIfPresent");
		
		List<String> challengeStrings = new ArrayList<String>();
		for(Header h : allHeaders){
			// Header names are matched case-insensitively, as HTTP requires.
			if("WWW-Authenticate".equalsIgnoreCase(h.getName()) && isCitrixAuthChallenge(h.getValue()))
			{
				challengeStrings.add(h.getValue());
			}
		}
		
		if(challengeStrings.size() > 1){
			throw AuthManException.protocolError("Only one Citrix Auth challenge is supported; there were %d Citrix Auth challenges",
					challengeStrings.size());
		}
		
		AuthChallenge result = null;
		
		if(challengeStrings.size() == 1)
		{
			result = new AuthChallenge(challengeStrings.get(0), serviceUrl);
		}
		
		Utils.amLog("authChallenge=%s", result);

		return result;
	}
}
