/*
 * Stand-in for the blur library graphics.image.effect.ImageEffect: no repository serves it. Only the chain
 * the app calls, with(context).strength(n).from(bitmap).into(imageView): the bitmap is shrunk by 4, blurred
 * there with three box-blur passes of radius strength / 4 (so about `strength` pixels at full size) and
 * set on the ImageView, which scales it back up. The source bitmap is left as it is.
 */
package graphics.image.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageEffect {

	private static final int SCALE = 4;
	private int strength = 10;
	private Bitmap source;

	private ImageEffect() {
	}

	public static ImageEffect with(Context context) {
		return new ImageEffect();
	}

	public ImageEffect strength(int strength) {
		this.strength = strength;
		return this;
	}

	public ImageEffect from(Bitmap bitmap) {
		source = bitmap;
		return this;
	}

	public void into(ImageView imageView) {
		int w = Math.max(1, source.getWidth() / SCALE), h = Math.max(1, source.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		int radius = Math.max(1, strength / SCALE);
		for (int pass = 0; pass < 3; pass++) {
			pixels = blurRows(pixels, w, h, radius);
			pixels = blurRows(pixels, h, w, radius);
		}
		Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		imageView.setImageBitmap(blurred);
	}

	/** Box blur along each row (running sums, edges clamped); writes the result transposed. */
	private static int[] blurRows(int[] in, int w, int h, int radius) {
		int[] out = new int[w * h];
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w, a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(w - 1, Math.max(0, i))];
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
				int add = in[row + Math.min(w - 1, x + radius + 1)], sub = in[row + Math.max(0, x - radius)];
				a += (add >>> 24) - (sub >>> 24);
				r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				b += (add & 0xff) - (sub & 0xff);
			}
		}
		return out;
	}
}
