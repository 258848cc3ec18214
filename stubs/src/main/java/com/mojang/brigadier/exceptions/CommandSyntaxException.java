// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (com.mojang:brigadier is not
// served here): a parse or run failure with its message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
