/*
 * Holds named values handed between activities in one process-wide map, reached through a lazily
 * created singleton. Callers put an int, String or Class under a name and read it back through the
 * matching typed getter, which returns the caller's default when the name is absent.
 */
package solrerel.tsumego.common;

import java.util.HashMap;

public class ActivityTransitionExtra {
    private static ActivityTransitionExtra instance = null;

    public static ActivityTransitionExtra getInstance() {
        if (instance == null) instance = new ActivityTransitionExtra();
        return instance;
    }


    private HashMap<String, Object> extras = new HashMap<>();


    /**
     * Returns true only when the name was present and has been removed.
     */
    public boolean removeExtras(String name) {
        if (extras.containsKey(name)) {
            extras.remove(name);
            return true;
        } else {
            return false;
        }
    }

    public void clearExtras() {
        extras.clear();
    }

    public int getExtras(String name, int defaultInt) {
        // Parses the stored value's string form, so a stored String "12" also reads back as 12; a
        // non-numeric value throws NumberFormatException.
        return extras.containsKey(name) ? Integer.parseInt(extras.get(name).toString()) : defaultInt;
    }

    public String getExtras(String name, String defaultStr) {
        return extras.containsKey(name) ? extras.get(name).toString() : defaultStr;
    }

    public Class<?> getExtras(String name, Class<?> defaultClss) {
        // Throws ClassCastException if the name holds something other than a Class.
        return extras.containsKey(name) ? (Class<?>) extras.get(name) : defaultClss;
    }


    public void putExtras(String name, int data) {
        extras.put(name, data);
    }

    public void putExtras(String name, String data) {
        extras.put(name, data);
    }

    public void putExtras(String name, Class<?> clss) {
        extras.put(name, clss);
    }
}
