// Stand-in for Minecraft's GuiGraphicsExtractor (not served here): no pixels; records each text, sprite, blit and fill for a check to read.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    // One recorded draw call; x and y are in GUI pixels after the current pose, w and h before it.
    public record Draw(String kind, float x, float y, int w, int h, int color, String text, Identifier texture) {
    }

    public final List<Draw> draws = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor() {
        this.guiWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        this.guiHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private void record(String kind, int x, int y, int w, int h, int color, String text, Identifier texture) {
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        draws.add(new Draw(kind, p.x, p.y, w, h, color, text, texture));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record("fill", Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0), color, null, null);
    }

    public void outline(int x, int y, int width, int height, int color) {
        record("outline", x, y, width, height, color, null, null);
    }

    /**
     * The shadow flag is ignored and not recorded, unlike the game, which draws a drop shadow when
     * it is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", x, y, font.width(text), font.lineHeight, color, text, null);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        record("text", x, y, font.width(text), font.lineHeight, color, text.getString(), null);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record("text", x, y, font.width(text), font.lineHeight, color, text.text(), null);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        record("blit", x, y, width, height, -1, null, texture);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        record("blit", x, y, width, height, color, null, texture);
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {
        record("sprite", x, y, width, height, color, null, sprite.name());
    }

    /**
     * Empty in this stub, so recorded draws are never clipped, unlike the game, where later draws
     * are cut to this rectangle until disableScissor.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        StringBuilder text = new StringBuilder();
        for (Component line : lines) {
            text.append(text.isEmpty() ? "" : "\n").append(line.getString());
        }
        draws.add(new Draw("tooltip", mouseX, mouseY, 0, lines.size() * font.lineHeight, -1, text.toString(), null));
    }
}
