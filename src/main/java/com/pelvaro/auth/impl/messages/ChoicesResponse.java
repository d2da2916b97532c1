package com.pelvaro.auth.impl.messages;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;
import com.pelvaro.auth.impl.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Represents the response from AGEE discovery service.
 */
public class ChoicesResponse 
{
   /**
    * Web discovery service response content type.
    */
   public static final String ContentType	= "application/vnd.citrix.requesttokenchoices+xml";

   /**
    * <requesttokenchoices /> element's namespace.
    */
   public static final String Namespace	=	"http://pelvaro.com/delivery-services/1-0/auth/requesttokenchoices";
 
   /**
    * Namespace prefix.
    */
   public static final String NamespacePrefix = "p";

   /**
    * XPath expression to retrieve choice count.
    */
   private static final String getCountChoicesExpression = "count(//p:requesttokenchoices/p:choices/p:choice)";
   
   /**
    * XPath expression to protocol name. 
    */
   private static final String ProtocolName = NamespacePrefix + ":protocol";

   /**
    * XPath expression to location name. 
    */
   private static final String LocationName = NamespacePrefix + ":location";

   /**
    * XPath expression to select token choice element index.
    */
   private static final String getChoiceForIndex = "(//p:requesttokenchoices/p:choices/p:choice)[%d]/";
   
   /**
    * Namespace context mapper.
    */
   private static final NamespaceContext s_ContextMapper;

   static
   {
      NamespaceContextMapperBuilder b = new NamespaceContextMapperBuilder();
      
      b.add(Namespace, NamespacePrefix);
      
      s_ContextMapper = b.createNamespaceContext();
   }
   
   public List<AuthChoice> m_choices;
   
   /**
    * Creates a choices response form a w3c DOM document.
    * @param xmlDocument where from pull out the choices response.
    * @return choices response.
    * @throws AuthManException
    */
   public static ChoicesResponse createFromXmlDocument(Document xmlDocument) throws AuthManException
   {
      try
      {
         ChoicesResponse choicesResponse = new ChoicesResponse();
         
         XPath xpath = XPathFactory.newInstance().newXPath();
         
         xpath.setNamespaceContext(s_ContextMapper);

         // XPath count() yields a Double; intValue gives the number of choice elements.
         int tokenChoicesCount = ((Double)xpath.evaluate(getCountChoicesExpression, xmlDocument, XPathConstants.NUMBER)).intValue();

         if (tokenChoicesCount > 0)//there are choices listed
         {
            // XPath positions start at 1, so the loop runs 1..count to match the "[%d]" predicate.
            for (int c = 1; c <= tokenChoicesCount; c++)
            {
          	  String selectChoiceXPath =  Utils.format(getChoiceForIndex, c);
               String protocolPath = selectChoiceXPath + ProtocolName;
               String locationPath = selectChoiceXPath + LocationName;
               // A missing protocol or location evaluates to an empty string, not null, so the
               // choice is still added.
               String protocolName = (String)xpath.evaluate(protocolPath, xmlDocument, XPathConstants.STRING);
               String locationName = (String)xpath.evaluate(locationPath, xmlDocument, XPathConstants.STRING);
               choicesResponse.m_choices.add(new AuthChoice(protocolName, locationName));
            }
         }
         // With no choices the response holds an empty list, never null.
         return choicesResponse;
      }
      catch (XPathExpressionException e){
         throw AuthManException.formatError(e, "The choices response could not be parsed");
      }

   }
   
   public ChoicesResponse()
   {
      // The list is created here so createFromXmlDocument can add to it straight away.
      m_choices = new ArrayList<AuthChoice>();
   }  
}
