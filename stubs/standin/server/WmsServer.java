/*
 * Stand-in for a WMS server (Web Map Service 1.3.0, also answering the 1.1.1 requests the app
 * sends) at wms.example, for the WMS maps the user adds; real ones can't be reached here. Any path
 * is a service address. GetCapabilities answers, in the XML that parser/WMSProviderParser reads,
 * the service, its GetMap address and PNG format, and two layers in EPSG:3857: "grid", opaque, and
 * "lines", transparent. GetMap (model/WMSTileProvider) answers a plain PNG of the box asked (see
 * PlainImage): the lines of latitude and longitude crossing it, on a fill colour for "grid".
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WmsServer implements HttpHandler
{
    private static final String CRS = "EPSG:3857";
    private static final String LAYER_GRID = "grid";
    private static final String LAYER_LINES = "lines";
    private static final int MAX_SIZE = 2048;

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = StandInServer.getQuery(exchange);
        // Only the request parameter picks the answer, and SERVICE and VERSION are never read. A
        // real WMS server negotiates the version that is asked for, but this stub answers any
        // version with the same 1.3.0 capabilities document.
        String request = query.getOrDefault("request", "");

        if (request.equalsIgnoreCase("GetCapabilities"))
        {
            String address = StandInServer.getOrigin(exchange) + exchange.getRequestURI().getRawPath();
            StandInServer.send(exchange, 200, "text/xml; charset=utf-8", getCapabilities(address).getBytes(StandardCharsets.UTF_8));
        }
        else if (request.equalsIgnoreCase("GetMap"))
        {
            getMap(exchange, query);
        }
        else
        {
            sendException(exchange, "OperationNotSupported", "Unknown request: " + request);
        }
    }

    private static String getCapabilities(String address)
    {
        String href = address.replace("&", "&amp;").replace("\"", "&quot;");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
                + "  <Service>\n"
                + "    <Name>WMS</Name>\n"
                + "    <Title>Stand-in WMS</Title>\n"
                + "    <Abstract>Plain maps of the lines of latitude and longitude.</Abstract>\n"
                + "    <Fees>none</Fees>\n"
                + "    <AccessConstraints>none</AccessConstraints>\n"
                + "    <MaxWidth>" + MAX_SIZE + "</MaxWidth>\n"
                + "    <MaxHeight>" + MAX_SIZE + "</MaxHeight>\n"
                + "  </Service>\n"
                + "  <Capability>\n"
                + "    <Request>\n"
                + "      <GetCapabilities>\n"
                + "        <Format>text/xml</Format>\n"
                + "        <DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"" + href + "\" /></Get></HTTP></DCPType>\n"
                + "      </GetCapabilities>\n"
                + "      <GetMap>\n"
                + "        <Format>image/png</Format>\n"
                + "        <DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"" + href + "\" /></Get></HTTP></DCPType>\n"
                + "      </GetMap>\n"
                + "    </Request>\n"
                + "    <Exception>\n"
                + "      <Format>XML</Format>\n"
                + "    </Exception>\n"
                + "    <Layer>\n"
                + "      <Title>Stand-in WMS</Title>\n"
                + "      <CRS>" + CRS + "</CRS>\n"
                + "      <Layer opaque=\"1\">\n"
                + "        <Name>" + LAYER_GRID + "</Name>\n"
                + "        <Title>Grid</Title>\n"
                + "        <Abstract>Lines of latitude and longitude on a plain background.</Abstract>\n"
                + "      </Layer>\n"
                + "      <Layer opaque=\"0\">\n"
                + "        <Name>" + LAYER_LINES + "</Name>\n"
                + "        <Title>Lines</Title>\n"
                + "        <Abstract>Lines of latitude and longitude alone.</Abstract>\n"
                + "      </Layer>\n"
                + "    </Layer>\n"
                + "  </Capability>\n"
                + "</WMS_Capabilities>\n";
    }

    private static void getMap(HttpExchange exchange, Map<String, String> query) throws IOException
    {
        // WMS 1.3.0 defines STYLES (a required parameter), TRANSPARENT, BGCOLOR and EXCEPTIONS for
        // GetMap. This stub reads none of them: the fill comes from the layer names alone, and
        // errors are always XML.
        String crs = query.containsKey("crs") ? query.get("crs") : query.getOrDefault("srs", "");
        List<String> layers = Arrays.asList(query.getOrDefault("layers", "").split(","));
        String[] bbox = query.getOrDefault("bbox", "").split(",");

        if (!crs.equalsIgnoreCase(CRS))
        {
            sendException(exchange, "InvalidCRS", "Only " + CRS + " is offered");
            return;
        }
        for (String layer : layers)
        {
            if (!layer.equals(LAYER_GRID) && !layer.equals(LAYER_LINES))
            {
                sendException(exchange, "LayerNotDefined", "No layer " + layer);
                return;
            }
        }
        if (!query.getOrDefault("format", "").toLowerCase(Locale.ROOT).startsWith("image/png"))
        {
            sendException(exchange, "InvalidFormat", "Only image/png is offered");
            return;
        }

        int width;
        int height;
        double minX;
        double minY;
        double maxX;
        double maxY;
        try
        {
            width = Integer.parseInt(query.get("width"));
            height = Integer.parseInt(query.get("height"));
            minX = Double.parseDouble(bbox[0]);
            minY = Double.parseDouble(bbox[1]);
            maxX = Double.parseDouble(bbox[2]);
            maxY = Double.parseDouble(bbox[3]);
        }
        catch (RuntimeException e)
        {
            sendException(exchange, "MissingDimensionValue", "Give width, height and bbox");
            return;
        }
        if (width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE || minX >= maxX || minY >= maxY)
        {
            sendException(exchange, "InvalidDimensionValue", "Bad size or box");
            return;
        }

        PlainImage image = new PlainImage(width, height).fill(layers.contains(LAYER_GRID) ? 0xfff4f4ee : 0);
        StandInServer.send(exchange, 200, "image/png", image.drawGraticule(minX, minY, maxX, maxY, 0xff5c7080).toPng());
    }

    private static void sendException(HttpExchange exchange, String code, String message) throws IOException
    {
        // A WMS 1.3.0 ServiceExceptionReport is in the OGC namespace. This report carries no
        // namespace.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.3.0\">"
                + "<ServiceException code=\"" + code + "\">" + message.replace("&", "&amp;").replace("<", "&lt;")
                + "</ServiceException></ServiceExceptionReport>\n";
        StandInServer.send(exchange, 400, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
