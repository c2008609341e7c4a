/*
 * Part of the stand-in servers (see StandInServer): the plain images the stand-in tile, WMS and
 * photo servers answer with in place of rendered maps and photos, which can't be had here (no
 * renderer is rebuilt). An image is a fill colour, the lines of latitude and longitude that cross
 * the Web Mercator box it shows, and a frame, encoded as PNG.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class PlainImage
{
    /**
     * Half the width of the Web Mercator world in metres.
     */
    static final double HALF_WORLD = 20037508.342789244;

    /**
     * Steps of the lines in degrees, the largest first.
     */
    private static final double[] STEPS = {30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001};

    private final int mWidth;
    private final int mHeight;
    private final int[] mPixels;

    PlainImage(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
    }

    PlainImage fill(int argb)
    {
        Arrays.fill(mPixels, argb);
        return this;
    }

    PlainImage drawFrame(int argb)
    {
        for (int x = 0; x < mWidth; x++)
        {
            mPixels[x] = argb;
            mPixels[(mHeight - 1) * mWidth + x] = argb;
        }
        for (int y = 0; y < mHeight; y++)
        {
            mPixels[y * mWidth] = argb;
            mPixels[y * mWidth + mWidth - 1] = argb;
        }
        return this;
    }

    /**
     * Draws the lines of latitude and longitude crossing the box, given in Web Mercator metres,
     * at a round step that puts a few of them in the image.
     */
    PlainImage drawGraticule(double minX, double minY, double maxX, double maxY, int argb)
    {
        double west = toLongitude(minX);
        double east = toLongitude(maxX);
        double south = toLatitude(minY);
        double north = toLatitude(maxY);

        double step = STEPS[STEPS.length - 1];
        for (double candidate : STEPS)
        {
            if ((east - west) / candidate >= 2)
            {
                step = candidate;
                break;
            }
        }

        for (long k = (long) Math.ceil(west / step); k * step <= east; k++)
        {
            int x = (int) ((toX(k * step) - minX) / (maxX - minX) * mWidth);
            for (int y = 0; y < mHeight && x >= 0 && x < mWidth; y++)
            {
                mPixels[y * mWidth + x] = argb;
            }
        }
        for (long k = (long) Math.ceil(south / step); k * step <= north; k++)
        {
            int y = (int) ((maxY - toY(k * step)) / (maxY - minY) * mHeight);
            for (int x = 0; x < mWidth && y >= 0 && y < mHeight; x++)
            {
                mPixels[y * mWidth + x] = argb;
            }
        }
        return this;
    }

    byte[] toPng()
    {
        try
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(data, new Deflater(Deflater.BEST_SPEED));
            byte[] row = new byte[1 + mWidth * 4];
            for (int y = 0; y < mHeight; y++)
            {
                for (int x = 0; x < mWidth; x++)
                {
                    int argb = mPixels[y * mWidth + x];
                    row[1 + x * 4] = (byte) (argb >> 16);
                    row[2 + x * 4] = (byte) (argb >> 8);
                    row[3 + x * 4] = (byte) argb;
                    row[4 + x * 4] = (byte) (argb >>> 24);
                }
                deflater.write(row);
            }
            deflater.close();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(mWidth);
            headerData.writeInt(mHeight);
            // 8 bits a channel, RGBA, deflate, no filter method, no interlace
            headerData.write(new byte[] {8, 6, 0, 0, 0});

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream pngData = new DataOutputStream(png);
            pngData.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            writeChunk(pngData, "IHDR", header.toByteArray());
            writeChunk(pngData, "IDAT", data.toByteArray());
            writeChunk(pngData, "IEND", new byte[0]);
            return png.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static double toLongitude(double x)
    {
        return x / HALF_WORLD * 180;
    }

    static double toLatitude(double y)
    {
        return Math.toDegrees(Math.atan(Math.sinh(y / HALF_WORLD * Math.PI)));
    }

    static double toX(double longitude)
    {
        return longitude / 180 * HALF_WORLD;
    }

    static double toY(double latitude)
    {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / Math.PI * HALF_WORLD;
    }
}
