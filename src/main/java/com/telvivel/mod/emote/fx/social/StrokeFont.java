/*
 * Holds a single-stroke font whose glyphs are polylines on a grid 4 units wide and 6 high, filled
 * once by the static block through def, and draws text onto any Surface that maps grid positions
 * to world points. clean reduces arbitrary text to characters that have glyphs, and width measures
 * the result. draw walks the string left to right and passes each polyline to stroke, which emits
 * a glow pass, a core pass and optional round caps through FxGeometry. draw still advances past a
 * character with no glyph, so unclean text leaves gaps.
 */
package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A one-stroke capital font and a planar writing surface.
 */
final class StrokeFont {

	/**
	 * Glyphs span x from 0 to 4, so each character step leaves 1.5 units of spacing.
	 */
	static final float ADVANCE = 5.5F;
	static final float HEIGHT = 6.0F;

	/**
	 * Each value is a list of polylines, each a flat x,y,x,y array in grid units; only the static
	 * block writes to it.
	 */
	private static final Map<Character, float[][]> GLYPHS = new HashMap<>();

	private StrokeFont() {
	}

	/**
	 * Polylines are separated by '|', points by single spaces, and coordinates by a comma; for
	 * example '1' yields two arrays, the stem and the foot. Defining the same character again
	 * replaces its earlier entry.
	 */
	private static void def(char c, String spec) {
		String[] lines = spec.split("\\|");
		float[][] out = new float[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			String[] pts = lines[i].trim().split(" ");
			float[] xy = new float[pts.length * 2];
			for (int k = 0; k < pts.length; k++) {
				String[] p = pts[k].split(",");
				xy[k * 2] = Float.parseFloat(p[0]);
				xy[k * 2 + 1] = Float.parseFloat(p[1]);
			}
			out[i] = xy;
		}
		GLYPHS.put(c, out);
	}

	/**
	 * Accents are removed by NFD decomposition and dropping combining marks, then the text is
	 * uppercased. Each run of characters without a glyph becomes one space, so "héllo wörld!"
	 * gives "HELLO WORLD!". Null gives "".
	 */
	static String clean(String text, int max) {
		if (text == null) {
			return "";
		}
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "")
				.toUpperCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder(Math.min(plain.length(), max));
		// Starting true means leading unsupported characters add no space; trim removes a trailing
		// one, so the result can be shorter than max.
		boolean space = true;
		for (int i = 0; i < plain.length() && sb.length() < max; i++) {
			char c = plain.charAt(i);
			if (GLYPHS.containsKey(c)) {
				sb.append(c);
				space = false;
			} else if (!space) {
				sb.append(' ');
				space = true;
			}
		}
		return sb.toString().trim();
	}

	static float width(String text) {
		// Drops the spacing after the last glyph: "AB" measures 2 * 5.5 - 1.5 = 9.5, which is the
		// right edge of B at 5.5 + 4.
		return text.isEmpty() ? 0F : text.length() * ADVANCE - 1.5F;
	}

	static float[][] glyph(char c) {
		return GLYPHS.get(c);
	}

	/** Reveal is measured in characters; a fractional value fades in the current glyph. */
	static void draw(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
			String text, Surface surface, double x0, double y0, float g, float lineWidth,
			int core, int glow, float alpha, float reveal) {
		if (alpha <= 0.003F) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			// Reveal 2.4 draws characters 0 and 1 fully, draws character 2 at 0.4 alpha and stops
			// at character 3.
			float shown = Math.min(1F, reveal - i);
			if (shown <= 0F) {
				break;
			}
			float[][] lines = GLYPHS.get(text.charAt(i));
			if (lines == null) {
				continue;
			}
			// The offset comes from the index, so a skipped character still takes up its slot.
			double ox = x0 + i * ADVANCE * g;
			for (float[] line : lines) {
				stroke(buffer, cam, left, up, line, surface, ox, y0, g,
						lineWidth, core, glow, alpha * shown);
			}
		}
	}

	static void stroke(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
			float[] line, Surface surface, double ox, double oy, float g,
			float lineWidth, int core, int glow, float alpha) {
		int n = line.length / 2;
		// Caps are omitted for thin lines below 0.03.
		boolean caps = lineWidth >= 0.03F;
		// Grid coordinates are scaled by g and offset before the surface maps them to world space.
		Vec3 prev = surface.at(ox + line[0] * g, oy + line[1] * g);
		if (caps) {
			FxGeometry.puff(buffer, cam, left, up, prev.x, prev.y, prev.z,
					lineWidth * 0.62F, core, glow, alpha, 6);
		}
		for (int k = 1; k < n; k++) {
			Vec3 next = surface.at(ox + line[k * 2] * g, oy + line[k * 2 + 1] * g);
			// A wide glow at 30% alpha is drawn first, and the core segment is then drawn over it.
			FxGeometry.segment(buffer, cam, left, up, prev, next,
					lineWidth * 2.8F, glow, alpha * 0.3F);
			FxGeometry.segment(buffer, cam, left, up, prev, next,
					lineWidth, core, alpha);
			if (caps) {
				FxGeometry.puff(buffer, cam, left, up, next.x, next.y, next.z,
						lineWidth * 0.62F, core, glow, alpha, 6);
			}
			prev = next;
		}
	}

	/** A flat surface spanned by two axis vectors from an origin. */
	static Surface plane(Vec3 origin, Vec3 x, Vec3 y) {
		// px and py are multiples of the axis vectors, so their lengths set the scale and their
		// angle sets any shear.
		return (px, py) -> origin.add(x.scale(px)).add(y.scale(py));
	}

	interface Surface {
		Vec3 at(double px, double py);
	}

	static {
		def('0', "1,0 3,0 4,1 4,5 3,6 1,6 0,5 0,1 1,0");
		def('1', "1,5 2,6 2,0|1,0 3,0");
		def('2', "0,5 1,6 3,6 4,5 4,4 0,0 4,0");
		def('3', "0,5 1,6 3,6 4,5 4,4 3,3 1.5,3|3,3 4,2 4,1 3,0 1,0 0,1");
		def('4', "3,0 3,6 0,2 4,2");
		def('5', "4,6 0,6 0,3.5 3,3.5 4,2.5 4,1 3,0 0,0");
		def('6', "4,5 3,6 1,6 0,5 0,1 1,0 3,0 4,1 4,2 3,3 0,3");
		def('7', "0,6 4,6 1,0");
		def('8', "1,3 0,4 0,5 1,6 3,6 4,5 4,4 3,3 1,3 0,2 0,1 1,0 3,0 4,1 4,2 3,3");
		def('9', "0,1 1,0 3,0 4,1 4,5 3,6 1,6 0,5 0,4 1,3 4,3");

		def('A', "0,0 0,4 2,6 4,4 4,0|0,2.5 4,2.5");
		def('B', "0,0 0,6 3,6 4,5 4,4 3,3 0,3|3,3 4,2 4,1 3,0 0,0");
		def('C', "4,5 3,6 1,6 0,5 0,1 1,0 3,0 4,1");
		def('D', "0,0 0,6 2,6 4,4 4,2 2,0 0,0");
		def('E', "4,6 0,6 0,0 4,0|0,3 3,3");
		def('F', "4,6 0,6 0,0|0,3 3,3");
		def('G', "4,5 3,6 1,6 0,5 0,1 1,0 3,0 4,1 4,3 2,3");
		def('H', "0,0 0,6|4,0 4,6|0,3 4,3");
		def('I', "1,6 3,6|2,6 2,0|1,0 3,0");
		def('J', "4,6 4,1 3,0 1,0 0,1");
		def('K', "0,0 0,6|4,6 0,2|1.3,3.3 4,0");
		def('L', "0,6 0,0 4,0");
		def('M', "0,0 0,6 2,3 4,6 4,0");
		def('N', "0,0 0,6 4,0 4,6");
		def('O', "1,0 3,0 4,1 4,5 3,6 1,6 0,5 0,1 1,0");
		def('P', "0,0 0,6 3,6 4,5 4,4 3,3 0,3");
		def('Q', "1,0 3,0 4,1 4,5 3,6 1,6 0,5 0,1 1,0|2.5,1.5 4,0");
		def('R', "0,0 0,6 3,6 4,5 4,4 3,3 0,3|2,3 4,0");
		def('S', "4,5 3,6 1,6 0,5 0,4 1,3 3,3 4,2 4,1 3,0 1,0 0,1");
		def('T', "0,6 4,6|2,6 2,0");
		def('U', "0,6 0,1 1,0 3,0 4,1 4,6");
		def('V', "0,6 2,0 4,6");
		def('W', "0,6 1,0 2,3 3,0 4,6");
		def('X', "0,0 4,6|0,6 4,0");
		def('Y', "0,6 2,3 4,6|2,3 2,0");
		def('Z', "0,6 4,6 0,0 4,0");

		def('\'', "2,6 2,4.5");
		def('.', "2,0.6 2,0");
		def(',', "2,0.6 1.4,-0.8");
		def('!', "2,6 2,2|2,0.6 2,0");
		def('?', "0,5 1,6 3,6 4,5 4,4 2,2.5 2,1.6|2,0.6 2,0");
		def('-', "1,3 3,3");
		def(':', "2,4.6 2,4|2,1.6 2,1");
		def('/', "0,0 4,6");
		def('&', "4,0 1,4 1,5 2,6 3,5 0,1.5 1,0 2,0 4,2");
		def('(', "3,6 2,5 2,1 3,0");
		def(')', "1,6 2,5 2,1 1,0");
		def('#', "1,0 1.5,6|2.5,0 3,6|0,2 4,2|0,4 4,4");
		def('+', "2,1 2,5|0,3 4,3");
	}
}
