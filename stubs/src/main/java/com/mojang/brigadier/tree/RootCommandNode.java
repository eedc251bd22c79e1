// Stand-in for Mojang Brigadier (not served): RootCommandNode, the nameless top of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true, null); }

    @Override public String getName() { return ""; }

    @Override public void parse(StringReader reader, CommandContextBuilder<S> context) { }
}
