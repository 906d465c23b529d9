// Arithmetic in 16.16 fixed point.
public final class FixedMath {
   // Sine of 0..90 degrees.
   private static final int[] sinTable = new int[]{0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536};
   /**
    * ONE is 1.0 in 16.16; SCALE_SQUARED is 16.0 and TWO is 2.0, the range limit and Newton seed
    * for sqrtFixed.
    */
   private static final long ONE = 65536L;
   private static final long SCALE_SQUARED = 1048576L;
   private static final long TWO = 131072L;
   private static final long SQRT3 = 113512L;
   private static final long LOG_BASE = 205783L;
   private static final long ATAN_THRESHOLD = 17148L;
   private static final long ATAN_STEP = 34297L;
   private static final long ASIN_MAX = 102891L;
   public static final int ZERO = 0;
   public static final int UNIT = 65536;
   public static final int HALF = 32768;
   public static final int PI = 205887;
   public static final int MAX_INT = Integer.MAX_VALUE;

   /**
    * Long arithmetic keeps a*ONE from overflowing for int-range inputs; the quotient truncates
    * toward zero, and a b of 0 throws ArithmeticException.
    */
   private static long divFixed(long a, long b) {
      return a * ONE / b;
   }

   private static long mulFixed(long a, long b) {
      return a * b / ONE;
   }

   private static long sqrtFixed(long x) {
      if(x > 0L) {
         int shifts = 0;
         boolean invert = false;
         // Values below 1.0 are inverted so the reduction loop only has to shrink x; the root of
         // the reciprocal is inverted back at the end.
         if(x < ONE) {
            x = divFixed(ONE, x);
            invert = true;
         }

         // Each divide by 16 quarters the root, and each shift is undone below by multiplying by
         // 4; x ends in 1.0..16.0, where four Newton steps from 2.0 are used. Example: 4.0
         // (262144) skips this loop, and every step keeps 131072, i.e. 2.0.
         for(; x > SCALE_SQUARED; x /= 16L) {
            ++shifts;
         }

         long guess = TWO;

         for(int i = 0; i < 4; ++i) {
            guess = (guess + divFixed(x, guess)) / 2L;
         }

         while(shifts > 0) {
            --shifts;
            guess *= 4L;
         }

         if(invert) {
            guess = divFixed(ONE, guess);
         }

         return guess;
      } else {
         return 0L;
      }
   }

   private static long atanFixed(long x) {
      int shifts = 0;
      // Bit 1 marks a negated input and bit 2 a reciprocal; both are undone after the
      // approximation, the reciprocal first.
      int flags = 0;
      if(x < 0L) {
         x = -x;
         flags |= 1;
      }

      if(x > ONE) {
         x = divFixed(ONE, x);
         flags |= 2;
      }

      // Each pass applies (x*SQRT3 - ONE)/(x + SQRT3) until x is at most ATAN_THRESHOLD, and each
      // pass is paid back below by adding ATAN_STEP.
      for(; x > ATAN_THRESHOLD; x = mulFixed(mulFixed(x, SQRT3) - ONE, divFixed(ONE, x + SQRT3))) {
         ++shifts;
      }

      long sq = mulFixed(x, x);
      long result = mulFixed(39525L + divFixed(36644L, sq + 92326L) - mulFixed(3382L, sq), x);

      while(shifts > 0) {
         --shifts;
         result += ATAN_STEP;
      }

      if((flags & 2) != 0) {
         result = ASIN_MAX - result;
      }

      if((flags & 1) != 0) {
         result = -result;
      }

      return result;
   }

   private static long asinFixed(long x) {
      // Inputs at or beyond ±ONE clamp to ±ASIN_MAX, which keeps ONE - x*x positive for the root;
      // otherwise the result is atan(x / sqrt(ONE - x*x)).
      return x < -ONE?-ASIN_MAX:(x == -ONE?-ASIN_MAX:(x > ONE?ASIN_MAX:(x == ONE?ASIN_MAX:atanFixed(divFixed(x, sqrtFixed(ONE - mulFixed(x, x)))))));
   }

   public static int mulInt(int a, int b) {
      // The shift floors, so negative products round toward minus infinity, unlike mulFixed;
      // mulInt(HALF, HALF) gives 16384, a quarter.
      return (int)((long)a * b >> 16);
   }

   public static int divInt(int a, int b) {
      // A zero divisor yields Integer.MAX_VALUE whatever the sign of a.
      return b == 0?Integer.MAX_VALUE:(int)(((long)a << 16) / b);
   }

   public static int sinDeg(int degrees) {
      // Turns a 16.16 angle into whole degrees as x*180/PI, floored by the shift; degrees*180 is
      // int arithmetic, so magnitudes above 11930464 wrap. Example: 102943 gives about 89.9996,
      // floored to 89.
      int deg = divInt(degrees * 180, PI) >> 16;
      deg = deg % 360;
      if(deg < 0) {
         deg += 360;
      }

      // Folds the normalized 0..359 degree into the table's 0..90 index by quadrant; 200 returns
      // -sinTable[20].
      if(deg >= 270) {
         return -sinTable[360 - deg];
      } else if(deg >= 180) {
         return -sinTable[deg - 180];
      } else {
         return deg >= 90?sinTable[180 - deg]:sinTable[deg];
      }
   }

   public static int cosDeg(int degrees) {
      // 102943 is PI halved and rounded down, so cosine is taken as the sine a quarter turn later.
      return sinDeg(degrees + 102943);
   }

   public static int acosFixed(int x) {
      return 102943 - (int)asinFixed(x);
   }

   public static int atanFixedInt(int x) {
      return (int)atanFixed(x);
   }

   public static int sqrtFixedInt(int x) {
      return (int)sqrtFixed(x);
   }
}
