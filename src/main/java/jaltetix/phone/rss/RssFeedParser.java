/*
 * SAX handler that builds an RssChannel from an RSS document. startDocument creates a fresh
 * channel and placeholder item. startElement clears the text buffer and picks a state from the
 * element's local name. characters gathers text and writes the trimmed running text into the
 * current item, and into the channel for its first title, description, lastBuildDate or publisher.
 * Each closing item tag appends the current item to the channel. With acceptItems false, the parse
 * is aborted by an exception at the first item, so only channel metadata is read.
 */
package jaltetix.phone.rss;

import android.content.Context;

import jaltetix.phone.guide.AppConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssFeedParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	RssChannel channel;

	RssItem currentItem;

	String text = "";

	final int stateTitle = 1;
	final int stateLink = 2;
	final int stateDescription = 3;
	final int stateCategory = 4;
	final int statePubDate = 5;
	final int stateGuid = 6;
	final int stateLastBuildDate = 7;
	final int statePublisher = 8;

	/**
	 * State 0 means text in the current element is ignored.
	 */
	int currentState = 0;

	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * This flag is true while a channel field is receiving text, so later chunks of the same
	 * element keep updating that field. startElement resets it, so a later element cannot
	 * overwrite a channel field that is already set.
	 */
	private boolean fillingChannelText = false;

	private Context context;
	boolean acceptItems; // when false, parsing stops at the first item
	
	// ===========================================================
	// Constructors
	// ===========================================================
	public RssFeedParser(Context context, boolean acceptItems) {
		this.context = context;
		this.acceptItems = acceptItems;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public RssChannel getChannel() {
		return this.channel;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		this.channel = new RssChannel(this.context);
		this.currentItem = new RssItem();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes meta) throws SAXException {
		// Every start tag clears the buffer, so the buffer only ever holds text that has arrived
		// since the latest opening tag.
		currentState = 0;
		textBuffer.setLength(0);
		fillingChannelText = false;

		if (localName.equals("channel")) {

			return;
		}
		if (localName.equals("item")) {
			// The exception is what cuts the parse short. The channel built so far stays available
			// through getChannel.
			if (acceptItems == false)
				throw new SAXException("true");

			// Fields read before the first item, such as the channel title, went into the
			// placeholder item from startDocument, which is never added to the channel.
			currentItem = new RssItem();

			return;
		}
		if (localName.equals("title")) {
			currentState = stateTitle;
			return;
		}
		if (localName.equals("description")) {
			currentState = stateDescription;
			return;
		}
		if (localName.equals("link")) {
			currentState = stateLink;
			return;
		}
		if (localName.equals("category")) {
			currentState = stateCategory;
			return;
		}
		if (localName.equals("pubDate")) {
			currentState = statePubDate;
			return;
		}
		if (localName.equals("guid")) {
			currentState = stateGuid;
			return;
		}
		if (localName.equals("lastBuildDate")) {
			currentState = stateLastBuildDate;
			return;
		}
		// MetaField counts only when its name attribute equals DC.Publisher; any other MetaField
		// leaves state 0.
		if (localName.equals("MetaField")) {
			String test = meta.getValue("name");
			if( "DC.Publisher".equals(test)) {
				currentState = statePublisher;
			}
			return;
		}
		
		currentState = 0;

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Only closing item tags matter here. State is not reset at end tags, so whitespace after
		// a closing tag is appended and trimmed away, leaving the field unchanged.
		if (localName.equals("item")) {
			channel.addItem(currentItem);
			return;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may split one element's text into several calls. Appending and then rewriting the
		// whole trimmed text keeps the field complete, e.g. "Foo " then "Bar" gives "Foo", then
		// "Foo Bar".
		textBuffer.append(ch, start, length);

		String theString = textBuffer.toString().trim();

		switch (currentState) {
		case stateTitle:
			// The channel title comes from the first title element reached. Later titles see a
			// non-null channel title with the flag reset, so they update only the current item.
			if (channel.getTitle() == null || fillingChannelText) {
				channel.setTitle(theString);
				fillingChannelText = true;
				AppConfig.logIfEnabled("theString", theString);
			}

			currentItem.setTitle(theString);
			break;
		case stateLink:
			currentItem.setLink(theString);
			break;
		case stateDescription:
			if (channel.getDescription() == null || fillingChannelText) {
				channel.setDescription(theString);
				fillingChannelText = true;
			}
			currentItem.setDescription(theString);
			break;
		case stateCategory:
			currentItem.setCategory(theString);
			break;
		case statePubDate:
			currentItem.setPubDate(theString);
			break;
		case stateGuid:
			currentItem.setGuid(theString);
			break;
		case stateLastBuildDate:
			if (channel.getLastBuildDate() == null || fillingChannelText) {
				channel.setLastBuildDate(theString);
				fillingChannelText = true;
			}
			break;
		case statePublisher:
			if (channel.getPublisher() == null || fillingChannelText) {
				channel.setPublisher(theString);
				fillingChannelText = true;
			}
			break;
		}

	}
}
