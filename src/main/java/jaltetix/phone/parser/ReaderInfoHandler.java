/*
 * Copies a reader's account data from an XML response straight into the shared UserSession
 * instance while parsing, keeping only the response status in the handler. The Root start tag
 * supplies status and readerName, and the three list elements supply integer counts. End tags set
 * contact details, token and ids from trimmed text, and the Root end stores the sum of the counts
 * as the notice count.
 */
package jaltetix.phone.parser;

import jaltetix.phone.session.UserSession;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * jaltetix/phone/parser/ReaderInfoHandler.java
 */

public class ReaderInfoHandler extends DefaultHandler {

	private UserSession readerInfo; 
	private int arriveCount, claimCount, deadlineCount;
	private String status;
	private StringBuilder textBuffer;
	
	private final String 	
				rootTag = "Root",
				statusTag = "status",
				readerNameTag = "readerName",
				phoneNumberTag = "phoneNumber",
				homeNumberTag = "homeNumber",
				emailTag = "email",
				alertMsgTag = "alertMsg",
				bookDeadlineListTag = "BookDeadlineList",
				bookClaimListTag = "BookClaimList",
				bookArriveTag = "BookArrive", //到書通知
				countTag = "count",          
				tokenIdTag = "tokenId",      
				readerCodeTag = "readerCode",      
				readerIdTag = "readerId";      

	
	public ReaderInfoHandler() {
		super();
		// Every setter call during parsing changes the session object returned here, not a local
		// copy.
		readerInfo = UserSession.getInstance();
	}
	
	public void startDocument() throws SAXException {
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(rootTag.equals(localName)) {
			setStatus(attributes.getValue(statusTag));
			readerInfo.setReaderName(attributes.getValue(readerNameTag));
		}
		// Reset after the Root check so every element, Root included, starts with empty text.
		textBuffer = new StringBuilder();

		if(bookDeadlineListTag.equals(localName)) {
			// Integer.parseInt throws NumberFormatException if count is absent or not numeric,
			// which stops the parse.
			deadlineCount = Integer.parseInt(attributes.getValue(countTag));
		}

		if(bookClaimListTag.equals(localName)) {
			claimCount = Integer.parseInt(attributes.getValue(countTag));
		}

		if(bookArriveTag.equals(localName)) {
			arriveCount = Integer.parseInt(attributes.getValue(countTag));
		}
	}

	public void characters(char ch[], int start, int length) {
		textBuffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String str = this.textBuffer.toString().trim();

		if(alertMsgTag.equals(localName)) {
			readerInfo.setAlertMessage(str);
		}
		else if(phoneNumberTag.equals(localName)) {
			readerInfo.setPhoneNumber(str);
		}
		else if(homeNumberTag.equals(localName)) {
			readerInfo.setHomeNumber(str);
		}
		else if(emailTag.equals(localName)) {
			readerInfo.setEmail(str);
		}
		else if(tokenIdTag.equals(localName)) {
			readerInfo.setTokenId(str);
		}
		else if(readerCodeTag.equals(localName)) {
			readerInfo.setBarcode(str);
		}
		else if(readerIdTag.equals(localName)) {
			readerInfo.setReaderId(str);
		}

		if(rootTag.equals(localName)) {
			// For example, arrive 2, claim 1 and deadline 0 give a notice count of 3; a list
			// element that never appeared contributes its current field value, 0 for a new
			// handler.
			readerInfo.setNoticeCount(arriveCount+claimCount+deadlineCount);
		}
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
}
