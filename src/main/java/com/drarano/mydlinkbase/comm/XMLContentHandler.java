/*
 * SAX handler that turns a feed of news elements into a list of Remind objects. startDocument
 * creates the list and a text buffer; each start tag clears the buffer, characters accumulates
 * text, and each end tag copies the buffered text into the current Remind. That Remind is appended
 * to the list when its news element closes. getRemind returns null until parsing has started.
 */
package com.drarano.mydlinkbase.comm;

import com.drarano.mydlinkbase.entity.Remind;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {

    private List<Remind> remindList = null;

    private Remind currentRemind;
    private StringBuilder mBuilder = null;
    
    public List<Remind> getRemind() {
        return this.remindList;
    }

    @Override
    public void startDocument() throws SAXException {
        remindList = new ArrayList<Remind>();
        mBuilder = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // localName is compared, so the parser has to be namespace-aware for localName to be
        // filled in.
        if (localName.equals("news")) {
            currentRemind = new Remind();
        }
        // Clearing on every start tag means only text after the latest opening tag reaches a
        // field, which suits leaf elements such as title or date.
        mBuilder.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The field tags assume a news element has already opened and set currentRemind.
        if (localName.equals("date")) {
            currentRemind.setDate(mBuilder.toString());
        } else if (localName.equals("title")) {
             currentRemind.setTitle(mBuilder.toString());
        } else if (localName.equals("news_link")) {
            currentRemind.setNews_link(mBuilder.toString());
        } else if (localName.equals("abstract")) {
            //特殊处理，按两个及以上的连续空白拆分，每段单独成行
            StringBuilder mRemindStr = new StringBuilder();
            // For example, "Line one   Line two" becomes "Line one\nLine two\n", while single
            // spaces inside a segment are kept.
            String[] mArray = mBuilder.toString()
                    .split("\\s{2,}");
            for (int i = 0; i < mArray.length; i++) {
                mRemindStr.append(mArray[i]).append("\n");
            }
            currentRemind.setAbstractInfo(mRemindStr.toString());
        } else if (localName.equals("popup")) {
            currentRemind.setPopup(mBuilder.toString());
        } else if (localName.equals("news")) {
            // The same object is added, and a new Remind is created only at the next news start
            // tag.
            remindList.add(currentRemind);
        } 
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
        super.endDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // SAX may deliver one text node in several chunks, so text is appended rather than
        // assigned.
        mBuilder.append(ch, start, length);
    }
}
