// Stand-in for Minecraft's ComponentContents (not served here): what a component shows before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text these contents stand for (translations resolved). */
    String text();
}
