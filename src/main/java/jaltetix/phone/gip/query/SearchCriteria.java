package jaltetix.phone.gip.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchCriteria implements Serializable
{
  private List<String> words = new ArrayList<String>();
  private String  label;
  private String  category; 
  private String  tag;
  private String  source;
  
  public void addWord(String word)
  {
    words.add(word);
  }
  
  public List<String> getWords()
  {
    return words;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setTag(String tag) {
    this.tag  = tag;
  }

  public void setSource(String source) {
    this.source = source;
  }
}
