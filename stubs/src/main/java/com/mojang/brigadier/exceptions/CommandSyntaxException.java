// Stand-in for Brigadier's CommandSyntaxException (not served here): a parse or command error with its position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** A command failure that is not tied to a position in the input. */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public int getCursor() {
        return cursor;
    }

    /** The message, followed by where in the input it happened: "... at position 5: foo b<--[HERE]". */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) {
            return message;
        }
        int from = Math.max(0, cursor - 10);
        return message + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
