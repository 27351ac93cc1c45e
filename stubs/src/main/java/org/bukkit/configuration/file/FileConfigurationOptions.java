// Stand-in of the Bukkit API (not the real server API): whether comments are read and written with the file.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

    private boolean parseComments = true;

    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
