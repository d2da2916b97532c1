/*
 * Models one published resource that is parsed from a JSON string and can be turned back into
 * JSON, readable text, or compared by value. The JSON constructor fills the public fields through
 * ExtJsonObject's opt readers, and CREATOR sends raw bytes through fromBytes into that same
 * constructor. Free-form settings live in the properties map, keyed by the PROPERTY_ constants.
 * getPoliciesXml and getPolicies read the Base64 policy entry from that map, and
 * getSubscriptionStatus maps the subStatus string onto the nested enum. Both constructors end with
 * initCollections, so equals, hashCode and toString can use the four collections without null
 * checks.
 */
package com.pelvaro.sdk.apputils.model;

import android.util.Base64;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource implements ExtJsonObject.IObjectWriter
{
   private static final Logger logger = Logger.getLogger(Resource.class.getSimpleName());

   public static final String KEY_PUBLISHED_RESOURCES = "PublishedResources";

   /**
    * These are keys into the properties map; within this class only PROPERTY_MAM_POLICIES is read,
    * by getPoliciesXml and toString.
    */
   public static final String PROPERTY_MAM_TOOLS_VERSION           = "MamToolsVersion";
   public static final String PROPERTY_MAM_TOOLS_PRODUCT_VERSION   = "MamToolsProductVersion";
   public static final String PROPERTY_MAM_TOOLS_SDK_VERSION       = "MamToolsSDKVersion";
   public static final String PROPERTY_MAM_TOOLS_CHANGELIST        = "MamToolsChangeList";

   public static final String PROPERTY_MAM_APP_ID                  = "MamAppID";
   public static final String PROPERTY_MAM_APP_VERSION             = "MamAppVersion";
   public static final String PROPERTY_MAM_APP_VERSION_CODE        = "MamAppVersionCode";
   public static final String PROPERTY_MAM_BUNDLE_ID               = "MamBundleID";
   public static final String PROPERTY_MAM_PUBLIC_KEY_HASH         = "MamPublicKeyHash";
   public static final String PROPERTY_MAM_WRAPPING_TIME           = "MamWrappingTime";

   public static final String PROPERTY_MAM_APK_MANIFEST            = "MamApkManifestm";
   public static final String PROPERTY_MAM_EXCLUDE_DEVICE_TYPES    = "MamExcludeDeviceTypes";
   public static final String PROPERTY_MAM_APPLICATION_TYPE        = "MDXApplicationType";
   public static final String PROPERTY_MAM_MIN_PLATFORM            = "MamMinPlatform";
   public static final String PROPERTY_MAM_MAX_PLATFORM            = "MamMaxPlatform";
   public static final String PROPERTY_MAM_POLICIES                = "MamPolicies";
   public static final String PROPERTY_MAM_URI_SCHEME              = "UriScheme";
   public static final String PROPERTY_MAM_PACKAGE_ID              = "MamPackageID";
   public static final String PROPERTY_MAM_APP_TYPE                = "MamAppType";
   public static final String PROPERTY_MAM_MOVILE_APP_LINK_URL     = "MobileAppLinkURL";
   public static final String PROPERTY_MAM_APP_RESOURCE_ID         = "MobileAppResourceID";
   public static final String PROPERTY_MAM_MOBILE_INSTALL_URL      = "mobileinstallurl";
   public static final String PROPERTY_MAM_DOWNLOAD_URL            = "MamDownloadURL";

   public String       id;
   public String       title;
   public String       summary;
   public String       path;
   public String       contentLocation;
   public String       resourceType;
   public String       imageHash;
   public String       subStatus;     // intended use: getSubscriptionStatus()
   public int          imageSize;
   public int          imageDepth;
   public boolean      enabled;
   public boolean      workflowEnabled;
   public boolean      workflowWithoutClientInteraction;

   public URL          link;
   public URL          accessOneTimeTicket;
   public URL          image;
   public URL          icon;

   /**
    * The initializers make every collection non-null before any constructor body runs; the JSON
    * constructor then swaps in whatever the opt readers return.
    */
   public ArrayList<String> clientTypes = new ArrayList<>();
   public ArrayList<String> keywords    = new ArrayList<>();
   public ArrayList<URL>     subscriptionActions = new ArrayList<>();
   public HashMap<String, String> properties     = new HashMap<>();

   /**
    * The lambda only delegates to fromBytes, so building a Resource from bytes behaves exactly
    * like the JSON string constructor, including its silent handling of bad input.
    */
   public static final ExtJsonObject.IObjectCreator<Resource> CREATOR = (bytes ->
   {
      return fromBytes(bytes);
   });

   /**
    * fromInt maps integers by declaration position, so inserting or reordering constants changes
    * which status every stored integer decodes to.
    */
   public enum SubscriptionStatus
   {
      SUBSCRIBED,
      NOTSUBSCRIBED,
      PENDING,
      APPROVED,
      DENIED,
      PENDINGUNSUBSCRIBE,
      SUBSCRIBEDPENDINGUNSUBSCRIBE,
      CONFLICTINGSUBSCRIPTIONSTATE,
      GENERALWORKFLOWCONFLICT,
      MISSINGSUBSCRIPTION,
      GENERALDATASTORECONFLICT,
      UNKNOWN,
      ;

      public static SubscriptionStatus fromInt(int value)
      {
         // The bounds check keeps out-of-range input from throwing; for example 0 gives
         // SUBSCRIBED, 11 gives UNKNOWN, and both -1 and 12 also fall back to UNKNOWN.
         if(value >= 0 && value < SubscriptionStatus.values().length)
         {
            return SubscriptionStatus.values()[value];
         }
         else
         {
            return SubscriptionStatus.UNKNOWN;
         }
      }

      public static SubscriptionStatus fromString(String value)
      {
         // The match ignores case, so "pending" and "PENDING" both give PENDING; null or any
         // unmatched text never matches and falls through to UNKNOWN.
         for(int enumIter = 0; enumIter < SubscriptionStatus.values().length; enumIter++)
         {
            if(SubscriptionStatus.values()[enumIter].name().equalsIgnoreCase(value))
            {
               return values()[enumIter];
            }
         }

         return UNKNOWN;
      }
   }

   /**
    * Every scalar field keeps its Java default (null, 0 or false); the collections already come
    * from the field initializers.
    */
   public Resource()
   {
      initCollections();
   }

   /**
    * Only null collections are replaced, with empty ones, so existing contents are kept and
    * calling this repeatedly is harmless.
    */
   private void initCollections()
   {
      if(clientTypes == null)
      {
         clientTypes = new ArrayList<>();
      }
      if(keywords == null)
      {
         keywords = new ArrayList<>();
      }
      if(subscriptionActions == null)
      {
         subscriptionActions = new ArrayList<>();
      }
      if(properties == null)
      {
         properties = new HashMap<>();
      }
   }

   /**
    * Parse failures are logged rather than thrown, so callers always get an object and must check
    * its fields to tell good input from bad.
    */
   public Resource(String json)
   {
      try
      {
         ExtJsonObject jResource = new ExtJsonObject(json);

         this.id            = jResource.optString ("id");
         this.title         = jResource.optString ("title");
         this.summary       = jResource.optString ("summary");
         this.path          = jResource.optString ("path");
         this.contentLocation = jResource.optString("contentLocation");
         this.resourceType  = jResource.optString ("resourceType");
         this.imageHash     = jResource.optString ("imageHash");
         this.imageSize     = jResource.optInt    ("imageSize");
         this.imageDepth    = jResource.optInt    ("imageDepth");
         this.enabled       = jResource.optBoolean("enabled");
         this.subStatus     = jResource.optString ("subStatus");
         this.workflowWithoutClientInteraction = jResource.optBoolean ("workflowWithoutClientInteraction");

         // These assignments replace the initializer lists; if a reader returns null for a missing
         // key, the initCollections call at the end restores an empty collection.
         this.clientTypes   = jResource.optArrayListString("clientTypes");
         this.keywords      = jResource.optArrayListString("keywords");
         this.subscriptionActions = jResource.optArrayListURL("subscriptionActions");
         this.properties    = jResource.optHashMapStringString("properties");

         this.link          = jResource.optURL("link");
         this.accessOneTimeTicket = jResource.optURL("accessOneTimeTicket");
         this.image         = jResource.optURL("image");
         this.icon          = jResource.optURL("icon");

         logger.debug10("Resource = " + jResource.toString());
      }
      catch (IOException | JSONException e)
      {
         // Fields assigned before the failure keep their parsed values and the rest keep defaults;
         // if the ExtJsonObject constructor itself fails, every field stays at its default.
         logger.critical("Exception thrown parsing Resource JSON", e);
         logger.critical("JSON = " + json);
      }

      // This runs on both the success and the failure path, which is what lets the rest of the
      // class treat the collections as non-null.
      initCollections();
   }

   private static Resource fromBytes(byte[] resourceBytes)
   {
      // The bytes are decoded with the platform default charset before JSON parsing.
      Resource resource = new Resource(new String(resourceBytes));
      return resource;
   }

   @Override
   public boolean equals(Object o)
   {
      // The null test is redundant with instanceof, which is already false for null, but it keeps
      // the early exit explicit.
      if ((o == null) || !(o instanceof Resource))
      {
         return false;
      }

      Resource obj = (Resource) o;
      // Scalars are boxed and compared by value, while the collections are compared with their own
      // equals: list comparison depends on element order, map comparison does not. This relies on
      // the collections being non-null, which both constructors ensure.
      return ((Objects.equals(id, obj.id))
              && (Objects.equals(title, obj.title))
              && (Objects.equals(summary, obj.summary))
              && (Objects.equals(path, obj.path))
              && (Objects.equals(contentLocation, obj.contentLocation))
              && (Objects.equals(resourceType, obj.resourceType))
              && (Objects.equals(imageHash, obj.imageHash))
              && (Objects.equals(subStatus, obj.subStatus))
              && ((Integer.valueOf(imageSize)).equals(obj.imageSize))
              && ((Integer.valueOf(imageDepth)).equals(obj.imageDepth))
              && ((Boolean.valueOf(enabled)).equals(obj.enabled))
              && ((Boolean.valueOf(workflowEnabled)).equals(obj.workflowEnabled))
              && ((Boolean.valueOf(workflowWithoutClientInteraction)).equals(obj.workflowWithoutClientInteraction))
              && (Objects.equals(link, obj.link))
              && (Objects.equals(accessOneTimeTicket, obj.accessOneTimeTicket))
              && (Objects.equals(image, obj.image))
              && (Objects.equals(icon, obj.icon))
              && this.keywords.equals(obj.keywords)
              && this.clientTypes.equals(obj.clientTypes)
              && this.subscriptionActions.equals(obj.subscriptionActions)
              && this.properties.equals(obj.properties));
   }

   /**
    * When the policy property is absent, an empty Policies object is returned instead of null, so
    * callers can use the result without a null check.
    */
   public Policies getPolicies()
   {
      Policies policies = new Policies();
      byte[] policyXml = getPoliciesXml();

      if(policyXml != null )
      {
         policies.parse(policyXml);
      }

      return policies;
   }

   public byte[] getPoliciesXml()
   {
      // A null return only means the key is absent; an entry holding an empty string decodes to an
      // empty array instead.
      String policiesXmlB64 = this.properties.get(PROPERTY_MAM_POLICIES);

      if(policiesXmlB64 != null)
      {
         // Android's Base64.decode throws IllegalArgumentException on malformed input, and that
         // exception reaches the caller of this method and of getPolicies.
         return Base64.decode(policiesXmlB64, Base64.DEFAULT);
      }
      else
      {
         return null;
      }
   }

   public SubscriptionStatus getSubscriptionStatus()
   {
      // Any unrecognised or missing subStatus text comes back as UNKNOWN, never null.
      return SubscriptionStatus.fromString(this.subStatus);
   }

   @Override
   public int hashCode()
   {
      // The field list matches the one in equals, so two equal resources always produce the same
      // hash. Changing a collection after the object is placed in a HashSet or used as a map key
      // changes its hash.
      return Objects.hash(
         id,
         title,
         summary,
         path,
         contentLocation,
         resourceType,
         imageHash,
         subStatus,
         imageSize,
         imageDepth,
         enabled,
         workflowEnabled,
         workflowWithoutClientInteraction,
         link,
         accessOneTimeTicket,
         image,
         icon,
         keywords,
         clientTypes,
         subscriptionActions,
         properties
      );
   }

   @Override
   public JSONObject toJSONObject() throws JSONException
   {
      // Keys are written under the same names the JSON constructor reads, so serialized output can
      // be parsed back by the string constructor and by CREATOR.
      ExtJsonObject json = new ExtJsonObject();

      json.put("id",               id);
      json.put("title",            title);
      json.put("summary",          summary);
      json.put("path",             path);
      json.put("contentLocation",  contentLocation);
      json.put("resourceType",     resourceType);
      json.put("imageHash",        imageHash);
      json.put("subStatus",        subStatus);
      json.put("imageSize",        imageSize);
      json.put("imageDepth",       imageDepth);
      json.put("enabled",          enabled);
      json.put("workflowEnabled",  workflowEnabled);
      json.put("workflowWithoutClientInteraction",  workflowWithoutClientInteraction);

      json.putListString("clientTypes", clientTypes);
      json.putListString("keywords",  keywords);
      json.putArrayListUrl("subscriptionActions",  subscriptionActions);
      json.putHashMapStringString("properties", properties);

      json.putUrl("link",               link);
      json.putUrl("accessOneTimeTicket",accessOneTimeTicket);
      json.putUrl("image",              image);
      json.putUrl("icon",               icon);

      return json;
   }

   @Override
   public String toString()
   {
      StringBuilder bldr = new StringBuilder();

      // The collections are public and may have been set to null from outside, so they are
      // restored before the size() calls below.
      initCollections();

      bldr.append("Resource: id=")
          .append(id)
          .append('\n');
      bldr.append(" title=")
          .append(title)
          .append('\n');
      bldr.append(" type=")
          .append(resourceType)
          .append('\n');
      bldr.append(" summary=")
          .append(summary)
          .append('\n');
      bldr.append(" path=")
          .append(path)
          .append('\n');
      bldr.append(" contentLocation=")
          .append(contentLocation)
          .append('\n');
      bldr.append(" resourceType=")
          .append(resourceType)
          .append('\n');
      bldr.append(" imageHash=")
          .append(imageHash)
          .append('\n');
      bldr.append(" subStatus=")
          .append(subStatus)
          .append('\n');
      bldr.append(" enabled=")
          .append(enabled)
          .append('\n');

      bldr.append(" clientTypes=")
          .append(clientTypes.size())
          .append('\n');

      bldr.append(" keywords=")
          .append(keywords.size())
          .append('\n');

      bldr.append(" props=")
          .append(properties.size())
          .append('\n');

      // HashMap iteration order is unspecified, so the property lines may come out in a different
      // order from one run or map to the next.
      for(Map.Entry<String, String> property : properties.entrySet())
      {
         bldr.append("  ")
             .append(property.getKey())
             .append(" = ")
             .append(property.getValue())
             .append('\n');
      }

      // The raw Base64 policy text is printed here, and it also appears once already in the
      // property loop above.
      bldr.append(" policies=")
          .append(properties.get(PROPERTY_MAM_POLICIES))
          .append('\n');

      return bldr.toString();
   }
}
