// Stand-in for Brigadier's Suggestions (not served here): the suggested texts for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Plain texts here, while Brigadier keeps a range and Suggestion objects.
 */
public record Suggestions(List<String> texts) {
}
