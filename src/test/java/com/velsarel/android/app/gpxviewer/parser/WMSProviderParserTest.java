/*
 * Writes WMS capabilities documents to temporary files, runs them through WMSProviderParser and
 * checks the provider it builds. Every test goes through parse, which passes the same capabilities
 * address and credentials each time, so assertions can compare against those fixed values. The
 * 1.3.0 case checks the service fields, the GetMap address, which formats are kept and which
 * layers can be requested. The 1.1.1 case checks a space-separated SRS list and the fallback
 * GetMap address. The last case checks that an exception report yields null.
 */
package com.velsarel.android.app.gpxviewer.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.velsarel.android.app.gpxviewer.model.WMSProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A WMS server's capabilities read into the provider the WMS screens offer: service, GetMap URL,
 * the image formats the app can show and the layers that can be requested in Web Mercator.
 */
@RunWith(RobolectricTestRunner.class)
public class WMSProviderParserTest {

    /**
     * Gives each test its own directory, deleted afterwards, so a file written by one test never
     * reaches another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes the XML as UTF-8 into a new file and parses it; the address, username and password
     * given here are the values the username and fallback-URL assertions expect.
     */
    private WMSProvider parse(String xml) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return new WMSProviderParser().parseWMSProvider(file, "https://maps.example/capabilities", "ann", "secret");
    }

    /**
     * Keeps the list order, so assertions on the result check the order of the layers as well as
     * which ones are present.
     */
    private static List<String> names(List<WMSProvider.Layer> layers) {
        List<String> names = new ArrayList<>();
        for (WMSProvider.Layer layer : layers) {
            names.add(layer.mName);
        }
        return names;
    }

    @Test
    public void version130ServiceFormatsAndLayerTree() throws Exception {
        // Nests three named layers under a root layer that has no Name and carries EPSG:3857, puts
        // EPSG:27700 alone on a second top-level layer, and offers five GetMap formats.
        WMSProvider provider = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
                + " <Service><Name>WMS</Name><Title>Relief &amp; Rivers</Title>\n"
                + "  <ContactInformation><ContactPersonPrimary><ContactPerson>Ann Lee</ContactPerson>"
                + "<ContactOrganization>Survey</ContactOrganization></ContactPersonPrimary>\n"
                + "   <ContactElectronicMailAddress>maps@survey.example</ContactElectronicMailAddress></ContactInformation>\n"
                + "  <MaxWidth>4096</MaxWidth></Service>\n"
                + " <Capability><Request>\n"
                + "  <GetCapabilities><Format>text/xml</Format><DCPType><HTTP><Get>"
                + "<OnlineResource xlink:href=\"https://caps.example/\"/></Get></HTTP></DCPType></GetCapabilities>\n"
                + "  <GetMap><Format>image/png</Format><Format>image/png; mode=8bit</Format><Format>image/tiff</Format>"
                + "<Format>image/jpeg</Format><Format>application/vnd.google-earth.kml+xml</Format>\n"
                + "   <DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"https://maps.example/wms?map=relief&amp;\"/>"
                + "</Get></HTTP></DCPType></GetMap></Request>\n"
                + "  <Layer><Title>Relief</Title><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS>\n"
                + "   <EX_GeographicBoundingBox><westBoundLongitude>-180</westBoundLongitude><eastBoundLongitude>180</eastBoundLongitude>"
                + "<southBoundLatitude>-85</southBoundLatitude><northBoundLatitude>85</northBoundLatitude></EX_GeographicBoundingBox>\n"
                + "   <BoundingBox CRS=\"EPSG:3857\" minx=\"-20037508.34\" miny=\"-20037508.34\" maxx=\"20037508.34\" maxy=\"20037508.34\"/>\n"
                + "   <Layer opaque=\"1\"><Name>hillshade</Name><Title>Hillshade</Title></Layer>\n"
                + "   <Layer><Name>rivers</Name><Title>Rivers</Title><Layer><Name>streams</Name><Title>Streams</Title></Layer></Layer>\n"
                + "  </Layer>\n"
                + "  <Layer><Name>national_grid</Name><Title>National grid</Title><CRS>EPSG:27700</CRS></Layer>\n"
                + " </Capability>\n"
                + "</WMS_Capabilities>\n");

        // The entity &amp; in the title comes back as a plain ampersand.
        assertEquals("Relief & Rivers", provider.mService.mTitle);
        assertEquals("Ann Lee", provider.mService.mContactPerson);
        assertEquals("maps@survey.example", provider.mService.mContactEmail);
        // MaxWidth is compared as the text "4096", not as a number.
        assertEquals("4096", provider.mService.mMaxWidth);
        // The username comes from the parse arguments, not from the XML.
        assertEquals("ann", provider.mService.mUsername);

        // The href is taken from the OnlineResource of GetMap, not from the one under
        // GetCapabilities; &amp; is decoded and the trailing ampersand is kept.
        assertEquals("https://maps.example/wms?map=relief&", provider.mCapability.mUrl);
        // Of the five formats, image/tiff and the KML type are dropped; the other three stay in
        // document order, including the png with a mode parameter.
        assertEquals(List.of("image/png", "image/png; mode=8bit", "image/jpeg"), provider.mCapability.mFormats);

        // Sublayers inherit the projections; a layer without Web Mercator cannot be requested.
        assertEquals("EPSG:3857", provider.mCrs);
        // The order is depth-first: hillshade, then rivers before its child streams. The root has
        // no Name, and national_grid lacks EPSG:3857, so neither one is listed.
        assertEquals(List.of("hillshade", "rivers", "streams"), names(provider.getRequestableLayersList()));
        // Only one top-level layer is kept, the root without a Name, whose name is the empty
        // string; national_grid does not appear at this level.
        assertEquals(List.of(""), names(provider.mLayersList));
        // The first child of the root is hillshade, whose opaque="1" makes mTransparent false.
        assertFalse(provider.mLayersList.get(0).mLayersList.get(0).mTransparent);
    }

    @Test
    public void version111ListsSeveralSrsInOneElement() throws Exception {
        // Version 1.1.1 uses the WMT_MS_Capabilities root with a DOCTYPE, and SRS instead of CRS.
        // It lists two systems in one element, the second in lower case, and gives no GetMap
        // address.
        WMSProvider provider = parse("<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE WMT_MS_Capabilities SYSTEM \"http://schemas.opengis.net/wms/1.1.1/WMS_MS_Capabilities.dtd\">\n"
                + "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Name>OGC:WMS</Name><Title>Roads</Title></Service>\n"
                + " <Capability><Request><GetMap><Format>image/gif</Format></GetMap></Request>\n"
                + "  <Layer><Name>roads</Name><Title>Roads</Title><SRS>EPSG:4326 epsg:900913</SRS>"
                + "<LatLonBoundingBox minx=\"-10\" miny=\"35\" maxx=\"30\" maxy=\"60\"/></Layer>\n"
                + " </Capability></WMT_MS_Capabilities>\n");

        // The lower-case epsg:900913 token is split out of the SRS text and reported in upper
        // case.
        assertEquals("EPSG:900913", provider.mCrs);
        // The only named layer can be requested because it offers the 900913 code.
        assertEquals(List.of("roads"), names(provider.getRequestableLayersList()));
        // Without a GetMap address of its own, maps come from the address of the capabilities.
        assertEquals("https://maps.example/capabilities", provider.mCapability.mUrl);
    }

    @Test
    public void anExceptionReportIsNoProvider() throws Exception {
        // Any document whose root is ServiceExceptionReport must make the parser return null.
        assertNull(parse("<?xml version=\"1.0\"?>\n<ServiceExceptionReport version=\"1.3.0\">"
                + "<ServiceException code=\"InvalidParameterValue\">Unknown service</ServiceException></ServiceExceptionReport>"));
    }
}
