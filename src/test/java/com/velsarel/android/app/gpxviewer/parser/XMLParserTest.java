/*
 * Runs XMLParser.EventBased over small UTF-8 files and records each start, text and end callback
 * as a string, so the order of events can be compared with a plain list. The three listeners are
 * registered before parse, and parse must return true. The helper parseEvents drops attributes and
 * whitespace-only text. The cases cover the XML declaration reported as an element named ?xml with
 * its attributes, text split around an empty element, and a long comment block between real
 * elements.
 */
package com.velsarel.android.app.gpxviewer.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void eventBasedParserCallsStartTextAndEndInDocumentOrder() throws Exception {
        // The ö in the text checks that the UTF-8 bytes written here are decoded back correctly.
        File file = mFolder.newFile("catalogue.xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<maps><map id=\"7\" name=\"Alps\">Höhen</map></maps>").getBytes(StandardCharsets.UTF_8));

        final List<String> events = new ArrayList<>();
        XMLParser.EventBased parser = new XMLParser.EventBased();
        // Appends each attribute as " name=value" in the order given, so the expected string fixes
        // the attribute order too.
        parser.setOnElementStartListener(element -> {
            StringBuilder attributes = new StringBuilder();
            for (XMLParser.Attribute attribute : element.mAttributes) {
                attributes.append(' ').append(attribute.mName).append('=').append(attribute.mValue);
            }
            events.add("start " + element.mName + attributes);
        });
        parser.setOnTextListener(text -> events.add("text " + text));
        parser.setOnElementEndListener(element -> events.add("end " + element.mName));

        assertTrue(parser.parse(file, false));

        // A whitespace-only event such as "text \n" trims to "text" and is dropped here, so the
        // newline after the declaration does not affect the comparison.
        List<String> significant = new ArrayList<>();
        for (String event : events) {
            if (!event.trim().equals("text")) {
                significant.add(event);
            }
        }
        // The declaration arrives as a start event named ?xml with version and encoding as
        // attributes, and it has no matching end event.
        assertEquals(List.of("start ?xml version=1.0 encoding=UTF-8", "start maps", "start map id=7 name=Alps",
                "text Höhen", "end map", "end maps"), significant);
    }

    @Test
    public void textWithSpacesBeforeAnEmptyElementIsReportedBeforeIt() throws Exception {
        List<String> events = parseEvents("<?xml version=\"1.0\"?>\n"
                + "<description>Hut and spring<br/>open in summer</description>");

        // The self-closing br gives a start and an end right after each other. The text on each
        // side comes as its own event, with the spaces inside it kept.
        assertEquals(List.of("start ?xml", "start description", "text Hut and spring", "start br", "end br",
                "text open in summer", "end description"), events);
    }

    @Test
    public void commentedOutBlockLongerThanOneReadKeepsTheElementsAroundIt() throws Exception {
        // Builds 50 items, then a comment holding 1000 more items, then one last item.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<list>\n");
        for (int i = 0; i < 50; i++) {
            xml.append("<item>").append(i).append("</item>\n");
        }
        // Each commented line "<item>old</item>\n" is 17 characters, so the comment runs to about
        // 17 000 characters.
        xml.append("<!--\n");
        for (int i = 0; i < 1000; i++) {
            xml.append("<item>old</item>\n");
        }
        xml.append("-->\n<item>last</item>\n</list>");

        List<String> events = parseEvents(xml.toString());

        // Only the 50 items before the comment and the one after it are counted, 50 + 1 = 51; any
        // item read from inside the comment would raise the count.
        assertEquals(51, events.stream().filter(event -> event.equals("start item")).count());
        // The first events and the last ones show that the elements on both sides of the comment
        // still come in order.
        assertEquals(List.of("start ?xml", "start list", "start item", "text 0"), events.subList(0, 4));
        assertEquals(List.of("text last", "end item", "end list"), events.subList(events.size() - 3, events.size()));
    }

    /**
     * Parses the document with the event-based parser and lists its events, without attributes
     * and without the whitespace between elements.
     */
    private List<String> parseEvents(String xml) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        final List<String> events = new ArrayList<>();
        XMLParser.EventBased parser = new XMLParser.EventBased();
        parser.setOnElementStartListener(element -> events.add("start " + element.mName));
        parser.setOnTextListener(text -> {
            // Whitespace-only text is dropped here in the listener, rather than filtered out
            // afterwards as in the first test.
            if (!text.trim().isEmpty()) {
                events.add("text " + text);
            }
        });
        parser.setOnElementEndListener(element -> events.add("end " + element.mName));

        assertTrue(parser.parse(file, false));
        return events;
    }
}
