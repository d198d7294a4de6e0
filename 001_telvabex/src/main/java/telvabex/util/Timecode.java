/*
 * Represents a time position or length as a signed frame count paired with a short format code,
 * and converts it to and from frame counts in other formats, seconds, movie-time units, packed BCD
 * and text. Text comes in through newTimecode(String), which picks a format from the punctuation;
 * stringToFrames and parseFigures then split it into fields, and componentsToFrames turns those
 * into a count. Text goes out through getText, framesToString and getComponents, and the
 * drop-frame codes take their own arithmetic in getComponentsDF and componentsToFramesDF.
 * newTimecode(int, short) hands out shared instances from per-format zero constants and a ten-slot
 * ring of recent values. Static fields hold the default formats, display flags, the 60 fps switch
 * and a one-shot warning flag, and every instance reads them; the count and field constructors
 * wrap hours of 24 or more back into the day.
 */
package telvabex.util;

import java.util.StringTokenizer;

/**
   A Timecode is an integer number of frames, with a basis (format)
   for when converting to human readable form.  If the format == 100,
   then frames is centiseconds.

   Timecodes can be negative.
*/
public class Timecode implements Comparable
{

   // -------------------------------------------------- Static Stuff ---

   // constants representing frame rates
   public static final short WHOLE_SECONDS_FORMAT = 1;
   public static final short DECIMAL_FORMAT = 1 * 10;  // fps/10

   /**
    * Codes below 1000 are the frame rate itself. Codes above 1000 carry the rate times 100, and
    * (code + 9) / 100 gives the whole rate used for component arithmetic, e.g. 3000 gives 30 and
    * 2398 gives 24.
    */
   public static final short P15_FORMAT = 15;
   public static final short P24_NTSC_FORMAT = 23 * 100 + 98;
   public static final short P24_FORMAT = 24;
   public static final short PAL_FORMAT = 25;
   public static final short NTSC_DF_FORMAT = 2997;
   public static final short NTSC_NDF_FORMAT = 30 * 100;
   public static final short NTSC_EXACT_FORMAT = 30;
   public static final short P50_FORMAT = 50;
   public static final short P60_NTSC_DF_FORMAT = 5994;
   public static final short P60_NTSC_NDF_FORMAT = 60 * 100;
   public static final short P60_FORMAT = 60;

   public static final short HUNDREDTHS_FORMAT = 1 * 100;  // fps/100

   /**
    * Order matters: getClosestFormatForFPS keeps the earlier entry on a tie, so NTSC_DF_FORMAT
    * wins over NTSC_NDF_FORMAT when both map to 29.97.
    */
   public static final short[] AllFormats =
   {
      WHOLE_SECONDS_FORMAT,
      DECIMAL_FORMAT,

      P15_FORMAT,
      P24_NTSC_FORMAT,
      P24_FORMAT,
      PAL_FORMAT,
      NTSC_DF_FORMAT,
      NTSC_NDF_FORMAT,
      NTSC_EXACT_FORMAT,
      P50_FORMAT,
      P60_NTSC_DF_FORMAT,
      P60_NTSC_NDF_FORMAT,
      P60_FORMAT,

      HUNDREDTHS_FORMAT
   };

   // default format; derived from DefaultNonDropFormat by resetDefault()
   public static short DefaultFormat;

   // non drop frame format; used as default when parsing strings with no format hint
   public static short DefaultNonDropFormat;

   private static final boolean SHOW_FORMAT = false;

   // compare warns when a plain comparison and a 24 hour wrapped comparison disagree
   private static final boolean WRAP24 = true;

   /**
    * When false, framesToString rounds hundredths to the nearest tenth and shows one decimal
    * digit.
    */
   public static boolean longHundrethsDisplay = true;

   /**
    * When true, framesToString pads single-digit hours with one zero, e.g. "01:00:00:00".
    */
   public static boolean showLeadingZero = false;

   /**
    * When true, the 24 fps formats show their frame field after a colon instead of an apostrophe.
    */
   public static boolean noApostrophes = false;

   /**
    * Selects 60-based frame numbering for the 59.94 formats: framesToString shows 60-based fields,
    * and componentsToFrames and stringToFrames count drop-frame labels at 60 per second.
    */
   public static boolean use60Fps = false;

   /**
    * Text cached by getText; null until first needed, and cleared when normalise changes the
    * count.
    */
   private String string;

   /**
    * Signed count in the format's units; the constructors keep its magnitude under 24 hours.
    */
   private int frames;

   private short format;

   /**
    * Hour count before normalise wrapped it into the day, or zero when no wrap happened; read by
    * wasInvalid.
    */
   private short invalidHours;

   /**
    * Zero in tenths of a second; a separate object from the cached ZERO_10, so flush does not
    * refresh its text.
    */
   public static final Timecode ZERO = new Timecode(0, DECIMAL_FORMAT);

   /**
    * A sentinel value used to mean "various values".
    */
   public static final Timecode VARIOUS = new Timecode();

   /**
    * Creates one throwaway instance on the first call and returns the stored Class afterwards.
    */
   public static Class getStaticClass()
   {
      if (staticClass == null)
         staticClass = new Timecode().getClass();
      return staticClass;
   }

   private static Class staticClass;

   /**
    * Leaves frames and format at zero; used only for VARIOUS and getStaticClass.
    */
   private Timecode()
   {
   }

   /**
    * Suppress warning about negative frames.
    */
   public static void suppressWarning()
   {
      // applies to next newTimecode only
      suppressWarning = true;
   }

   /**
    * Set by suppressWarning and cleared at the end of the private count constructor. Calls
    * answered from the zero constants or the recent ring do not clear it, so it stays set until
    * that constructor next runs.
    */
   private static boolean suppressWarning;

   /**
    * Linear search of AllFormats, so only the listed codes pass; zero and rates such as 12 fail.
    */
   public static boolean isValidFormat(short format)
   {
      for (int i = 0; i < AllFormats.length; i++)
      {
         if (format == AllFormats[i])
            return true;
      }

      return false;
   }

   /**
    * Counts 23.976 as non-drop NTSC alongside the 29.97 and 59.94 non-drop codes.
    */
   public boolean isNonDropNTSC()
   {
      return format == NTSC_NDF_FORMAT || format == P60_NTSC_NDF_FORMAT || format == P24_NTSC_FORMAT;
   }

   public boolean isDropFrame()
   {
      return format == NTSC_DF_FORMAT || format == P60_NTSC_DF_FORMAT;
   }

   /**
    * Tries narrow NTSC windows first, then rounds to the nearest whole rate, and returns zero if
    * that rate is not a listed code: 12.0 gives 0, while 25.0 gives PAL_FORMAT.
    */
   public static short getFormatForFPS(double fps, boolean dropFrame)
   {
      if (fps > 29.95 && fps < 29.99)
         return dropFrame ? NTSC_DF_FORMAT : NTSC_NDF_FORMAT;
      // With dropFrame set, rates down to 29.8 still count as 29.97 drop frame. Without it, such
      // rates fall through to rounding, so 29.9 becomes NTSC_EXACT_FORMAT.
      if (fps > 29.8 && fps < 29.99 && dropFrame)
         return NTSC_DF_FORMAT;

      if (fps > 59.92 && fps < 59.96)
         return dropFrame ? P60_NTSC_DF_FORMAT : P60_NTSC_NDF_FORMAT;
      // Double rates map to the base format: about 119.88 picks a 59.94 code and about 47.95 picks
      // 23.976, while 120 maps to P60_FORMAT and 48 to P24_FORMAT.
      if (fps > (2 * 59.92) && fps < (2 * 59.96))
         return dropFrame ? P60_NTSC_DF_FORMAT : P60_NTSC_NDF_FORMAT;
      if (fps > 119.9 && fps < 120.1)
         return P60_FORMAT; //NOTE: could also be P60_NTSC_NDF_FORMAT

      if (fps > 23.97 && fps < 23.99)
         return P24_NTSC_FORMAT;
      if (fps > (2 * 23.97) && fps < (2 * 23.99))
         return P24_NTSC_FORMAT;
      if (fps > (2 * 23.99) && fps < (2 * 24.01))
         return P24_FORMAT;

      // Adding 0.5 before the cast rounds to the nearest rate, e.g. 24.6 gives 25.
      short fmt = (short)(fps+0.5);
      if (isValidFormat(fmt))
         return fmt;

      else
         return 0;
   }

   /**
    * Integer-rate variant: dropFrame turns 30 into 29.97 drop frame, 60 into 59.94 drop frame and
    * 24 into 23.976. Any other listed code is returned as given and anything else as zero.
    */
   public static short getFormatForFPS(short fps, boolean dropFrame)
   {
      if (fps == 30)
         return dropFrame ? NTSC_DF_FORMAT : NTSC_EXACT_FORMAT;

      if (fps == 60)
         return dropFrame ? P60_NTSC_DF_FORMAT : P60_FORMAT;

      if (fps == 24)
         return dropFrame ? P24_NTSC_FORMAT : P24_FORMAT;

      if (isValidFormat(fps))
         return fps;
      else
         return 0;
   }

   /**
    * Find the format whose frame rate is closest to the given value;
    * hundredths if none is within one frame per second.
    */
   public static short getClosestFormatForFPS(double fps)
   {
      // Starts far above any real difference, so the first format always becomes the first
      // candidate.
      double bestDiff = 1e10;
      short bestFormat = AllFormats[0];

      for (int i = 0; i < AllFormats.length; i++)
      {
         double f = getFPSForFormat(AllFormats[i]);
         double diff;
         if (f < fps)
         {
            diff = fps - f;
         }
         else
         {
            diff = f - fps;
         }

         // The strict comparison keeps the earlier entry on ties, so 29.97 resolves to
         // NTSC_DF_FORMAT.
         if (diff < bestDiff)
         {
            bestDiff = diff;
            bestFormat = AllFormats[i];
         }
      }

      // Example: 48.0 is nearest to 50, a gap of 2 that exceeds one, so HUNDREDTHS_FORMAT is
      // returned; 29.5 returns NTSC_DF_FORMAT, 0.47 away.
      if (bestDiff > 1.0)
         return HUNDREDTHS_FORMAT;
      else
         return bestFormat;
   }

   /**
    * Nominal rate used by most frame and seconds arithmetic here: 29.97, 59.94 and 23.976 for the
    * NTSC codes, otherwise the code itself. That makes WHOLE_SECONDS_FORMAT, DECIMAL_FORMAT and
    * HUNDREDTHS_FORMAT count seconds, tenths and hundredths.
    */
   public static double getFPSForFormat(short tcFmt)
   {
      return tcFmt == NTSC_NDF_FORMAT || tcFmt == NTSC_DF_FORMAT
         ? 29.97 : tcFmt == P60_NTSC_NDF_FORMAT || tcFmt == P60_NTSC_DF_FORMAT
         ? 59.94 : tcFmt == P24_NTSC_FORMAT
         ? 23.976 : tcFmt;
   }

   /**
    * Uses the 1000/1001 ratio instead of decimal approximations. The drop-frame codes reach the
    * tcFmt > 1000 case, where 2997 rounds to 30 and 5994 to 60 before the division.
    */
   public static double getFPSForFormatExact(short tcFmt)
   {
      return tcFmt == NTSC_NDF_FORMAT
         ? 30.0 / 1.001 : tcFmt == P60_NTSC_NDF_FORMAT
         ? 60.0 / 1.001 : tcFmt == P24_NTSC_FORMAT
         ? 24.0 / 1.001 : tcFmt > 1000
         ? round( ( tcFmt ) / 100.0 ) / 1.001 : tcFmt;
   }

   /**
    * @return fps exactly as x/y
    */
   public static int[] getFPSForFormatRational(short tcFmt)
   {
      // The same rates as a numerator and denominator pair, e.g. NTSC_DF_FORMAT gives 30000/1001
      // and PAL_FORMAT gives 25/1.
      return tcFmt == NTSC_NDF_FORMAT
         ? new int[]{30000,1001} : tcFmt == P60_NTSC_NDF_FORMAT
         ? new int[]{60000,1001} : tcFmt == P24_NTSC_FORMAT
         ? new int[]{24000,1001} : tcFmt > 1000
         ? new int[]{round( ( tcFmt ) / 100.0 )*1000,1001} : new int[]{tcFmt,1};
   }

   /**
    * Two-decimal rate for display: codes above 1000 divide by 100, so 2398 gives 23.98 where
    * getFPSForFormat gives 23.976.
    */
   public static double getRoundedFPSForFormat(short tcFmt)
   {
      return tcFmt == NTSC_NDF_FORMAT
         ? 29.97 : tcFmt == P60_NTSC_NDF_FORMAT
         ? 59.94 : tcFmt > 1000
         ? tcFmt / 100.0 : tcFmt;
   }

   /**
    * Whole rate that one timecode second is labelled with. Non-drop NTSC codes give 30, 60 or 24
    * through integer (code + 9) / 100. Drop-frame codes and plain rates return their rounded rate,
    * e.g. 29.97 for NTSC_DF_FORMAT.
    */
   public static double getNominalFPSForFormat(short tcFmt)
   {
      if ( tcFmt==NTSC_DF_FORMAT || tcFmt==P60_NTSC_DF_FORMAT || tcFmt<1000 )
      {
         return getRoundedFPSForFormat(tcFmt);
      }

      int nom = tcFmt+9;
      return nom / 100;
   }

   public double getRoundedFPS()
   {
      return getFPSForFormat(format);
   }

   public double getExactFPS()
   {
      return getFPSForFormatExact(format);
   }

   /**
    * Frames per labelled second, e.g. 2997 and 3000 both give 30.
    */
   public int getWholeFPS()
   {
      return format < 1000 ? format : (format + 9) / 100;
   }

   /**
    * The fields are not range-checked, so 0:90:00:00 yields the same count as 1:30:00:00, and
    * normalise then wraps hours of 24 or more. A non-drop format outside AllFormats makes
    * normalise throw IllegalArgumentException, and this path warns on a negative result whether or
    * not suppressWarning was called.
    */
   public Timecode(int h, int m, int s, int f, short format)
   {
      this.format = format;
      frames = componentsToFrames(h, m, s, f, format);

      if (frames < 0)
      {
         StackTrace.printWarning("negative timecode " + h + ":" + m + ":" + s + ":" + f + "/" + format);
      }

      normalise();
   }

   public static Timecode newTimecode(String s)
   {
      return newTimecode(s, (short)0);
   }

   /**
    * Reads four packed BCD bytes, hours in the top byte down to frames in the low byte; -1 means
    * no value and yields null.
    */
   public static Timecode fromSMPTE(int value, short format)
   {
      if (value == -1)
         return null;
      int h = (value >> 24) & 0xff;
      int m = (value >> 16) & 0xff;
      int s = (value >> 8) & 0xff;
      int f = value & 0xff;
      if (h < 0) h += 256;
      if (m < 0) m += 256;
      if (s < 0) s += 256;
      if (f < 0) f += 256;
      // Each byte holds two decimal digits, e.g. 0x23 gives 2 * 10 + 3 = 23, so 0x01203015 decodes
      // to 1:20:30, frame 15.
      h = 10 * (h / 16) + (h % 16);
      m = 10 * (m / 16) + (m % 16);
      s = 10 * (s / 16) + (s % 16);
      f = 10 * (f / 16) + (f % 16);
      // The frame limit is 29 for every format; out-of-range values are printed and give null.
      if (h > 23 || m > 59 || s > 59 || f > 29)
      {
         System.out.println("Bad smpte timecode 0x" + Integer.toHexString(value));
         return null;
      }

      return new Timecode(h, m, s, f, format);
   }

   /**
    * Null or empty text gives null. The format comes from the text itself; defaultFormat only
    * chooses between related codes or parses bare digits. Parse errors surface as
    * IllegalArgumentException from stringToFrames.
    */
   public static Timecode newTimecode(String string, short defaultFormat)
   {
      if (string == null || string.length() == 0)
      {
         return null;
      }

      int numColons = Util.countChar(string, ':');
      short format;
      // Checks run in order. A semicolon after the first character means drop frame and an
      // apostrophe means 24 fps. A point with two or three characters after it means hundredths,
      // and any other point past the first character means tenths. Otherwise the colon count
      // decides. Example: "1:02:03.45" is hundredths and "1:02:03.4" is tenths.
      if (string.indexOf(';') > 0)
      {
         // Drop-frame text stays at 59.94 only when the caller passed that code; every other
         // default gives 29.97.
         format = defaultFormat == P60_NTSC_DF_FORMAT
            ? P60_NTSC_DF_FORMAT : NTSC_DF_FORMAT;
      }
      else if (string.indexOf('\'') > 0)
      {
         format = defaultFormat == P24_NTSC_FORMAT
            ? P24_NTSC_FORMAT : P24_FORMAT;
      }
      else if (string.indexOf('.') >= 0 && (string.indexOf('.') == string.length() - 3 ||
         string.indexOf('.') == string.length() - 4))
      {
         // 1 or 2 char after (so long format)
         format = HUNDREDTHS_FORMAT;
      }
      else if (string.indexOf('.') > 0)
      {
         format = DECIMAL_FORMAT;
      }
      else if (numColons == 2)
      {
         // Two colons without other markers are whole seconds, e.g. "1:02:03" is one hour, two
         // minutes, three seconds.
         format = WHOLE_SECONDS_FORMAT;
      }
      else if (numColons == 1)
      {
         // guess mm:ss
         format = WHOLE_SECONDS_FORMAT;
         // Appending ":00" gives three whole-seconds fields that parseFigures reads as hours,
         // minutes and seconds, so "12:30" becomes 12 hours 30 minutes.
         string = string + ":00";
      }
      else
      {
         // Bare digits are tried in defaultFormat first. A failure there falls back to
         // DefaultNonDropFormat, which must hold a listed code by then, because a zero makes
         // stringToFrames throw.
         if (defaultFormat > 0)
         {
            try
            {
               int frames = stringToFrames(string, defaultFormat);
               return newTimecode(frames, defaultFormat);
            }
            catch (Exception e)
            {
               format = DefaultNonDropFormat;
            }
         } else
         {
            format = DefaultNonDropFormat;
         }
      }

      // Every format choice is printed to standard output before parsing.
      System.out.println("newTime " + string + " default=" + defaultFormat + " actual=" + format);
      int frames = stringToFrames(string, format);
      return newTimecode(frames, format);
   }

   /**
    * Parses in the given format with no guessing, so punctuation does not change the format; bad
    * text throws IllegalArgumentException.
    */
   public static Timecode newTimecode(short format, String string)
   {
      if (string == null || string.length() == 0)
      {
         return null;
      }

      int frames = stringToFrames(string, format);
      return newTimecode(frames, format);
   }

   // .. could replace with timecode pool
   private static Timecode ZERO_1 = new Timecode(0, WHOLE_SECONDS_FORMAT);
   /**
    * One shared zero per listed code; newTimecode returns these for zero counts and flush
    * refreshes their text.
    */
   private static Timecode ZERO_10 = new Timecode(0, DECIMAL_FORMAT);
   private static Timecode ZERO_24 = new Timecode(0, P24_FORMAT);
   private static Timecode ZERO_25 = new Timecode(0, PAL_FORMAT);
   private static Timecode ZERO_30 = new Timecode(0, NTSC_EXACT_FORMAT);
   private static Timecode ZERO_100 = new Timecode(0, HUNDREDTHS_FORMAT);
   private static Timecode ZERO_2997 = new Timecode(0, NTSC_DF_FORMAT);
   private static Timecode ZERO_3000 = new Timecode(0, NTSC_NDF_FORMAT);
   private static Timecode ZERO_2398 = new Timecode(0, P24_NTSC_FORMAT);
   private static Timecode ZERO_5994 = new Timecode(0, P60_NTSC_DF_FORMAT);
   private static Timecode ZERO_6000 = new Timecode(0, P60_NTSC_NDF_FORMAT);
   private static Timecode ZERO_60   = new Timecode(0, P60_FORMAT);
   private static Timecode ZERO_50   = new Timecode(0, P50_FORMAT);
   private static Timecode ZERO_15   = new Timecode(0, P15_FORMAT);

   /**
    * Ring of the ten most recently built instances. recentPos points at the slot to overwrite
    * next, so the eleventh new value replaces the oldest.
    */
   private static Timecode[] recent = new Timecode[10];
   private static int recentPos = 0;
   /**
    * Results may be shared, so two calls with equal arguments can return the same object. Zero
    * counts come from the constants above, and other values come from the ring when an entry
    * matches both frames and format.
    */
   public static Timecode newTimecode(int frames, short format)
   {
      if (frames == 0)
      {  // pinch of speed
         if (format==WHOLE_SECONDS_FORMAT)
            return ZERO_1;
         if (format==PAL_FORMAT)
            return ZERO_25;
         if (format==NTSC_EXACT_FORMAT)
            return ZERO_30;
         if (format==NTSC_DF_FORMAT)
            return ZERO_2997;
         if (format==NTSC_NDF_FORMAT)
            return ZERO_3000;
         if (format==DECIMAL_FORMAT)
            return ZERO_10;
         if (format==P24_FORMAT)
            return ZERO_24;
         if (format==HUNDREDTHS_FORMAT)
            return ZERO_100;
         if (format==P24_NTSC_FORMAT)
            return ZERO_2398;
         if (format==P60_NTSC_DF_FORMAT)
            return ZERO_5994;
         if (format==P60_NTSC_NDF_FORMAT)
            return ZERO_6000;
         if (format==P60_FORMAT)
            return ZERO_60;
         if (format==P50_FORMAT)
            return ZERO_50;
         if (format==P15_FORMAT)
            return ZERO_15;
      }

      // Entries hold normalised counts, so a request for 25 hours misses here, because the stored
      // value was wrapped to 1 hour.
      for (int i = 0; i < recent.length; i++)
      {
         if (recent[i] != null && recent[i].frames == frames && recent[i].format == format)
            return recent[i];
      }

      // Construction checks the format, so an unlisted non-zero code throws before anything is
      // cached.
      Timecode tc = new Timecode(frames, format);
      recent[recentPos] = tc;
      recentPos = (recentPos + 1) % recent.length;

      return tc;
   }

   /**
    * Clears the cache of recent timecodes and refreshes the text of the
    * zero timecodes and of the passed timecode, if any.
    */
   public static void flush(Timecode tc)
   {
      // Emptying the ring makes later requests build new instances, whose text is computed under
      // the current display flags.
      for (int i = 0; i < recent.length; i++)
         recent[i] = null;

      // Every listed code has a zero constant, so this loop only rebuilds their text and adds
      // nothing to the ring.
      for (int i = 0; i < AllFormats.length; i++)
         newTimecode(0, AllFormats[i]).getText();

      if (tc != null)
         tc.getText();
   }

   /**
    * Uses the nominal rate, e.g. 10 seconds at NTSC_NDF_FORMAT gives round(299.7) = 300 frames.
    */
   public static Timecode newTimecode(double seconds, short format)
   {
      double fps = getFPSForFormat(format);
      int frames = round(seconds * fps);
      return newTimecode(frames, format);
   }

   /**
    * Uses the 1000/1001 rate, e.g. 3600 seconds at NTSC_NDF_FORMAT gives round(107892.1) = 107892
    * frames.
    */
   public static Timecode newTimecodeExact(double seconds, short format)
   {
      double fps = getFPSForFormatExact(format);
      int frames = round(seconds * fps);
      return newTimecode(frames, format);
   }


   /**
    * Results are not cached; newTimecode, add, convert and the parsing helpers reach this
    * constructor.
    */
   private Timecode(int frames, short format)
   {
      if (frames < 0 && !suppressWarning)
      {
         StackTrace.printWarning("negative timecode " + frames + "/" + format + " (warning only)");
      }

      this.frames = frames;
      string = null;

      this.format = format;

      // A zero format only gets a warning here; any other code outside AllFormats throws
      // IllegalArgumentException.
      if (format == 0)
      {
         StackTrace.printWarning("tcfmt is zero");
      }
      else
      {
         if (!isValidFormat(format))
            throw new IllegalArgumentException("tcfmt " + format + " frames=" + frames);
      }

      // Runs after format is set, because normalise needs the format to split the count.
      normalise();

      suppressWarning = false;
   }

   /**
    * -1 is the no-value marker and yields null; every other count, negative or not, goes through
    * newTimecode.
    */
   public static Timecode fromRemote(int frames, short format)
   {
      if (frames == -1)
         return null;
      return newTimecode(frames, format);
   }

   /**
    * A 30 fps non-drop default, exact or 29.97, becomes a 29.97 drop-frame default; any other
    * default is copied.
    */
   public static void resetDefault()
   {
      if (DefaultNonDropFormat == NTSC_EXACT_FORMAT || DefaultNonDropFormat == NTSC_NDF_FORMAT)
         DefaultFormat = NTSC_DF_FORMAT;
      else
         DefaultFormat = DefaultNonDropFormat;
   }

   /**
    * Returns out minus in, with in rescaled into out's format. A null in counts as zero, a null
    * out gives zero in in's format, and both null give zero in DefaultFormat.
    */
   public static Timecode subtract(Timecode out, Timecode in)
   {
      if (out == null && in == null)
         return newTimecode(0, DefaultFormat);
      if (out == null)
         return newTimecode(0, in.format);

      short format = out.format;
      int outf = out.frames;
      int inf = in == null ? 0 : in.getFrames(format);
      int frames = outf - inf;

      // A difference of 12 hours or more below zero is taken as crossing midnight. At PAL, out
      // 0:30:00:00 minus in 23:30:00:00 is 45000 - 2115000 = -2070000, past -1080000, so adding
      // 2160000 gives 90000 frames, one hour. Smaller negative differences stay negative.
      if (frames < 0)
      {
         int TwelveHours = componentsToFrames(12,0,0,0, format);
         if (frames <= -TwelveHours)
            frames += TwelveHours + TwelveHours;
      }

      return newTimecode(frames, format);
   }

   /**
    * Seconds from in to out, with a null operand counted as zero seconds. Matching formats divide
    * the frame difference by the nominal rate; mixed formats subtract each side's seconds.
    */
   public static double diffInSeconds(Timecode out, Timecode in)
   {
      if (in == null && out == null)
         return 0.0;
      if (in == null)
         return out.getSecondsF();
      if (out == null)
         return -in.getSecondsF();
      double diff;
      if (in.format != out.format)
         diff = out.getSecondsF() - in.getSecondsF();  // working in seconds
      else
      {
         double fps = getFPSForFormat(in.format);
         diff = ( out.frames - in.frames ) / fps;
      }
      if (diff < 0.0)
      {
         // One timecode hour in seconds: 3600 times nominal rate over real rate, about 3603.6 for
         // NTSC_NDF_FORMAT but exactly 3600 for PAL_FORMAT and the drop-frame codes. A difference
         // of 12 such hours or more below zero gets 24 hours added, as in subtract.
         double HOURS = 60 * 60 * getNominalFPSForFormat(in.format)/getFPSForFormat(in.format);
         if (diff <= -12 * HOURS)
            diff += 24 * HOURS;
      }
      return diff;
   }

   /**
    * Adds a length, rescaled into in's format, to in. A null in counts as zero in DefaultFormat
    * and a null length as zero; only both null give null. The result bypasses the cache and wraps
    * past 24 hours.
    */
   public static Timecode add(Timecode in, Timecode length)
   {
      if (in == null && length == null)
         return null;

      short format = in == null ? DefaultFormat : in.format;
      int lenf = length == null ? 0 : length.getFrames(format);
      int inf = in == null ? 0 : in.frames;
      return new Timecode(inf + lenf, format);
   }

   /**
      Same format as orig, number of frames negative frames fine, dodgy frames assumed to
      be the format of orig.
   */
   public static Timecode add(Timecode orig, int frames)
   {
      // A zero offset returns orig itself, even when orig is null; any other offset needs a
      // non-null orig.
      if (frames == 0)
         return orig;

      return new Timecode(orig.frames + frames, orig.format);
   }

   /**
      Same format as orig, number of frames negative frames fine, dodgy frames in
      'framesFmt' format.
   */
   public static Timecode add(Timecode orig, int frames, short framesFmt)
   {
      if (frames == 0)
         return orig;

      // A framesFmt of zero means the offset is already in orig's format.
      if (framesFmt == orig.format || framesFmt == 0)
         return new Timecode(orig.frames + frames, orig.format);

      // else convert the frames from framesFmt first
      Timecode dur = new Timecode(frames, framesFmt);
      // The offset becomes a length in framesFmt and is rescaled, e.g. 50 frames at PAL_FORMAT
      // added to an NTSC_NDF_FORMAT time become round(50 * 29.97 / 25) = 60 frames. A negative
      // offset makes this temporary length log a negative warning.
      return add(orig, dur);
   }

   /**
    * Seconds become whole frames at the nominal rate, rounded half away from zero, and go through
    * add(Timecode, int).
    */
   public static Timecode addSeconds(Timecode orig, double secs)
   {
      double fps = getFPSForFormat(orig.format);
      int frames = round(secs * fps);
      return add(orig, frames);
   }

   public static Timecode addSecondsExact(Timecode orig, double secs)
   {
      double fps = getFPSForFormatExact(orig.format);
      int frames = round(secs * fps);
      return add(orig, frames);
   }

   /**
      Returns a timecode with the opposite sign.
   */
   public Timecode negate()
   {
      // Goes through newTimecode, so the result may be shared; zero negates to the format's zero
      // constant.
      return newTimecode(-frames, format);
   }

   public String getText()
   {
      // Rebuilds from the current display flags on every call and stores the interned text for
      // toString.
      string = framesToString(frames, format).intern();
      return string;
   }

   public int getFrames()
   {
      return frames;
   }

   /**
    * Truncates toward zero, e.g. -30 frames at PAL is -1.2 seconds and gives -1.
    */
   public int getSeconds()
   {
      double fps = getFPSForFormat(format);
      return (int)(frames / fps);
   }

   public double getSecondsF()
   {
      double fps = getFPSForFormat(format);
      return frames / fps;
   }

   /**
    * For 107892 frames at NTSC_NDF_FORMAT, getSecondsF gives 3600.0 but this method gives about
    * 3599.996.
    */
   public double getSecondsExact()
   {
      double fps = getFPSForFormatExact(format);
      return frames / fps;
   }

   /**
    * Null unless normalise wrapped this value. Otherwise it rebuilds the text with the original
    * hour count, so a value built as 25:10:00:00 and stored as 1:10:00:00 reports "25:10:00:00".
    */
   public String wasInvalid()
   {
      if (invalidHours == 0)
         return null;
      boolean negative = frames < 0;
      int tmp = negative ? -frames : frames;
      int[] comps = getComponents(tmp, format);
      tmp = componentsToFrames(invalidHours, comps[1], comps[2], comps[3], format);
      return framesToString(negative ? -tmp : tmp, format);
   }

   /**
    * Wraps hour counts of 24 or more modulo 24, keeping minutes, seconds, frames and sign.
    * getComponents rejects negative counts in the non-drop formats, so the sign is removed for the
    * split and restored after it.
    */
   private void normalise()
   {
      boolean negative = frames < 0;
      if (negative)
         frames = -frames;

      int[] comps = getComponents();

      if (negative)
         frames = -frames;

      if (comps[0] < 24)
         return;

      invalidHours = (short)comps[0];
      StackTrace.printWarning("Wrapping timecode to 24 hours: " + this + "/" + format);
      comps[0] = comps[0] % 24;
      frames = componentsToFrames(comps[0], comps[1], comps[2], comps[3], format);
      if (negative)
         frames = - frames;
      // The warning above calls toString, which caches the unwrapped text; clearing string makes
      // the next toString show the wrapped value.
      string = null;
   }

   /**
      Wraps around midnight if frames is negative.
   */
   public Timecode wrap()
   {
      // Normalised counts stay within one day of zero, so adding one day to a negative count gives
      // a value from zero up to just under 24 hours.
      if (frames >= 0)
         return this;
      else
      {
         int OneDay = componentsToFrames(24,0,0,0, format);
         return newTimecode(frames + OneDay, format);
      }
   }

   // ---------------------------------------------- Length Scaling ---
   /**
      Length in seconds relative to the given start timecode (or zero),
      multiplied by scale.
   */
   public int getScaled(double scale, Timecode start)
   {
      // Whole seconds since start, times scale, truncated toward zero: 50 frames past start at PAL
      // with scale 100 gives 2 * 100 = 200. start.frames is subtracted directly, so start must be
      // in this format.
      double fps = getFPSForFormat(format);
      int f = start == null ? frames : (frames - start.frames);
      return (int)(f / fps * scale);
   }

   /**
      Returns this timecode plus x / scale seconds.
   */
   public Timecode addScaled(double scale, int x)
   {
      double fps = getFPSForFormat(format);
      // Inverse of getScaled: x = 200 with scale 100 at PAL adds round(200 * 25 / 100) = 50
      // frames.
      int f = round(x * fps / scale);
      return new Timecode(frames + f, format);
   }

   // ------------------------------------------ Movie Time Stuff ---
   /**
      Convert a total duration to a movie time on the given timebase.
   */
   public int _toMovieTime(int timescale, Timecode start)
   {
      // Same midnight rule as subtract: an offset of 12 hours or more below start is taken as the
      // next day.
      int f = start == null ? frames : (frames - start.frames);
      if (f < 0)
      {
         int TwelveHours = componentsToFrames(12,0,0,0, format);
         if (f <= -TwelveHours)
            f += (TwelveHours + TwelveHours); // eg changes -12:30:00 to 11:30:00
      }
      return _toMovieTime(f, timescale);
   }

   public int _toMovieTime(int frame, int timescale)
   {
      double fps = getFPSForFormat(format);
      // Uses the nominal rate, e.g. 30 frames at NTSC_NDF_FORMAT with timescale 30000 gives
      // round(30030.03) = 30030.
      return round(((double)frame) * timescale / fps);
   }

   /**
      Convert a movie time (in the given timescale) to a timecode.
   */
   public static Timecode fromMovieTime(int time, int timescale, Timecode start)
   {
      // A null start means zero in tenths, so the result is then in DECIMAL_FORMAT.
      if (start == null)
         start = ZERO;
      double fps = getFPSForFormat(start.format);
      int f = round(time * fps / timescale);
      // A zero offset returns start itself; other results are new and uncached. Example: time 1200
      // at timescale 600 from a PAL start adds 50 frames.
      if (f == 0)
         return start;
      else
      {
         // adjust the frames but keep the format of start
         return new Timecode(start.frames + f, start.format);
      }
   }

   // --------------------------------------------------------------------------
   public static int round(double val)
   {
      // The int cast truncates toward zero, so shifting by 0.5 away from zero rounds halves
      // outward: 2.5 gives 3 and -2.5 gives -3.
      if (val < 0.0)
      {
         return (int)(val - 0.5);
      }
      else
      {
         return (int)(val + 0.5);
      }
   }

   /**
      @return true if format is one of the decimal timecode ones.
   */
   public boolean isDecimal()
   {
      return format == DECIMAL_FORMAT || format == HUNDREDTHS_FORMAT || format == WHOLE_SECONDS_FORMAT;
   }

   /**
      Get the number of frames needed to have a length equal to this length
      when expressed in 'targetFormat'.
   */
   public int getFrames(short targetFormat)
   {
      // Rescales by the ratio of nominal rates and rounds: 100 frames at PAL_FORMAT become
      // round(100 * 29.97 / 25) = 120 at NTSC_NDF_FORMAT. Pairs with the same labels, such as
      // NTSC_NDF_FORMAT and NTSC_EXACT_FORMAT, are still rescaled, by 30 / 29.97.
      if (format == targetFormat)
         return frames;

      // convert to seconds then to targetFormat
      double fps = getFPSForFormat(format);
      double targetFps = getFPSForFormat(targetFormat);
      return round(frames * targetFps / fps);
   }

   /**
      Convert time to a time in a different time format.  The result is
      rounded to the nearest frame of the target format.
   */
   public static Timecode convert(Timecode orig, short targetFormat)
   {
      if (orig == null)
         return null;

      if (targetFormat == orig.format)
         return orig;

      // these pairs keep the frame count

      if ((targetFormat == NTSC_NDF_FORMAT && orig.format == NTSC_EXACT_FORMAT) ||
         (targetFormat == NTSC_EXACT_FORMAT && orig.format == NTSC_NDF_FORMAT) ||
         (targetFormat == P60_NTSC_NDF_FORMAT && orig.format == P60_FORMAT) ||
         (targetFormat == P60_FORMAT && orig.format == P60_NTSC_NDF_FORMAT) ||
         (targetFormat == P24_FORMAT && orig.format == P24_NTSC_FORMAT) ||
         (targetFormat == P24_NTSC_FORMAT && orig.format == P24_FORMAT))
         return new Timecode(orig.frames, targetFormat);

      // Other pairs keep the length, rounded to the nearest target frame, while the pairs above
      // keep the count and so the label. Example: 1:00:00:00 at NTSC_NDF_FORMAT is 108000 frames
      // and stays 108000 at NTSC_EXACT_FORMAT, where getFrames would give 108108.
      return new Timecode(orig.getFrames(targetFormat), targetFormat);
   }

   /**
      Get a timecode with the same distance past each hour, except that it is a different
      format.
   */
   public static Timecode convert2(Timecode orig, short targetFormat)
   {
      if (orig == null)
         return null;

      if (targetFormat == orig.format)
         return orig;

      // The sign is split off because getComponents rejects negative counts, then reapplied to the
      // fresh, unshared result.
      boolean negative = orig.frames < 0;
      int [] comps = getComponents(negative ? -orig.frames : orig.frames, orig.format);
      double frac = comps[3] / getFPSForFormat(orig.format);
      // The frame field travels as a fraction of a second and is truncated: frame 12 at PAL_FORMAT
      // is 12 / 25 = 0.48, times 24 = 11.52, so frame 11 at P24_FORMAT.
      comps[3] = (int)(frac * getFPSForFormat(targetFormat));
      Timecode result = new Timecode(comps[0], comps[1], comps[2], comps[3], targetFormat);
      if (negative)
         result.frames = - result.frames;
      return result;
   }

   /**
    * Keeps the hour, minute, second and frame fields and reads them in fmt without scaling the
    * frame field. 0:00:10:20 at PAL_FORMAT becomes 0:00:10'20 at P24_FORMAT, 260 frames instead of
    * 270.
    */
   public Timecode changeBasis(short fmt)
   {
      if (fmt == this.format)
         return this;
      boolean negative = frames < 0;
      int [] comps = getComponents(negative ? -frames : frames, format);
      Timecode result = new Timecode(comps[0], comps[1], comps[2], comps[3], fmt);
      if (negative)
         result.frames = -result.frames;
      return result;
   }

   public short getFormat()
   {
      return format;
   }

   public String getFormatStr()
   {
      return getFormatStr(format);
   }

   public static String getFormatStr(short format)
   {
      // Rounds to two decimals and prints through Double.toString, so PAL_FORMAT gives "25.0" and
      // P24_NTSC_FORMAT gives "23.98", while the non-drop 29.97 and 59.94 codes add " nd".
      String fmt = Double.toString(
         ((int)(getRoundedFPSForFormat(format) * 100 + 0.5)) / 100.0);
      if (format == NTSC_NDF_FORMAT || format == P60_NTSC_NDF_FORMAT)
         return fmt + " nd";
      return fmt;
   }

   public static short parseFormatStr(String fmt)
   {
      // Appending ".0" lets plain integers match, so "25" finds PAL_FORMAT through "25.0". The
      // first match in AllFormats wins, and -1 means no match after the text is printed.
      String fmt2 = fmt + ".0";
      for (int i = 0; i < AllFormats.length; i++)
      {
         if (getFormatStr(AllFormats[i]).equals(fmt) || getFormatStr(AllFormats[i]).equals(fmt2))
            return AllFormats[i];
      }

      System.out.println("Unrecognised timecode format " + fmt);
      return -1;
   }

   /**
      @return a four item array: hours, mins, secs, frame
   */
   public int[] getComponents()
   {
      return getComponents(frames, format);
   }

   public static String remoteTimecodeToString(int frames, short fmt)
   {
      // -1 is the no-value marker and prints as an empty string.
      return frames != -1 ? framesToString(frames, fmt) : "";
   }

   public static String framesToString(int frames, short fmt)
   {
      return framesToString(frames, fmt, use60Fps);
   }

   private static String framesToString(int frames, short fmt, boolean ntsc60)
   {
      // Builds an optional '-', then hours padded only under showLeadingZero, two-digit minutes
      // and seconds, a separator chosen by format, and the frame field.
      StringBuffer result = new StringBuffer();

      if (frames < 0)
      {
         frames = -frames;
         result.append('-');
      }

      // Short hundredths display rounds to whole tenths before splitting, e.g. 1245 becomes 1250.
      if (fmt == HUNDREDTHS_FORMAT && !longHundrethsDisplay)
         frames = (frames + 5) / 10 * 10;

      int[] comp = getComponents(frames, fmt);
      int h = comp[0];
      int m = comp[1];
      int s = comp[2];
      int f = comp[3];

      // The 59.94 codes split into a 30-based frame field, and ntsc60 rebuilds the 60-based field
      // from the count's parity. Example: 61 frames at P60_NTSC_NDF_FORMAT give second 1, field 0,
      // shown as frame 01 with ntsc60 and as "00*" without.
      if ((fmt == P60_NTSC_DF_FORMAT || fmt == P60_NTSC_NDF_FORMAT) && ntsc60)
      {
         f = 2 * comp[3] + frames % 2;
      }

      if (showLeadingZero && h < 10)
      {
         result.append('0');
      }

      result.append(h);
      result.append(':');
      if (m < 10) result.append('0');
      result.append(m);
      result.append(':');
      if (s < 10) result.append('0');
      result.append(s);

      // Short hundredths display shows tenths. The frames were rounded to whole tenths above, so
      // the rounding carries into the seconds: 45 hundredths is shown as ".5" and 1.97 s as 2.0.
      if (fmt == HUNDREDTHS_FORMAT && !longHundrethsDisplay)
      {
         fmt = DECIMAL_FORMAT;
         f = f / 10;
      }

      if (fmt != WHOLE_SECONDS_FORMAT)
      {
         if (fmt == DECIMAL_FORMAT || fmt == HUNDREDTHS_FORMAT) result.append('.');
         else if ((fmt == P24_FORMAT || fmt == P24_NTSC_FORMAT) && !noApostrophes) result.append('\'');
         else if (fmt == NTSC_DF_FORMAT || fmt == P60_NTSC_DF_FORMAT) result.append(';');
         else result.append(':');
         // Frame fields are padded to two digits for rates above 10, so tenths keep one digit
         // while hundredths and video frames show two.
         if (f < 10 && fmt > 10) result.append('0');
         result.append(f);
      }

      // The star marks the odd field of a 59.94 count when frames are shown 30-based.
      if ((fmt == P60_NTSC_DF_FORMAT || fmt == P60_NTSC_NDF_FORMAT)
         && frames % 2 == 1 && !ntsc60)
      {
         result.append("*");
      }

      return result.toString();
   }

   public static int[] getComponents(int frames, short tcFmt)
   {
      // Drop-frame codes use their own split. For 59.94 drop frame the count is halved first, so
      // the field is 30-based and the parity is dropped here.
      if (tcFmt == NTSC_DF_FORMAT)
         return getComponentsDF(frames);
      else if (tcFmt == P60_NTSC_DF_FORMAT)
         return getComponentsDF(frames/2);
      else
      {
         if (!isValidFormat(tcFmt))
            throw new IllegalArgumentException("Bad timecode format " + tcFmt);

         if (frames < 0)
            throw new IllegalArgumentException("negative frames");

         // easier this way
         int fps;
         // Codes above 1000 split with their whole rate, e.g. 3000 uses 30 and 2398 uses 24. Hours
         // are not reduced modulo 24, and normalise relies on that to detect wrapping.
         if (tcFmt > 1000)
         {
            fps = (short)((tcFmt + 9) / 100);
         }
         else
            fps = tcFmt;

         // Example at PAL: 90125 frames give 1 hour (90000 frames), 0 minutes, 5 seconds and frame
         // 0.
         int h = frames / (fps * 60 * 60);
         frames = frames - h * (fps * 60 * 60);
         int m = frames / (fps * 60);
         frames = frames - m * (fps * 60);
         int s = frames / fps;
         frames = frames - s * fps;

         // maintain 60fps as timecode not twice 30fps
         if (tcFmt == P60_NTSC_NDF_FORMAT) frames /= 2;

         return new int[]{h, m, s, frames};
      }
   }

   private static int[] getComponentsDF(int frames)
   {
      // A ten-minute block holds 17982 = 18000 - 9 * 2 frames: its first minute keeps all 1800
      // labels and each of the other nine has 1798.
      int m = 10 * (frames / 17982);
      frames = frames % 17982;
      // Minute within the block: the first holds 1800 frames and each later one 1798, so (frames -
      // 2) / 1798 counts the later minutes passed; the clamp keeps the smallest counts at minute
      // zero.
      int m1 = (frames - 2) / 1798;
      if (m1 < 0) m1 = 0;
      // Adding back two labels per later minute restores plain 30-label seconds. Example: 1800
      // frames give minute 1 and count 1802, so frame 2 and second 0, that is 0:01:00;02.
      frames += m1 * 2;
      int f = frames % 30;
      frames -= f;
      int s = frames / 30 % 60;
      frames -= s * 30;
      int m2 = frames / 30 / 60;
      // Recomputing the minute from the rebuilt count must agree with the block arithmetic; a
      // mismatch throws RuntimeException.
      if (m1 != m2) throw new RuntimeException("Consistency check failed on " + frames);
      m = m + m1;
      int h = m / 60;
      m = m  % 60;
      return new int[] { h, m, s, f };
   }

   public static int stringToFrames(String str, short fps)
   {
      // The format is checked before any parsing, so an unlisted code throws at once.
      if (!isValidFormat(fps))
         throw new IllegalArgumentException("Bad timecode format " + fps);

      // A leading minus is stripped and reapplied to the final count, so "-0:00:01:00" at PAL
      // gives -25.
      boolean negative = str.startsWith("-");
      if (negative)
         str = str.substring(1);

      if (fps == NTSC_DF_FORMAT)
      {
         int frames = stringToFramesDropFrame(str, 30);
         return negative ? -frames : frames;
      }

      // A trailing star is stripped for every format, but only the 59.94 codes add the extra
      // frame.
      boolean oddField = str.endsWith("*");
      if (oddField)
         str = str.substring(0, str.length() - 1);

      if (fps == P60_NTSC_DF_FORMAT)
      {
         int frames;
         // Text without a semicolon carries a 60-based frame field: with use60Fps off,
         // "0:00:01:01" gives field 0, odd parity, and 2 * 30 + 1 = 61 frames.
         if (str.indexOf(';') < 0)
         {
            int[] figures = parseFigures(str, ":", fps);
            int h = figures[0];
            int m = figures[1];
            int s = figures[2];
            int f = figures.length < 4 ? 0 : figures[3] / 2;
            oddField = figures.length == 4 && figures[3] % 2 == 1;
            frames = componentsToFrames(h, m, s, f, fps);
         }
         else if (use60Fps)
         {
            frames = stringToFramesDropFrame(str, 60);
         }
         else
         {
            // Each 30-label drop-frame count is doubled into 59.94 frames; a star then adds the
            // odd field.
            frames = 2 * stringToFramesDropFrame(str, 30);
         }
         if (oddField)
            ++frames;
         return negative ? -frames : frames;
      }

      int[] figures;
      int frames;
      try
      {
         // The 24 fps formats may separate frames with an apostrophe. Other formats split on
         // colons only, so a point stays inside the last token, where parseFigures reads decimal
         // seconds.
         figures = parseFigures(str, fps==P24_FORMAT || fps==P24_NTSC_FORMAT ? ":'" : ":", fps);
         int h = figures[0];
         int m = figures[1];
         int s = figures[2];
         int f = figures.length < 4 ? 0 : figures[3];

         // A frame field equal to the format code carries into the seconds, e.g. "0:00:01:25" at
         // PAL_FORMAT becomes 2 seconds, 50 frames.
         if (f == fps)
         {
            f = 0;
            ++s;
         }

         if (m < 0 || s < 0 || f < 0 || f >= fps)
            throw new RuntimeException();

         frames = h < 0 ? -componentsToFrames(-h, m, s, f, fps)
            : componentsToFrames(h, m, s, f, fps);
         // For 59.94 non-drop, componentsToFrames has already doubled the field, and the star adds
         // the odd field.
         if (fps == P60_NTSC_NDF_FORMAT && oddField)
            ++frames;
      }
      catch (Exception e)
      {
         // Any failure in the block, whether from number parsing or from the range check, becomes
         // an IllegalArgumentException naming the text and format.
         throw new IllegalArgumentException("Error parsing timecode '" + str + "' (" + fps + ")");
      }
      return negative ? -frames : frames;
   }

   public static Timecode parseNonStandard(String str, int fps)
   {
      // Listed rates parse normally; other rates, such as 12 or 20, are parsed into fields and
      // then converted.
      if (isValidFormat((short)fps))
         return newTimecode((short)fps, str);
      int [] comps = parseFigures(str, ":.;", fps);
      if (comps[3] >= fps)
         throw new IllegalArgumentException("Bad frames parsing timecode '" + str + "' (" + fps + ")");
      // 12 fps becomes 24 fps with a doubled frame field. Any other unlisted rate becomes
      // truncated hundredths, e.g. frame 7 at 20 fps is 7 * 100 / 20 = 35.
      if (fps == 12)
      {
         comps[3] *= 2;
         fps = 24;
      }
      else
      {
         comps[3] = comps[3] * 100 / fps;
         fps = 100;
      }
      int frames = componentsToFrames(comps[0], comps[1], comps[2], comps[3], fps);
      return new Timecode(frames, (short)fps);
   }

   /**
      @return a four item array: hours, mins, secs, frame
      parse various formats of timecode:
      <ul type="circle">
      <li>ss.mmm</li>
      <li>mm:ss.mmm</li>
      <li>hh:mm:ss.mmm</li>
      <li>hh:mm:ss:ff (semicolon for dropframe)</li>
      <li>hhmmssff (semicolon for dropframe)</li>
      </ul>
      The numbers don't have to be valid in terms of frames, eg hh:mm:ss.mmm can have seconds > 60
   */
   private static int[] parseFigures(String str, String pattern, int fps)
   {
      // Returns hours, minutes, seconds and frame. Tokens are right-aligned, so missing leading
      // fields are zero, and a leading fourth or fifth field adds whole days of 24 hours.
      str = str.trim();

      boolean isDecimal = fps == WHOLE_SECONDS_FORMAT ||
         fps == DECIMAL_FORMAT || fps == HUNDREDTHS_FORMAT;
      int[] figures = new int[4];
      StringTokenizer st = new StringTokenizer(str, pattern);
      int n = st.countTokens();
      // A single token is read as digit pairs from the right, and the first field takes all
      // remaining leading digits.
      if (n == 1)
      {
         // Tenths have one digit, so a zero pads the last digit into a pair: "123" becomes "1203",
         // read as 12 seconds and frame 3.
         if (fps == DECIMAL_FORMAT)
         {
            // insert a 0 before the last digit
            str = str.substring(0, str.length() - 1) + "0" + str.substring(str.length() - 1);
         }

         // just numbers
         int num = isDecimal && fps != DECIMAL_FORMAT ? 3 : 4;
         // Whole seconds and hundredths read three fields and leave the frame zero, so "10203"
         // gives 1:02:03; frame formats read four, so "1020304" gives 1:02:03:04.
         for (int i = 0; i < num; i++)
         {
            int s = str.length() - 2 * (num - i);
            int e = s + 2;
            if (i == 0 || s < 0)
               s = 0; // first can be 1 or 2 chars long
            if (e <= s)
               figures[i] = 0;
            else
               figures[i] = Integer.parseInt(str.substring(s, e));
         }
      }
      else if (
         isDecimal && n > 0 && (n < 4 || str.indexOf('.') > 0))
      {
         // Decimal formats with up to three tokens, or any text with a point, read the last token
         // as decimal seconds and the tokens before it as minutes, hours and days.
         int d = n > 3 ? Integer.parseInt(st.nextToken()) : 0;
         int h = n > 2 ? Integer.parseInt(st.nextToken()) : 0;
         int m = n > 1 ? Integer.parseInt(st.nextToken()) : 0;
         double secs = Double.parseDouble(st.nextToken());
         figures[0] = h + d * 24;
         figures[1] = m;
         figures[2] = (int)secs;
         // The fraction becomes a frame field rounded to nearest, e.g. "3.45" at HUNDREDTHS_FORMAT
         // gives second 3, field 45. Seconds above 59 are kept as given.
         figures[3] = (int)((secs - figures[2]) * fps + 0.5);
      }
      else if (n > 0 && n <= 5)
      {
         // Frame formats take up to five tokens, and a fifth leading token counts days.
         int d = n > 4 ? Integer.parseInt(st.nextToken()) : 0;
         if (n > 4)
            n = 4;
         int num = 4;
         for (int i = 0; i < n; i++)
         {
            figures[i + num - n] = Integer.parseInt(st.nextToken());
         }
         figures[0] += d * 24;
      }
      else
      {
         // No tokens or more than five throw IllegalArgumentException carrying the text.
         throw new IllegalArgumentException(str);
      }
      return figures;
   }

   public static int componentsToFrames(int h, int m, int s, int f, int fps)
   {
      // For 59.94 drop frame the count is 60-label under use60Fps, otherwise twice the 30-label
      // count.
      if (fps == NTSC_DF_FORMAT)
         return componentsToFramesDF(h, m, s, f, 30);
      else if (fps == P60_NTSC_DF_FORMAT)
         return use60Fps
            ? componentsToFramesDF(h, m, s, f, 60)
            : 2 * componentsToFramesDF(h, m, s, f, 30);
      else
      {
         // The 59.94 non-drop frame field is 30-based, so it is doubled to match a count of 60 per
         // second.
         if (fps == P60_NTSC_NDF_FORMAT)
            f *= 2;
         if (fps > 1000)
         {
            fps = (short)((fps + 9) / 100);
         }
         // No range check: at PAL, 0:00:00:30 gives 30 frames, the same as 0:00:01:05.
         return ((h * 60 + m) * 60 + s) * fps + f;
      }
   }

   private static int componentsToFramesDF(int h, int m, int s, int f, int fps)
   {
      if (fps != 30 && fps != 60) throw new Error();
      // Seconds of 60 or more carry into minutes first, because the block arithmetic assumes
      // seconds below 60.
      if (s >= 60)
      {
         m += s / 60;
         s %= 60;
      }
      // Whole ten-minute blocks in the total minutes, times 17982 frames each.
      int frames = (h * 60 + 10 * (m / 10)) / 10 * 17982;
      m = m % 10;
      // The remaining minutes and seconds count 30 labels per second, less two skipped labels per
      // remaining minute: 0:01:00;02 gives 1800 - 2 + 2 = 1800, matching getComponentsDF.
      frames += (m * 60 + s) * 30;
      frames = frames - m * 2;
      // At 60 the 30-label count doubles before the frame field, then 60-based, is added.
      frames *= fps/30;
      frames += f;
      return frames;
   }

   private static int stringToFramesDropFrame(String str, int fps)
   {
      try
      {
         // Parsed as a frame format split on colons and semicolons, so mixed text such as
         // "1:00:00;02" is accepted.
         int[] figures = parseFigures(str, ":;", NTSC_DF_FORMAT);
         int h = figures[0];
         int m = figures[1];
         int s = figures[2];
         int f = figures.length < 4 ? 0 : figures[3];

         // fps bounds the frame field: 30 for 29.97, and 60 when the 60-label path is used.
         if (m < 0 || s < 0 || f < 0 || f >= fps)
            throw new RuntimeException();

         return h < 0 ? -componentsToFramesDF(-h, m, s, f, fps)
            : componentsToFramesDF(h, m, s, f, fps);
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException("Error parsing timecode '" + str + "'");
      }
   }

   @Override
   public String toString()
   {
      // Text is cached, so after the display flags change a stale string remains until getText or
      // flush runs.
      if (string == null)
         getText();
      return string;
   }

   /**
      Returns timecode with leading 0 or 00, for nicer columnar reporting.
   */
   public String toLeadingZeroStr()
   {
      // Pads single-digit hours, so "1:02:03:04" becomes "01:02:03:04"; negative text starts with
      // '-' and is not padded.
      String s = toString().replace('\'', ':');
      if (s.charAt(1) == ':')
         s = "0" + s;
      // Drops the odd-field star from a padded 59.94 time.
      if (s.length() == 12 && s.endsWith("*"))
         s = s.substring(0, 11);
      // A 10-character result is a tenths time such as "01:02:03.4", rewritten as "01:02:03:04".
      if (s.length() == 10)
         s = s.replace('.', ':').substring(0, 9) + "0" + s.charAt(9);
      return s;
   }

   /**
    Returns timecode with 60 fps frame numbers for the 59.94 formats.
    */
   public String toString60()
   {
      // Other formats only swap the 24 fps apostrophe for a colon.
      if (format == P60_NTSC_DF_FORMAT || format == P60_NTSC_NDF_FORMAT)
      {
         return framesToString(frames, format, true);
      }
      else
         return toString().replace('\'', ':');
   }

   /**
    * @return timecode with a leading 0; for drop frame every separator is a semicolon.
    */
   public String toLeadingZeroSemicolonStr()
   {
      String s = toString().replace('\'', ':');
      // Reads the string field, which toString has just filled, so the check sees the same text as
      // s apart from apostrophes.
      if (string.charAt(1) == ':')
         s = "0" + s;
      // Drop-frame text then uses semicolons throughout, e.g. "01;00;00;02".
      if (format == NTSC_DF_FORMAT)
         s = s.replace(':',';');
      return s;
   }

   public String toLeadingZeroStrMinusOne()
   {
      // Text of the previous frame, padded like toLeadingZeroStr but without its star or tenths
      // handling.
      String s = framesToString(frames-1, format).replace('\'', ':');
      if (s.charAt(1) == ':')
         return "0" + s;
      else
         return s;
   }

   public String toStringMinusOne()
   {
      return framesToString(frames-1, format);
   }

   // ------------------------------------------------
   public int compareTo(Timecode other)
   {
      int res;
      // A null other counts as smaller. Mixed formats compare after other is rescaled by
      // getFrames, with rounding.
      if (other == null)
         res = 1;
      else if (other.format == format)
         res = this.frames - other.frames;
      else
         res = this.frames - other.getFrames(format);
      // The wrapped comparison only logs when its sign disagrees; the plain difference is always
      // what is returned.
      if (WRAP24)
      {
         int res24 = compareToWrap24(other);
         if ((res < 0 && res24 >= 0) || (res == 0 && res24 != 0) || (res > 0 && res24 <= 0))
            StackTrace.printWarning("Compare " + this + " with " + other + " should wrap24?");
      }
      return res;
   }

   public int compareToWrap24(Timecode other)
   {
      // Folds the difference into the range above -12 hours up to 12 hours, so at PAL, 23:30
      // compared with 0:30 gives -1 hour and counts as earlier.
      if (other == null)
         return 1;
      int diff = this.frames - other.getFrames(format);
      int TwelveHours = componentsToFrames(12,0,0,0, format);
      if (diff < 0)
      {
         // -12:30 = 11:30
         if (diff <= -TwelveHours)
            diff += (TwelveHours + TwelveHours);
      }
      else if (diff > TwelveHours)
      {
         // 23:30 = -0:30
         diff -= (TwelveHours + TwelveHours);
      }

      return diff;
   }

   /**
      Called on an in point, returns true if this timecode is in the range
      [in , out).  If out < in then it is assumed to go past midnight.
   */
   public boolean within(Timecode in, Timecode out)
   {
      // Missing bounds accept every time.
      if (!WRAP24 || in == null || out == null)
         return true;

      // Uses plain compareTo ordering. Out before in means the range crosses midnight, e.g. in
      // 23:00 and out 1:00 accept 0:30 and reject 12:00.
      if (out.compareTo(in) < 0)
      {
         // range passes midnight: from in to midnight or from midnight to out
         return this.compareTo(in) >= 0 || this.compareTo(out) < 0;
      }
      else
         // simple case such as from +4:00 to +5:00
         return this.compareTo(in) >= 0 && this.compareTo(out) < 0;
   }

   @Override
   public int compareTo(Object other)
   {
      // A non-Timecode argument throws ClassCastException from the cast.
      return compareTo((Timecode)other);
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof Timecode))
      {
         // force returns false, as stated in java api
         return false;
      }
      else
      {
         Timecode other = (Timecode)o;
         // Two zero counts are equal whatever their format, VARIOUS included, so only identity
         // tells VARIOUS from a zero. Other values need the same frames and format, so equal
         // lengths in different formats are unequal.
         if (other.frames == 0 && frames == 0)
            return true;  // special treatment for zero
         else if (other.frames == frames && other.format == format)
            return true;
         else
            return false;
      }
   }

   @Override
   public int hashCode()
   {
      // Frames alone put every zero on the same hash, whatever its format, as equals requires.
      return frames;
   }

   /**
      Compare IN and OUT points to determine the relationship between two ranges.

      0: the ranges are equal
      -3 / 3: the first range is entirely before / after the second
      -2 / 2: the ranges overlap, the first starting earlier / later
      -1: the first range contains the second
      1: the first range lies within the second
   */
   public static int compare(
      Timecode in1, Timecode out1, Timecode in2, Timecode out2)
   {
      // Uses equals, so the starts only match when they share a format or are both zero.
      if (in1.equals(in2) && out1.equals(out2))
         return 0;
      if (out1.compareTo(in2) <= 0)
         return -3;
      // Example: in1 1:00, out1 2:00, in2 1:30, out2 3:00 starts earlier and ends earlier, giving
      // -2.
      if (in1.compareTo(in2) < 0)
      {
         if (out1.compareTo(out2) < 0)
            return -2;
         else
            return -1;
      }
      else if (in1.equals(in2))
      {
         // With equal starts, a shorter first range lies within the second and a longer one
         // contains it.
         if (out1.compareTo(out2) < 0)
            return 1;
         else
            return -1;
      }
      else if (out1.compareTo(out2) <= 0)
         return 1;
      else if (in1.compareTo(out2) < 0)
         return 2;
      else
         return 3;
   }

   // --- End of class Timecode. -------------------------------
}
