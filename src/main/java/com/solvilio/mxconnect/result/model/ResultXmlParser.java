/*
 * Pulls ids out of result XML and SVG text for the result model. parseResults gathers the id,
 * image_id and version attributes of every result element. parseSvg reads the root svg id and the
 * ids of the g elements directly under the root. Both walk the document with XmlCursor, which
 * tracks nesting depth as it skips to the next matching start tag. Both swallow parse errors and
 * return whatever was gathered before the failure.
 */
package com.solvilio.mxconnect.result.model;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class ResultXmlParser {

    private ResultXmlParser()
    {

    }

    static class ParsedResults
    {
        public HashSet<Integer> ids = new HashSet();
        public HashSet<Integer> imageIds = new HashSet();
        /**
         * -1 marks that no version attribute has been seen.
         */
        public int version = -1;
    }

    public static ParsedResults parseResults(String resultXml) {
        ParsedResults xmlResults = new ParsedResults();

        // Holds the first positive result id, later used as the image id for version-1 XML.
        int resultIdNonV1 = -1;
        try {
            XmlCursor cursor = new XmlCursor(resultXml);
            while (cursor.advanceTo("result")) {
                Integer id = cursor.getIntAttribute("id");
                if (id != null && id > 0) {
                    xmlResults.ids.add(id);
                    if (resultIdNonV1 <= 0)
                        resultIdNonV1 = id;
                }
                Integer imageId = cursor.getIntAttribute("image_id");
                if (imageId != null && imageId > 0)
                    xmlResults.imageIds.add(imageId);
                // When several result elements carry a version, the last one seen wins.
                Integer version = cursor.getIntAttribute("version");
                if (version != null)
                    xmlResults.version = version;
            }
        } catch (Exception ex) {
            // failure to parse the xml should be completely ignored
        }

        // A missing version attribute is treated as version 1.
        if (xmlResults.version == -1) {
            // For example, result ids 4 then 9 with no image_id attributes leave imageIds as {4}.
            xmlResults.version = 1;
            // Use the first result id as the image id when no image ids are present.
            if (xmlResults.ids.size() > 0 && xmlResults.imageIds.size() == 0)
                xmlResults.imageIds.add(resultIdNonV1);
        }
        else if ( xmlResults.version != 2 && xmlResults.version != 3 ) {
            // Other versions are still returned as parsed, only with a warning.
            Log.w(ResultXmlParser.class.getSimpleName(), "Unexpected result xml version");
        }
        return xmlResults;
    }

    static class ParsedSvg
    {
        public int imageId = -1;
        public HashSet<Integer> graphicIds = new HashSet();
    }

    static ParsedSvg parseSvg(String svgXml)
    {
        ParsedSvg svgResults = new ParsedSvg();

        int imageIdAttr = -1;
        try {
            XmlCursor cursor = new XmlCursor(svgXml);
            if (cursor.advanceTo("svg")) {
                // Depth 0 means the svg element is the document root; a nested svg contributes no
                // image id.
                if (cursor.depth == 0) {
                    try {
                        imageIdAttr = Integer.valueOf(cursor.getAttribute("id"));
                    } catch (Exception ex) {
                        // an unparsable id is skipped
                    }
                }
                while (cursor.advanceTo("g")) {
                    // Depth 1 keeps only g elements directly under the root; deeper g elements are
                    // skipped.
                    if (cursor.depth == 1) {
                        try {
                            svgResults.graphicIds.add(Integer.valueOf(cursor.getAttribute("id")));
                        } catch (Exception ex) {
                            // an unparsable id is skipped
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // failure to parse the xml should be completely ignored
        }

        if ( imageIdAttr > 0)
            svgResults.imageId = imageIdAttr;
        else
            imageIdAttr = svgResults.graphicIds.size();

        // imageId stays -1 unless the root id parsed to a positive number.
        if ( svgResults.imageId <= 0 )
            Log.w(ResultXmlParser.class.getSimpleName(), "Bogus DataMan SVG detected: lacks image_id");

        return svgResults;
    }

    private static class XmlCursor
    {
        private XmlPullParser parser;
        /**
         * Stays -1 until the first start tag; the root element is depth 0, each start tag adds one
         * and each end tag subtracts one.
         */
        int depth = -1;

        public XmlCursor(String xml) throws XmlPullParserException
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
        }

        public String getAttribute(String name) {
            return parser.getAttributeValue(null, name);
        }

        /**
         * Returns null when the attribute is missing or not an integer, because Integer.valueOf
         * throws on both.
         */
        public Integer getIntAttribute(String name) {
            try {
                return Integer.valueOf(getAttribute(name));
            }
            catch ( Exception ex) { return null; }
        }

        public boolean advanceTo(String startElement) throws IOException, XmlPullParserException {
            // The first call starts from the parser's current event, while later calls begin with
            // next() so the tag last returned is not matched again.
            int eventType = depth > -1? parser.next() : parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {

                } else if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    depth++;
                    if (tag.equals(startElement))
                        return true;
                } else if (eventType == XmlPullParser.END_TAG) {
                    depth--;
                }
                eventType = parser.next();
            }
            return false;
        }
    }
}
