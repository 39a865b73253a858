/*
 * Recolors an image toward a theme color. The most frequent non-transparent color is replaced
 * outright, every other pixel is blended, and each pixel keeps its alpha.
 */
package com.fenvaza.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

public class ImageUtils {


	public static Color getMajoirtyColor(BufferedImage image) {

		Color majorityColor = null;

		HashMap<Color, ObjectHolder<Integer>> colorCounts = new HashMap<Color, ObjectHolder<Integer>>();

		for (int x = 0; x < image.getWidth(); x++) {

		    for (int y = 0; y < image.getHeight(); y++) {

		        // Color equality includes alpha, so the same RGB at a different transparency is
		        // counted separately.
		        Color pixelColor = new Color(image.getRGB(x, y), true); // Get alpha

		        if (pixelColor.getAlpha() != 0) { // Check if not transparent

			        // Increment color count

		        	ObjectHolder<Integer> c = colorCounts.get(pixelColor);

		        	if (c == null) {

		        		c = new ObjectHolder<Integer>(0);

		        		colorCounts.put(pixelColor, c);

		        	}

		        	c.value ++;

		        	// The strict comparison keeps whichever color reached a count first on ties.
		        	// The result stays null when every pixel is transparent or the image is empty.
		        	if (majorityColor == null || colorCounts.get(majorityColor).value < c.value) {

		        		majorityColor = pixelColor;

		        	}

		        }

		    }

		}

		return majorityColor;

	}


	public static BufferedImage applyTheme(BufferedImage image, Color color) {

		Color majorityColor = getMajoirtyColor(image);

		for (int x = 0; x < image.getWidth(); x++) {

		    for (int y = 0; y < image.getHeight(); y++) {

		        Color pixelColor = new Color(image.getRGB(x, y), true);

		        int r,g,b;

		        if (pixelColor.equals(majorityColor)) {

		            r = color.getRed();
		            g = color.getGreen();
		            b = color.getBlue();

		        } else {

		            float oldColorWeight = 0.2f;

		            // Keeps 20% of the old channel and 80% of the theme, so old 100 with theme 200
		            // gives 20 + 160 = 180.
		            r = mix(pixelColor.getRed(), oldColorWeight, color.getRed());
		            g = mix(pixelColor.getGreen(), oldColorWeight, color.getGreen());
		            b = mix(pixelColor.getBlue(), oldColorWeight, color.getBlue());

		        }

		        int a = pixelColor.getAlpha();

		        int rgba = (a << 24) | (r << 16) | (g << 8) | b;

		        // Pixels are written back into the same image, which is also the return value.
		        image.setRGB(x, y, rgba);

		    }

		}

		return image;

	}

	private static int mix(int c1, float percent, int c2) {

		return (int) (c1 * percent + c2 * (1-percent));

	}

}
