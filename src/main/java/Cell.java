/**
 * One stage of /local.txt: the chart and audio base name, its title, artist and year. An encore
 * stage is locked (shown once its row is complete) and hidden (not needed to complete the row).
 * A stage with no saved count yet is starred as new.
 */
final class Cell {
    final String id;
    final String name;
    final String title;
    final String artist;
    final int year;
    final boolean locked;
    final boolean starred;
    final boolean hidden;

    Cell(String name, String title, String artist, int year, String id, String group, boolean starred, boolean encore, ProgressTracker progress) {
        this.name = name;
        this.title = title;
        this.artist = artist;
        this.year = year;
        this.id = (null == id) ? name : id;
        this.locked = encore;
        this.hidden = encore;
        boolean played = false;
        for (int level = 0; level < 3 && null != progress; level++) {
            for (int kind = 0; kind < 2; kind++) {
                if (progress.getCount(this, level, kind) > 0) {
                    played = true;
                }
            }
        }
        this.starred = starred || !played;
    }
}
