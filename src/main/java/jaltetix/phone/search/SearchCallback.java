/*
 * onSearch receives the keyword entered for a search.
 */
package jaltetix.phone.search;

public interface SearchCallback
{
  void onSearch(String keyword);
}
