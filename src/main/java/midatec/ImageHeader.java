package midatec;

final class ImageHeader
{
    static byte version;

    byte flags;
    short width;
    short height;
    byte[] pixels;
    
}
