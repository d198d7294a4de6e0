/*
 * Colour helpers working on RGBA values with 0–255 channels and a 0–1 alpha. darken, lighten, spin
 * and grayscale convert to HSLA (hue in degrees, saturation and lightness 0–1), change one
 * component and convert back, so their results are truncated to whole channel values. fade, fadein
 * and mix work on the RGBA channels directly.
 */
package telvabex.catdv.server.restapi.logic;

public class CssColorUtils {
	
	public static class RGBA {
		public int r;
		public int g;
		public int b;
		public double a;
		
		private String colorName;
		
		public RGBA(int r, int g, int b, double a) {
			this.r = r;
			this.g = g;
			this.b = b;
			this.a = a;
		}
		
		public RGBA(int red, int green, int blue) {
			this(red, green, blue, 1.0);
		}
		
		/**
		 * "#f80" doubles each digit to ff, 88, 00, giving 255, 136, 0. Six or more digits read the
		 * first three pairs, and exactly eight also read alpha, "80" giving 128/255, about 0.5. A
		 * string without "#" is kept as a name with zero channels, and toString returns it
		 * unchanged.
		 */
		public RGBA(String color) {
			if(color.startsWith("#")) {
				String rgb = color.substring(1);
				if(rgb.length() == 3) {
					r = Integer.parseInt(rgb.substring(0, 1) + rgb.substring(0, 1), 0x10);
					g = Integer.parseInt(rgb.substring(1, 2) + rgb.substring(1, 2), 0x10);
					b = Integer.parseInt(rgb.substring(2, 3) + rgb.substring(2, 3), 0x10);
					a = 1.0;
				}
				else if (rgb.length() >= 6) {
					r = Integer.parseInt(rgb.substring(0, 2), 0x10);
					g = Integer.parseInt(rgb.substring(2, 4), 0x10);
					b = Integer.parseInt(rgb.substring(4, 6), 0x10);
					if(rgb.length() == 8) {
						a = Integer.parseInt(rgb.substring(6, 8), 0x10) / 255.0;
					}
					else {
						a = 1.0;
					}
				}
			}
			else {
				colorName = color;
			}
		}
		
		@Override
		public String toString() {
			return colorName == null? ("rgba(" + r + "," + g + "," + b + "," + a + ")") : colorName;
		}
		
	}

	public static class HSLA {
		public double h, s, l, a;
		
		public HSLA(RGBA rgb) {
			
			double r = rgb.r / 255.0, 
				   g = rgb.g / 255.0, 
				   b = rgb.b / 255.0;

            double max = Math.max(r, Math.max(g, b)),
            	   min = Math.min(r, Math.min(g, b)),
            	   d = max - min;

            l = (max + min) / 2.0;
            // Saturation depends on lightness: above 0.5 the channel span is divided by 2 - max -
            // min, otherwise by max + min.
            s = d == 0.0? 0.0 : l > 0.5 ? d / (2.0 - max - min) : d / (max + min);
            
            if(d != 0.0) {
            	// Pure red (255,0,0) gives d=1, l=0.5, s=1 and h=0; pure green gives (0-0)/1+2 =
            	// 2, which is 120 degrees. Adding 6 when g < b keeps a red-sector hue
            	// non-negative.
            	if(max == r) {
            		h = (g - b) / d + (g < b? 6 : 0);
            	}
            	else if(max == g) {
            		h = (b - r) / d + 2.0;
            	}
            	else {
            		h = (r - g) / d + 4.0;
            	}
            	h = (h / 6.0) * 360.0;
            }
            else {
            	h = 0.0;
            }
            
            a = rgb.a;
		}		
		
		public RGBA toRGBA() {
			
			// Overwrites this object's h, s, l and a: h is turned from degrees into a 0–1
			// fraction, so a second call on the same HSLA would rescale the hue again. A negative
			// hue stays negative after % and is wrapped by hslaHue.
			h = (h % 360.0) / 360.0;
			s = CssColorUtils.constrain(s);
			l = CssColorUtils.constrain(l);
			a = CssColorUtils.constrain(a);

			// With l=0.5 and s=1, m2 is 1 and m1 is 0, so each hue offset yields a full or zero
			// channel.
			double m2 = l <= 0.5 ? l * (s + 1.0) : l + s - l * s;
			double m1 = l * 2.0 - m2;

			// Channels are truncated, not rounded: 0.5 × 255 = 127.5 becomes 127.
			int r = (int)(hslaHue(h + 1.0 / 3.0, m1, m2) * 255.0);
			int g = (int)(hslaHue(h, m1, m2) * 255.0);
			int b = (int)(hslaHue(h - 1.0 / 3.0, m1, m2) * 255.0);
			
			return new RGBA(r, g, b, a);
		}
		
		
		private double hslaHue(double h, double m1, double m2) {
			// Wraps h by one step toward 0–1 before picking the piecewise segment.
			h = h < 0? h + 1.0 : (h > 1.0 ? h - 1.0 : h);
			if(h * 6.0 < 1.0 ) {
				return m1 + (m2 - m1) * h * 6.0;
			}
	   		else {
	   			if (h * 2.0 < 1.0) {
	   				return m2;
	   			}
	   			if (h * 3.0 < 2.0) {
	   				return m1 + (m2 - m1) * ((2.0f / 3.0f) - h) * 6.0;
	              }
		   		else {
		   			return m1;
		   		}
	   		}
		}
	}
	
	public static RGBA rgba(double r, double g, double b, double a) {
		return new RGBA((int)r, (int)g, (int)b, a);
	}
	
    public static double red(RGBA color) {
    	return color.r;
    }
    
    public static double green(RGBA color) {
    	return color.g;
    }
    
    public static double blue(RGBA color) {
    	return color.b;
    }

    public static double alpha(RGBA color) {
    	return color.a;
    }
	
    public static RGBA fade(RGBA color, double percentage) {
    	// Sets alpha to the given value rather than adjusting it; fadein adds to the current alpha
    	// and clamps to 1.
    	return new RGBA(color.r, color.g, color.b, percentage);
    }
    
    
    public static RGBA fadein(RGBA color, double percentage) {
        return new RGBA(color.r, color.g, color.b, constrain(color.a + percentage));
    }	
    
    public static RGBA darken(RGBA color, double percentage) {
    	HSLA hsla = new HSLA(color);
    	// percentage is a fraction of the 0–1 lightness scale: 0.1 takes l from 0.5 to 0.4.
    	hsla.l = constrain(hsla.l - percentage);
    	return hsla.toRGBA();
    }
    
    public static RGBA lighten(RGBA color, double percentage) {
    	HSLA hsla = new HSLA(color);
    	hsla.l = constrain(hsla.l + percentage);
    	return hsla.toRGBA();
    }
    
    public static RGBA spin(RGBA color, double angle) {
    	HSLA hsla = new HSLA(color);
        // hue stays in degrees; toRGBA normalises it
        hsla.h = (hsla.h + angle) % 360.0;
    	return hsla.toRGBA();
    }
    
    private static double constrain(double d) {
		return Math.min(1,  Math.max(0,  d));
	}

	public static RGBA mix(RGBA color, RGBA referenceColor, double percentage) {
    	HSLA hsla = new HSLA(color);
    	HSLA hslaRef = new HSLA(referenceColor);
    	
    	// When the colour is darker than the reference, its weight is cut to 60%, so 0.5 becomes
    	// 0.3 and the result leans toward the reference.
    	if(hsla.l < hslaRef.l) {
    		percentage *= 0.6;
    	}
    	
    	RGBA mixed = new RGBA(
    			mix(color.r, referenceColor.r, percentage),
    			mix(color.g, referenceColor.g, percentage),
    			mix(color.b, referenceColor.b, percentage),
    			mix(color.a, referenceColor.a, percentage));
    	
    	return mixed;
    }
    
    private static int mix(int a, int b, double weight) {
    	// The weight applies to a: a=200, b=100 and weight 0.5 give 150.
    	return (int)Math.round(a * weight + b * (1.0 - weight));
    }

    private static double mix(double a, double b, double weight) {
    	return a * weight + b * (1.0 - weight);
    }

    public static RGBA grayscale(RGBA color) {
    	HSLA hsla = new HSLA(color);
    	// With zero saturation m1 and m2 both equal l, so all three channels come out the same.
    	hsla.s = 0.0;
    	return hsla.toRGBA();
    }
    
    public static RGBA foreground(RGBA background) {
    	HSLA hslBackground = new HSLA(background);
    	// Mid grey (128,128,128) has l of about 0.502, below 0.65, so it gets white text.
    	if(hslBackground.l < 0.65) {
    		return new RGBA("#FFFFFF");
    	}
    	else {
    		return new RGBA("#000000");
    	}
    }

}
