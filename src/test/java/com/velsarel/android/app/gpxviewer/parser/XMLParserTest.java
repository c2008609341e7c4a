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
        File file = mFolder.newFile("catalogue.xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<maps><map id=\"7\" name=\"Alps\">Höhen</map></maps>").getBytes(StandardCharsets.UTF_8));

        final List<String> events = new ArrayList<>();
        XMLParser.EventBased parser = new XMLParser.EventBased();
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

        List<String> significant = new ArrayList<>();
        for (String event : events) {
            if (!event.trim().equals("text")) {
                significant.add(event);
            }
        }
        assertEquals(List.of("start ?xml version=1.0 encoding=UTF-8", "start maps", "start map id=7 name=Alps",
                "text Höhen", "end map", "end maps"), significant);
    }
}
