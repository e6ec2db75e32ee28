package jaltetix.phone.menu;

/**
 * Told the first date of the week that the date chooser shows.
 */
public interface MenuDateListener {
	void loadNews(String date);
}
