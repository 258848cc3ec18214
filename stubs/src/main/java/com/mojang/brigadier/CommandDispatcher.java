// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher (com.mojang:brigadier is not served here):
// keeps the registered tree, parses a typed line word by word (literals, then typed arguments) and runs the
// command of the node the line ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // A root literal registered twice replaces the earlier node here, while brigadier merges
        // their children.
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = descend(root, reader, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> descend(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument");
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Children are tried in registration order, so an argument added before a literal can take
        // that literal's word; brigadier tries a matching literal first.
        for (CommandNode<S> child : node.getChildren().values()) {
            reader.setCursor(start);
            try {
                if (child.getType() == null) {
                    if (!reader.readUnquotedString().equals(child.getName())) {
                        continue;
                    }
                } else {
                    arguments.put(child.getName(), child.getType().parse(reader));
                }
                return descend(child, reader, arguments);
            } catch (CommandSyntaxException e) {
                arguments.remove(child.getName());
                if (error == null) {
                    error = e;
                }
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command");
    }
}
