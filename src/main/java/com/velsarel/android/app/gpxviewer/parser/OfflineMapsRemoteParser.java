/*
 * Builds an OfflineMapsRemote catalog from an XML file of containers, offline maps and their data
 * entries, driven by event callbacks from XMLParser.EventBased. A stack of open element names
 * tracks nesting, so each element is accepted only under its expected parent. A second stack of
 * open containers supplies parent ids, which lets containers nest. An offline map is built in
 * mOfflineMap between its start and end events; maps and containers are added to the result at
 * their end tags, and an exception or a failed parse gives null.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsRemote;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsRemote.Container;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsRemote.OfflineMap;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsRemote.OfflineMap.Data;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Attribute;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.EventBased.OnElementEndListener;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.EventBased.OnElementStartListener;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.EventBased.OnTextListener;
import com.velsarel.android.app.gpxviewer.parser.XMLParser.Node;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.File;
import java.util.Stack;

public class OfflineMapsRemoteParser {
	private static final String TAG_ROOT = "offline_maps";
	private static final String TAG_CONTAINER = "container";
	private static final String TAG_OFFLINE_MAP = "offline_map";
	private static final String TAG_DATA = "data";
	private static final String TAG_ATTR_ID = "id";
	private static final String TAG_ATTR_NAME = "name";
	private static final String TAG_ATTR_ICON_URL = "icon_url";
	private static final String TAG_OFFLINE_MAP_ATTR_DESC = "desc";
	private static final String TAG_OFFLINE_MAP_ATTR_MAIN = "main";
	private static final String TAG_DATA_ATTR_TYPE = "type";
	private static final String TAG_DATA_ATTR_URL = "url";
	private static final String TAG_DATA_ATTR_SHA256 = "sha256";
	private static final String TAG_DATA_ATTR_SIZE = "size";
		
	/**
	 * The offline map that is currently open; data elements are added to it, and it is stored and
	 * cleared at its end tag.
	 */
	private OfflineMap mOfflineMap = null;
	/**
	 * Open containers, innermost on top; the top gives the parent id of new containers and maps.
	 */
	private Stack<Container> mContainerStack = null;
	/**
	 * Names of accepted open elements only; elements outside the expected nesting are never
	 * pushed.
	 */
	private Stack<String> mNodeStack = null;
	
	public OfflineMapsRemoteParser()
	{
		mContainerStack = new Stack<Container>();
		mNodeStack = new Stack<String>();
	}
		
	public OfflineMapsRemote parseOfflineMaps(File fileOfflineMaps)
	{
		try 
		{
			// Final so that the anonymous listeners can capture it; every handler fills this one
			// object.
			final OfflineMapsRemote offlineMaps = new OfflineMapsRemote();			
			XMLParser.EventBased parser = new XMLParser.EventBased();
			
			parser.setOnElementStartListener(new OnElementStartListener() 
			{
				@Override
				public void onElementStart(Node node) 
				{				
					OfflineMapsRemoteParser.this.onElementStart(offlineMaps, node);
				}
			});
			
			parser.setOnElementEndListener(new OnElementEndListener() 
			{
				@Override
				public void onElementEnd(Node node) 
				{				
					OfflineMapsRemoteParser.this.onElementEnd(offlineMaps, node);
				}
			});
			
			parser.setOnTextListener(new OnTextListener() 
			{			
				@Override
				public void onText(String text) 
				{
					OfflineMapsRemoteParser.this.onText(offlineMaps, text);	
				}
			});
			
			// A false result discards whatever was collected and returns null.
			if (parser.parse(fileOfflineMaps, false)) 
			{	
				return offlineMaps;		
			}
		}
		catch (Exception e) 
		{
			
		}
		
		return null;
	}
	
	private void normalizeName(Node node) 
	{
		// Lower-cases tag names with the app locale so that tag matching ignores case; attribute
		// names are compared with equalsIgnoreCase instead.
		node.mName = node.mName.toLowerCase(AppSettings.LOCALE);
	}
	
	private void onElementEnd(OfflineMapsRemote offlineMaps, Node node) 
	{			
		normalizeName(node);
		
		// Remove node from the stack if the end tags matches the start tag
		if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(node.mName))
		{
			if (node.mName.equals(TAG_CONTAINER))
			{
				// Containers enter the result when they close, so a nested container is added
				// before its parent.
				Container container = mContainerStack.pop();
				offlineMaps.mContainers.add(container);	
			}
			else if (node.mName.equals(TAG_OFFLINE_MAP))
			{				
				// Maps enter the result only at their end tag, after all their data elements are
				// attached.
				offlineMaps.mOfflineMaps.add(mOfflineMap);		
				
				mOfflineMap = null;				
			}
			
			mNodeStack.pop();
		}
	}

	private void onElementStart(OfflineMapsRemote offlineMaps, Node node) 
	{
		normalizeName(node);
		
		// The root is accepted wherever it appears and only pushes its name.
		if (node.mName.equals(TAG_ROOT))
		{
			mNodeStack.push(node.mName);
		}
		else if (mNodeStack.size() >= 1 && (mNodeStack.peek().equals(TAG_ROOT) || mNodeStack.peek().equals(TAG_CONTAINER)))				
		{			
			// Only containers and offline maps are taken directly inside the root or a container.
			if (node.mName.equals(TAG_CONTAINER))
			{	
				Container container = new Container();			
								
				if (!mContainerStack.isEmpty())
				{
					// The parent's id was set from its attributes when it started, so it is known
					// here; a top-level container keeps its default parent id.
					container.mParentId = mContainerStack.peek().mId;									
				}
				
				for (Attribute attribute : node.mAttributes)
				{
					if (attribute.mName.equalsIgnoreCase(TAG_ATTR_ID))
					{
						container.mId = Integer.valueOf(attribute.mValue);
					}
					else if (attribute.mName.equalsIgnoreCase(TAG_ATTR_NAME))
					{
						container.mName = attribute.mValue;
					}
					else if (attribute.mName.equalsIgnoreCase(TAG_ATTR_ICON_URL))
					{
						container.mIconUrl = attribute.mValue;
					}
				}		
				
				mContainerStack.push(container);
				mNodeStack.push(node.mName);
			}	
			else if (node.mName.equals(TAG_OFFLINE_MAP))
			{
				mOfflineMap = new OfflineMap();
				
				if (!mContainerStack.isEmpty())
				{
					mOfflineMap.mParentId = mContainerStack.peek().mId;		
					mOfflineMap.mIconUrl = mContainerStack.peek().mIconUrl; // Inherit the container's icon URL by default				
				}		
				
				for (Attribute attribute : node.mAttributes)
				{
					if (attribute.mName.equalsIgnoreCase(TAG_ATTR_ID))
					{
						mOfflineMap.mId = Integer.valueOf(attribute.mValue);
					}
					else if (attribute.mName.equalsIgnoreCase(TAG_ATTR_NAME))
					{
						mOfflineMap.mName = attribute.mValue;
					}
					else if (attribute.mName.equalsIgnoreCase(TAG_ATTR_ICON_URL))
					{
						mOfflineMap.mIconUrl = attribute.mValue;
					}
					else if (attribute.mName.equalsIgnoreCase(TAG_OFFLINE_MAP_ATTR_DESC))
					{
						mOfflineMap.mDesc = attribute.mValue;
					}
					else if (attribute.mName.equalsIgnoreCase(TAG_OFFLINE_MAP_ATTR_MAIN))
					{
						// Only the exact value "1" marks the main map.
						mOfflineMap.mMain = attribute.mValue.equals("1");
					}
				}					
				
				mNodeStack.push(node.mName);
			}
		}
		else if (mNodeStack.size() >= 1 && (mNodeStack.peek().equals(TAG_OFFLINE_MAP) && node.mName.equals(TAG_DATA)))		
		{	
			// Reached only for a data element directly inside an open offline map, so mOfflineMap
			// is set here.
			Data data = new Data();
			
			for (Attribute attribute : node.mAttributes)
			{
				if (attribute.mName.equalsIgnoreCase(TAG_ATTR_ID))
				{
					data.mId = Integer.valueOf(attribute.mValue);
				}
				else if (attribute.mName.equalsIgnoreCase(TAG_DATA_ATTR_TYPE))
				{
					// Other type values leave mType at its default.
					if (attribute.mValue.equalsIgnoreCase("vector"))
					{
						data.mType = OfflineMapDataType.VECTOR;
					}
					else if (attribute.mValue.equalsIgnoreCase("normal"))
					{
						data.mType = OfflineMapDataType.NORMAL;
					}
					else if (attribute.mValue.equalsIgnoreCase("contours"))
					{
						data.mType = OfflineMapDataType.CONTOURS;
					}					
				}
				else if (attribute.mName.equalsIgnoreCase(TAG_DATA_ATTR_URL))
				{
					data.mUrl = attribute.mValue;
				}
				else if (attribute.mName.equalsIgnoreCase(TAG_DATA_ATTR_SHA256))
				{
					data.mSha256 = attribute.mValue;
				}
				else if (attribute.mName.equalsIgnoreCase(TAG_DATA_ATTR_SIZE))
				{
					data.mSize = Long.valueOf(attribute.mValue);					
				}
			}		

			mOfflineMap.mData.add(data);			
			// Pushed so that its end tag pops it; any child of data matches no rule and is
			// ignored.
			mNodeStack.push(node.mName);
		}
	}

	private void onText(OfflineMapsRemote offlineMaps, String text) 
	{
		// Not used
	}
}
