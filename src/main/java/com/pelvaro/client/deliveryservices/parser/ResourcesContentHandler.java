/*
 * Turns SAX events into Resource objects: each resource start tag creates a fresh Resource, child
 * end tags copy the text gathered since the last start tag into its fields, and the resource end
 * tag hands it to the callback. Text accumulates in the single m_element buffer, which every start
 * tag empties and every end tag except url empties. Two flags steer the value element: inside a
 * properties block it fills MAM fields keyed by the latest pushed propertyId, while after a
 * property whose key attribute is the position marker it fills the subscription position. Elements
 * are told apart by localName alone, so the same name at any depth updates the same field and the
 * last occurrence wins.
 */
package com.pelvaro.client.deliveryservices.parser;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ResourcesContentHandler implements ContentHandler
{
	private static final String ResourceElementName = "resource";

	// resource second class elements
	private static final String ClientTypeElementName = "clienttype";
	private static final String EnabledElementName = "enabled";
	private static final String KeywordElementName = "keyword";
	private static final String IdElementName = "id";
	private static final String ImageElementName = "image";
	private static final String SubscriptionActionsElementName = "subscriptionactions";
	private static final String SubscriptionStatusElementName = "subscriptionstatus";

	private static final String LinkElementName = "link";
	private static final String TitleElementName = "title";
	private static final String UrlElementName = "url";
	private static final String SummaryElementName = "summary";
	private static final String PathElementName = "path";
	private static final String ContentLocationElementName = "contentlocation";

	// subscription element
	private static final String SubscriptionIdElementName = "subscriptionid";
	private static final String SubscriptionPositionAttrName = "key";
	private static final String SubscriptionPositionAttrValue = "dazzle:position";
	private static final String SubscriptionQuestionURLElementName = "subscriptionquestionurl";
	private static final String SubscriptionReasonTextElementName = "subscriptionreasontext";
	private static final String SubscriptionResponseReasonElementName= "subscriptionresponsereason";
	
	private static final String TrueExpression = "true";

	private static final String ClientLaunchElementName = "launchica";

	// Properties second class identifiers
	private static final String PropertiesElementName = "properties";
	private static final String PropertyElementName = "property";
	private static final String PropertIdAttrName = "propertyId";
	private static final String ResourceTypeElementName= "resourcetype";
	private static final String MamAppIdPropertyId = "MamAppID";
	private static final String MamPackageIdPropertyId = "MamPackageID";
	private static final String MamDownloadUrlPropertyId = "MamDownloadURL";

	private static final String SSOAccessOneTimeTicketElementName = "accessonetimeticket";
	private static final String FileExtensionElementName = "fileextension";
	private static final String SSOFollowMeDataElementName = "followmedataaccess";

	
	/**
	 * Status strings compared exactly by Resource's subscription checks, which read the denied,
	 * approved and subscribed values.
	 */
	public static final String SubsriptionStatusNotSubscribed = "notSubscribed";
	public static final String SubscriptionStatusPending = "pending";
	public static final String SubscriptionStatusApproved = "approved";
	public static final String SubscriptionStatusDenied = "denied";
	public static final String SubscriptionStatusPendingUnsubscribe = "pendingUnsubscribe";
	public static final String SubscriptionStatusSubscribed = "subscribed";
	public static final String SubscriptionStatusSubscribedPendingUnsubscribe = "subscribedPendingUnsubscribe";
	
	public static final String SubscriptionStatusGeneralDataStoreConflict = "GeneralDataStoreConflict";
	public static final String SubscriptionStatusGeneralWorkflowConflict = "GeneralWorkflowConflict";
	public static final String SubscriptionStatusConflictingSubscriptionState = "ConflictingSubscriptionState";
	public static final String SubscriptionStatusMissingSubscription = "MissingSubscription";
	
	
	private static final String FeaturedElementName = "featured";
	private static final String WorkFlowEnabledElementName = "workflowenabled";
	private static final String WorkFlowWithoutClientInteractionElementName = "workflowwithoutclientinteraction";
	private static final String SubscriptionValueElementName = "value";

	private static final String MachinePowerOffElementName = "machinepoweroff"; 

	
	/**
	 * Rejects a null callback up front, since every resource end tag calls it.
	 */
	public ResourcesContentHandler( IResourceParserCallback callback )
	{
		if ( callback == null )
		{
			throw new IllegalArgumentException( "callback" );
		}
		m_resourceParsedCallback = callback;
	}

	/**
	 * SAX may split one text node across several calls, so chunks are appended rather than
	 * assigned.
	 */
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		m_element.append( ch, start, length );
	}

	public void endDocument() throws SAXException
	{

	}

	/**
	 * The buffer reset at the end runs on every start tag, so text that comes before a nested
	 * child is dropped.
	 */
	public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
	{
		if ( ResourceElementName.equals( localName ) )
		{
			// Child fields are written into m_resource, which stays null until the first resource
			// start tag, so children are expected inside a resource element.
			m_resource = new Resource();
		}
		else if ( PropertyElementName.equals( localName ) )
		{
			// Only property elements carrying a propertyId attribute are pushed and nothing is
			// popped, so a value reads the id of the latest such property in the current
			// properties block.
			if ( m_bParsingProperties )
			{
				int index = atts.getIndex( PropertIdAttrName );
				if ( index != -1 )
				{
					String stringValue = atts.getValue( PropertIdAttrName );
					stack.push( stringValue );
				}
			}
			else
			{
				// Outside properties the flag becomes true only when the key attribute equals the
				// position marker exactly; any other property, including one with no key
				// attribute, clears it.
				m_bLookingForSubscriptionPosition = SubscriptionPositionAttrValue.equals( atts.getValue( SubscriptionPositionAttrName ) );
			}
		}
		else if ( PropertiesElementName.equals( localName ) )
		{
			// Creating or clearing the stack keeps ids from an earlier properties block out of
			// this one.
			m_bParsingProperties = true;
			if ( stack == null )
			{
				stack = new Stack<String>();
			}
			else
			{
				stack.clear();
			}
		}
		m_element.setLength( 0 );
	}

	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if ( ResourceElementName.equals( localName ) )
		{
			// The callback receives the object itself, and the next resource start replaces
			// m_resource with a new one, so a callback may keep what it received.
			m_resourceParsedCallback.onResourceParsed( m_resource );
		}
		else if ( ClientTypeElementName.equals( localName ) )
		{
			// List fields append, so repeated clienttype or fileextension elements are all kept in
			// document order.
			m_resource.m_clientTypes.add( m_element.toString() );
		}
		else if ( KeywordElementName.equals( localName ) )
		{
			m_resource.addKeyWord( m_element.toString() );
		}
		else if ( EnabledElementName.equals( localName ) )
		{
			// Only the exact lower-case text "true" sets the flag; "True" or surrounding
			// whitespace gives false.
			m_resource.m_bEnabled = m_element.toString().equals( TrueExpression );
		}
		else if ( ClientLaunchElementName.equals( localName ) )
		{
			m_resource.m_launchIcaUrl = m_element.toString();
		}
		else if ( ImageElementName.equals( localName ) )
		{
			m_resource.m_imageUrl = m_element.toString();
		}
		else if ( SubscriptionActionsElementName.equals( localName ) )
		{
			m_resource.m_subscribeUrl = m_element.toString();
		}
		else if ( IdElementName.equals( localName ) )
		{
			m_resource.m_id = m_element.toString();
		}
		else if ( LinkElementName.equals( localName ) )
		{
			m_resource.m_link = m_element.toString();
		}
		else if ( TitleElementName.equals( localName ) )
		{
			m_resource.m_title = m_element.toString();
		}
		else if ( SummaryElementName.equals( localName ) )
		{
			m_resource.m_summary = m_element.toString();
		}
		else if ( PathElementName.equals( localName ) )
		{
			m_resource.m_path = m_element.toString();
		}
		// subscription data elements
		else if ( ContentLocationElementName.equals( localName ) )
		{
			m_resource.m_contentLocation = m_element.toString();
		}
		else if ( SubscriptionStatusElementName.equals( localName ) )
		{
			m_resource.m_subscriptionStatus = m_element.toString();
		}
		else if ( SubscriptionIdElementName.equals( localName ) )
		{
			m_resource.m_subscriptionId = m_element.toString();
		}
		else if ( SubscriptionValueElementName.equals( localName ) && m_bLookingForSubscriptionPosition )
		{
			// we shall always use innermost subscription value element
			m_resource.m_subscriptionPosition = m_element.toString();
		}
		else if ( m_bLookingForSubscriptionPosition && PropertyElementName.equals( localName ) )
		{
			// The position flag is checked before the properties flag in this chain, so while it
			// is set a value element goes to the subscription position and never to the MAM
			// fields; the property end tag then switches it off.
			m_bLookingForSubscriptionPosition = false;
		}
		else if ( SubscriptionValueElementName.equals( localName ) && m_bParsingProperties )
		{
			// An empty stack yields null, which matches none of the three ids, so the value is
			// dropped, as it is for any other id.
			String propertyId = stack.isEmpty() ? null : stack.peek();
			if ( MamPackageIdPropertyId.equals( propertyId ) )
			{
				m_resource.m_mamPackage = m_element.toString();
			}
			else if ( MamAppIdPropertyId.equals( propertyId ) )
			{
				m_resource.m_mamPkgId = m_element.toString();
			}
			else if ( MamDownloadUrlPropertyId.equals( propertyId ) )
			{
				m_resource.m_mamDownloadUrl = m_element.toString();
			}
		}
		else if ( PropertiesElementName.equals( localName ) )
		{
			// Clearing the flag stops later value elements from being read as MAM properties; the
			// stack keeps its contents until the next properties start.
			m_bParsingProperties = false;
		}
		else if ( SSOAccessOneTimeTicketElementName.equals( localName ) )
		{
			// The presence of this element alone enables SSO, even when its text is empty.
			m_resource.m_bSSOEnabled = true;
			m_resource.m_preLaunchServiceURL = m_element.toString();
		}
		else if ( FileExtensionElementName.equals( localName ) )
		{
			m_resource.m_fileTypeExtensions.add( m_element.toString() );
		}
		else if ( SSOFollowMeDataElementName.equals( localName ) )
		{
			// As with the one-time ticket, the element's presence sets the flag whatever its text.
			m_resource.m_bDataSSOEnabled = true;
			m_resource.m_fmdSAMLUrl = m_element.toString();
		}
		else if ( ResourceTypeElementName.equals( localName ) )
		{
			m_resource.m_resourceType = m_element.toString();
		}
		else if ( FeaturedElementName.equals( localName ) )
		{
			m_resource.m_bFeatured = m_element.toString().equals( TrueExpression );
		}
		else if ( WorkFlowEnabledElementName.equals( localName ) )
		{
			m_resource.m_bWorkFlowEnabled = m_element.toString().equals( TrueExpression );
		}
		else if ( WorkFlowWithoutClientInteractionElementName.equals( localName ) )
		{
			m_resource.m_bWorkFlowWithoutClientInteraction = m_element.toString().equals( TrueExpression );
		}
	    else if ( MachinePowerOffElementName.equals( localName ) )
        {
            m_resource.m_machinePowerOffUrl = m_element.toString();
        }
        else if ( SubscriptionQuestionURLElementName.equals( localName ) )
        {
            m_resource.m_subscriptionQuestionURL = m_element.toString();
        }
        else if ( SubscriptionReasonTextElementName.equals( localName ) )
        {
            m_resource.m_subscriptionReason = m_element.toString();
        }
        else if ( SubscriptionResponseReasonElementName.equals( localName ) )
        {
            m_resource.m_subscriptionResponseReason = m_element.toString();
        }
		
		// The url text survives its end tag, so the enclosing element's end reads it:
		// <image><url>X</url></image> stores X as the image URL, plus any whitespace between
		// </url> and </image>.
		if ( !UrlElementName.equals( localName ) )
		{
			m_element.setLength( 0 );
		}
	}

	/**
	 * This and the remaining SAX callbacks do nothing, so prefix mappings, ignorable whitespace
	 * and processing instructions leave the result unchanged.
	 */
	public void endPrefixMapping( String prefix ) throws SAXException
	{

	}

	public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException
	{

	}

	public void processingInstruction( String target, String data ) throws SAXException
	{

	}

	public void setDocumentLocator( Locator locator )
	{

	}

	public void skippedEntity( String name ) throws SAXException
	{

	}

	public void startDocument() throws SAXException
	{

	}

	public void startPrefixMapping( String prefix, String uri ) throws SAXException
	{

	}

	/**
	 * Initial capacity of the text buffer, which grows as longer text arrives.
	 */
	private static final int ALLOC_SIZE = 256;

	private IResourceParserCallback m_resourceParsedCallback;

	/**
	 * Created lazily at the first properties start tag.
	 */
	private Stack<String> stack;
	private boolean m_bParsingProperties;
	/**
	 * True from a position-marker property start until that property's end tag.
	 */
	private boolean m_bLookingForSubscriptionPosition;

	private StringBuilder m_element = new StringBuilder( ALLOC_SIZE );
	private Resource m_resource;
}
