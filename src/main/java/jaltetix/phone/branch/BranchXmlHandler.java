/*
 * Parses branch XML with SAX into a list of KeepSiteBranch objects plus the status attribute of
 * the Root element. startElement clears the text buffer and opens a new branch at each Branch tag.
 * characters collects the element's text, and endElement copies that text into the matching field
 * of the current branch. At the closing Branch tag, endElement appends the branch to the list.
 * Read getBranches and getRootStatus only after the parse finishes.
 */
package jaltetix.phone.branch;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BranchXmlHandler extends DefaultHandler{

	private final String rootTag="Root";
	private final String statusAttr="status";
	
	private final String branchTag="Branch";
		private final String nameTag="Name";
		private final String districtTag="District";
		private final String strokeCountTag="StrokeCount";
		private final String keepsiteIdTag="KeepsiteId";
		private final String longitudeTag="Longitude";
		private final String latitudeTag="Latitude";
		private final String addressTag="Address";
		private final String telTag="Tel";
		private final String periodTag="Period";
	
	/**
	 * Recreated at every start tag, so at an end tag it holds only text seen since the most recent
	 * start tag, which for a leaf element is its own text.
	 */
	private StringBuilder textBuffer;
	private KeepSiteBranch currentBranch;
	private String rootStatus;
	/**
	 * Not cleared between parses, so one handler instance serves one document.
	 */
	private List<KeepSiteBranch> branches = new ArrayList<KeepSiteBranch>();
	
	public BranchXmlHandler() {
        super();
	};

	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		textBuffer = new StringBuilder();
		if (localName.equals(rootTag)){
			rootStatus = attributes.getValue(statusAttr);
		}else if (localName.equals(branchTag)){
			currentBranch = new KeepSiteBranch();
		}
    }
	
    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node over several calls, so the pieces are appended rather than
        // assigned.
        textBuffer.append(ch, start, length);
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException{
    	String sValue = textBuffer.toString();
    	if (localName.equals(nameTag)){
    		currentBranch.setName(sValue);
    	}else if (localName.equals(districtTag)){
    		currentBranch.setDistrict(sValue);
    	}else if (localName.equals(strokeCountTag)){
    		currentBranch.setStrokeCount(sValue);
    	}else if (localName.equals(keepsiteIdTag)){
    		currentBranch.setKeepsiteId(sValue);
    	}else if (localName.equals(longitudeTag)){
    		currentBranch.setLongitude(sValue);
    	}else if (localName.equals(latitudeTag)){
    		currentBranch.setLatitude(sValue);
    	}else if (localName.equals(addressTag)){
    		currentBranch.setAddress(sValue);
    	}else if (localName.equals(telTag)){
    		currentBranch.setTel(sValue);
    	}else if (localName.equals(periodTag)){
    		currentBranch.setPeriod(sValue);
    	}else if (localName.equals(branchTag)){
    		branches.add(currentBranch);
    	}
    }
    
    public List<KeepSiteBranch> getBranches(){
    	return this.branches;
    }
    public String getRootStatus(){
    	return this.rootStatus;
    }
    
    
}
