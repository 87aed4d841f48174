/*
 * Builds a CameraSettingEmail from an XML document through SAX callbacks. startElement creates the
 * object at the "mail" element and records the name of the element now open. characters passes
 * that element's text to the matching setter, and endElement clears the name so text between
 * elements is not stored. A snapshot flag ties the next "enable" element to the schedule-enable
 * setting. Callers read the result through getEmailHandler once parsing is done.
 */
package com.drarano.mydlinkbase.util;

import com.drarano.mydlinkbase.entity.CameraSettingEmail;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EmailHandler extends DefaultHandler
{
    private static final String START_ELEMENT_MAIL = "mail";
    
    private static final String SNAPSHOT = "snapshot";
    
    private static final String SMTPPORT = "smtpPort1";
    
    private static final String SMTPSERVER = "smtpServer1";
    
    private static final String SENDER = "sender1";
    
    private static final String RECEIVER = "receiver1";
    
    private static final String SMTPUSER = "smtpUser1";
    
    private static final String SMTPPASS = "smtpPass1";
    
    private static final String SMTPENABLE = "smtpEnable1";
    
    private static final String ENABLE = "enable";
    
    private static final String SMTPINTERVAL = "smtpInterval";
    
    private static final String SMTPIGNORETIME = "smtpIgnoreTime";
    
    private static final String SMTPENCRYPT = "smtpEncrypt";
    
    /**
     * Created only at the mail element. Recognised fields must therefore appear inside or after
     * it, or their setters run on null.
     */
    private CameraSettingEmail mEmail = null; 
    
    /**
     * Name of the element whose text is being read; it is null between a closing tag and the next
     * opening tag.
     */
    private String mCurElement = null;
    
    /**
     * Set by a snapshot element and cleared once an enable value is stored, so only the first
     * enable after a snapshot is used.
     */
    private boolean isSnapshot;
    
    /**
     * Returns null if the document had no mail element. If there were several, the last one wins.
     */
    public CameraSettingEmail getEmailHandler()
    {
    	return mEmail;
    }
    
    @Override
    public void startDocument() throws SAXException 
    {
    	
    }
    @Override
    public void endDocument() throws SAXException 
    {
    	mCurElement = null;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName,
    		Attributes attributes) throws SAXException 
    {

        if(START_ELEMENT_MAIL.equals(qName))
    		mEmail = new CameraSettingEmail();
        if(SNAPSHOT.equals(qName)){
    		isSnapshot=true;
    	}

    	
    	mCurElement = qName;
    }
    @Override
    public void endElement(String uri, String localName, String qName)
    		throws SAXException
    {
    	// Clearing here stops whitespace after a closing tag from overwriting the field just read.
    	mCurElement = null;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) 
    		throws SAXException 
    {
    	String data = new String(ch, start, length);
    	
    	// Text inside smtpEnable1 is skipped entirely.
    	if(!SMTPENABLE.equals(mCurElement))
    	{
        	if(SMTPSERVER.equals(mCurElement))
        	{
        		mEmail.setEmailSMTPServerAddress(data == null ? "" : data);
        	}
        	else if(SMTPPORT.equals(mCurElement))
        	{
        		mEmail.setEmailSMTPPortNumber(data == null ? "" : data);
        	}
        	else if(SMTPUSER.equals(mCurElement))
        	{
        		mEmail.setEmailUserName(data == null ? "" : data);
        	}
        	else if(SMTPPASS.equals(mCurElement))
        	{
        		mEmail.setEmailPassword(data == null ? "" : data);
        	}
        	else if(RECEIVER.equals(mCurElement))
        	{
        		mEmail.setEmailReceiverAddress(data == null ? "" : data);
        	}
        	else if(SENDER.equals(mCurElement))
        	{
        		mEmail.setEmailSenderAddress(data == null ? "" : data);
        	}
        	else if(SMTPINTERVAL.equals(mCurElement))
        	{
        		mEmail.setEmailScheduleInterval(data == null ? "" : data);
        	}
        	else if(SMTPIGNORETIME.equals(mCurElement))
        	{
        	
        	}
        	else if(SMTPENCRYPT.equals(mCurElement))
        	{
        		mEmail.setEmailTLSAuthentication(data == null ? "" : data);
        	}
    	
        	else if(ENABLE.equals(mCurElement)&&isSnapshot){
        		// For example, <snapshot><enable>1</enable></snapshot> sets schedule enable to
        		// "1". Other enable elements are ignored.
        		mEmail.setEmailScheduleEnable(data == null ? "" : data);
        		isSnapshot=false;
        	}
        	
        	
    	}
    }
}
