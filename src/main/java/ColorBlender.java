/*
 * Blends two packed ARGB colours into one. blendColors splits both colours into 8-bit channels. It
 * then composites the source over the destination by the source alpha, unless the source is fully
 * opaque, and packs the channels back into one int. clamp keeps each computed channel within
 * 0..255.
 */
import java.util.Random;

public final class ColorBlender {
    private static Random random = new Random();

    /**
     * Bounds a channel value to 0..255. For example, 300 gives 255 and -4 gives 0.
     */
    private static int clamp(int value) {
        if (value < 0) {
            return 0;
        } else {
            return value > 255 ? 255 : value;
        }
    }

    // option is not used; the blend mode is fixed at 1
    public static int blendColors(int src, int dst, int option) {
        int mode = 1;
        if (mode == 0) {
            return src;
        } else {
            // The unsigned shift keeps alpha in 0..255 even when the top bit is set. With a signed
            // shift, 0x80FFFFFF would give -128 instead of 128.
            int alpha_src = src >>> 24;
            // The signed shift followed by & 255 strips any sign-extended bits. For example,
            // 0x12345678 gives red 0x34, green 0x56 and blue 0x78.
            int red_src = src >> 16 & 255;
            int green_src = src >> 8 & 255;
            int blue_src = src & 255;
            int alpha_dst = dst >>> 24;
            int red_dst = dst >> 16 & 255;
            int green_dst = dst >> 8 & 255;
            int blue_dst = dst & 255;
            switch(mode) {
            case 2:
                red_src = Math.min(red_src, red_dst);
                green_src = Math.min(green_src, green_dst);
                blue_src = Math.min(blue_src, blue_dst);
                break;
            case 3:
                red_src = Math.max(red_src, red_dst);
                green_src = Math.max(green_src, green_dst);
                blue_src = Math.max(blue_src, blue_dst);
                break;
            case 4:
                red_src = clamp(red_src + red_dst);
                green_src = clamp(green_src + green_dst);
                blue_src = clamp(blue_src + blue_dst);
                break;
            case 5:
                red_src = clamp(red_dst - red_src);
                green_src = clamp(green_dst - green_src);
                blue_src = clamp(blue_dst - blue_src);
                break;
            case 6:
                red_src = clamp(Math.abs(red_src - red_dst));
                green_src = clamp(Math.abs(green_src - green_dst));
                blue_src = clamp(Math.abs(blue_src - blue_dst));
                break;
            case 7:
                red_src = clamp(red_src * red_dst / 255);
                green_src = clamp(green_src * green_dst / 255);
                blue_src = clamp(blue_src * blue_dst / 255);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 16:
            default:
                break;
            case 12:
                red_src = 255 - (255 - red_src) * (255 - red_dst) / 255;
                green_src = 255 - (255 - green_src) * (255 - green_dst) / 255;
                blue_src = 255 - (255 - blue_src) * (255 - blue_dst) / 255;
                break;
            case 13:
                red_src = (red_src + red_dst) / 2;
                green_src = (green_src + green_dst) / 2;
                blue_src = (blue_src + blue_dst) / 2;
                break;
            case 14:
                red_src = ((255 - (255 - red_src) * (255 - red_dst) / 255) * red_src + red_src * red_dst / 255 * (255 - red_src)) / 255;
                green_src = ((255 - (255 - green_src) * (255 - green_dst) / 255) * green_src + green_src * green_dst / 255 * (255 - green_src)) / 255;
                blue_src = ((255 - (255 - blue_src) * (255 - blue_dst) / 255) * blue_src + blue_src * blue_dst / 255 * (255 - blue_src)) / 255;
                break;
            case 15:
                red_src = green_src = blue_src = 255;
                break;
            case 17:
                if ((random.nextInt() & 255) <= alpha_src) {
                    red_src = red_dst;
                    green_src = green_dst;
                    blue_src = blue_dst;
                }
                break;
            case 18:
                red_src = clamp(red_dst * alpha_src / 255);
                green_src = clamp(green_dst * alpha_src / 255);
                blue_src = clamp(blue_dst * alpha_src / 255);
                alpha_src = clamp(alpha_dst * alpha_src / 255);
                return alpha_src << 24 | red_src << 16 | green_src << 8 | blue_src;
            case 19:
                alpha_src = alpha_src * alpha_dst / 255;
                return alpha_src << 24 | red_dst << 16 | green_dst << 8 | blue_dst;
            case 20:
                dst = 255 - alpha_src;
                return alpha_src << 24 | dst << 16 | dst << 8 | dst;
            }

            // An opaque source replaces the destination as it is. Otherwise s2 weights the source
            // (times 255 over 255 leaves it equal to alpha_src) and d2 weights the destination by
            // what is left, scaled by the destination alpha. For example, a source with alpha 128
            // and red 255 over an opaque black destination gives s2 128 and d2 127, so red is
            // 255*128/255 = 128.
            if (alpha_src != 255) {
                int s2 = alpha_src * 255 / 255;
                int d2 = (255 - s2) * alpha_dst / 255;
                red_src = clamp((red_src * s2 + red_dst * d2) / 255);
                green_src = clamp((green_src * s2 + green_dst * d2) / 255);
                blue_src = clamp((blue_src * s2 + blue_dst * d2) / 255);
                // d2 is at most 255 - s2, so the sum never passes 255. For example, two colours
                // with alpha 128 give 128 + 127*128/255 = 128 + 63 = 191.
                alpha_src = clamp(s2 + d2);
            }

            // With alpha at 128 or above the packed int is negative, which is the normal signed
            // form of such a colour.
            return alpha_src << 24 | red_src << 16 | green_src << 8 | blue_src;
        }
    }
}
