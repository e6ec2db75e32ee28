/*
 * SAX handler that reads a reply's status attribute from the Root element, and the text and
 * optional messageType attribute of the Msg element. messageType stays "normal" unless Msg carries
 * that attribute. message stays null until a Msg element closes.
 */
package jaltetix.phone.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.guide.AppConfig;

public class MessageHandler extends DefaultHandler {

	private String status;

	private String message;
	private StringBuilder buffer;
	private final String rootTag = "Root";
	private final String statusAttr = "status";
	private final String msgTag = "Msg";
	public String messageType = "normal";

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (rootTag.equals(localName)) {
			// Status is null when Root has no status attribute.
			this.setStatus(attributes.getValue(statusAttr));
			AppConfig.logIfEnabled("de","attributes.getValue(TAG_ROOT_ATTR_STATUS)="
							+ attributes.getValue(statusAttr));
		} else if (msgTag.equals(localName)) {
			if(attributes.getValue("messageType") != null )
				messageType = attributes.getValue("messageType");
		}

		// A fresh buffer at every start tag means that, when Msg closes, the buffer holds only
		// text after the latest start tag, so a Msg of plain text yields exactly that text.
		buffer = new StringBuilder();

	}

	@Override
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String lastText = buffer.toString();
		if (msgTag.equals(localName)) {
			this.message = lastText;
			AppConfig.logIfEnabled("de", "msg=" + this.message);
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

}
