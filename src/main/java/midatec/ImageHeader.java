/*
 * Plain data holder with no behaviour; fontHeight is shared static state.
 */
package midatec;

final class ImageHeader
{
    static byte fontHeight;

    byte advance;
    short firstPixel;
    short lastPixel;
    byte[] pixels;
    
}
