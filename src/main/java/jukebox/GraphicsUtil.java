/*
 * Static helpers for MIDP images and values. createImageWithPalette rewrites a PNG's palette chunk
 * and its CRC-32 in the caller's array before decoding it. drawImage applies anchor offsets and,
 * for partial alpha, uses a copy made by withAlpha. The other methods stand alone: gradient
 * filling, a non-negative modulus, little-endian reading, lenient parsing, sign, substring
 * replacement and UTF-8 encoding. No state is kept between calls.
 */
package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * Changes pngBytes in place, so the caller's array keeps the new colours, then decodes size
     * bytes from offset. Palette entries are 0xRRGGBB ints. Only min(chunk length / 3,
     * palette.length) entries change; the others keep their colours from the file. A null palette
     * decodes the bytes unchanged.
     */
    public static Image createImageWithPalette(byte[] pngBytes, int offset, int size, int[] palette) {
        if (palette != null) {
            int tag = 0;
        	// Searches for the ASCII tag "PLTE"; if it is absent, tag stays 0 and the reads at tag - 4
        	// fail.
        	for (int n = offset; tag == 0 && n < (offset + size); ++n) {
                if ((pngBytes[n] & 255) == 80 && (pngBytes[n + 1] & 255) == 76 && (pngBytes[n + 2] & 255) == 84 && (pngBytes[n + 3] & 255) == 69) {
                    tag = n;
                }
            }
            // A PNG chunk is a 4-byte big-endian data length, the 4-byte type, the data and a
            // 4-byte CRC, so the length sits just before the tag. A length of 48 gives 16
            // three-byte entries.
            int length = (pngBytes[tag - 4] << 24 & 0xFF000000) + (pngBytes[tag - 3] << 16 & 0xFF0000) + (pngBytes[tag - 2] << 8 & 0xFF00) + (pngBytes[tag - 1] << 0 & 0xFF);
            for (int entry = 0; entry < length / 3 && entry < palette.length; ++entry) {
                // Data begins after the four type bytes, so entry e's red byte is at tag + 4 + 3e.
                pngBytes[tag + 4 + entry * 3] = (byte)((palette[entry] & 0xFF0000) >> 16);
                pngBytes[tag + 4 + entry * 3 + 1] = (byte)((palette[entry] & 0xFF00) >> 8);
                pngBytes[tag + 4 + entry * 3 + 2] = (byte)(palette[entry] & 0xFF);
            }
            // The CRC covers type plus data, hence length + 4 bytes from tag.
            byte[] chunk = new byte[length + 4];
            System.arraycopy(pngBytes, tag, chunk, 0, length + 4);
            // Standard CRC-32 table for the reflected polynomial 0xEDB88320.
            long[] crcTable = new long[256];
            for (int k = 0; k < 256; ++k) {
                long value = k;
                for (int m = 0; m < 8; ++m) {
                    if ((value & 1L) == 1L) {
                        value = (0xEDB88320L ^ value >> 1);
                    }
                    else {
                        value >>= 1;
                    }
                }
                crcTable[k] = value;
            }
            long crc = 4294967295L;
            for (int k = 0; k < chunk.length; ++k) {
                // chunk[k] is sign-extended when widened, but & 0xFF keeps only its low eight
                // bits, which are the same either way.
                crc = (crcTable[(int)((crc ^ chunk[k]) & 0xFFL)] ^ crc >> 8);
            }
            crc ^= 0xFFFFFFFFL;
            // The new CRC replaces the old one, big-endian, right after the data.
            pngBytes[tag + 4 + length] = (byte)((crc & 0xFF000000L) >> 24);
            pngBytes[tag + 4 + length + 1] = (byte)((crc & 0xFF0000L) >> 16);
            pngBytes[tag + 4 + length + 2] = (byte)((crc & 0xFF00L) >> 8);
            pngBytes[tag + 4 + length + 3] = (byte)((crc & 0xFFL) >> 0);
            System.gc();
        }
        Image img = Image.createImage(pngBytes, offset, size);
        pngBytes = null;
        return img;
    }


    /**
     * Returns a new image whose alpha bytes are ANDed with alpha. Example: an opaque pixel
     * 0xFF123456 with alpha 0x80 becomes 0x80123456. Pixels with alpha 0 are left alone. Pixels
     * whose colour is exactly 0xFF00FF become fully transparent.
     */
    public static Image withAlpha(Image src, int alpha) {
        int width = src.getWidth(), height = src.getHeight();
        int argbAlpha = ((alpha & 0xFF) << 24) | 0x00FFFFFF;
        int[] argbData = new int[width * height];
        src.getRGB(argbData, 0, width, 0, 0, width, height);
        for (int i = 0; i < argbData.length; i++) {
            if (argbData[i] >> 24 != 0x00) {
                if ((argbData[i] & 0x00FFFFFF) == 0x00FF00FF) {
                    argbData[i] = 0x00FF00FF;
                } else {
                    argbData[i] &= argbAlpha;
                }
            }
        }
        return Image.createRGBImage(argbData, width, height, true);
    }


    /**
     * Draws one-pixel lines stepping from startColor to endColor. Direction 0 draws columns and 1
     * draws rows. Directions 2 and 3 draw from both edges at once; rate 2 doubles the step so the
     * colours meet midway. A zero length throws ArithmeticException.
     */
    public static void drawGradient(Graphics graphics, int x, int y, int width, int height,
                                    int startColor, int endColor, int direction) {
        // filled rect
        int r1 = (startColor >> 16) & 0x00FF;
        int g1 = (startColor >> 8) & 0x00FF;
        int b1 = (startColor >> 0) & 0x00FF;
        int r2 = (endColor >> 16) & 0x00FF;
        int g2 = (endColor >> 8) & 0x00FF;
        int b2 = (endColor >> 0) & 0x00FF;

        int length = (direction == 0 || direction == 2) ? width : height;
        int rate = (direction == 2 || direction == 3) ? 2 : 1;
        // Steps are 16.16 fixed point. Red 0 to 255 over 100 columns gives rk = (255 << 16) / 100
        // = 167116, about 2.55 per line.
        int rk = ((r2 - r1) * rate << 16) / length;
        int gk = ((g2 - g1) * rate << 16) / length;
        int bk = ((b2 - b1) * rate << 16) / length;

        int oldColor = graphics.getColor();
        for (int i = 0; i <= length / rate; ++i) {
            graphics.setColor(
                    (((r1 << 16) + i * rk) & 0x00FF0000) +
                    ((((g1 << 16) + i * gk) >> 8) & 0x0000FF00) +
                    ((((b1 << 16) + i * bk) >> 16) & 0x000000FF));

            if (direction == 1 || direction == 3) {
                graphics.drawLine(x, y + i, x + width, y + i); // rows
            }
            if (direction == 3) {
                graphics.drawLine(x, y + height - i, x + width, y + height - i); // rows
            }

            if (direction == 0 || direction == 2) {
                graphics.drawLine(x + i, y, x + i, y + height); // columns
            }
            if (direction == 2) {
                graphics.drawLine(x + width - i, y, x + width - i, y + height); // columns
            }
        }
        graphics.setColor(oldColor);
    }


    /**
     * HCENTER wins over RIGHT, and VCENTER over BOTTOM. A null image or alpha 0 draws nothing.
     * Alpha below 255 builds a new copy on each call. Any exception is swallowed.
     */
    public static void drawImage(Graphics graphics, Image img, int x, int y, int anchor, int alpha, int transform) {
        try {
            if (img == null || alpha == 0) {
                return;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= img.getWidth() >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                x -= img.getWidth();
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= img.getHeight() >> 1;
            }
            else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= img.getHeight();
            }
            if (alpha < 255) {
                img = withAlpha(img, alpha);
            }
            // The anchor is already applied, so drawRegion gets 0, which MIDP treats as top-left.
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
        }
        catch (Exception ex) {}
    }


    /**
     * For positive modulo the result is in [0, modulo): mod(-3, 5) gives -3, then 2.
     */
    public static int mod(int n, int modulo) {
        if ((n %= modulo) < 0) {
            n += modulo;
        }
        return n;
    }


    /**
     * Reads from the last byte back, so {0x34, 0x12} with bytes 2 gives 0x1234.
     */
    public static int readLittleEndianInt(byte[] array, int offset, int bytes) {
        int value = 0;
        for (int i = offset + bytes - 1, j = 0; j < bytes; ++j, --i) {
            value = (value << 8) + (array[i] & 0xFF);
        }
        return value;
    }


    /**
     * Null and unparseable input both give 0, the same as a parsed "0".
     */
    public static int parseIntSafe(String num) {
        int result = 0;
        try {
            if (num != null) result = Integer.parseInt(num);
        } catch (Exception ex) {
            // swallow
        }
        return result;
    }


    /**
     * Zero yields 1.
     */
    public static int sign(int num) {
        return num < 0 ? -1 : 1;
    }


    /**
     * With all set, the search goes on after each inserted "to", so a "to" that contains "from"
     * is not searched again.
     */
    public static String replaceAll(String string, String from, String to, boolean all) {
        int idx = string.indexOf(from);
        while (idx != -1) {
            string = string.substring(0, idx) + to + string.substring(idx + from.length());
            if (all) idx = string.indexOf(from, idx + to.length()); else break;
        }
        return string;
    }


    /**
     * Returns null if UTF-8 is unsupported.
     */
    public static byte[] toUtf8Bytes(String string) {
        try {
            byte[] bytes = string.getBytes("UTF-8");
            return bytes;
        } catch (Exception ex) {
            // swallow
        }
        return null;
    }

}
