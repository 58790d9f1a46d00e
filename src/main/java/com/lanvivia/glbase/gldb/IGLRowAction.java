package com.lanvivia.glbase.gldb;

/**<p>This interface defines an {@code execute} method to be implemented by objects that are used to make database
 * updates for database table rows that need special processing.</p>
 */
public interface IGLRowAction {
    /**
     * Performs the row's special update. It takes no arguments, so any needed state must be held
     * by the implementing object.
     */
    void execute();
}
