/*
 * Holds one feed item's text fields as plain strings; each starts null, and the setters store
 * values as given, without trimming or checks, so a getter returns null for any field the parser
 * never set.
 */
package jaltetix.phone.rss;

/**
 * One item of a feed, as RssFeedParser reads it.
 */
public class RssItem {
	private String title = null;
	private String link = null;
	private String description = null;
	private String category = null;
	private String pubDate = null;
	private String guid = null;

	public void setTitle(String value) {
		title = value;
	}

	public void setLink(String value) {
		link = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setCategory(String value) {
		category = value;
	}

	public void setPubDate(String value) {
		pubDate = value;
	}

	public void setGuid(String value) {
		guid = value;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getGuid() {
		return guid;
	}
}
