/*
 * Holds category fields and a list of cover image strings as a serializable value object. Callers
 * fill it through setters and addCoverImage, and read back the code, name and image list.
 */
package jaltetix.phone.gip.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchCriteria implements Serializable
{
  /**
   * Starts empty rather than null, so addCoverImage can append at once. getCoverImages returns
   * this same list, so changes made through it show up here.
   */
  private List<String> coverImages = new ArrayList<String>();
  private String  catCode;
  private String  catName; 
  private String  catCount;
  private String  xqCondition;
  
  public void addCoverImage(String coverImage)
  {
    coverImages.add(coverImage);
  }
  
  public List<String> getCoverImages()
  {
    return coverImages;
  }

  public String getCatCode() {
    return catCode;
  }

  public void setCatCode(String catCode) {
    this.catCode = catCode;
  }

  public String getCatName() {
    return catName;
  }

  public void setCatName(String catName) {
    this.catName = catName;
  }

  public void setCatCount(String catCount) {
    this.catCount  = catCount;
  }

  public void setXqCondition(String xqCondition) {
    this.xqCondition = xqCondition;
  }
}
