/*
 * Gives the id and title by which a library item is opened and shown.
 */
package melnevex.lib.ookbeeme.service.model;

/** An item a user can hold in the library and open (AudioLauncher takes these). */
public interface LibraryItem {

    String getItemId();

    String getTitle();
}
