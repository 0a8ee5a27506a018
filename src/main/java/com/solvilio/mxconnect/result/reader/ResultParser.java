/*
 * Turns a ResultList into Android bundles for broadcasting. parseResults takes the first READ_XML
 * item and feeds its text to parseXml. parseXml walks the XML once and builds a bundle per result
 * element, attaching image bytes and graphics whose filter id matches the element's image_id.
 * Without XML, parseResults falls back to the first READ_STRING item. The item list and the output
 * list are fields reset at each parseResults call, so one instance must not run two calls at once.
 */
package com.solvilio.mxconnect.result.reader;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.log.Log2;

import com.solvilio.mxconnect.connection.ReadType;
import com.solvilio.mxconnect.result.model.ResultItem;
import com.solvilio.mxconnect.result.model.ResultList;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class ResultParser {

    private ResultList resultList;
    private ArrayList<Bundle> bundles;

    /**
     * Returns the first item whose filter has the given read type and whose filter id equals the
     * result's image_id, or null if there is none.
     */
    private ResultItem findItem(ReadType readType, int image_id)
    {
        for ( ResultItem item : resultList.getItems() )
        {
            if ( item.getFilter().getReadType().equals(readType) && item.getFilter().getId() == image_id )
                return item;
        }
        return null;
    }

    /**
     * Returns every item of the read type in list order, or an empty list when none match.
     */
    private List<ResultItem> findItems(ReadType readType)
    {
        List<ResultItem> items = new ArrayList<ResultItem>();
        for ( ResultItem item : resultList.getItems() )
        {
            if ( item.getFilter().getReadType().equals(readType) )
                items.add(item);
        }
        return items;
    }

    // Parses the result xml into one bundle per result element.
    private void parseXml(String xml) throws IOException, XmlPullParserException {
        // bundle receives the values currently being read; resultBundle is the first result's
        // bundle, and values fall back to it after each result closes.
        Bundle bundle = null,
                resultBundle = null;

        XmlPullParserFactory factory = XmlPullParserFactory
                .newInstance();

        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new StringReader(xml));

        int eventType = xmlPullParser.getEventType();
        StringBuilder xmlFragment = new StringBuilder();
        boolean bSaveXmlFragment = false;
        boolean bGeneral = false, bValidation = false;
        // eventName and encoding are taken from every start tag, so at a text event they refer to
        // the element opened most recently.
        String eventName = null, encoding = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {

            } else if (eventType == XmlPullParser.START_TAG) {
                eventName = xmlPullParser.getName();
                encoding = xmlPullParser.getAttributeValue(null, "encoding");
                if ("general".equals(eventName)) {
                    bGeneral = true;
                }
                else if ("validation".equals(eventName)) {
                    bValidation = true;
                }
                else if ("result".equals(eventName))
                {
                    bundle = new Bundle();
                    // The first result's bundle carries the whole XML. Each later result records
                    // only its own element, rebuilt into xmlFragment until its closing tag.
                    if ( resultBundle == null ) {
                        bundle.putString("xml", xml);
                        resultBundle = bundle;
                    }
                    else {
                        xmlFragment.setLength(0);
                        bSaveXmlFragment = true;
                    }

                    try {
                        // A missing or non-numeric image_id throws here; the failure is logged and
                        // the bundle is still added, without image data.
                        int image_id = Integer.valueOf(xmlPullParser.getAttributeValue(null, "image_id"));
                        ResultItem item = findItem(ReadType.IMAGE, image_id);
                        if (item != null)
                        {
                            try {
                                // If the item's data is not a byte array the cast fails; that is
                                // logged and the bundle goes on without an image.
                                bundle.putSerializable("image", (byte[])item.getData());
                            }
                            catch (Throwable t) {
                                Log.d(this.getClass().getSimpleName(), "Failed to get image bitmap", t);
                            }
                        }
                        ResultItem graphicsItem = findItem(ReadType.IMAGE_GRAPHICS, image_id);
                        if (graphicsItem != null)
                        {
                            bundle.putString("imagegraphics", graphicsItem.getDataString());
                        }
                    }
                    catch (Exception ex) {
                        Log.d(this.getClass().getSimpleName(), "Failed to get image_id from result xml", ex);
                    }

                    bundles.add(bundle);
                }
                // This runs after the result branch, so a later result's own start tag opens its
                // fragment; attribute values are HTML-escaped.
                if ( bSaveXmlFragment ) {
                    xmlFragment.append("<" + xmlPullParser.getName() + " ");
                    for ( int i = 0; i < xmlPullParser.getAttributeCount(); i++ )
                        xmlFragment.append(xmlPullParser.getAttributeName(i) + "=\"" + TextUtils.htmlEncode(xmlPullParser.getAttributeValue(i)) + "\" ");
                    xmlFragment.append(">");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String name = xmlPullParser.getName();
                if ( bSaveXmlFragment )
                    xmlFragment.append("</" + xmlPullParser.getName() + ">");
                if ("general".equals(name)) {
                    bGeneral = false;
                } else if ("validation".equals(name)) {
                    bValidation = false;
                } else if ("result".equals(name)) {
                    if ( bSaveXmlFragment ) {
                        bundle.putString("xml", xmlFragment.toString());
                        bSaveXmlFragment = false;
                    }
                    // After any result closes, text outside results again goes to the first
                    // bundle.
                    bundle = resultBundle;
                }
                // Clearing eventName keeps whitespace that follows an end tag from being read as
                // that element's value.
                eventName = null;

            } else if (eventType == XmlPullParser.TEXT) {
                if ( bSaveXmlFragment )
                    xmlFragment.append(TextUtils.htmlEncode(xmlPullParser.getText()));
                // If general text comes before any result element, bundle is still null; the
                // NullPointerException is caught and logged below.
                if (bGeneral) {
                    try {
                        if ("status".equals(eventName)) {
                            // Only the exact text GOOD READ sets goodread to true; any other
                            // status sets it to false.
                            if ("GOOD READ".equals(xmlPullParser.getText()))
                                bundle.putBoolean("goodread", true);
                            else
                                bundle.putBoolean("goodread", false);
                        }
                        else if ("full_string".equals(eventName)) {
                            String data = xmlPullParser.getText();
                            // full_string text is stored only when its element has
                            // encoding="base64"; the decoded bytes become a String in the platform
                            // default charset.
                            if (encoding != null
                                    && "base64".equals(encoding)) {
                                byte[] byteData = data.getBytes();
                                data = new String(Base64.decode(byteData, Base64.DEFAULT));
                                bundle.putString("read_string", data);
                            }
                        }
                        else if ("symbology".equals(eventName)) {
                            bundle.putString("symbology", xmlPullParser.getText());
                        }
                    } catch (Exception ex) {
                        Log2.info("Failed to parse xml read result value " + eventName + ":" + xmlPullParser.getText());
                    }
                } else if ( bValidation ) {
                    try {
                        if ("status".equals(eventName))
                        {
                        }
                        else if ("error".equals(eventName))
                        {

                        }
                    }
                    catch (Exception ex) {
                        Log2.info("Failed to parse xml read result value " + eventName + ":" + xmlPullParser.getText());
                    }

                }
            }
            eventType = xmlPullParser.next();
        }
    }

    List<Bundle> parseResults(ResultList resultList)  {
        this.resultList = resultList;
        bundles = new ArrayList<Bundle>();

        // Read the XML item first.
        List<ResultItem> resultXmlItems = findItems(ReadType.READ_XML);
        // READ_XML takes precedence; the READ_STRING fallback yields a single bundle that holds
        // only read_string.
        if ( resultXmlItems.isEmpty() ) {
            // If there isn't a READ_XML result, look for a READ_STRING result
            List<ResultItem> resultStringItems = findItems(ReadType.READ_STRING);
            if ( !resultStringItems.isEmpty()) {
                Bundle bundle = new Bundle();
                String readString = resultStringItems.get(0).getDataString();
                bundle.putString("read_string", readString);
                bundles.add(bundle);
            }
        }
        else {
            String xml = resultXmlItems.get(0).getDataString();
            try {
                // On a parse failure, the bundles built before the error are kept and returned.
                parseXml(xml);
            }
            catch (Exception ex) {
                Log2.info("Failed to parse xml read result: " + ex);
            }
        }
        // The list is empty when there is neither a READ_XML nor a READ_STRING item.
        return bundles;
    }
}
