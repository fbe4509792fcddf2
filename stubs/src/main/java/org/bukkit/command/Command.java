// Stand-in for the Paper API: a command with its description and usage text.
package org.bukkit.command;

public abstract class Command {

    protected String description = "";
    protected String usageMessage;

    protected Command(String name) {
        usageMessage = "/" + name;
    }

    public Command setDescription(String description) {
        this.description = description;
        return this;
    }

    public Command setUsage(String usage) {
        usageMessage = usage;
        return this;
    }
}
