/*
 * Turns XML text into a stream of callbacks (element start with name and attributes, element end
 * with name, and text) without building a tree. EventBased.parse(File) takes the encoding named in
 * the XML declaration through a throwaway pass with a temporary start listener. parse(Context,
 * String) asks only UniversalDetector, and both fall back to UTF-8. When the source is a ZIP
 * archive, the first entry whose extension matches .gpx or .kml is chosen, and a decoding reader
 * is then handed to parse(BufferedReader), which reads 8192-char blocks, cuts them at '>'
 * characters, drops comments, collects CDATA and raises the events. The listeners, mCharset and
 * the stop flag live on the EventBased instance and are shared by the charset pass and the main
 * pass.
 */
package com.velsarel.android.app.gpxviewer.parser;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Every member is static or nested, so the parser and helpers are used without an XMLParser
 * instance.
 */
public class XMLParser {

    /**
     * Name compared, ignoring case, by the declaration listener; the parser reports <?xml ...?> as
     * a start element whose name keeps the leading '?'.
     */
    private static final String TAG_ROOT_XML = "?xml";
    private static final String TAG_XML_ATTR_ENCODING = "encoding";

    /**
     * Name/value pair from a tag; parseAttributes stores the value without its quotes and trimmed.
     */
    public static class Attribute {

        public String mName = "";
        public String mValue = "";

        public Attribute(String name, String value) {
            mName = name;
            mValue = value;
        }
    }

    /**
     * Element record handed to listeners. The event parser here sets mName and, on start events,
     * mAttributes; end events get an empty list, and mValue and mChildren keep their defaults.
     * Constructors that take lists store the caller's list objects themselves.
     */
    public static class Node {

        public String mName = "";
        public String mValue = "";
        public ArrayList<Attribute> mAttributes = new ArrayList<>();
        public ArrayList<Node> mChildren = new ArrayList<>();

        public Node(String name) {
            mName = name;
        }

        public Node(String name, ArrayList<Attribute> attributes) {
            mName = name;
            mAttributes = attributes;
        }

        public Node(String name, ArrayList<Attribute> attributes, ArrayList<Node> children) {
            mName = name;
            mAttributes = attributes;
            mChildren = children;
        }
    }

    /**
     * Streaming parser whose instance holds the listeners, the charset used to decode files and
     * URIs, and a stop flag. The start and end listeners are checked for null before each call.
     */
    public static class EventBased {

        /**
         * Called for each start tag, including the ?xml declaration and tags ending in />.
         */
        public interface OnElementStartListener {
            void onElementStart(Node element);
        }

        /**
         * Called for each </name> tag and, right after its start event, for each tag ending in />.
         */
        public interface OnElementEndListener {
            void onElementEnd(Node element);
        }

        /**
         * Receives text between tags with CDATA markers removed, and at the end any text after the
         * last tag.
         */
        public interface OnTextListener {
            void onText(String text);
        }

        private OnElementStartListener mOnElementStartListener = null;
        private OnElementEndListener mOnElementEndListener = null;
        private OnTextListener mOnTextListener = null;
        /**
         * Charset name for the decoding reader; set by setCharset, detectCharset or the
         * declaration listener.
         */
        private String mCharset = null;

        /**
         * Checked once per read block in parse(BufferedReader), so a stop takes effect only after
         * the current block is fully processed; parse resets it to false when it starts.
         */
        private boolean mStopParsing = false;

        /**
         * The declaration listener in findSpecifiedCharset stores the declared encoding through
         * this setter.
         */
        public static void setCharset(EventBased eventBased, String charset) {
            eventBased.mCharset = charset;
        }

        /**
         * Guesses the charset from raw bytes, stores it in mCharset and returns it. The stream is
         * read in 4096-byte blocks until the detector reports done or input ends, and a close is
         * attempted before return, so callers open a fresh stream for decoding. If the detector
         * throws, mCharset keeps whatever it held before, and UTF-8 is used only when that is
         * null.
         */
        private String detectCharset(InputStream inputStream) {
           try {
               byte[] buffer = new byte[4096];
               UniversalDetector detector = new UniversalDetector(null);
               int nread;

               // The read happens before isDone is checked, so one block may be read but not fed;
               // it is lost anyway since the stream is closed afterwards.
               while ((nread = inputStream.read(buffer)) > 0 && !detector.isDone()) {
                   detector.handleData(buffer, 0, nread);
               }

               // dataEnd makes the detector settle on a guess from what it received;
               // getDetectedCharset returns that guess, or null when nothing was recognised.
               detector.dataEnd();

               mCharset = detector.getDetectedCharset();
           }
           catch (Exception ex) {
               // Ignored
           }

           if (mCharset == null) {
               mCharset = "UTF-8";
           }

           try {
               inputStream.close();
           }
           catch (Exception ex) {
               // Ignored
           }

           return mCharset;
        }

        /**
         * Runs a full parse of the stream with a temporary start listener that copies the encoding
         * attribute of an element named ?xml into mCharset and asks the parser to stop. mCharset
         * is cleared first, so the result is null when there is no declaration or it names no
         * encoding. The caller's three listeners are saved and restored and the stop flag is
         * reset, so the following real parse starts from the caller's setup. Bytes are decoded
         * with the platform default charset here, because the real one is not yet known.
         */
        private String findSpecifiedCharset(InputStream inputStream) {
            mCharset = null;

            // Saved because the temporary listeners below overwrite the fields the caller set.
            final OnElementStartListener savedOnElementStartListener = mOnElementStartListener;
            final OnElementEndListener savedOnElementEndListener = mOnElementEndListener;
            final OnTextListener savedOnTextListener = mOnTextListener;

            mOnElementStartListener = new OnElementStartListener() {
                @Override
                public void onElementStart(Node element) {
                    // Example: for <?xml version="1.0" encoding="ISO-8859-1"?> the attribute list
                    // holds version=1.0 and encoding=ISO-8859-1, and ISO-8859-1 becomes mCharset.
                    if (element.mName.equalsIgnoreCase(TAG_ROOT_XML)) {
                        for (int i = 0; i < element.mAttributes.size(); i++) {
                            Attribute attribute = element.mAttributes.get(i);

                            if (attribute.mName.equalsIgnoreCase(TAG_XML_ATTR_ENCODING)) {
                                setCharset(EventBased.this, attribute.mValue);
                                // Only sets the flag; parse sees it at the top of its next read,
                                // so the rest of the current block is still scanned.
                                stopParsing();
                            }
                        }
                    }
                }
            };

            // End and text events are not needed to find the declaration, so those listeners are
            // cleared for this pass.
            mOnElementEndListener = null;
            mOnTextListener = null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // Exceptions from this pass are caught, so the caller goes on to the detector or the
            // real parse; mCharset stays as it was when the exception happened.
            try {
                parse(reader);
            }

            catch (Exception ex) {
                try {
                    reader.close();
                }

                catch (Exception exx) {
                    // Ignored
                }
            }

            // Clearing the flag keeps isStopParsing from reporting the stop made by this internal
            // pass.
            mStopParsing = false;

            mOnElementStartListener = savedOnElementStartListener;
            mOnElementEndListener = savedOnElementEndListener;
            mOnTextListener = savedOnTextListener;

            // The reader wraps this stream; closing it here releases the file on the path where
            // parse returned normally and the reader was not closed.
            try {
                inputStream.close();
            }
            catch (Exception ex) {
                // Ignored
            }

            return mCharset;
        }

        public void setOnElementStartListener(OnElementStartListener onElementStartListener) {
            mOnElementStartListener = onElementStartListener;
        }

        public void setOnElementEndListener(OnElementEndListener onElementEndListener) {
            mOnElementEndListener = onElementEndListener;
        }

        public void setOnTextListener(OnTextListener onTextListener) {
            mOnTextListener = onTextListener;
        }

        /**
         * Can be called from a listener during parse; see mStopParsing for when it takes effect.
         */
        public void stopParsing() {
            mStopParsing = true;
        }

        public boolean isStopParsing() {
            return mStopParsing;
        }

        /**
         * Parses a local file, plain or a ZIP archive. Returns false when the file is missing,
         * when any exception occurs, or when the archive has no entry whose extension matches .gpx
         * or .kml; otherwise returns what parse(BufferedReader) returns. The reader and the
         * ZipFile are closed in finally on every path.
         */
        public boolean parse(File src, boolean compressed) {

            if (!src.exists()) {
                return false;
            }

            boolean success = false;
            BufferedReader reader = null;
            ZipFile zip = null;

            try {
                if (!compressed) {
                    // The encoding the XML declaration names comes first, the detector only
                    // guesses without one. Both consume and close their stream, so a new
                    // FileInputStream is opened for decoding.
                    if (findSpecifiedCharset(new FileInputStream(src)) == null) {
                        detectCharset(new FileInputStream(src));
                    }
                    // Third stream of the same file, since the charset passes each closed the
                    // stream they were given.
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(src), mCharset));
                }

                else {
                    // ZipFile gives access to any entry by reference, unlike the ZipInputStream
                    // used for URIs, which is what lets the same entry be opened three times
                    // below.
                    zip = new ZipFile(src);
                    Enumeration<? extends ZipEntry> e = zip.entries();

                    // Only first valid entry
                    while (e.hasMoreElements()) {
                        ZipEntry entry;

                        // An exception while enumerating is treated as a missing entry and the
                        // scan moves on to the next one.
                        try {
                            entry = e.nextElement();
                        }

                        catch (Exception ex) {
                            entry = null;
                        }

                        if (entry != null) {
                            String ext = FileSystem.getFileExtension(entry.getName());

                            if (ext.equalsIgnoreCase(".gpx")
                                    || ext.equalsIgnoreCase(".kml")) {
                                // ZipFile can hand out independent streams for the same entry. The
                                // declared encoding, or else the detector, uses up one and a new one
                                // is used for reading.
                                if (findSpecifiedCharset(zip.getInputStream(entry)) == null) {
                                    detectCharset(zip.getInputStream(entry));
                                }

                                // Decoded with the charset just chosen; the break leaves later
                                // matching entries unread.
                                reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), mCharset));

                                break;
                            }
                        }
                    }
                }

                // reader is still null when the archive held no matching entry; the call then
                // throws inside this try and the method reports false.
                success = parse(reader);
            }
            catch (Exception ex) {
                success = false;
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (Exception ex) {
                        // Ignored
                    }
                }

                if (zip != null) {
                    try {
                        zip.close();
                    }
                    catch (Exception ex) {
                        // Ignored
                    }
                }
            }

            return success;
        }

        /**
         * Same job as parse(File) for a URI string resolved through
         * FileSystem.getInputStreamFromUriString, and with the same return rules. The charset here
         * comes only from the detector with UTF-8 fallback; the encoding named in the declaration
         * is not read.
         */
        public boolean parse(Context context, String src, boolean compressed) {
            boolean success = false;
            BufferedReader reader = null;
            ZipInputStream zip = null;

            try {
                if (!compressed) {
                    // detectCharset closes the stream it reads, so a second stream from the same
                    // URI feeds the reader.
                    detectCharset(FileSystem.getInputStreamFromUriString(context, src));
                    reader = new BufferedReader(new InputStreamReader(
                            FileSystem.getInputStreamFromUriString(context, src), mCharset));
                }

                else {
                    // Counts entries of all kinds up to the first .gpx or .kml one; the break
                    // skips the loop increment, so i ends as that entry's zero-based position.
                    // Example: entries readme.txt then track.gpx give i = 1.
                    int i = 0;

                    zip = new ZipInputStream(FileSystem.getInputStreamFromUriString(context, src));

                    // Only first valid entry
                    for (ZipEntry e; ; ++i) {
                        e = zip.getNextEntry();

                        if (e == null) {
                            break;
                        }

                        String ext = FileSystem.getFileExtension(e.getName());

                        if (ext.equalsIgnoreCase(".gpx")
                                || ext.equalsIgnoreCase(".kml")) {

                            // ZipInputStream.read stops at the end of the current entry, so only
                            // this entry's bytes are examined, but detectCharset then closes the
                            // whole archive stream.
                            detectCharset(zip);
                            break;
                        }
                    }

                    try {
                        zip.close();
                    }

                    catch (Exception ex) {
                        // Ignored
                    }

                    // A ZipInputStream moves forward only, so the entry is found again from a
                    // fresh stream by its position i.
                    zip = new ZipInputStream(FileSystem.getInputStreamFromUriString(context, src));

                    // Reopen the stream and find the same entry again
                    for (int j = 0; ; ++j) {
                        ZipEntry entry = zip.getNextEntry();

                        if (entry == null) {
                            break;
                        }

                        String ext = FileSystem.getFileExtension(entry.getName());

                        // j counts every entry as i did, so with the example above j = 1 selects
                        // track.gpx. If the first pass found no match, i equals the number of
                        // entries, nothing matches here and reader stays null, which ends the
                        // parse with false.
                        if ((ext.equalsIgnoreCase(".gpx")
                                || ext.equalsIgnoreCase(".kml")) && j == i) {
                            // The reader wraps the archive stream positioned at this entry's data,
                            // so parsing ends at the end of that entry.
                            reader = new BufferedReader(new InputStreamReader(zip, mCharset));
                            break;
                        }
                    }
                }

                success = parse(reader);
            }
            catch (Exception ex) {
                success = false;
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (Exception ex) {
                        // Ignored
                    }
                }

                if (zip != null) {
                    try {
                        zip.close();
                    }
                    catch (Exception ex) {
                        // Ignored
                    }
                }
            }

            return success;
        }


        /**
         * Core streaming loop. Reads blocks of up to 8192 chars, carries the text after the last
         * '>' over to the next block so tags are not cut, and splits each complete run at every
         * '>' into pieces of the form text<tag>. Each piece can raise a text event for text before
         * '<', a start event for a tag not beginning with </ or <!, and an end event for </name>
         * or a tag ending in />, so <br/> raises start then end. Returns true when the loop ends;
         * read errors leave as IOException.
         */
        public boolean parse(BufferedReader reader) throws IOException {

            /* Buffer size in chars */
            final int BUFFER_SIZE = 8192;

            /* Init */
            mStopParsing = false;
            // Holds an incomplete tag, or text before a comment that has not closed, until later
            // input completes it; it is then put in front of that input.
            StringBuilder unparsedData = new StringBuilder();
            // Collects the pieces of a CDATA section, which may contain '>' and so span several
            // pieces.
            StringBuilder textElement = new StringBuilder();
            String currentData = "";
            char[] byteBuffer = new char[BUFFER_SIZE];
            StringBuilder dataBuffer = new StringBuilder();
            // True while a comment has been opened with <!-- and its --> has not been seen; it
            // stays set across blocks.
            boolean detectedOpeningTag = false;
            boolean insideCdata = false;
            // Text after the last '>' of a block, prepended to the next block.
            String remainingString = "";
            String currentString = "";
            String unclosedString = "";

            /* Reader loop */
            while (true) {
                int readByteCount = reader.read(byteBuffer);

                // Ends when the reader is exhausted and nothing is carried over, or when
                // stopParsing was called during the previous block.
                if (((readByteCount <= 0) && remainingString.length() <= 0) || mStopParsing) {
                    break;
                }

                dataBuffer.append(remainingString);

                if (readByteCount > 0) {
                    // A full read appends the whole array; a short read appends only the chars
                    // read, because the rest of the array still holds an earlier block.
                    if (readByteCount == BUFFER_SIZE) {
                        dataBuffer.append(byteBuffer);
                    }

                    else {
                        dataBuffer.append(Arrays.copyOf(byteBuffer, readByteCount));
                    }
                }

                currentData = dataBuffer.toString();
                dataBuffer.setLength(0);

                // Example: the block <a>hi</a> followed by a newline and <b has its last '>' at 8,
                // so currentString is <a>hi</a> and the newline plus <b is carried over.
                int lastClosingTagIndex = currentData.lastIndexOf('>', currentData.length()-1);

                if (lastClosingTagIndex > -1) {
                    int limit = lastClosingTagIndex+1;
                    remainingString = limit < currentData.length() ? currentData.substring(limit) : "";
                    currentString = currentData.substring(0, limit);
                }
                else {
                    // With no '>' in the block, all of it is carried to the next read while input
                    // continues. At end of input nothing is carried and currentString keeps the
                    // text, so the loop ends on the next pass and the final onText sends it.
                    // Example: a file ending with </gpx> and a newline delivers that newline as
                    // text.
                    if (readByteCount > 0) {
                        remainingString = currentData;
                    }
                    else {
                        remainingString = "";
                    }

                    /* No tag in the data, keep it as possible trailing text */
                    currentString = currentData;
                    continue;
                }

                // Runs over the complete run in currentString plus any leftover in unclosedString;
                // removing a comment sends control back here to look for another.
                while (currentString.length() > 0 || unclosedString.length() > 0) {

                    // Holds only an empty string; assigning it to currentString marks the run as
                    // used up, so further passes happen only while unclosedString has content.
                    String unparsedString = "";

                    // An empty run is turned into null so nothing is appended below; this happens
                    // on passes repeated after a comment was removed.
                    if (currentString.length() <= 0) {
                        unparsedString = currentString;
                        currentString = null;
                    }

                    if (unclosedString.length() > 0) {
                        if (currentString != null) {
                            unclosedString += currentString;
                        }
                    } else {
                        unclosedString = currentString;
                    }

                    /* Detect comment and skip it */
                    String unclosedStringBeforeComment = "";
                    // Example: <a><!-- c --><b> has the comment at 3; the prefix <a> is kept, and
                    // once --> is found the string becomes <a><b>.
                    int commentIndex = unclosedString.indexOf("<!--");

                    if (commentIndex > -1) {
                        unclosedStringBeforeComment = unclosedString.substring(0, commentIndex);
                        detectedOpeningTag = true;
                    }

                    if (detectedOpeningTag) {

                        // A comment opened in an earlier block has no <!-- in this string, so -->
                        // is searched from 0 and everything before it is comment text.
                        if (commentIndex == -1) {
                            commentIndex = 0;
                        }

                        int commentCloseTagIndex = unclosedString.indexOf("-->", commentIndex);

                        if (commentCloseTagIndex > -1) {
                            unclosedString = unclosedStringBeforeComment + unclosedString.substring(commentCloseTagIndex + "-->".length());
                            currentString = unparsedString;
                            detectedOpeningTag = false;
                            continue;
                        }
                    }

                // The comment is still open at the end of this run: the text before it waits in
                // unparsedData and the rest of the run, all comment text, is dropped.
                if (detectedOpeningTag) {
                    currentString = unparsedString;
                    unparsedData.append(unclosedStringBeforeComment);
                    unclosedString = "";
                    continue;
                }

                    // Finds the '>' after the last '<'. When that '<' has none after it, the last
                    // tag is incomplete and the whole string waits in unparsedData to be joined
                    // with later input.
                    lastClosingTagIndex = unclosedString.indexOf('>', unclosedString.lastIndexOf('<', unclosedString.length()-1));

                    if (lastClosingTagIndex != -1) {
                        // Waiting text goes in front so the pieces stay in document order.
                        if (unparsedData.length() > 0) {
                            unparsedData.append(unclosedString);
                            unclosedString = unparsedData.toString();
                            unparsedData.setLength(0);
                        }

                        int closingTagIndex;

                        // Each piece runs up to and including one '>'; <a>hi</a> gives <a> and
                        // hi</a>.
                        while ((closingTagIndex = unclosedString.indexOf('>')) != -1) {
                            String closedString = unclosedString.substring(0, closingTagIndex + 1);
                            unclosedString = unclosedString.substring(closingTagIndex + 1);

                            /* Remove whitespace in elements, not in literal like CDATA */
                            if (!insideCdata) {
                                // Trimming drops whitespace between tags and also at the start of
                                // text, so a newline and spaces before hi</a> are lost; CDATA
                                // pieces keep theirs.
                                closedString = closedString.trim();
                            }

                            /* CDATA test */
                            if (closedString.toLowerCase(Locale.ENGLISH).contains("<![cdata[")) {
                                // The marker is matched ignoring case; the piece is then collected
                                // as text rather than treated as a tag.
                                insideCdata = true;
                            }

                            // A piece holding ]]> ends the section, and it can be the same piece
                            // that opened it. Example: <![CDATA[a>b]]> splits into <![CDATA[a> and
                            // b]]>, which are joined and stripped to a>b.
                            if (closedString.contains("]]>")) {
                                textElement.append(closedString);
                                String text = textElement.toString();
                                textElement.setLength(0);

                                String parsedText = XMLParser.stripCdata(text);

                                if (parsedText.length() > 0) {
                                    mOnTextListener.onText(String.copyValueOf(parsedText.toCharArray()));
                                }

                                insideCdata = false;
                                continue;
                            }

                            /* Text */
                            if (insideCdata) {
                                textElement.append(closedString);
                                continue;
                            }

                            else {
                                // With no '<' the index falls back to 0, so no text is split off
                                // and the tag checks below look at position 0.
                                int openingTagIndex = closedString.indexOf("<");

                                if (openingTagIndex == -1) {
                                    openingTagIndex = 0;
                                }

                                // Text between the previous '>' and this tag's '<'; for hi</a>
                                // this is hi.
                                if (openingTagIndex > 0) {
                                    String text = closedString.substring(0, openingTagIndex);

                                    if (text.length() > 0) {
                                        mOnTextListener.onText(String.copyValueOf(text.toCharArray()));
                                    }
                                }

                                // A piece with no '<' begins with some other character and raises
                                // no start event.
                                if (closedString.length() >= 2 && !closedString.substring(openingTagIndex, openingTagIndex + 1).equals("<")) {

                                }

                                /* Element start */
                                else if (closedString.length() >= 2 && !closedString.substring(openingTagIndex, openingTagIndex + 2).equals("</") && !closedString.substring(openingTagIndex, openingTagIndex + 2).equals("<!")) {
                                    // Start tag, including <?xml ...?>, reported with the name
                                    // ?xml; tags beginning with <! are excluded by the test above.
                                    String elementName;

                                    // The name ends at the first space (32); without a space at a
                                    // line feed (10), then a carriage return (13), then a '/' (47)
                                    // placed before '>', else at '>'. Example: <trkpt lat=...>
                                    // ends at 6 giving trkpt, <br/> ends at the '/' at 3 giving
                                    // br, <gpx> ends at the '>' at 4.
                                    int firstClosingTagCharIndex = closedString.indexOf(32, openingTagIndex);

                                    if (firstClosingTagCharIndex == -1) {
                                        firstClosingTagCharIndex = closedString.indexOf(10, openingTagIndex);

                                        if (firstClosingTagCharIndex == -1) {
                                            firstClosingTagCharIndex = closedString.indexOf(13, openingTagIndex);

                                            if (firstClosingTagCharIndex == -1) {
                                                firstClosingTagCharIndex = closedString.indexOf(47, openingTagIndex);
                                                int closingTagElementCharIndex = closedString.indexOf('>');

                                                if (firstClosingTagCharIndex > -1 && firstClosingTagCharIndex < closingTagElementCharIndex) {
                                                    // '/' comes before '>', so its index is kept
                                                }
                                                else {
                                                    firstClosingTagCharIndex = closingTagElementCharIndex;
                                                }
                                            }
                                        }
                                    }

                                    else {
                                        // A line break that comes before the first space also ends
                                        // the name, as when a line break follows <trkpt.
                                        int firstElementClosingTagCharIndex = closedString.indexOf(10, openingTagIndex);

                                        if (firstElementClosingTagCharIndex == -1) {
                                            firstElementClosingTagCharIndex = closedString.indexOf(13, openingTagIndex);
                                        }

                                        if (firstElementClosingTagCharIndex > -1 && firstElementClosingTagCharIndex < firstClosingTagCharIndex) {
                                            firstClosingTagCharIndex = firstElementClosingTagCharIndex;
                                        }
                                    }

                                    elementName = closedString.substring(openingTagIndex + 1, firstClosingTagCharIndex).trim();

                                    // Line breaks become spaces because parseAttributes separates
                                    // pairs only at spaces.
                                    ArrayList<Attribute> attributes = XMLParser.parseAttributeList(
                                            String.copyValueOf(closedString.substring(openingTagIndex)
                                                    .replace("\n", " ")
                                                    .replace("\r", " ")
                                                    .toCharArray())
                                    );

                                    /* Create element */
                                    Node el = new Node(String.copyValueOf(elementName.toCharArray()), attributes);

                                    /* Fire event */
                                    if (mOnElementStartListener != null) {
                                        mOnElementStartListener.onElementStart(el);
                                    }
                                }

                                /* Element end */
                                if (closedString.length() >= 2 && (closedString.substring(openingTagIndex, openingTagIndex + 2).equals("</") || closedString.substring(closedString.length() - 2).equals("/>"))){
                                    // For </trk> the name is the text between </ and the first
                                    // '>'; for a tag ending in /> it is found as for a start tag.
                                    // The end event carries an empty attribute list.
                                    String elementName = "";

                                    if (closedString.substring(openingTagIndex, openingTagIndex + 2).equals("</")) {
                                        elementName = closedString.substring(openingTagIndex + 2, closedString.indexOf('>')).trim();
                                    }

                                    else if (closedString.substring(closedString.length() - 2).equals("/>")) {
                                        int firstClosingTagCharIndex = closedString.indexOf(32, openingTagIndex);

                                        if (firstClosingTagCharIndex == -1) {
                                            firstClosingTagCharIndex = closedString.indexOf(10, openingTagIndex);

                                            if (firstClosingTagCharIndex == -1) {
                                                firstClosingTagCharIndex = closedString.indexOf(13, openingTagIndex);

                                                if (firstClosingTagCharIndex == -1) {
                                                    firstClosingTagCharIndex = closedString.indexOf(47, openingTagIndex);
                                                }
                                            }
                                        }

                                        elementName = closedString.substring(openingTagIndex + 1, firstClosingTagCharIndex).trim();
                                    }

                                    /* Create element */
                                    Node el = new Node(String.copyValueOf(elementName.toCharArray()), new ArrayList<Attribute>());

                                    /* Fire event */
                                    if (mOnElementEndListener != null) {
                                        mOnElementEndListener.onElementEnd(el);
                                    }
                                }
                            }
                        }
                    }
                else {
                        // No complete tag yet, so the text waits in unparsedData for a later run.
                        unparsedData.append(unclosedString);
                        unclosedString = "";
                }

                    currentString = unparsedString;
                }
            }

            /* Send text string if some text remains */
            if (currentString.length() > 0) {
                // Text after the last tag reaches the text listener untrimmed; without such text
                // currentString is empty here.
                mOnTextListener.onText(currentString);
            }

            return true;
        }
    }

    /**
     * Splits the text after the first space into name=value pairs. A pair ends at the first space
     * after the first quoted value, found by secondQuoteIndex, so spaces inside quotes are kept;
     * the last pair ends at '>'. Scanning stops at a pair without '=' or without a closing quote,
     * returning the pairs read so far. If the string has no space, indexOf gives -1 and the whole
     * string is scanned; <a> then yields no pairs because <a has no '='.
     */
    private static ArrayList<Attribute> parseAttributes(String string) {
        /* Attributes */
        ArrayList<Attribute> attributes = new ArrayList<>();

        /* Remove first tag (first word is a tag, rest is attributes) */
        string = string.substring(string.indexOf(32)+1).trim();

        /* Detect next attribute */
        while (true) {
            /* Find next whitespace */
            int firstWhiteSpace = string.indexOf(" ", XMLParser.secondQuoteIndex(string, 0));

            // Example: in version="1.0" encoding="ISO-8859-1"?> the closing quote is at 12 and the
            // space at 13 ends the first pair; the second pair has no space after its closing
            // quote, so the '>' ends it.
            if (firstWhiteSpace == -1) {
                /* Find '>' char */
                firstWhiteSpace = string.indexOf('>');

                if (firstWhiteSpace == -1) {
                    break;
                }
            }

            // One name=value pair, possibly followed by other characters such as the '?' of a
            // declaration.
            String attrTemp = string.substring(0, firstWhiteSpace);
            int equalChIndex = attrTemp.indexOf("=");

            if (equalChIndex == -1) {
                break;
            }

            String name = attrTemp.substring(0, equalChIndex).trim();
            String value = attrTemp.substring(equalChIndex + 1).trim();

            // The value starts after the first double quote, or after the first single quote if
            // there is none; an unquoted value is kept from the '=' on.
            int attIndexStart = value.indexOf("\"");

            if (attIndexStart == -1) {
                attIndexStart = value.indexOf("'");
            }

            if (attIndexStart != -1) {
                value = value.substring(attIndexStart + 1);
            }

            // The value ends at the next double quote, else the next single quote, which cuts off
            // trailing characters such as ?.
            int attIndexEnd = value.indexOf("\"");

            if (attIndexEnd == -1) {
                attIndexEnd = value.indexOf("'");
            }

            if (attIndexEnd != -1) {
                value = value.substring(0, attIndexEnd);
            }

            /* No closing quote */
            if (attIndexEnd == -1) {
                // An unterminated quote ends parsing, dropping this pair and any after it.
                break;
            }

            value = value.trim();

            /* Add attribute to list */
            attributes.add(new Attribute(name, value));

            /* Remove attribute from original string */
            string = string.substring(firstWhiteSpace + 1).trim();
        }

        // Empty when the tag has no attributes.
        return attributes;
    }

    /**
     * The argument's first word, up to the first space, is skipped as the tag name.
     */
    public static ArrayList parseAttributeList(String xml) {
            return parseAttributes(xml);
    }

    public static String stripCdata(String source) {
        return removeCdataMarkers(source);
    }

    /**
     * Removes the first <![CDATA[ marker, matched with exact case, and the first ]]> after it,
     * keeping the text around and between them. Example: x<![CDATA[a>b]]> becomes xa>b. Without an
     * opening marker the text is returned unchanged.
     */
    private static String removeCdataMarkers(String source) {
        /* CDATA test */
        int cdataIndexBegin = source.indexOf("<![CDATA[");
        if (cdataIndexBegin > -1) {
            source = source.substring(0, cdataIndexBegin) + source.substring(cdataIndexBegin + "<![CDATA[".length());
            // Searching from where the marker stood, which after the splice is the start of the
            // section's content, skips any ]]> earlier in the text.
            int cdataIndexEnd = source.indexOf("]]>", cdataIndexBegin);
            if (cdataIndexEnd > -1) {
                source = source.substring(0, cdataIndexEnd) + source.substring(cdataIndexEnd + "]]>".length());
            }
        }

        return source;
    }

    /**
     * Returns the index of the quote that closes the first quoted value from start, using
     * whichever quote kind comes first. With an unclosed quote it returns that opening quote, and
     * with no quote it returns start. Example: for name="a b" x="1" it returns 9, so the space
     * search skips the space at 7 inside the quotes.
     */
    private static int secondQuoteIndex(String s, int start) {
        int doubleQuoteIndex = s.indexOf("\"", start);
        int singleQuoteIndex = s.indexOf("'", start);

        if (doubleQuoteIndex > -1 && (doubleQuoteIndex < singleQuoteIndex || singleQuoteIndex == -1)) {
            int secondQuoteIndex = s.indexOf("\"", doubleQuoteIndex+1);

            if (secondQuoteIndex > -1) {
                return secondQuoteIndex;
            }
            else {
                return doubleQuoteIndex;
            }
        }

        else if (singleQuoteIndex > -1 && (singleQuoteIndex < doubleQuoteIndex || doubleQuoteIndex == -1)) {
            int secondQuoteIndex = s.indexOf("'", singleQuoteIndex+1);

            if (secondQuoteIndex > -1) {
                return secondQuoteIndex;
            }
            else {
                return singleQuoteIndex;
            }
        }

        else {
           return start;
        }
    }
}
