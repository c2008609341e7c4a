package com.velsarel.android.app.gpxviewer.parser;

import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSProvider.Layer;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Attribute;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.EventBased.OnElementEndListener;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.EventBased.OnElementStartListener;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.EventBased.OnTextListener;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Node;

import org.apache.commons.text.StringEscapeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

/**
 * Builds a WMSProvider from a WMS GetCapabilities document (versions 1.1.1 and 1.3.0): the service
 * description and contacts, the GetMap URL and the image formats Android can decode, and the layer
 * tree. Tiles are requested in Web Mercator, so the first Web Mercator code the layers offer
 * becomes the CRS, and layers without it cannot be requested. Keeps state between calls, so one
 * instance should parse one file.
 */
public class WMSProviderParser {
	private static final String TAG_ROOT_1_1_1 = "wmt_ms_capabilities";
	private static final String TAG_ROOT_1_3_0 = "wms_capabilities";
	private static final String TAG_SERVICE = "service";
	private static final String TAG_NAME = "name";
	private static final String TAG_TITLE = "title";
	private static final String TAG_ABSTRACT = "abstract";
	private static final String TAG_FEES = "fees";
	private static final String TAG_ACCESS_CONSTRAINTS = "accessconstraints";
	private static final String TAG_MAX_WIDTH = "maxwidth";
	private static final String TAG_MAX_HEIGHT = "maxheight";
	private static final String TAG_CONTACT_INFORMATION = "contactinformation";
	private static final String TAG_CONTACT_PERSON_PRIMARY = "contactpersonprimary";
	private static final String TAG_CONTACT_PERSON = "contactperson";
	private static final String TAG_CONTACT_ORGANIZATION = "contactorganization";
	private static final String TAG_CONTACT_ADDRESS = "contactaddress";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_CITY = "city";
	private static final String TAG_STATE_OR_PROVINCE = "stateorprovince";
	private static final String TAG_POST_CODE = "postcode";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_CONTACT_VOICE_TELEPHONE = "contactvoicetelephone";
	private static final String TAG_CONTACT_ELECTRONIC_MAIL_ADDRESS = "contactelectronicmailaddress";
	private static final String TAG_GET_MAP = "getmap";
	private static final String TAG_FORMAT = "format";
	private static final String TAG_ONLINE_RESOURCE = "onlineresource";
	private static final String TAG_LAYER = "layer";
	private static final String TAG_SRS = "srs";
	private static final String TAG_CRS = "crs";
	private static final String TAG_ATTR_HREF = "href";
	private static final String TAG_LAYER_ATTR_OPAQUE = "opaque";

	/**
	 * Codes of the spherical Web Mercator projection that the tile providers request, in order of
	 * preference.
	 */
	private static final String[] WEB_MERCATOR_CRS = {"EPSG:3857", "EPSG:900913", "EPSG:3785", "EPSG:102100", "EPSG:102113"};

	/**
	 * Image formats BitmapFactory can decode; a format matches when it starts with one of them, so
	 * "image/png; mode=8bit" and "image/png8" count as PNG.
	 */
	private static final String[] SUPPORTED_FORMATS = {"image/png", "image/jpeg", "image/jpg", "image/gif", "image/webp", "image/bmp"};

	private boolean mRootFound = false;
	private boolean mCapabilityUrlFound = false;
	private Stack<String> mNodeStack = null;
	private Stack<Layer> mLayerStack = null;
	private StringBuilder mText = null;

	public WMSProviderParser()
	{
		mNodeStack = new Stack<String>();
		mLayerStack = new Stack<Layer>();
		mText = new StringBuilder();
	}

	/**
	 * Any exception, a failed parse or a document that is not WMS capabilities returns null instead
	 * of partial results.
	 */
	public WMSProvider parseWMSProvider(File capabilitiesFile, String url, String username, String password)
	{
		try
		{
			final WMSProvider wmsProvider = new WMSProvider();

			wmsProvider.mUrl = url;
			wmsProvider.mService.mUrl = url;
			wmsProvider.mService.mUsername = username;
			wmsProvider.mService.mPassword = password;

			XMLParser.EventBased parser = new XMLParser.EventBased();

			parser.setOnElementStartListener(new OnElementStartListener()
			{
				@Override
				public void onElementStart(Node node)
				{
					WMSProviderParser.this.onElementStart(wmsProvider, node);
				}
			});

			parser.setOnElementEndListener(new OnElementEndListener()
			{
				@Override
				public void onElementEnd(Node node)
				{
					WMSProviderParser.this.onElementEnd(wmsProvider, node);
				}
			});

			parser.setOnTextListener(new OnTextListener()
			{
				@Override
				public void onText(String text)
				{
					mText.append(text);
				}
			});

			if (parser.parse(capabilitiesFile, false) && mRootFound)
			{
				// Without its own GetMap URL, maps are requested from the capabilities URL.
				if (wmsProvider.mCapability.mUrl.equals(""))
				{
					wmsProvider.mCapability.mUrl = url;
				}

				wmsProvider.mCrs = findCrs(wmsProvider.mLayersList);
				pruneLayers(wmsProvider.mLayersList, wmsProvider.mCrs);

				return wmsProvider;
			}
		}
		catch (Exception e)
		{

		}

		return null;
	}

	/**
	 * Element names are compared lowercased and without a namespace prefix ("wms:Layer" is "layer").
	 */
	private static String normalizeName(String name)
	{
		int i = name.indexOf(':');

		return (i > -1 ? name.substring(i + 1) : name).toLowerCase(Locale.ENGLISH);
	}

	private static String unescape(String text)
	{
		return StringEscapeUtils.unescapeXml(text);
	}

	private String getParentName()
	{
		// The top of the stack is the element itself; its parent lies below it.
		return mNodeStack.size() >= 2 ? mNodeStack.get(mNodeStack.size() - 2) : "";
	}

	private void onElementStart(WMSProvider wmsProvider, Node node)
	{
		String name = normalizeName(node.mName);

		if (name.startsWith("?") || name.startsWith("!"))
		{
			return;
		}

		if (name.equals(TAG_ROOT_1_1_1) || name.equals(TAG_ROOT_1_3_0))
		{
			mRootFound = true;
		}

		mNodeStack.push(name);
		mText.setLength(0);

		if (name.equals(TAG_LAYER))
		{
			Layer layer = new Layer();

			// Projections and transparency are inherited from the parent layer.
			if (!mLayerStack.isEmpty())
			{
				layer.mProjections.addAll(mLayerStack.peek().mProjections);
				layer.mTransparent = mLayerStack.peek().mTransparent;
				mLayerStack.peek().mLayersList.add(layer);
			}
			else
			{
				wmsProvider.mLayersList.add(layer);
			}

			for (Attribute attribute : node.mAttributes)
			{
				if (attribute.mName.equalsIgnoreCase(TAG_LAYER_ATTR_OPAQUE))
				{
					layer.mTransparent = !(attribute.mValue.equals("1") || attribute.mValue.equalsIgnoreCase("true"));
				}
			}

			mLayerStack.push(layer);
		}
		else if (name.equals(TAG_ONLINE_RESOURCE) && !mCapabilityUrlFound && mNodeStack.contains(TAG_GET_MAP))
		{
			// GetMap > DCPType > HTTP > Get > OnlineResource; the first one is the GET URL.
			for (Attribute attribute : node.mAttributes)
			{
				if (normalizeName(attribute.mName).equals(TAG_ATTR_HREF) && !attribute.mValue.equals(""))
				{
					wmsProvider.mCapability.mUrl = unescape(attribute.mValue);
					mCapabilityUrlFound = true;
				}
			}
		}
	}

	private void onElementEnd(WMSProvider wmsProvider, Node node)
	{
		String name = normalizeName(node.mName);

		// Only an end tag matching the innermost open element closes it.
		if (mNodeStack.isEmpty() || !mNodeStack.peek().equals(name))
		{
			return;
		}

		String parentName = getParentName();
		String text = mText.toString().trim();
		mText.setLength(0);

		if (parentName.equals(TAG_SERVICE))
		{
			WMSProvider.Service service = wmsProvider.mService;

			if (name.equals(TAG_NAME))
			{
				service.mName = unescape(text);
			}
			else if (name.equals(TAG_TITLE))
			{
				service.mTitle = unescape(text);
			}
			else if (name.equals(TAG_ABSTRACT))
			{
				// Left escaped; the provider screen unescapes it as HTML.
				service.mDescription = text;
			}
			else if (name.equals(TAG_FEES))
			{
				service.mFees = unescape(text);
			}
			else if (name.equals(TAG_ACCESS_CONSTRAINTS))
			{
				// Left escaped; the provider screen unescapes it as HTML.
				service.mAccessConstraints = text;
			}
			else if (name.equals(TAG_MAX_WIDTH))
			{
				service.mMaxWidth = text;
			}
			else if (name.equals(TAG_MAX_HEIGHT))
			{
				service.mMaxHeight = text;
			}
		}
		else if (parentName.equals(TAG_CONTACT_PERSON_PRIMARY))
		{
			if (name.equals(TAG_CONTACT_PERSON))
			{
				wmsProvider.mService.mContactPerson = unescape(text);
			}
			else if (name.equals(TAG_CONTACT_ORGANIZATION))
			{
				wmsProvider.mService.mContactOrganization = unescape(text);
			}
		}
		else if (parentName.equals(TAG_CONTACT_ADDRESS))
		{
			if (name.equals(TAG_ADDRESS))
			{
				wmsProvider.mService.mContactAddress = unescape(text);
			}
			else if (name.equals(TAG_CITY))
			{
				wmsProvider.mService.mContactCity = unescape(text);
			}
			else if (name.equals(TAG_STATE_OR_PROVINCE))
			{
				wmsProvider.mService.mContactState = unescape(text);
			}
			else if (name.equals(TAG_POST_CODE))
			{
				wmsProvider.mService.mContactZip = unescape(text);
			}
			else if (name.equals(TAG_COUNTRY))
			{
				wmsProvider.mService.mContactCountry = unescape(text);
			}
		}
		else if (parentName.equals(TAG_CONTACT_INFORMATION))
		{
			if (name.equals(TAG_CONTACT_VOICE_TELEPHONE))
			{
				wmsProvider.mService.mContactPhone = unescape(text);
			}
			else if (name.equals(TAG_CONTACT_ELECTRONIC_MAIL_ADDRESS))
			{
				wmsProvider.mService.mContactEmail = unescape(text);
			}
		}
		else if (parentName.equals(TAG_GET_MAP) && name.equals(TAG_FORMAT))
		{
			String format = unescape(text);

			if (isSupportedFormat(format) && !wmsProvider.mCapability.mFormats.contains(format))
			{
				wmsProvider.mCapability.mFormats.add(format);
			}
		}
		else if (parentName.equals(TAG_LAYER) && !mLayerStack.isEmpty())
		{
			Layer layer = mLayerStack.peek();

			if (name.equals(TAG_NAME))
			{
				layer.mName = unescape(text);
			}
			else if (name.equals(TAG_TITLE))
			{
				layer.mTitle = unescape(text);
			}
			else if (name.equals(TAG_ABSTRACT))
			{
				layer.mDescription = unescape(text);
			}
			else if (name.equals(TAG_SRS) || name.equals(TAG_CRS))
			{
				// Version 1.1.1 may list several codes in one element, separated by spaces.
				for (String crs : text.split("\\s+"))
				{
					crs = crs.toUpperCase(Locale.ENGLISH);

					if (!crs.equals("") && !layer.mProjections.contains(crs))
					{
						layer.mProjections.add(crs);
					}
				}
			}
		}

		if (name.equals(TAG_LAYER) && !mLayerStack.isEmpty())
		{
			mLayerStack.pop();
		}

		mNodeStack.pop();
	}

	private static boolean isSupportedFormat(String format)
	{
		String lowerCaseFormat = format.toLowerCase(Locale.ENGLISH);

		for (String supportedFormat : SUPPORTED_FORMATS)
		{
			if (lowerCaseFormat.startsWith(supportedFormat))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the most preferred Web Mercator code that a named layer offers, or "" when none does.
	 */
	private static String findCrs(ArrayList<Layer> layers)
	{
		for (String crs : WEB_MERCATOR_CRS)
		{
			if (hasNamedLayerWithCrs(layers, crs))
			{
				return crs;
			}
		}

		return "";
	}

	private static boolean hasNamedLayerWithCrs(ArrayList<Layer> layers, String crs)
	{
		for (Layer layer : layers)
		{
			if ((!layer.mName.equals("") && layer.mProjections.contains(crs)) || hasNamedLayerWithCrs(layer.mLayersList, crs))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Layers without the CRS lose their name, so they cannot be requested; layers left without a
	 * name and without sublayers are removed.
	 */
	private static void pruneLayers(ArrayList<Layer> layers, String crs)
	{
		Iterator<Layer> iterator = layers.iterator();

		while (iterator.hasNext())
		{
			Layer layer = iterator.next();

			pruneLayers(layer.mLayersList, crs);

			if (crs.equals("") || !layer.mProjections.contains(crs))
			{
				layer.mName = "";
			}

			if (layer.mName.equals("") && layer.mLayersList.isEmpty())
			{
				iterator.remove();
			}
		}
	}
}
