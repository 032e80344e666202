// Stand-in for the Bukkit API's Command (Bukkit is not served): the command handed to onCommand.
package org.bukkit.command;

public class Command {
}
